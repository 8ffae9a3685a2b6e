/*
 * A drawing pad for one task: a finger stroke draws in ink on a bitmap, and each finished stroke
 * is saved as a PNG to the active profile's drawing file through AtomicFile on a single background
 * writer, so saves land in order. The file is loaded again when the view is laid out. clear wipes
 * the pad and leaves an empty file, which SharedStudy reads as "". awaitPendingWrites waits until
 * every save queued so far has reached the disk.
 */
package ru.zennoza.study;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AtomicFile;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class SketchView extends View {
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor();
    private final File file;
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path stroke = new Path();
    private Bitmap bitmap;
    private Canvas canvas;

    SketchView(Context context, LocalStore store, String taskId, int color) {
        super(context);
        file = store.drawingFile(taskId);
        ink.setColor(color);
        ink.setStyle(Paint.Style.STROKE);
        ink.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        ink.setStrokeCap(Paint.Cap.ROUND);
        ink.setStrokeJoin(Paint.Join.ROUND);
        setContentDescription("Черновик для рисунка");
    }

    /** Waits for the saves queued before this call. */
    static void awaitPendingWrites() throws Exception {
        WRITER.submit(() -> { }).get();
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(Math.round(360 * getResources().getDisplayMetrics().density), widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(Math.round(220 * getResources().getDisplayMetrics().density), heightMeasureSpec));
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (width <= 0 || height <= 0) return;
        Bitmap previous = bitmap;
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        if (previous == null) previous = load();
        if (previous != null) canvas.drawBitmap(previous, 0, 0, null);
    }

    private Bitmap load() {
        try {
            awaitPendingWrites();
            if (!file.exists()) return null;
            byte[] bytes = new AtomicFile(file).readFully();
            return bytes.length == 0 ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception error) {
            return null;
        }
    }

    @Override protected void onDraw(Canvas target) {
        super.onDraw(target);
        if (bitmap != null) target.drawBitmap(bitmap, 0, 0, null);
        target.drawPath(stroke, ink);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (canvas == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                stroke.reset();
                stroke.moveTo(event.getX(), event.getY());
                // A dot for a plain tap.
                stroke.lineTo(event.getX() + 0.1f, event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                stroke.lineTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                stroke.lineTo(event.getX(), event.getY());
                canvas.drawPath(stroke, ink);
                stroke.reset();
                save(bitmap.copy(Bitmap.Config.ARGB_8888, false));
                break;
            case MotionEvent.ACTION_CANCEL:
                stroke.reset();
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    void clear() {
        stroke.reset();
        if (bitmap != null) bitmap.eraseColor(Color.TRANSPARENT);
        save(null);
        invalidate();
    }

    /** Queues a save of the given picture, or of an empty file when it is null. */
    private void save(Bitmap picture) {
        WRITER.execute(() -> {
            AtomicFile target = new AtomicFile(file);
            FileOutputStream output = null;
            try {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                if (picture != null) picture.compress(Bitmap.CompressFormat.PNG, 100, png);
                output = target.startWrite();
                png.writeTo(output);
                target.finishWrite(output);
            } catch (IOException error) {
                if (output != null) target.failWrite(output);
            }
        });
    }
}
