/*
 * Draws a background in one of two styles. With paper set, it is a plain opaque rectangle in the
 * fill colour. Otherwise it is a small cover: an ink shadow offset down and right, overlaid by a
 * fill-coloured shape with its top-right corner cut, outlined in ink. All offsets are density
 * multiples.
 */
package ru.zennoza.study;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

final class JournalDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int fill;
    private final int ink;
    private final float density;
    private final boolean paper;

    JournalDrawable(int fill, int ink, float density, boolean paper) {
        this.fill = fill;
        this.ink = ink;
        this.density = density;
        this.paper = paper;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fill);
        // Forces the paper fill fully opaque even if fill carries alpha; each later setColor takes
        // the alpha of its own colour again.
        paint.setAlpha(255);

        if (paper) {
            canvas.drawRect(bounds, paint);
            return;
        }

        // With density 2, the shadow offset is 6 px and the cut corner spans 10 px.
        float shadowStep = 3 * density;
        float fold = 5 * density;
        paint.setColor(ink);
        // The shadow is inset from the top-left by shadowStep, so only its right and bottom strips
        // show beyond the cover.
        canvas.drawRect(
                bounds.left + shadowStep,
                bounds.top + shadowStep,
                bounds.right,
                bounds.bottom,
                paint);

        // The cover runs from 1 dp inside the top-left to shadowStep short of the right and bottom
        // edges, with a diagonal cut of size fold at the top-right.
        Path cover = new Path();
        cover.moveTo(bounds.left + density, bounds.top + density);
        cover.lineTo(bounds.right - shadowStep - fold, bounds.top + density);
        cover.lineTo(bounds.right - shadowStep, bounds.top + fold);
        cover.lineTo(bounds.right - shadowStep, bounds.bottom - shadowStep);
        cover.lineTo(bounds.left + density, bounds.bottom - shadowStep);
        cover.close();

        paint.setColor(fill);
        canvas.drawPath(cover, paint);
        // The same path is first filled, then stroked 1.5 dp wide in ink.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * density);
        paint.setColor(ink);
        canvas.drawPath(cover, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void setAlpha(int alpha) {}

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    @SuppressWarnings("deprecation")
    public int getOpacity() {
        // Translucent because the cover style leaves the top-left strips and the cut corner
        // undrawn.
        return PixelFormat.TRANSLUCENT;
    }
}
