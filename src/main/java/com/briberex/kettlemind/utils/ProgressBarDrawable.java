/*
 * Draws a bar of rounded segments whose filled share follows the Drawable level. Each draw lays
 * out the segments from the current bounds, paints every segment faded, then paints the filled
 * part on top. Changing the level, alpha or colour filter invalidates the drawable, so the next
 * draw uses the new state.
 */
package com.briberex.kettlemind.utils;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A progress drawable of equal segments with small gaps between them. ProgressBar reports its
 * progress through the level (0..10000); that share of the segments is filled with the colour,
 * the rest is drawn in the same colour faded.
 */
public class ProgressBarDrawable extends Drawable {

  private static final int MAX_LEVEL = 10000;
  private static final int EMPTY_ALPHA = 0x40;

  private final int segments;
  private final int color;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF segmentRect = new RectF();
  /**
   * Overall alpha from setAlpha, 0..255; it scales both the faded paint and the filled paint.
   */
  private int alpha = 255;

  public ProgressBarDrawable(int segments, int color) {
    this.segments = Math.max(1, segments);
    this.color = color;
  }

  @Override
  public void draw(Canvas canvas) {
    Rect bounds = getBounds();
    float width = bounds.width();
    float height = bounds.height();
    if (width <= 0 || height <= 0) return;

    // The gap is capped at half the height and at an eighth of one segment's share of the width.
    // Example: 300 by 10 bounds with 5 segments give gap min(5, 7.5) = 5 and segment width (300 -
    // 4*5)/5 = 56.
    float gap = Math.min(height / 2f, width / (segments * 8f));
    float segmentWidth = (width - gap * (segments - 1)) / segments;
    float radius = height / 2f;
    // Level 5000 over 5 segments gives 2.5: segments 0 and 1 fill fully and segment 2 fills half
    // (28 of 56 px). Segment 3 gets -0.5, which the clamp below turns into 0, so nothing is drawn
    // over its faded shape.
    float filled = getLevel() / (float) MAX_LEVEL * segments;

    for (int i = 0; i < segments; i++) {
      float left = bounds.left + i * (segmentWidth + gap);
      segmentRect.set(left, bounds.top, left + segmentWidth, bounds.bottom);
      paint.setColor(color);
      paint.setAlpha(EMPTY_ALPHA * alpha / 255);
      canvas.drawRoundRect(segmentRect, radius, radius, paint);

      float share = Math.max(0f, Math.min(1f, filled - i));
      if (share > 0f) {
        segmentRect.right = left + segmentWidth * share;
        paint.setColor(color);
        paint.setAlpha(alpha * android.graphics.Color.alpha(color) / 255);
        canvas.drawRoundRect(segmentRect, radius, radius, paint);
      }
    }
  }

  @Override
  protected boolean onLevelChange(int level) {
    invalidateSelf();
    return true;
  }

  @Override
  public void setAlpha(int alpha) {
    this.alpha = alpha;
    invalidateSelf();
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    paint.setColorFilter(colorFilter);
    invalidateSelf();
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }
}
