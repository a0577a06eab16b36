package com.briberex.kettlemind.utils;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.briberex.kettlemind.R;

/**
 * A loading indicator: a dot, added centred inside the given group, whose colour moves back and
 * forth between the dot colour and the pulse colour. It starts when created and runs until
 * stopAnimation.
 */
public class LoadAnimator {

  private static final int DOT_SIZE_DP = 12;
  private static final long PULSE_MS = 500;

  private final View dot;
  /**
   * With REVERSE and INFINITE repeat, the value runs 0 to 1 and back forever, PULSE_MS each way.
   */
  private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
  private final ArgbEvaluator argbEvaluator = new ArgbEvaluator();

  private int dotColor;
  private int pulseColor;

  public LoadAnimator(ViewGroup group, Context context) {
    dotColor = ContextCompat.getColor(context, R.color.km_primary);
    pulseColor = ColorUtils.adjustAlpha(dotColor, 0.3f);

    // Converts dp to pixels: at density 2.0 the dot is 24 px square.
    int size = Math.round(DOT_SIZE_DP * context.getResources().getDisplayMetrics().density);
    // The container fills the group, so Gravity.CENTER centres the dot in the whole group.
    FrameLayout container = new FrameLayout(context);
    dot = new View(context);
    dot.setBackgroundColor(dotColor);
    container.addView(dot, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
    group.addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));

    animator.setDuration(PULSE_MS);
    animator.setRepeatCount(ValueAnimator.INFINITE);
    animator.setRepeatMode(ValueAnimator.REVERSE);
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        // The colour fields are read on every frame, so setColors takes effect on the next frame.
        float fraction = (float) animation.getAnimatedValue();
        dot.setBackgroundColor((int) argbEvaluator.evaluate(fraction, dotColor, pulseColor));
      }
    });
    animator.start();
  }

  /**
   * Colours for the dot: it moves between dotColor and pulseColor.
   */
  public void setColors(int dotColor, int pulseColor) {
    this.dotColor = dotColor;
    this.pulseColor = pulseColor;
    // While the animator runs, the next frame replaces this colour.
    dot.setBackgroundColor(dotColor);
  }

  /**
   * Stops and hides the indicator; later calls do nothing more.
   */
  public void stopAnimation() {
    // The container stays in the group; only the dot is hidden.
    animator.cancel();
    dot.setVisibility(View.GONE);
  }
}
