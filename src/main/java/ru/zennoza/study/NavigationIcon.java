/*
 * Draws one of five outline icons with a single stroked paint, chosen by kind: 0 a house, 1 a
 * two-by-two grid of squares, 2 a speech bubble with three dots, 3 a sheet with a tick and two
 * lines, and any other value a clock. Every shape is written in a 24 by 24 coordinate space that
 * draw scales and centres into the drawable's bounds, so one set of coordinates serves every size.
 */
package ru.zennoza.study;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

final class NavigationIcon extends Drawable {
    private final int kind;
    /**
     * Shared by all shapes; its colour and alpha carry over between draws, and setAlpha overwrites
     * the alpha of the colour given to the constructor.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    NavigationIcon(int kind, int color) {
        this.kind=kind;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke width is in the 24-unit space, so it scales with the icon.
        paint.setStrokeWidth(1.8f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // save and restore bracket the translate and scale calls, so the caller's canvas matrix is
        // unchanged afterwards.
        canvas.save();
        canvas.translate(bounds.left, bounds.top);
        float scale = DisplayGeometry.fitScale(bounds.width(), bounds.height(), 24f, 24f);
        // Whatever space is left after scaling the 24-unit square is split evenly on both sides,
        // which centres the icon.
        canvas.translate((bounds.width() - 24f * scale) / 2f, (bounds.height() - 24f * scale) / 2f);
        canvas.scale(scale, scale);
        Path path = new Path();
        if (kind == 0) {
            path.moveTo(3f,11f); path.lineTo(12f,3f); path.lineTo(21f,11f);
            path.moveTo(5f,10f); path.lineTo(5f,21f); path.lineTo(10f,21f); path.lineTo(10f,15f); path.lineTo(14f,15f); path.lineTo(14f,21f); path.lineTo(19f,21f); path.lineTo(19f,10f);
            canvas.drawPath(path, paint);
        } else if (kind == 1) {
            // Four 7-unit squares with corners at (3,3), (14,3), (3,14) and (14,14), leaving a
            // 4-unit gap between them.
            for (int x : new int[]{3,14}) for (int y : new int[]{3,14}) canvas.drawRoundRect(x,y,x+7,y+7,1f,1f,paint);
        } else if (kind == 2) {
            path.moveTo(5f,4f); path.lineTo(19f,4f); path.quadTo(22f,4f,22f,7f); path.lineTo(22f,15f);
            path.quadTo(22f,18f,19f,18f); path.lineTo(10f,18f); path.lineTo(5f,22f);
            path.lineTo(5f,18f); path.quadTo(2f,18f,2f,15f); path.lineTo(2f,7f); path.quadTo(2f,4f,5f,4f);
            canvas.drawPath(path, paint);
            // The dots are tiny stroked circles, so they show as round dots about one stroke wide.
            canvas.drawCircle(8f,11f,.7f,paint); canvas.drawCircle(12f,11f,.7f,paint); canvas.drawCircle(16f,11f,.7f,paint);
        } else if (kind == 3) {
            canvas.drawRoundRect(5f,3f,19f,21f,1f,1f,paint);
            path.moveTo(8f,8f); path.lineTo(10f,10f); path.lineTo(14f,6f); canvas.drawPath(path,paint);
            canvas.drawLine(8f,14f,16f,14f,paint); canvas.drawLine(8f,17f,14f,17f,paint);
        } else {
            canvas.drawCircle(12f,12f,9f,paint);
            path.moveTo(12f,6f); path.lineTo(12f,12f); path.lineTo(16f,14f); canvas.drawPath(path,paint);
        }
        canvas.restore();
    }
    @Override public void setAlpha(int alpha){paint.setAlpha(alpha);invalidateSelf();}
    @Override public void setColorFilter(ColorFilter colorFilter){paint.setColorFilter(colorFilter);invalidateSelf();}
    /**
     * Reported as translucent because antialiased strokes leave most pixels untouched or only
     * partly covered.
     */
    @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
}
