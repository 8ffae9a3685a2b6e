/*
 * Draws one of three task figures, picked by the "kind" field of the task JSON: a right triangle,
 * a five-node road map or a piecewise-linear velocity graph. The constructor builds a matching
 * spoken description from the same fields. All drawing uses a fixed 360 by 270 design space that
 * onDraw scales and centres, and the helpers share one Paint that each call reconfigures. An
 * unknown kind draws only the background.
 */
package ru.zennoza.study;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

final class TaskMediaView extends View {
    private final JSONObject data;
    private final int surface;
    private final boolean dark;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    TaskMediaView(Context context, JSONObject data) {
        super(context);
        this.data = data;
        // The theme is read only once, here, so a later theme change reaches only views created
        // afterwards.
        dark = ThemeSettings.dark(context);
        surface = dark ? 0xFF242E38 : 0xFFFFFDF5;
        setBackgroundColor(surface);
        String kind = data.optString("kind");
        // When "unknown" is "y", the second leg is hidden and z is given. Any other value hides
        // the hypotenuse instead, which matches where onDraw places the "?".
        String description = kind.equals("triangle")
                ? "Прямоугольный треугольник. Катет: " + data.optInt("x")
                        + (data.optString("unknown").equals("y")
                                ? "; второй катет неизвестен; гипотенуза " + data.optInt("z")
                                : "; второй катет " + data.optInt("y") + "; гипотенуза неизвестна.")
                : kind.equals("roads")
                        ? "Схема дорог. Все длины также приведены в таблице под рисунком."
                        : "";
        // Velocity gets "" from the ternary above and is replaced here. The arrays appear in their
        // JSON form, such as [0,2,5].
        if (kind.equals("velocity")) {
            description = "График проекции скорости. Времена: "
                    + data.optJSONArray("times") + " секунд; скорости в этих точках: "
                    + data.optJSONArray("speeds")
                    + " метров в секунду. Между точками график состоит из отрезков.";
        }
        setContentDescription(description);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    private void line(Canvas canvas, float startX, float startY, float endX, float endY, int color) {
        // Callers always pass light-theme colours. In dark mode three of them are swapped, and any
        // other colour is drawn unchanged.
        if (dark) {
            if (color == 0xFFAE392F) color = 0xFF9CB3C5;
            else if (color == 0xFFE4E1EB) color = 0xFF53606C;
            else if (color == 0xFF444444) color = 0xFFA4ADB6;
        }
        paint.setColor(color);
        paint.setStrokeWidth(2);
        canvas.drawLine(startX, startY, endX, endY, paint);
    }

    private void label(Canvas canvas, String text, float x, float y) {
        paint.setColor(dark ? 0xFFC3CBD2 : 0xFF35444B);
        // Size is in design units, so it follows the canvas scale set in onDraw. The y value is
        // the text baseline, which is why callers add a few units to centre text on a point.
        paint.setTextSize(13);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, x, y, paint);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Prefers a width of 360dp. Height is DisplayGeometry's value for the 360:270 ratio at the
        // resolved width, capped at 300dp, and resolveSize lets the parent's measure specs
        // override both.
        float density = getResources().getDisplayMetrics().density;
        int width = resolveSize(Math.round(density * 360), widthMeasureSpec);
        int height = resolveSize(Math.min(
                DisplayGeometry.heightForWidth(width, 360, 270), Math.round(density * 300)), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float scale = DisplayGeometry.fitScale(getWidth(), getHeight(), 360f, 270f);
        canvas.save();
        // Centres the scaled box: an 800-pixel-wide view at scale 2 holds a 720-wide box shifted
        // 40 pixels right. This save is matched by the restore at the end and by the one on the
        // early return.
        canvas.translate((getWidth() - 360 * scale) / 2, (getHeight() - 270 * scale) / 2);
        canvas.scale(scale, scale);
        String kind = data.optString("kind");
        if (kind.equals("triangle")) {
            // The right angle sits at (70,210). The x value labels the base, y labels the vertical
            // leg and z the sloped side, and the small grey square marks the corner.
            line(canvas, 70, 210, 300, 210, 0xFFAE392F);
            line(canvas, 70, 210, 70, 45, 0xFFAE392F);
            line(canvas, 70, 45, 300, 210, 0xFFAE392F);
            line(canvas, 70, 195, 85, 195, 0xFF888888);
            line(canvas, 85, 195, 85, 210, 0xFF888888);
            label(canvas, String.valueOf(data.optInt("x")), 185, 232);
            label(canvas, data.optString("unknown").equals("y") ? "?" : String.valueOf(data.optInt("y")), 45, 135);
            label(canvas, data.optString("unknown").equals("z") ? "?" : String.valueOf(data.optInt("z")), 200, 120);
            label(canvas, "Рисунок схематический", 180, 253);
        } else if (kind.equals("roads")) {
            float[] x = {55, 170, 185, 305, 70};
            float[] y = {55, 35, 130, 190, 215};
            JSONArray matrix = data.optJSONArray("matrix");
            if (matrix != null) {
                for (int row = 0; row < 5; row++) {
                    // Only the upper triangle of the 5 by 5 matrix is read, so each road is drawn
                    // once. A zero entry means there is no road.
                    for (int column = row + 1; column < 5; column++) {
                        int distance = matrix.optJSONArray(row).optInt(column);
                        if (distance == 0) continue;
                        line(canvas, x[row], y[row], x[column], y[column], 0xFFAAA4C5);
                        float labelX = (x[row] + x[column]) / 2;
                        float labelY = (y[row] + y[column]) / 2;
                        // A disc in the surface colour blanks the road under its number, so the
                        // label stays readable.
                        paint.setColor(surface);
                        canvas.drawCircle(labelX, labelY, 12, paint);
                        label(canvas, String.valueOf(distance), labelX, labelY + 4);
                    }
                }
            }
            // Nodes are drawn after all roads, so their discs cover the road ends.
            for (int node = 0; node < 5; node++) {
                paint.setColor(dark ? 0xFF303B45 : 0xFFDFEDE4);
                canvas.drawCircle(x[node], y[node], 17, paint);
                label(canvas, "ABCDE".substring(node, node + 1), x[node], y[node] + 5);
            }
        } else if (kind.equals("velocity")) {
            JSONArray times = data.optJSONArray("times");
            JSONArray speeds = data.optJSONArray("speeds");
            if (times == null || speeds == null) { canvas.restore(); return; }
            // The axis ends at the last time, floored at 1 so the divisions below never divide by
            // zero. Times are expected in ascending order.
            float timeLimit = Math.max(1, (float) times.optDouble(times.length() - 1));
            // Both bounds start at 0, so the range always contains zero and the zero axis stays
            // inside the plot.
            float lower = 0;
            float upper = 0;
            for (int i = 0; i < speeds.length(); i++) {
                lower = Math.min(lower, (float) speeds.optDouble(i));
                upper = Math.max(upper, (float) speeds.optDouble(i));
            }
            // Speeds map from y = 220 at lower to y = 25 at upper. For speeds -4 and 6 the range
            // is 10, the grid labels run -4, -2, 0, 2, 4, 6, and zeroY is 220 - 4 * 195 / 10 =
            // 142.
            float scaleRange = Math.max(1, upper - lower);
            for (int i = 0; i < times.length(); i++) {
                // Times map onto x from 50 to 330. The labels use optInt, so a time of 2.5 is
                // printed as 2.
                float x = 50 + (float) times.optDouble(i) * 280 / timeLimit;
                line(canvas, x, 25, x, 220, 0xFFE4E1EB);
                label(canvas, String.valueOf(times.optInt(i)), x, 238);
            }
            for (int i = 0; i <= 5; i++) {
                float y = 220 - i * 195 / 5;
                line(canvas, 50, y, 330, y, 0xFFE4E1EB);
                label(canvas, String.valueOf(Math.round(lower + i * scaleRange / 5)), 27, y + 4);
            }
            float zeroY = 220 - (0 - lower) * 195 / scaleRange;
            line(canvas, 50, zeroY, 337, zeroY, 0xFF444444);
            line(canvas, 50, 15, 50, 220, 0xFF444444);
            for (int i = 1; i < times.length(); i++) {
                line(canvas, 50 + (float) times.optDouble(i - 1) * 280 / timeLimit,
                        220 - ((float) speeds.optDouble(i - 1) - lower) * 195 / scaleRange,
                        50 + (float) times.optDouble(i) * 280 / timeLimit,
                        220 - ((float) speeds.optDouble(i) - lower) * 195 / scaleRange, 0xFFAE392F);
            }
            label(canvas, "vₓ, м/с", 45, 12);
            label(canvas, "t, с", 335, 257);
        }
        canvas.restore();
    }
}
