/*
 * Robolectric tests of AppUpdater and UpdateReceiver against the study server held by the SERVER
 * class rule. resume resets AppUpdater's static fields by reflection, starts a new activity and
 * waits for a dialog with a given title. The first test walks through snoozing, a download held
 * mid-body while the app is reopened, the install session and removal of the file, and then a
 * checksum failure after the served file is altered. The second test feeds UpdateReceiver an
 * aborted status directly. Both read the state the updater leaves in the "app-updates" preferences
 * under snoozeCode and pendingCode.
 */
package ru.zennoza.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @ClassRule public static final StudyServerProcess SERVER = new StudyServerProcess();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The preferences file whose snoozeCode and pendingCode the tests read and clear.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("app-updates", Context.MODE_PRIVATE);


    /** A new start of the app: the update check runs again at once. */
    private AlertDialog resume(String title) throws Exception {
        // The static fields are set by name, so renaming them in AppUpdater makes these calls
        // fail.
        ReflectionHelpers.setStaticField(AppUpdater.class, "lastFetch", 0L);
        ReflectionHelpers.setStaticField(AppUpdater.class, "dialogOpen", false);
        // An earlier test's fetch may have ended with its main looper, and its dialog with it.
        ReflectionHelpers.setStaticField(AppUpdater.class, "busy", false);
        ReflectionHelpers.setStaticField(AppUpdater.class, "known", null);
        // Cleared so that the latest dialog can only come from this start.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(StudioActivity.class).setup();
        // Waits until the latest dialog's title equals the expected title exactly, compared as a
        // string.
        Screen.await(title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Holds the update's body at its first chunk, after the app opened its file, until released. */
    private static final class HeldDownload extends ResponseCache {
        /**
         * reached opens when the first body bytes are written; release lets that write, and with
         * it the download, go on.
         */
        final CountDownLatch reached = new CountDownLatch(1), release = new CountDownLatch(1);

        /**
         * Returning null means no response is ever served from this cache.
         */
        @Override public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) { return null; }

        @Override public CacheRequest put(URI uri, URLConnection connection) {
            // Only .apk bodies are held; version.json and API calls pass through without caching.
            if (!uri.getPath().endsWith(".apk")) return null;
            return new CacheRequest() {
                @Override public OutputStream getBody() {
                    return new OutputStream() {
                        // Single-byte writes are routed to the array form so both paths block the
                        // same way.
                        @Override public void write(int value) { write(new byte[] {(byte) value}, 0, 1); }

                        // Blocks whichever thread writes the cache body until release opens. The
                        // bytes themselves are dropped.
                        @Override public void write(byte[] bytes, int offset, int length) {
                            reached.countDown();
                            try { release.await(); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); }
                        }
                    };
                }

                @Override public void abort() {}
            };
        }
    }

    @Test public void offersDownloadsVerifiesAndInstallsTheUpdate() throws Exception {
        AlertDialog offer = resume("Доступно обновление");
        // The server's file is 256 × 1024 = 262144 bytes, which the offer shows as 0,3 МБ next to
        // the manifest's version.
        assertTrue(message(offer), message(offer).contains("Вышла версия 1.1.0 (0,3 МБ)"));
        // The negative button stores the manifest's versionCode, 2, as snoozeCode.
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screen.idle();
        assertEquals("later snoozes it", 2, prefs.getInt("snoozeCode", 0));

        // Clearing the preferences drops the snooze so the next start offers the update again.
        // Allowing package installs lets the flow go on to installing.
        prefs.edit().clear().commit();
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        AlertDialog accept = resume("Доступно обновление");
        HeldDownload held = new HeldDownload();
        // The default ResponseCache is process-wide. The finally block releases the latch and
        // unsets the cache even if an assert fails, so the download thread is not left blocked.
        ResponseCache.setDefault(held);
        try {
            accept.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Screen.idle();
            assertTrue("the download writes its file", held.reached.await(30, TimeUnit.SECONDS));
            // The user leaves the app and comes back while the file is still being written.
            Robolectric.buildActivity(StudioActivity.class).setup();
            Screen.idle();
            assertEquals("no second offer over the download", "Загрузка обновления",
                    String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
            assertTrue("the file being written stays", AppUpdater.pendingApk(context).exists());
        } finally {
            held.release.countDown();
            ResponseCache.setDefault(null);
        }
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        // The session appears only after release lets the download finish. pendingCode then holds
        // versionCode 2.
        Screen.await("the install session", () -> !installer.getAllSessions().isEmpty());
        assertEquals(2, prefs.getInt("pendingCode", 0));
        List<PackageInstaller.SessionInfo> sessions = installer.getAllSessions();
        assertEquals(context.getPackageName(), sessions.get(0).getAppPackageName());
        Screen.await("UpdateReceiver deletes the installed file", () -> !AppUpdater.pendingApk(context).exists());
        assertNull("no failure toast", ShadowToast.getTextOfLatestToast());
        assertEquals("the installed update is not snoozed", 0, prefs.getInt("snoozeCode", 0));

        // The server's file no longer matches the checksum it announced.
        try (RandomAccessFile file = new RandomAccessFile(new File("target/study-server/update/seniku-update-2.apk"), "rw")) {
            // XOR with 0xFF flips every bit of the byte at offset 100, so the size stays 262144
            // while the content differs. StudyServer took its SHA-256 once at start but serves the
            // file's current bytes.
            file.seek(100);
            int value = file.read();
            file.seek(100);
            file.write(value ^ 0xFF);
        }
        // Clearing the preferences removes the earlier state, so the update is offered again.
        prefs.edit().clear().commit();
        resume("Доступно обновление").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog failure = null;
        // Polls for up to 30 seconds, idling the main looper each round so the download's result
        // can reach the UI as a dialog.
        long end = System.currentTimeMillis() + 30_000;
        while (failure == null && System.currentTimeMillis() < end) {
            Screen.idle();
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            if ("Не удалось загрузить обновление".equals(String.valueOf(shadowOf(latest).getTitle()))) failure = latest;
            Thread.sleep(50);
        }
        assertTrue(message(failure), message(failure).contains("Контрольная сумма файла не совпала"));
        // A failed check snoozes version 2 and removes the downloaded file.
        assertEquals(2, prefs.getInt("snoozeCode", 0));
        assertFalse(AppUpdater.pendingApk(context).exists());
    }

    @Test public void anAbortedInstallSnoozesAndDropsTheFile() throws Exception {
        // Sets up the state after an install was handed off: pendingCode 2 and an empty file at
        // the pending path.
        prefs.edit().putInt("pendingCode", 2).commit();
        File apk = AppUpdater.pendingApk(context);
        apk.getParentFile().mkdirs();
        assertTrue(apk.createNewFile());
        // The intent carries only EXTRA_STATUS, with no action, so the receiver's outcome depends
        // on that status alone.
        new UpdateReceiver().onReceive(context, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED));
        assertEquals(2, prefs.getInt("snoozeCode", 0));
        assertFalse(apk.exists());
    }
}
