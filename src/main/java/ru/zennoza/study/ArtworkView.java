/*
 * Shows one bitmap scaled to fit with bitmap filtering, and sizes itself so its height keeps the
 * bitmap's aspect ratio at whatever width the parent allows.
 */
package ru.zennoza.study;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

final class ArtworkView extends ImageView {

    private final int sourceWidth;
    private final int sourceHeight;

    ArtworkView(Context context, Bitmap bitmap) {
        super(context);
        sourceWidth = bitmap.getWidth();
        sourceHeight = bitmap.getHeight();
        setImageBitmap(bitmap);
        setScaleType(ScaleType.FIT_CENTER);
        BitmapDrawable drawable = (BitmapDrawable) getDrawable();
        drawable.setFilterBitmap(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width prefers the bitmap's own width within the parent's limits, and height follows at
        // the same ratio. For example, a 400×300 bitmap given exactly 200 gets a height of 150.
        int width = resolveSize(sourceWidth, widthMeasureSpec);
        int height = DisplayGeometry.heightForWidth(width, sourceWidth, sourceHeight);
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }
}
