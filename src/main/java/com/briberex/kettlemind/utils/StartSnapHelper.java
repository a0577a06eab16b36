/*
 * Snaps a RecyclerView so the item nearest its start lines up with the padded start edge, instead
 * of the center that LinearSnapHelper uses. findSnapView picks the target item, and
 * calculateDistanceToFinalSnap gives the scroll offset that brings that item to the start. Both go
 * through OrientationHelper instances that are created on first use and then kept for later calls.
 * For a LinearLayoutManager, the snap target is the first visible item if at least half of it is
 * still showing, and otherwise the item after it.
 */
package com.briberex.kettlemind.utils;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

// StartSnapHelper uses OrientationHelper to calculate the distance to move in order to snap
// the view to the start of the RecyclerView. While LinearSnapHelper uses OrientationHelper
// to calculate the distance to the center of the RecyclerView.
public class StartSnapHelper extends LinearSnapHelper {
  /**
   * Created from the first layout manager passed in and reused after that, so each helper stays
   * bound to that layout manager.
   */
  private OrientationHelper mVerticalHelper;
  private OrientationHelper mHorizontalHelper;

  @Override
  public void attachToRecyclerView(RecyclerView recyclerView) throws IllegalStateException {
    super.attachToRecyclerView(recyclerView);
  }

  /**
   * Returns {dx, dy}, and an axis the layout manager cannot scroll gets 0.
   */
  @Override
  public int[] calculateDistanceToFinalSnap(
      RecyclerView.LayoutManager layoutManager, View targetView) {
    int[] out = new int[2];
    if (layoutManager.canScrollHorizontally()) {
      // Example: the target's decorated start is at 120 and the left padding is 16, so dx is 104
      // and the item scrolls left until it sits against the padding. A start of -40 with no
      // padding gives -40, which scrolls the list back.
      out[0] = distanceToStart(targetView, getHorizontalHelper(layoutManager));
    } else {
      out[0] = 0;
    }

    if (layoutManager.canScrollVertically()) {
      out[1] = distanceToStart(targetView, getVerticalHelper(layoutManager));
    } else {
      out[1] = 0;
    }

    return out;
  }

  @Override
  public View findSnapView(RecyclerView.LayoutManager layoutManager) {
    // Only a LinearLayoutManager can report its first visible position, so any other layout
    // manager falls back to center snapping.
    if (layoutManager instanceof LinearLayoutManager) {
      if (layoutManager.canScrollHorizontally()) {
        return getStartView(layoutManager, getHorizontalHelper(layoutManager));
      } else {
        return getStartView(layoutManager, getVerticalHelper(layoutManager));
      }
    } else {
      return super.findSnapView(layoutManager);
    }
  }

  private int distanceToStart(View targetView, OrientationHelper helper) {
    // A positive result means the view starts past the padded start and needs to move toward it.
    return helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
  }

  /**
   * Returns null when the last item is fully visible, so nothing snaps once the end of the list is
   * reached. It also returns null when nothing is laid out.
   */
  private View getStartView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
    if (layoutManager instanceof LinearLayoutManager) {
      int firstChild = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
      boolean isLastItem =
          ((LinearLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition()
              == layoutManager.getItemCount() - 1;
      if (firstChild == RecyclerView.NO_POSITION || isLastItem) {
        return null;
      }
      View child = layoutManager.findViewByPosition(firstChild);
      // Keeps the first item if at least half of it is still on screen. Example: with a
      // measurement of 200, an end at 120 passes because 120 >= 100, while an end at 80 moves on
      // to the next item.
      if (helper.getDecoratedEnd(child) >= helper.getDecoratedMeasurement(child) / 2
          && helper.getDecoratedEnd(child) > 0) {
        return child;
      } else {
        if (((LinearLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition()
            == layoutManager.getItemCount() - 1) {
          return null;
        }
        return layoutManager.findViewByPosition(firstChild + 1);
      }
    } else {
      return super.findSnapView(layoutManager);
    }
  }

  private OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
    if (mVerticalHelper == null) {
      mVerticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
    }
    return mVerticalHelper;
  }

  private OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
    if (mHorizontalHelper == null) {
      mHorizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
    }
    return mHorizontalHelper;
  }
}
