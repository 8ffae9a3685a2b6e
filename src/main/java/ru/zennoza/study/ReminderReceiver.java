/*
 * Posts a once-a-day study reminder notification unless today has already been marked as answered.
 * schedule() sets an inexact daily wake-up alarm for 19:00 local time, and the alarm fires this
 * receiver. set() stores the on/off flag and then reschedules. answered() records today's date,
 * and onReceive() compares that date before posting a notification that opens StudioActivity with
 * route "quick". Every preference, alarm or notification error is caught and ignored, so callers
 * never see an exception.
 */
package ru.zennoza.study;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class ReminderReceiver extends BroadcastReceiver {
    private static final String PREFS = "seniku_reminder";
    private static final String CHANNEL = "streak";
    /**
     * Request code shared by the alarm broadcast and the notification's tap intent; one is a
     * broadcast and the other an activity PendingIntent, so they do not replace each other.
     */
    private static final int REQUEST = 4107;
    /**
     * Fixed notification id, so a new reminder replaces the previous one and at most one is shown.
     */
    private static final int NOTE = 4108;
    private static final int HOUR = 19;

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Local-time calendar date as a string; it is compared with the stored "lastDay" by plain
     * string equality.
     */
    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /**
     * Any failure reading preferences counts as disabled.
     */
    static boolean enabled(Context c) {
        try {
            return prefs(c).getBoolean("on", false);
        } catch (Throwable e) {
            return false;
        }
    }

    /** Marks today as answered so the reminder is skipped for the rest of the day. */
    static void answered(Context c) {
        try {
            prefs(c).edit().putString("lastDay", today()).apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Rescheduling after the write makes the change take effect: turning off leaves no alarm,
     * because schedule() always cancels first.
     */
    static void set(Context c, boolean on) {
        try {
            prefs(c).edit().putBoolean("on", on).apply();
            schedule(c);
        } catch (Throwable ignored) {
        }
    }

    static void schedule(Context c) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            if (am == null) {
                return;
            }
            Intent intent = new Intent(c, ReminderReceiver.class);
            // The same component and request code give a matching PendingIntent on every call,
            // which is what lets the cancel below remove an alarm set earlier.
            PendingIntent op = PendingIntent.getBroadcast(c, REQUEST, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            am.cancel(op);
            if (!enabled(c)) {
                return;
            }
            Calendar due = Calendar.getInstance();
            due.set(Calendar.HOUR_OF_DAY, HOUR);
            due.set(Calendar.MINUTE, 0);
            due.set(Calendar.SECOND, 0);
            // Example: at 20:30, 19:00 today has already passed, so the first alarm is 19:00
            // tomorrow; at 18:00 it is 19:00 today.
            if (due.getTimeInMillis() <= System.currentTimeMillis()) {
                due.add(Calendar.DAY_OF_YEAR, 1);
            }
            // Inexact repeating, so the system may shift delivery; RTC_WAKEUP wakes the device at
            // the wall-clock time.
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, due.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY, op);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        try {
            if (!enabled(c)) {
                return;
            }
            // The default "" never equals a formatted date, so a profile that has never answered
            // always gets the reminder.
            if (today().equals(prefs(c).getString("lastDay", ""))) {
                return; // already answered today
            }
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) {
                return;
            }
            // Channels exist only from API 26; re-creating an existing channel id leaves it
            // unchanged, so this is repeated on every alarm.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL,
                        "Напоминание о занятиях", NotificationManager.IMPORTANCE_DEFAULT));
            }
            // NEW_TASK is required to start an activity from a receiver context.
            Intent launch = new Intent(c, StudioActivity.class).putExtra("route", "quick")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent open = PendingIntent.getActivity(c, REQUEST, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(c, CHANNEL)
                    : new Notification.Builder(c);
            b.setSmallIcon(c.getApplicationInfo().icon)
                    .setContentTitle("seniku: сегодня ещё нет решённых заданий")
                    .setContentText("Три задания за пять минут — и серия продолжится. Нажмите, чтобы начать.")
                    .setAutoCancel(true);
            // If no PendingIntent is returned, the notification is still posted, just without a
            // tap action.
            if (open != null) {
                b.setContentIntent(open);
            }
            nm.notify(NOTE, b.build());
        } catch (Throwable ignored) {
        }
    }
}
