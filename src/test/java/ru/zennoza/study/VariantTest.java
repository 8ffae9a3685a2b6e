/*
 * Tests ExamVariant through the UI and directly. The first test takes the informatics variant 1 in
 * StudioActivity: it answers, leaves for the main screen, comes back to the same item, picks a
 * sub-option of item 13, finishes and checks the scored list. The second loads all variants from
 * TaskRepository and checks how the first task of an item rotates across variants, how the options
 * of item 13 are grouped, and how supports, unseenCount and taskFor read a document that maps item
 * numbers to chosen task ids.
 */
package ru.zennoza.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VariantTest {
    @Test public void takesAVariantThroughResumesAndScoresIt() {
        View root = Robolectric.buildActivity(StudioActivity.class).setup().get().getWindow().getDecorView();
        Screen.click(root, "Варианты");
        Screen.click(root, "ОГЭ · Информатика · вариант 1");
        assertTrue(Screen.all(root), Screen.all(root).contains("Задание 1 из 15"));
        Screen.type(root, "Ответ", "24");
        Screen.click(root, "Дальше");
        // "ВБА" is typed into item 2 but not followed by "Дальше" before leaving. The result below
        // marks item 2 as wrong.
        Screen.type(root, "Ответ", "ВБА");
        Screen.click(root, "Главная");
        Screen.click(root, "Варианты");
        assertTrue(Screen.all(root).contains("ОГЭ · Информатика · вариант 1 · в процессе"));
        Screen.click(root, "ОГЭ · Информатика · вариант 1");
        // Resuming lands on item 2, where the variant was left.
        assertTrue(Screen.all(root), Screen.all(root).contains("Задание 2 из 15"));
        // From item 2, eleven clicks (i = 2 to 12) reach item 13.
        for (int i = 2; i < 13; i++) Screen.click(root, "Дальше");
        String item = Screen.all(root);
        assertTrue(item, item.contains("№ 13 · Презентация или документ") && item.contains("4 слайда"));
        // Choosing the 13.2 option replaces the task text with the text-document task.
        Screen.click(root, "13.2 · Текстовый документ");
        assertTrue(Screen.all(root).contains("межстрочный интервал"));
        Screen.type(root, "Ответ", "21");
        Screen.click(root, "Завершить вариант");
        // Finishing asks for confirmation; the positive button scores the variant.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
        String result = Screen.all(root);
        // Two of fifteen are correct, and the list marks item 13 with ✓ and item 2 with ✗.
        assertTrue(result, result.contains("Результат: 2 из 15"));
        assertTrue(result.contains("✓ № 13 · Презентация или документ") && result.contains("✗ № 2 · Кодирование и декодирование"));
    }

    @Test public void variantsRotateMergeAndCheckSelections() throws Exception {
        List<ExamVariant> variants = ExamVariant.all(new TaskRepository(RuntimeEnvironment.getApplication()));
        ExamVariant math1 = variants.get(0), math2 = variants.get(1), math3 = variants.get(2);
        // Index 8 is item "9". Its first task alternates practice, exam, practice across the first
        // three variants.
        ExamVariant.Item nine = math1.items.get(8);
        assertEquals("9", nine.number);
        assertEquals("practice-v1-oge-math-9", math1.initialTask(nine).id);
        assertEquals("exam-v1-oge-math-9", math2.initialTask(math2.items.get(8)).id);
        assertEquals("practice-v1-oge-math-9", math3.initialTask(math3.items.get(8)).id);

        // Index 10 in the list is the informatics variant 1.
        ExamVariant informatics = variants.get(10);
        assertEquals("oge-informatics-1", informatics.id);
        ExamVariant.Item thirteen = informatics.items.get(12);
        assertEquals("13", thirteen.number);
        assertEquals("Презентация или документ", thirteen.title);
        // The three options of item 13 count as one item, so index 13 is already item "14".
        assertEquals(3, thirteen.options.size());
        assertEquals("14", informatics.items.get(13).number);

        // The document maps an item number to a chosen task id. supports accepts an id of that
        // item's options, or an empty string, and rejects a task id belonging to another item.
        JSONObject document = new JSONObject().put("13", "exam-v1-oge-informatics-13.2");
        assertTrue(informatics.supports(document));
        assertTrue(informatics.supports(new JSONObject().put("13", "")));
        assertTrue(!informatics.supports(new JSONObject().put("13", "exam-v1-oge-math-9")));
        Set<String> seen = Collections.singleton("exam-v1-oge-informatics-13.2");
        // With 13.2 both seen and chosen, 14 of 15 items are unseen. Without a document, the
        // rotation picks a different option for item 13, so all 15 count as unseen.
        assertEquals(14, informatics.unseenCount(seen, document));
        assertEquals("the rotation shows the presentation", 15, informatics.unseenCount(seen, null));
        // taskFor returns the option chosen in the document.
        assertEquals("exam-v1-oge-informatics-13.2", informatics.taskFor(thirteen, document).id);
    }
}
