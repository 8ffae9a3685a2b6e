/*
 * Checks the first start's home screen, that the shipped task files build every exam variant, that
 * loading repeated task ids fails, and StudyPolicy's rules for the review streak and its interval.
 */
package ru.zennoza.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void startsOnHomeWithProfileFiguresAndFiveSections() {
        StudioActivity activity = Robolectric.buildActivity(StudioActivity.class).setup().get();
        Screen.idle();
        View root = activity.getWindow().getDecorView();
        List<String> texts = Screen.texts(root);
        assertTrue(texts.toString(), texts.contains("Ученик"));
        assertTrue(texts.contains("Решено: 0") && texts.contains("Просмотрено: 0") && texts.contains("К повторению: 0"));
        // The bracketed entries are views without text, which Screen lists by their content
        // description inside [ ].
        for (String section : new String[]{"[Главная]", "[Задания]", "[Чат]", "[Варианты]", "[История]"})
            assertTrue(section, texts.contains(section));
    }

    @Test public void everyExamVariantBuildsFromTheShippedTasks() throws Exception {
        List<ExamVariant> variants = ExamVariant.all(new TaskRepository(RuntimeEnvironment.getApplication()));
        assertEquals(35, variants.size());
        int[] items = {25, 22, 15, 19, 21, 26, 27};
        // Variants come in runs of five, each run sharing one size: index 7 gives 7 / 5 = 1, so 22
        // items are expected.
        for (int i = 0; i < variants.size(); i++) assertEquals(variants.get(i).id, items[i / 5], variants.get(i).items.size());
    }

    @Test public void repositoryRefusesAnIdRepeatedAcrossFiles() throws Exception {
        TaskRepository repository = new TaskRepository(RuntimeEnvironment.getApplication());
        // load is private, so it is reached through reflection, and whatever it throws arrives
        // wrapped in an InvocationTargetException.
        Method load = TaskRepository.class.getDeclaredMethod("load", android.content.Context.class, String.class);
        load.setAccessible(true);
        try {
            load.invoke(repository, RuntimeEnvironment.getApplication(), "practice_tasks.json");
            fail("a repeated id was accepted");
        } catch (InvocationTargetException error) {
            assertTrue(error.getCause() instanceof JSONException);
            // The message has to name the repeated id, which starts with «practice-v1-».
            assertTrue(error.getCause().getMessage().contains("practice-v1-"));
        }
    }

    @Test public void reviewStreakRisesOnlyOnTimeAndResetsOnMistakesOrHelp() {
        long due = 1_000_000L;
        // The arguments are the streak, right or not, help or not, the due time and the answer
        // time. Answered right at the due time, streak 2 becomes 3.
        assertEquals(3, StudyPolicy.reviewStreak(2, true, false, due, due));
        // One millisecond early, the streak stays at 2.
        assertEquals(2, StudyPolicy.reviewStreak(2, true, false, due, due - 1));
        assertEquals(0, StudyPolicy.reviewStreak(2, false, false, due, due + 5));
        assertEquals(0, StudyPolicy.reviewStreak(2, true, true, due, due + 5));
        long previous = -1;
        // previous starts at −1, so streak 0 may wait 0 ms; each later streak must then wait
        // strictly longer.
        for (int streak = 0; streak < 5; streak++) {
            long wait = StudyPolicy.nextReview(due, streak) - due;
            assertTrue("streak " + streak, wait > previous);
            previous = wait;
        }
    }
}
