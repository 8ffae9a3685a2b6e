/*
 * The spaced-review rule. A correct answer given without help at or after the due time raises the
 * streak, one given before it keeps the streak, and a wrong or assisted answer resets it. The next
 * review waits one, three, seven, fourteen and then thirty days as the streak grows; a streak of 0
 * comes back after ten minutes.
 */
package ru.zennoza.study;

final class StudyPolicy {
    private static final long MINUTE = 60_000L, DAY = 24 * 60 * MINUTE;
    private static final long[] INTERVALS = {10 * MINUTE, DAY, 3 * DAY, 7 * DAY, 14 * DAY, 30 * DAY};

    private StudyPolicy() {}

    static int reviewStreak(int streak, boolean correct, boolean assisted, long due, long now) {
        if (!correct || assisted) return 0;
        return now >= due ? streak + 1 : streak;
    }

    static long nextReview(long now, int streak) {
        return now + INTERVALS[Math.max(0, Math.min(streak, INTERVALS.length - 1))];
    }
}
