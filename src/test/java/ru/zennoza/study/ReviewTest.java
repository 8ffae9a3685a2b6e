/*
 * Checks spaced review. LocalStore.record turns answers into reviews, each with a due time and a
 * streak, and seedReviews creates reviews from past answers. Quick practice, opened with the route
 * «quick», shows a due review first. Tasks are looked up by id in TaskRepository's shipped files.
 */
package ru.zennoza.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReviewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test public void quickPracticeOffersTheDueReviewFirstAndARightAnswerMovesIt() throws Exception {
        LocalStore store = new LocalStore(context);
        Task task = new TaskRepository(context).find("exam-v1-ege-physics-3");
        // A wrong answer «8» makes the task due for review; a random last argument, the event id,
        // means it can never count as a replay.
        store.record(task, "8", false, 1000, false, UUID.randomUUID().toString());
        Intent intent = new Intent(context, StudioActivity.class).putExtra("route", "quick");
        View root = Robolectric.buildActivity(StudioActivity.class, intent).setup().get().getWindow().getDecorView();
        String screen = Screen.all(root);
        // The due review is item 1 of the three items in quick practice.
        assertTrue(screen, screen.contains("Быстрая практика · 1 из 3"));
        assertTrue(screen, screen.contains("кинетическую энергию"));
        long due = store.reviews().get(0).due;
        Screen.type(root, "Ответ", "4");
        Screen.click(root, "Проверить");
        // A right answer given once the review is due moves it more than 12 hours ahead (12 × 3
        // 600 000 ms) and raises the streak to 1.
        assertTrue(store.reviews().get(0).due > due + 12 * 3600_000L);
        assertEquals(1, store.reviews().get(0).streak);
        Screen.click(root, "Дальше");
        assertTrue(Screen.all(root).contains("Быстрая практика · 2 из 3"));
        Screen.click(root, "Дальше");
        Screen.click(root, "Дальше");
        String end = Screen.all(root);
        // Passing over items with «Дальше» counts none of them as solved, so the end screen has no
        // «решены».
        assertTrue("two of the three were only skipped", end.contains("Быстрая практика пройдена") && !end.contains("решены"));

        Screen.click(root, "История");
        String history = Screen.all(root);
        // History keeps the wrong «8» and the later «4».
        assertTrue(history, history.contains("Повторить ") && history.contains("Ответ: 8") && history.contains("Ответ: 4"));
    }

    @Test public void reviewsFollowTheAnswers() throws Exception {
        LocalStore store = new LocalStore(context);
        TaskRepository repository = new TaskRepository(context);
        Task fractions = repository.find("tasks-fractions-1");
        store.record(fractions, "0.7", true, 1000, false, "a");
        assertTrue("a right answer alone makes no review", store.reviews().isEmpty());
        store.record(fractions, "0.7", false, 1000, false, "b");
        store.record(fractions, "0.7", false, 1000, false, "b");
        // Event «b» is stored once, so the history holds the events «a» and «b».
        assertEquals("a replayed event counts once", 2, store.history().size());
        LocalStore.Review review = store.reviews().get(0);
        // Reviews are kept per family, so the right answer to tasks-fractions-2 below moves this
        // same review.
        assertEquals("fractions", review.family);
        assertTrue(review.due <= System.currentTimeMillis());
        store.record(repository.find("tasks-fractions-2"), "0.5", true, 1000, false, "c");
        long due = store.reviews().get(0).due;
        assertEquals(1, store.reviews().get(0).streak);
        store.record(fractions, "0.75", true, 1000, false, "d");
        // Answered before the due time, the right answer changes neither due nor streak.
        assertEquals("an early right answer keeps the due time", due, store.reviews().get(0).due);
        assertEquals(1, store.reviews().get(0).streak);
        store.record(fractions, "0.75", true, 1000, true, "e");
        // With the fifth argument true, even a right answer drops the streak to 0.
        assertEquals("help resets the streak", 0, store.reviews().get(0).streak);

        store.record("exam-v1-oge-math-9", "1", false);
        store.seedReviews(repository);
        // The wrong answer to oge-math-9 gives a second review next to «fractions».
        assertEquals("seeded from the last wrong answer", 2, store.reviews().size());
        store.record("exam-v1-oge-math-10", "1", false);
        store.seedReviews(repository);
        // Once seeded, a later wrong answer adds nothing on a second call.
        assertEquals("seeded only once", 2, store.reviews().size());
    }
}
