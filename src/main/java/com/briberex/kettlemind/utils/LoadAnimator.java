package com.briberex.kettlemind.utils;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.briberex.kettlemind.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A loading indicator: three dots, added centred inside the given group, pulse one after another
 * (growing and fading from the dot colour to the pulse colour). It starts when created and runs
 * until stopAnimation. A group that is not a ViewGroup is itself faded in and out instead.
 */
public class LoadAnimator {

  private static final int DOT_COUNT = 3;
  private static final int DOT_SIZE_DP = 12;
  private static final int DOT_MARGIN_DP = 5;
  private static final long PULSE_MS = 500;
  private static final float MIN_SCALE = 0.6f;

  private final View group;
  private View dotsContainer;
  private final List<View> dots = new ArrayList<>();
  private final List<GradientDrawable> dotShapes = new ArrayList<>();
  private final List<ValueAnimator> animators = new ArrayList<>();
  private final ArgbEvaluator argbEvaluator = new ArgbEvaluator();

  private int dotColor;
  private int pulseColor;
  private boolean stopped;

  public LoadAnimator(View group, Context context) {
    this.group = group;
    dotColor = ContextCompat.getColor(context, R.color.km_primary);
    pulseColor = ColorUtils.adjustAlpha(dotColor, 0.3f);
    if (group == null) {
      stopped = true;
      return;
    }
    if (group instanceof ViewGroup) {
      addDots((ViewGroup) group, context);
    }
    start();
  }

  /**
   * Colours for the dots: each dot moves between dotColor and pulseColor as it pulses.
   */
  public void setColors(int dotColor, int pulseColor) {
    this.dotColor = dotColor;
    this.pulseColor = pulseColor;
    for (GradientDrawable shape : dotShapes) {
      shape.setColor(dotColor);
    }
  }

  /**
   * Stops and hides the indicator; later calls do nothing.
   */
  public void stopAnimation() {
    if (stopped) return;
    stopped = true;
    for (ValueAnimator animator : animators) {
      animator.removeAllUpdateListeners();
      animator.cancel();
    }
    animators.clear();
    if (dotsContainer != null) {
      dotsContainer.setVisibility(View.GONE);
    } else if (group != null) {
      group.setAlpha(1f);
    }
  }

  private void addDots(ViewGroup parent, Context context) {
    float density = context.getResources().getDisplayMetrics().density;
    int size = Math.round(DOT_SIZE_DP * density);
    int margin = Math.round(DOT_MARGIN_DP * density);

    LinearLayout container = new LinearLayout(context);
    container.setOrientation(LinearLayout.HORIZONTAL);
    container.setGravity(Gravity.CENTER);
    for (int i = 0; i < DOT_COUNT; i++) {
      GradientDrawable shape = new GradientDrawable();
      shape.setShape(GradientDrawable.OVAL);
      shape.setColor(dotColor);
      View dot = new View(context);
      dot.setBackground(shape);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
      params.setMargins(margin, margin, margin, margin);
      container.addView(dot, params);
      dots.add(dot);
      dotShapes.add(shape);
    }
    parent.addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    dotsContainer = container;
  }

  private void start() {
    if (dots.isEmpty()) {
      ValueAnimator animator = ValueAnimator.ofFloat(1f, 0.3f);
      animator.setDuration(PULSE_MS);
      animator.setRepeatCount(ValueAnimator.INFINITE);
      animator.setRepeatMode(ValueAnimator.REVERSE);
      animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          group.setAlpha((float) animation.getAnimatedValue());
        }
      });
      animators.add(animator);
      animator.start();
      return;
    }
    for (int i = 0; i < dots.size(); i++) {
      final View dot = dots.get(i);
      final GradientDrawable shape = dotShapes.get(i);
      ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
      animator.setDuration(PULSE_MS);
      animator.setStartDelay(i * PULSE_MS / DOT_COUNT);
      animator.setRepeatCount(ValueAnimator.INFINITE);
      animator.setRepeatMode(ValueAnimator.REVERSE);
      animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          float fraction = (float) animation.getAnimatedValue();
          float scale = MIN_SCALE + (1f - MIN_SCALE) * fraction;
          dot.setScaleX(scale);
          dot.setScaleY(scale);
          shape.setColor((int) argbEvaluator.evaluate(fraction, dotColor, pulseColor));
        }
      });
      animators.add(animator);
      animator.start();
    }
  }
}
