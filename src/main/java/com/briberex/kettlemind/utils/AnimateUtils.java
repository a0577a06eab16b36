package com.briberex.kettlemind.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.briberex.kettlemind.R;

public class AnimateUtils {

  /**
   * Slides the view in from its left and returns the running animation, so the caller can attach
   * a listener (onAnimationStart still arrives, since the animation starts at the next frame).
   */
  public static Animation startFromLeftToRight(Context context, View view) {
    Animation animation = AnimationUtils.loadAnimation(context, R.anim.utils_slide_in_left);
    // Any running animation is cancelled, so a repeated call restarts the slide from the
    // beginning.
    view.clearAnimation();
    view.startAnimation(animation);
    return animation;
  }
}
