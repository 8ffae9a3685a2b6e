/*
 * The spaced-review rule. A correct answer given without help at or after the due time raises the
 * streak, one given before it keeps the streak, and a wrong or assisted answer resets it. A streak
 * of 0 is due at once; then the review waits one, three, seven, fourteen and thirty days.
 */
package ru.zennoza.study;

final class StudyPolicy {
    private static final long DAY = 24 * 60 * 60_000L;
    private static final long[] INTERVALS = {0, DAY, 3 * DAY, 7 * DAY, 14 * DAY, 30 * DAY};

    private StudyPolicy() {}

    static int reviewStreak(int streak, boolean correct, boolean assisted, long due, long now) {
        if (!correct || assisted) return 0;
        return now >= due ? streak + 1 : streak;
    }

    static long nextReview(long now, int streak) {
        return now + INTERVALS[Math.max(0, Math.min(streak, INTERVALS.length - 1))];
    }
}
