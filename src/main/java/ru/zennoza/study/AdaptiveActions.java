/*
 * A horizontal row of action views that turns into a vertical stack when the width can't give
 * every child its minimum width. Orientation and each child's layout parameters are recomputed on
 * every measure pass before LinearLayout measures as usual.
 */
package ru.zennoza.study;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

final class AdaptiveActions extends LinearLayout {
  private final int minimumItemWidth;

  AdaptiveActions(Context context) {
    // The default minimum is 140 density-independent pixels per item.
    this(context, 140);
  }

  AdaptiveActions(Context context, int minimumItemWidth) {
    super(context);
    this.minimumItemWidth = minimumItemWidth;
    setOrientation(HORIZONTAL);
    setBaselineAligned(false);
  }

  // Stacks the children vertically when they would not fit side by side at their minimum width.
  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    float density = getResources().getDisplayMetrics().density;
    float fontScale = getResources().getConfiguration().fontScale;
    int available = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
    // The font scale only ever enlarges the minimum. For example, 3 children × 140 × density 2 ×
    // fontScale 1.3 needs 1092 px, so an available 1000 px stacks them.
    boolean vertical = available < getChildCount() * minimumItemWidth * density * Math.max(1, fontScale);
    setOrientation(vertical ? VERTICAL : HORIZONTAL);
    for (int index = 0; index < getChildCount(); index += 1) {
      LayoutParams params = (LayoutParams) getChildAt(index).getLayoutParams();
      // In a row, width 0 with weight 1 splits the space equally, and when stacked each child
      // takes the full width.
      params.width = vertical ? ViewGroup.LayoutParams.MATCH_PARENT : 0;
      params.weight = vertical ? 0 : 1;
      // An 8 dp gap goes before every item except the first, on the left in a row and on top in a
      // stack.
      params.leftMargin = vertical || index == 0 ? 0 : Math.round(8 * density);
      params.topMargin = vertical && index > 0 ? Math.round(8 * density) : 0;
      params.rightMargin = 0;
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
