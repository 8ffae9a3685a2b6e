/*
 * Drives StudioActivity under Robolectric through its settings screen to check profiles, the
 * palette and the daily reminder, tapping and reading the UI only by visible texts through Screen.
 * Each test builds its own activity, then reads back what the app stored through LocalStore,
 * ProtectedChats, ThemeSettings and the shadowed alarm and notification services.
 */
package ru.zennoza.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * The same application the activity runs in, so stores and services opened on it see what the
     * UI wrote.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test public void profilesKeepTheirProgressApartAndTheActiveOneCanBeDeleted() throws Exception {
        // setup() takes the activity through create, start and resume, so the decor view already
        // holds the laid-out home screen.
        View root = Robolectric.buildActivity(StudioActivity.class).setup().get().getWindow().getDecorView();
        Screen.click(root, "Настройки");
        Screen.click(root, "Добавить профиль");
        // Adding with the name field still empty is refused with this toast.
        assertEquals("Введите имя профиля", ShadowToast.getTextOfLatestToast());
        Screen.type(root, "Имя нового профиля", "Второй");
        Screen.click(root, "Добавить профиль");
        // Built after the UI acted, this store reads the same saved data, so the new profile is
        // already the active one.
        LocalStore store = new LocalStore(context);
        assertEquals("Второй", store.activeProfile().name);
        // Gives the second profile a chat list so that deleting it can be shown to clear it; its
        // id is kept because the active id changes later.
        ProtectedChats.write(context, store.activeId(), "[]");
        String second = store.activeId();

        Screen.click(root, "Задания");
        Screen.click(root, "№ 9 · Уравнения");
        Screen.click(root, "3x − 7 = 11");
        Screen.type(root, "Ответ", "6");
        Screen.click(root, "Проверить");
        Screen.click(root, "Главная");
        // The whole screen text is the failure message, so a failing run shows what was displayed.
        assertTrue(Screen.all(root), Screen.texts(root).contains("Решено: 1"));

        Screen.click(root, "Настройки");
        Screen.click(root, "Ученик");
        Screen.click(root, "Главная");
        // Back on the profile «Ученик» the count is 0, so the answer solved under «Второй» stayed
        // with that profile.
        assertTrue(Screen.texts(root).contains("Ученик") && Screen.texts(root).contains("Решено: 0"));

        Screen.click(root, "Настройки");
        Screen.click(root, "Второй");
        Screen.click(root, "Удалить текущий");
        // Deletion waits for confirmation; the positive button confirms and idle() runs the work
        // it posts.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
        // After the active profile is deleted, «default» becomes active; the latest toast serves
        // as the failure message.
        assertEquals(ShadowToast.getTextOfLatestToast(), "default", store.activeId());
        assertEquals(1, store.profiles().size());
        assertEquals("", ProtectedChats.read(context, second));
        assertFalse(Screen.all(root).contains("Второй"));
    }

    @Test public void darkPaletteRecreatesTheActivity() {
        ActivityController<StudioActivity> controller = Robolectric.buildActivity(StudioActivity.class).setup();
        Screen.click(controller.get().getWindow().getDecorView(), "Настройки");
        Screen.click(controller.get().getWindow().getDecorView(), "Тёмная · полночь");
        // Choosing the dark palette recreates the activity, and controller.get() returns the new
        // instance, so the checks run on it rather than on the one that was tapped.
        StudioActivity recreated = controller.get();
        assertTrue(ThemeSettings.dark(recreated));
        assertEquals(0xFF0D1424, recreated.getWindow().getStatusBarColor());
        // The chosen palette is marked by «● » in front of its name.
        assertTrue(Screen.all(recreated.getWindow().getDecorView()).contains("● Тёмная · полночь"));
    }

    @Test public void reminderSwitchSchedulesTheAlarmThatPostsTheQuickPractice() {
        View root = Robolectric.buildActivity(StudioActivity.class).setup().get().getWindow().getDecorView();
        Screen.click(root, "Настройки");
        ((Switch) Screen.find(root, "Каждый день в 19:00")).setChecked(true);
        // setChecked fires the switch's listener without any click; idle() lets the scheduling it
        // posts take place.
        Screen.idle();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // onReceive is called directly, standing in for the alarm going off.
        new ReminderReceiver().onReceive(context, new Intent(context, ReminderReceiver.class));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // getSavedIntent recovers the intent wrapped in the notification's PendingIntent.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(StudioActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("quick", opens.getStringExtra("route"));

        notifications.cancelAll();
        // After answered(), the same broadcast posts no notification.
        ReminderReceiver.answered(context);
        new ReminderReceiver().onReceive(context, new Intent(context, ReminderReceiver.class));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // Switching the reminder off removes the scheduled alarm.
        ReminderReceiver.set(context, false);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
