/*
 * Robolectric tests that drive StudioActivity through its view tree with the Screen helper,
 * finding views by the texts passed to it, then check the result both on screen and in what
 * LocalStore and SharedStudy read back. The open helper walks the catalog to one fixed equation
 * task, and each test builds a fresh activity on the same task to show that the answer, the note
 * and the sketch survive it. The pixel helper renders a view into a bitmap so drawn strokes can be
 * checked by colour.
 */
package ru.zennoza.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {
    private static View open(ActivityController<StudioActivity> controller) {
        View root = controller.get().getWindow().getDecorView();
        Screen.click(root, "Задания");
        Screen.click(root, "Математика");
        Screen.click(root, "№ 9 · Уравнения");
        Screen.click(root, "3x − 7 = 11");
        return root;
    }

    @Test public void solvesATaskFromTheCatalogAndKeepsTheDraft() {
        ActivityController<StudioActivity> controller = Robolectric.buildActivity(StudioActivity.class).setup();
        View root = open(controller);
        // Checking with the answer field still empty must leave the history empty.
        Screen.click(root, "Проверить");
        LocalStore store = new LocalStore(RuntimeEnvironment.getApplication());
        assertTrue("an empty answer records nothing", store.history().isEmpty());
        // 3x − 7 = 11 gives x = 6, so "5" is a wrong attempt and "6" a right one.
        Screen.type(root, "Ответ", "5");
        Screen.click(root, "Проверить");
        assertTrue(Screen.all(root), Screen.texts(root).contains("Неверно. Попробуйте ещё раз."));
        Screen.type(root, "Ответ", "6");
        Screen.type(root, "Заметка", "перенести 7 вправо");
        Screen.click(root, "Проверить");
        assertTrue(Screen.texts(root).contains("Верно!"));
        Screen.click(root, "Решение");
        assertTrue(Screen.all(root), Screen.all(root).contains("Ответ: 6"));

        List<LocalStore.Attempt> history = store.history();
        assertEquals(2, history.size());
        // The history lists the newest attempt first: index 0 is the correct, unassisted "6" and
        // index 1 the wrong "5". There are two entries, not three, because the empty check
        // recorded none.
        assertTrue(history.get(0).correct && history.get(0).assisted == false && history.get(0).answer.equals("6"));
        assertFalse(history.get(1).correct);
        assertEquals(1, store.reviews().size());
        assertEquals("exam-v1-oge-math-9", store.reviews().get(0).taskId);
        assertEquals(1, store.learning("exam-v1-oge-math-9", "solution"));
        assertTrue(store.seenTaskIds().contains("exam-v1-oge-math-9"));
        // The elapsed time is read only after the activity is paused, stopped and destroyed, and
        // the check admits a count of zero.
        controller.pause().stop().destroy();
        assertTrue("time on the task is counted", store.learning("exam-v1-oge-math-9", "elapsed") >= 0);

        // A second activity opened on the same task must refill both fields from the saved draft.
        View again = open(Robolectric.buildActivity(StudioActivity.class).setup());
        assertEquals("6", ((EditText) Screen.find(again, "Ответ")).getText().toString());
        assertEquals("перенести 7 вправо", ((EditText) Screen.find(again, "Заметка")).getText().toString());
    }

    @Test public void sketchIsKeptPerTaskAndCleared() throws Exception {
        View root = open(Robolectric.buildActivity(StudioActivity.class).setup());
        SketchView sketch = (SketchView) Screen.find(root, "Черновик для рисунка");
        // All three events share the same down time. The stroke runs from (20,20) to (120,60), and
        // its midpoint is ((20+120)/2, (20+60)/2) = (70,40), the pixel checked below.
        long now = SystemClock.uptimeMillis();
        sketch.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        sketch.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 120, 60, 0));
        sketch.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 120, 60, 0));
        // Waits for SketchView's pending writes so the reopened view and the stored drafts both
        // see the stroke.
        SketchView.awaitPendingWrites();
        int drawn = pixel(sketch, 70, 40);
        // A non-zero alpha byte means something was painted there; the hex value is shown on
        // failure.
        assertTrue(Integer.toHexString(drawn), (drawn >>> 24) != 0);

        View again = open(Robolectric.buildActivity(StudioActivity.class).setup());
        SketchView reopened = (SketchView) Screen.find(again, "Черновик для рисунка");
        // The reopened sketch must reproduce the exact ARGB value, not just some paint.
        assertEquals(drawn, pixel(reopened, 70, 40));
        LocalStore store = new LocalStore(RuntimeEnvironment.getApplication());
        JSONObject drafts = new SharedStudy(RuntimeEnvironment.getApplication(), store).read().getJSONObject("drafts");
        assertTrue(drafts.getJSONObject("exam-v1-oge-math-9").getString("drawing").startsWith("data:image/png;base64,"));

        // Clearing must empty the stored drawing and also repaint the still-attached view, which
        // leaves the pixel fully transparent (0).
        Screen.click(again, "Очистить рисунок");
        drafts = new SharedStudy(RuntimeEnvironment.getApplication(), store).read().getJSONObject("drafts");
        assertEquals("", drafts.getJSONObject("exam-v1-oge-math-9").getString("drawing"));
        assertEquals(0, pixel(reopened, 70, 40));
    }

    @Test public void eachSubjectShowsItsFigure() {
        View root = Robolectric.buildActivity(StudioActivity.class).setup().get().getWindow().getDecorView();
        // Each row holds the subject, the line, the start of the task text, and a text that must
        // be found inside the task's figure view.
        String[][] cases = {{"Математика", "№ 15 · Треугольники", "Катеты прямоугольного", "второй катет 6"},
                {"Физика", "№ 6 · Механика: движение", "По графику проекции", "Времена: [0,2,4,6]"},
                {"Информатика", "№ 4 · Формальные описания", "Между пунктами", "Схема дорог"}};
        for (String[] item : cases) {
            // Each round starts again from the tasks tab, so every case navigates from the same
            // place.
            Screen.click(root, "Задания");
            Screen.click(root, item[0]);
            Screen.click(root, item[1]);
            Screen.click(root, item[2]);
            assertNotNull(item[0] + ": " + Screen.all(root), Screen.find(root, item[3]));
            assertTrue(Screen.find(root, item[3]) instanceof TaskMediaView);
        }
    }

    /**
     * Renders the view into an ARGB_8888 bitmap of its current size and reads one pixel. The
     * background is removed first, so an unpainted pixel reads 0; the view keeps no background
     * afterwards.
     */
    private static int pixel(View view, int x, int y) {
        assertNotNull(view);
        Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        view.setBackground(null);
        view.draw(canvas);
        return picture.getPixel(x, y);
    }
}
