/*
 * Checks a server for a newer build of the running app, offers it to the user, downloads and
 * verifies the APK, and hands it to the platform package installer. check is the entry point from
 * an Activity: it resumes an install that was interrupted by the permission screen, deletes stale
 * downloads, and at most once an hour fetches the manifest on a worker thread. The result is
 * stored in the static known, and offerIfDue decides on the main thread whether to show it.
 * Accepting runs download, which saves the APK to one fixed cache path, records its code as
 * pendingCode and installs it, or asks for install permission first. Shared preferences keep
 * pendingCode, awaitingPermission and the snooze pair across restarts, while static fields stop
 * overlapping fetches and dialogs.
 */
package ru.zennoza.study;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

final class AppUpdater {
    /**
     * Accepts lowercase hex only; fetch lowercases the manifest digest first, so uppercase digests
     * in the manifest still pass.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");
    /**
     * Two to four dot-separated groups of one to three digits: "1.12.3" matches, while "1" and
     * "1.2.3.4.5" do not.
     */
    private static final Pattern VERSION = Pattern.compile("[0-9]{1,3}(\\.[0-9]{1,3}){1,3}");

    /**
     * Cap on the manifest body; readAll throws as soon as the buffered bytes would pass it.
     */
    private static final int MAX_MANIFEST_BYTES = 64 * 1024;
    private static final long MAX_APK_BYTES = 100L * 1024L * 1024L;
    /**
     * Minimum gap between manifest fetches, measured against lastFetch, which lives only in
     * memory, so a new process fetches at once.
     */
    private static final long RECHECK_MS = 60L * 60L * 1000L;
    /**
     * How long a declined or failed update code stays suppressed before it is offered again.
     */
    private static final long SNOOZE_MS = 60L * 60L * 1000L;
    private static final String PREFS = "app-updates";

    private AppUpdater() {
    }

    /**
     * progressDismissable is only asked right before an offer would be shown; returning false
     * skips the dialog for this call.
     */
    static void check(Activity activity, BooleanSupplier progressDismissable) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        File apk = pendingApk(activity);
        int pendingCode = prefs.getInt("pendingCode", 0);
        // The flag is cleared first, so returning from settings resumes the install at most once;
        // if the file is gone, already installed or permission is still missing, the pending code
        // is snoozed instead.
        if (prefs.getBoolean("awaitingPermission", false)) {
            prefs.edit().putBoolean("awaitingPermission", false).apply();
            if (apk.isFile() && pendingCode > installedCode(activity) && canInstall(activity)) {
                install(activity, apk);
                return;
            }
            snooze(activity, pendingCode);
        }
        // A pendingCode at or below the installed code means the update already landed, or nothing
        // was recorded (default 0), so the cached APK is useless, unless a download still holds
        // dialogOpen and writes that file before it records its code.
        if (!dialogOpen && apk.exists() && pendingCode <= installedCode(activity)) {
            apk.delete();
        }
        long now = System.currentTimeMillis();
        // lastFetch of 0 means no fetch yet. Example: last fetch at 10:00 and now 10:30 gives 30
        // minutes, under the hour, so the cached known is offered without a new request.
        if (busy || (lastFetch != 0 && now - lastFetch < RECHECK_MS)) {
            offerIfDue(activity, progressDismissable);
            return;
        }
        // lastFetch is set before the request, so a failed fetch also waits a full hour before
        // retrying.
        busy = true;
        lastFetch = now;
        Context app = activity.getApplicationContext();
        new Thread(() -> {
            Update fetched = null;
            try {
                // Any failure leaves fetched null, and known keeps its previous value.
                fetched = fetch(app);
            } catch (IOException | JSONException | RuntimeException ignored) {
            }
            Update result = fetched;
            // Posted to the main looper so the static state and dialogs are touched only from the
            // UI thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                busy = false;
                if (result != null) known = result;
                offerIfDue(activity, progressDismissable);
            });
        }, "seniku-update-check").start();
    }

    private static void offerIfDue(Activity activity, BooleanSupplier progressDismissable) {
        Update update = known;
        if (update == null || dialogOpen || activity.isFinishing()) return;
        // Nothing to offer when the installed build is already at or above the manifest code.
        if (update.code <= installedCode(activity)) return;
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        // A snooze only covers the same code. Example: snoozeCode 12 with time left, and a
        // manifest now at 13, is offered at once.
        if (prefs.getInt("snoozeCode", 0) == update.code
                && System.currentTimeMillis() < prefs.getLong("snoozeUntil", 0)) return;
        if (progressDismissable.getAsBoolean()) offer(activity, update);
    }

    static void snooze(Context context, int code) {
        // Rejecting codes of 0 or less means the pendingCode default never writes a snooze; a new
        // snooze overwrites any earlier one.
        if (code <= 0) return;
        context.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).edit()
                .putInt("snoozeCode", code)
                .putLong("snoozeUntil", System.currentTimeMillis() + SNOOZE_MS)
                .apply();
    }

    static int installedCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // On API 28 and above the long version code is cast to int, keeping its low 32 bits.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
            // MAX_VALUE makes every manifest code look old, so a failed lookup never offers or
            // installs anything.
            return Integer.MAX_VALUE;
        }
    }

    private static String serverUrl(Context context)
            throws IOException, JSONException {
        String source;
        try (InputStream in = context.getAssets().open("studio/ai-config.js")) {
            source = new String(readAll(in, 64 * 1024), StandardCharsets.UTF_8);
        }
        // Parses the text from the first '{' to the last '}' as JSON, so the asset must hold one
        // object literal in JSON syntax; without a brace, substring throws a RuntimeException that
        // check swallows.
        JSONObject config = new JSONObject(source.substring(
                source.indexOf('{'), source.lastIndexOf('}') + 1));
        String base = config.getString("serverUrl");
        URL url = new URL(base);
        if (!"https".equals(url.getProtocol())) {
            throw new IOException("Server must use HTTPS");
        }
        return url.getProtocol() + "://" + url.getHost();
    }

    // Accepts the server host itself or its parent domain (first label dropped).
    private static boolean trustedHost(String candidate, String serverBase) {
        try {
            URL url = new URL(candidate);
            URL server = new URL(serverBase);
            // Rejects plain HTTP, embedded credentials and any explicit port, even 443.
            if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null
                    || url.getPort() != -1) {
                return false;
            }
            String host = url.getHost().toLowerCase(Locale.ROOT);
            String serverHost = server.getHost().toLowerCase(Locale.ROOT);
            int dot = serverHost.indexOf('.');
            // Shortening applies only with more than two labels: "api.example.com" gives
            // "example.com", while "example.com" stays itself. The match is exact, so a sibling
            // such as "cdn.example.com" is rejected.
            String zoneHost = dot >= 0 && serverHost.split("\\.").length > 2
                    ? serverHost.substring(dot + 1)
                    : serverHost;
            return host.equals(serverHost) || host.equals(zoneHost);
        } catch (IOException ignored) {
            return false;
        }
    }

    private static Update fetch(Context context)
            throws IOException, JSONException {
        String base = serverUrl(context);
        HttpURLConnection connection = (HttpURLConnection)
                new URL(base + "/update/version.json").openConnection();
        try {
            // With redirects off, a 3xx status is not 200 and fetch returns null, so the manifest
            // must be served directly at this path.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setUseCaches(false);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            String text;
            try (InputStream in = connection.getInputStream()) {
                text = new String(readAll(in, MAX_MANIFEST_BYTES), StandardCharsets.UTF_8);
            }
            JSONObject root = new JSONObject(text);
            JSONObject android = root.getJSONObject("android");
            int code = root.getInt("versionCode");
            String version = root.getString("version");
            String url = android.getString("url");
            String sha = android.getString("sha256").toLowerCase(Locale.ROOT);
            long size = android.getLong("size");
            String notes = root.optString("notes", "");
            // Invalid values return null rather than throwing, whereas a missing required key
            // throws JSONException; in both cases check keeps the previous known.
            if (code <= 0 || !VERSION.matcher(version).matches()
                    || !SHA256.matcher(sha).matches() || size <= 0
                    || size > MAX_APK_BYTES || !trustedHost(url, base)) {
                return null;
            }
            if (notes.length() > 600) notes = notes.substring(0, 600);
            return new Update(code, version, notes, url, sha, size);
        } finally {
            connection.disconnect();
        }
    }

    private static void offer(Activity activity, Update update) {
        // Size in MiB with one decimal and a comma separator: 5,452,595 bytes gives 5.2, shown as
        // "5,2".
        String megabytes = String.format(Locale.ROOT, "%.1f", update.size / 1_048_576.0)
                .replace('.', ',');
        String body = "Вышла версия " + update.version + " (" + megabytes + " МБ)."
                + (update.notes.isEmpty() ? "" : "\n\n" + update.notes)
                + "\n\nВаши профили и прогресс сохранятся.";
        // Set before show and cleared by the dismiss listener unless the offer was accepted, so
        // offerIfDue cannot stack a second offer; an accepted offer's download keeps it set until
        // it ends.
        dialogOpen = true;
        // One-element array so the click lambda can change a flag that the dismiss lambda reads.
        boolean[] accepted = {false};
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Доступно обновление")
                .setMessage(body)
                .setPositiveButton("Обновить", (d, w) -> {
                    accepted[0] = true;
                    download(activity, update);
                })
                .setNegativeButton("Позже", null)
                .create();
        // Dismissal happens on either button and on back; only a dismissal without acceptance
        // snoozes the code.
        dialog.setOnDismissListener(d -> {
            if (accepted[0]) return;
            dialogOpen = false;
            snooze(activity, update.code);
        });
        dialog.show();
    }

    private interface Progress { void percent(int value); }

    private static void download(Activity activity, Update update) {
        AlertDialog progress = new AlertDialog.Builder(activity)
                .setTitle("Загрузка обновления")
                .setMessage("Подготовка…")
                .setCancelable(false)
                .create();
        // Polled by the copy loop in downloadVerified; the cancel button also dismisses the
        // dialog, as AlertDialog buttons do.
        boolean[] cancelled = {false};
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, "Отмена",
                (d, w) -> cancelled[0] = true);
        progress.show();
        dialogOpen = true;
        Handler main = new Handler(Looper.getMainLooper());
        Context app = activity.getApplicationContext();
        new Thread(() -> {
            File file = pendingApk(app);
            String error = null;
            try {
                // The progress callback runs on the worker thread, so each message update is
                // posted to the main thread.
                downloadVerified(update, file, percent ->
                        main.post(() -> progress.setMessage("Загружено " + percent + "%")),
                        cancelled);
            } catch (IOException | NoSuchAlgorithmException failure) {
                // The partial file is removed on any failure, and a cancellation yields no error
                // text, so no error dialog appears.
                file.delete();
                error = cancelled[0] ? null : failure.getMessage();
            }
            String failure = error;
            main.post(() -> {
                if (progress.isShowing()) progress.dismiss();
                dialogOpen = false;
                // A failure or cancellation, which leaves no file behind, snoozes the code so the
                // offer waits an hour.
                if (failure != null || !file.isFile()) snooze(app, update.code);
                if (activity.isFinishing()) return;
                if (failure != null) {
                    new AlertDialog.Builder(activity)
                            .setTitle("Не удалось загрузить обновление")
                            .setMessage(failure + "\n\nПриложение предложит обновление снова через час.")
                            .setPositiveButton("Понятно", null)
                            .show();
                    return;
                }
                if (file.isFile()) {
                    // pendingCode is stored before installing, so check and installAborted can
                    // find the code later.
                    activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
                            .edit().putInt("pendingCode", update.code).apply();
                    if (canInstall(activity)) install(activity, file);
                    else askInstallPermission(activity);
                }
            });
        }, "seniku-update-download").start();
    }

    private static void downloadVerified(Update update, File target, Progress progress,
                                         boolean[] cancelled)
            throws IOException, NoSuchAlgorithmException {
        File parent = target.getParentFile();
        // Creates the cache subfolder on first use; failing to create it aborts before any network
        // work.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Нет места для файла обновления");
        }
        HttpURLConnection connection = (HttpURLConnection)
                new URL(update.url).openConnection();
        try {
            // Redirects are off, so update.url must be the final address; any other status throws
            // with that code in the message.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Сервер обновлений ответил "
                        + connection.getResponseCode());
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            int lastPercent = -1;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Cancellation is noticed at the next chunk, at most 64 KiB later.
                    if (cancelled[0]) throw new IOException("cancelled");
                    total += read;
                    // Checked before the chunk is written, so a body larger than declared fails
                    // without writing that chunk.
                    if (total > update.size) {
                        throw new IOException("Файл обновления больше ожидаемого");
                    }
                    digest.update(buffer, 0, read);
                    out.write(buffer, 0, read);
                    // Example: size 1,000,000 and total 65,536 give 6; the callback fires only
                    // when the value changes, so at most 101 times.
                    int percent = (int) (total * 100 / update.size);
                    if (percent != lastPercent) {
                        progress.percent(percent);
                        lastPercent = percent;
                    }
                }
            }
            // A connection that ends early leaves total below the declared size and fails here.
            if (total != update.size) {
                throw new IOException("Файл обновления загружен не полностью");
            }
            // The whole file is hashed as it streams, and the digest is compared as lowercase hex
            // with the manifest value.
            if (!hex(digest.digest()).equals(update.sha256)) {
                throw new IOException("Контрольная сумма файла не совпала");
            }
        } finally {
            connection.disconnect();
        }
    }

    private static boolean canInstall(Context context) {
        // Below API 26 there is no per-app permission to check, so installing is treated as
        // allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || context.getPackageManager().canRequestPackageInstalls();
    }

    private static void askInstallPermission(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Разрешите установку обновлений")
                .setMessage("Android попросит один раз разрешить приложению seniku устанавливать "
                        + "обновления. Включите переключатель и вернитесь назад — установка продолжится.")
                .setPositiveButton("Открыть настройки", (d, w) -> {
                    // Set before leaving, so the next check after the user returns resumes the
                    // install.
                    activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
                            .edit().putBoolean("awaitingPermission", true).apply();
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            activity.startActivity(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())));
                        } else {
                            // Sends older versions into the catch, which also handles a missing
                            // settings screen, and opens the general security settings instead.
                            throw new IllegalStateException("No per-app install setting");
                        }
                    } catch (RuntimeException ignored) {
                        activity.startActivity(
                                new Intent(Settings.ACTION_SECURITY_SETTINGS));
                    }
                })
                .setNegativeButton("Позже",
                        (d, w) -> snooze(activity, activity.getSharedPreferences(
                                PREFS, Activity.MODE_PRIVATE).getInt("pendingCode", 0)))
                .setCancelable(false)
                .show();
    }

    static void installAborted(Context context) {
        // Snoozes the pending code and removes the downloaded file, so the same update waits an
        // hour and is then downloaded fresh.
        snooze(context, context.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
                .getInt("pendingCode", 0));
        pendingApk(context).delete();
    }

    private static void install(Activity activity, File apk) {
        try {
            PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // Limits the session to this app's own package name.
            params.setAppPackageName(activity.getPackageName());
            int sessionId = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (InputStream in = new FileInputStream(apk);
                     OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    // Flushes the written APK to storage before the stream closes and the session
                    // is committed.
                    session.fsync(out);
                }
                // Explicit intent to UpdateReceiver; using sessionId as request code keeps one
                // PendingIntent per session.
                Intent result = new Intent(activity, UpdateReceiver.class)
                        .setPackage(activity.getPackageName());
                int flags = PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                PendingIntent statusReceiver = PendingIntent.getBroadcast(
                        activity, sessionId, result, flags);
                session.commit(statusReceiver.getIntentSender());
            }
        } catch (IOException | RuntimeException failure) {
            new AlertDialog.Builder(activity)
                    .setTitle("Не удалось начать установку")
                    .setMessage(String.valueOf(failure.getMessage()))
                    .setPositiveButton("Понятно", null)
                    .show();
        }
    }

    static File pendingApk(Context context) {
        // One fixed path, so each download overwrites the previous file.
        return new File(new File(context.getCacheDir(), "updates"),
                "seniku-update.apk");
    }

    private static byte[] readAll(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            // Throws as soon as the total would pass max, even if the stream was about to end:
            // 65,000 buffered plus 4,096 read against 65,536 throws.
            if (out.size() + read > max) throw new IOException("Response too large");
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        // value & 255 maps signed bytes into 0 to 255, so -1 prints as "ff".
        for (byte value : bytes) text.append(String.format(Locale.ROOT, "%02x", value & 255));
        return text.toString();
    }

    /**
     * Last valid manifest, kept for the life of the process.
     */
    private static Update known;
    /**
     * True while a fetch thread runs; cleared in its posted callback.
     */
    private static boolean busy;
    /**
     * Start time in milliseconds of the last fetch, 0 when none has run.
     */
    private static long lastFetch;
    /**
     * True while an offer or download dialog is showing.
     */
    private static boolean dialogOpen;

    /**
     * Immutable manifest values, built only by fetch after all checks pass.
     */
    private static final class Update {
        final int code;
        final String version;
        final String notes;
        final String url;
        final String sha256;
        final long size;

        Update(int code, String version, String notes,
               String url, String sha256, long size) {
            this.code = code;
            this.version = version;
            this.notes = notes;
            this.url = url;
            this.sha256 = sha256;
            this.size = size;
        }
    }
}
