/*
 * Converts one profile's study data to and from a single JSON snapshot with schema 2. read()
 * builds the snapshot from several sources: extra JSON kept in shared preferences, attempts and
 * drafts from the SQLite store, drawing PNG files as base64 data URLs, and viewed task ids. It
 * also keeps a SHA-256 fingerprint of the content to decide when to stamp a new "saved" record.
 * write() validates the entire incoming snapshot before changing anything. Inside one database
 * transaction it then adds unseen attempts, overwrites drafts, marks viewed ids, stores
 * lessons/papers/conflicts and replaces drawing files. Both methods are synchronized on the
 * instance, and write() calls read() from within itself.
 */
package ru.zennoza.study;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class SharedStudy {
    private final Context context;
    private final LocalStore store;
    private final String profile;

    SharedStudy(Context context, LocalStore store) {
        this.context = context;
        this.store = store;
        // The profile id is captured once, so this instance keeps working on that profile even if
        // the active one changes later.
        profile = store.activeId();
    }

    /**
     * Keys are namespaced as "profile:key"; a missing key reads as "".
     */
    String setting(String key) {
        return context.getSharedPreferences("shared_study", Context.MODE_PRIVATE)
                .getString(profile + ":" + key, "");
    }

    /**
     * commit() writes synchronously, so a failed save surfaces here as an exception instead of
     * being lost.
     */
    void setting(String key, String value) {
        if (!context.getSharedPreferences("shared_study", Context.MODE_PRIVATE)
                .edit().putString(profile + ":" + key, value).commit()) {
            throw new IllegalStateException("Не удалось сохранить настройки");
        }
    }

    /**
     * Per-profile id created lazily and then reused. read() builds the ids of locally made
     * attempts from it, so if it changed, the same rows would get new ids and write() would no
     * longer recognise them as existing.
     */
    private String device() {
        String device = setting("device");
        if (device.isEmpty()) {
            device = UUID.randomUUID().toString();
            setting("device", device);
        }
        return device;
    }

    /**
     * The installation id is stored without the profile prefix, so all profiles share it. The
     * label is the manufacturer and model cut to 60 characters, then " · ", then the first 6
     * characters of that id.
     */
    String deviceName() {
        SharedPreferences prefs = context.getSharedPreferences("shared_study", Context.MODE_PRIVATE);
        String install = prefs.getString("installation", "");
        if (install.isEmpty()) {
            install = UUID.randomUUID().toString();
            if (!prefs.edit().putString("installation", install).commit()) {
                throw new IllegalStateException("Не удалось сохранить устройство");
            }
        }
        String model = Build.MANUFACTURER + " " + Build.MODEL;
        if (model.length() > 60) {
            model = model.substring(0, 60);
        }
        return model + " · " + install.substring(0, 6);
    }

    /**
     * Returns a new formatter on each call, so no instance is shared between callers. Parsing is
     * strict UTC with millisecond precision and a literal Z.
     */
    static SimpleDateFormat dates() {
        SimpleDateFormat value = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        value.setTimeZone(TimeZone.getTimeZone("UTC"));
        value.setLenient(false);
        return value;
    }

    synchronized JSONObject read() throws Exception {
        SketchView.awaitPendingWrites();
        // The stored extra JSON holds the lessons/papers/conflicts last written by write(); any
        // missing container is filled in empty so the snapshot always has all keys.
        JSONObject extra = setting("extra").isEmpty() ? new JSONObject() : new JSONObject(setting("extra"));
        extra.put("schema", 2);
        for (String key : new String[]{"papers", "conflicts"}) {
            if (!extra.has(key)) extra.put(key, new JSONArray());
        }
        if (!extra.has("lessons")) extra.put("lessons", new JSONObject());
        JSONArray attempts = new JSONArray();
        String device = device();
        try (Cursor cursor = store.getReadableDatabase().query("attempts", null,
                "profile=?", new String[]{profile}, null, null, "time ASC, id ASC")) {
            while (cursor.moveToNext()) {
                String key = cursor.getString(cursor.getColumnIndexOrThrow("event_key"));
                // Rows imported through write() carry "shared:<id>" and get their original id
                // back; local rows become "android:<device>:<row id>". For example, row 5 on
                // device d becomes "android:d:5".
                String id = key.startsWith("shared:")
                        ? key.substring(7)
                        : "android:" + device + ":" + cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                attempts.put(new JSONObject()
                        .put("id", id)
                        .put("taskId", cursor.getString(cursor.getColumnIndexOrThrow("task_id")))
                        .put("answer", cursor.getString(cursor.getColumnIndexOrThrow("answer")))
                        .put("correct", cursor.getInt(cursor.getColumnIndexOrThrow("correct")) == 1)
                        .put("at", dates().format(new Date(cursor.getLong(cursor.getColumnIndexOrThrow("time")))))
                        .put("durationMs", cursor.getLong(cursor.getColumnIndexOrThrow("duration_ms")))
                        .put("assisted", cursor.getInt(cursor.getColumnIndexOrThrow("assisted")) == 1));
            }
        }
        JSONObject drafts = new JSONObject();
        try (Cursor cursor = store.getReadableDatabase().query("drafts", null,
                "profile=?", new String[]{profile}, null, null, null)) {
            while (cursor.moveToNext()) {
                JSONObject item = new JSONObject();
                for (String field : new String[]{"answer", "note", "code", "stdin"}) {
                    // answer and note are always exported; code and stdin only when their
                    // *_initialized column is non-zero.
                    if (!(field.equals("code") || field.equals("stdin"))
                            || cursor.getInt(cursor.getColumnIndexOrThrow(field + "_initialized")) != 0) {
                        item.put(field, cursor.getString(cursor.getColumnIndexOrThrow(field)));
                    }
                }
                drafts.put(cursor.getString(cursor.getColumnIndexOrThrow("task_id")), item);
            }
        }
        File[] files = new File(context.getFilesDir(), "drawings").listFiles();
        if (files != null) {
            for (File file : files) {
                String prefix = profile + "_";
                String name = file.getName();
                if (name.startsWith(prefix) && name.endsWith(".png")) {
                    // A single oversized drawing aborts the whole read with an IOException.
                    if (file.length() > 4 * 1024 * 1024) throw new IOException(
                            "Рисунок слишком большой для синхронизации: " + name);
                    // For profile "p1", the file "p1_task7.png" maps to task "task7", and its
                    // drawing joins any text draft for that task.
                    String task = name.substring(prefix.length(), name.length() - 4);
                    JSONObject item = drafts.optJSONObject(task);
                    if (item == null) {
                        item = new JSONObject();
                        drafts.put(task, item);
                    }
                    try (InputStream input = new AtomicFile(file).openRead();
                         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[8192];
                        int count;
                        while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                        // An empty file exports as "", which write() reads back as zero bytes.
                        item.put("drawing", output.size() == 0 ? "" : "data:image/png;base64,"
                                + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP));
                    }
                }
            }
        }
        extra.put("attempts", attempts).put("drafts", drafts).put("viewed", new JSONArray(store.seenTaskIds()));
        // "saved" is removed before hashing so the fingerprint covers only content, not the save
        // stamp.
        extra.remove("saved");
        String fingerprint = fingerprint(extra);
        String previousFingerprint = setting("snapshotFingerprint");
        String saved = setting("saved");
        // A new stamp is made only when the content changed since the last read. A profile with no
        // earlier fingerprint and no nativeSavedAt never gets one on its first read.
        if (!previousFingerprint.equals(fingerprint)
                && (!previousFingerprint.isEmpty() || !setting("nativeSavedAt").isEmpty())) {
            long updated;
            try {
                updated = Long.parseLong(setting("nativeSavedAt"));
            } catch (Exception ignored) {
                updated = 0;
            }
            // The stamp time is the newest of nativeSavedAt and the modification times of this
            // profile's drawing files; if both are zero, the previous stamp is kept.
            if (files != null) {
                for (File file : files) {
                    if (file.getName().startsWith(profile + "_") && file.getName().endsWith(".png")) {
                        updated = Math.max(updated, file.lastModified());
                    }
                }
            }
            if (updated > 0) {
                saved = new JSONObject().put("at", dates().format(new Date(updated)))
                        .put("device", deviceName()).toString();
                setting("saved", saved);
            }
        }
        setting("snapshotFingerprint", fingerprint);
        // A stored "" or "null" means there is no stamp, so none is added.
        if (!saved.isEmpty() && !saved.equals("null")) extra.put("saved", new JSONObject(saved));
        return extra;
    }

    private String fingerprint(JSONObject extra) throws Exception {
        return Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(extra.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    /**
     * Rejects empty ids, ids over 240 characters, and anything with a slash, backslash or "..",
     * such as "../x". Task ids also become drawing file names.
     */
    private void identifier(String value) {
        if (value.isEmpty() || value.length() > 240 || value.contains("/")
                || value.contains("\\") || value.contains("..")) {
            throw new IllegalArgumentException("Неверный идентификатор");
        }
    }

    synchronized void write(JSONObject value) throws Exception {
        // All checks up to the transaction only read the input, so a malformed snapshot throws
        // before any storage is touched.
        if (value.getInt("schema") != 2) throw new IllegalArgumentException("Неподдерживаемый формат");
        JSONArray attempts = value.getJSONArray("attempts");
        JSONArray viewed = value.getJSONArray("viewed");
        JSONObject drafts = value.getJSONObject("drafts");
        if (attempts.length() > 50000 || drafts.length() > 10000) {
            throw new IllegalArgumentException("Профиль слишком большой");
        }
        Map<String, byte[]> drawings = new HashMap<>();
        Iterator<String> iterator = drafts.keys();
        while (iterator.hasNext()) {
            String task = iterator.next();
            identifier(task);
            JSONObject item = drafts.getJSONObject(task);
            Iterator<String> fields = item.keys();
            while (fields.hasNext()) {
                String field = fields.next();
                if (!Arrays.asList("answer", "note", "code", "stdin", "drawing")
                        .contains(field) || !(item.get(field) instanceof String)) {
                    throw new IllegalArgumentException("Неверный черновик");
                }
            }
            if (item.has("drawing")) {
                String drawing = item.getString("drawing");
                if (!drawing.isEmpty() && !drawing.startsWith("data:image/png;base64,")) {
                    throw new IllegalArgumentException("Неверный рисунок");
                }
                // "" decodes to an empty drawing; anything else must be a PNG data URL, and the
                // size limit matches the 4 MB one used in read().
                byte[] bytes = drawing.isEmpty() ? new byte[0]
                        : Base64.decode(drawing.substring("data:image/png;base64,".length()), Base64.DEFAULT);
                if (bytes.length > 4 * 1024 * 1024) throw new IllegalArgumentException("Рисунок слишком большой");
                drawings.put(task, bytes);
            }
        }
        // Required attempt fields are read only to make them throw if absent or mistyped; a badly
        // formatted "at" fails the strict parse. durationMs and assisted are optional and default
        // to -1 and false.
        for (int index = 0; index < attempts.length(); index++) {
            JSONObject attempt = attempts.getJSONObject(index);
            identifier(attempt.getString("taskId"));
            attempt.getString("id");
            attempt.getString("answer");
            attempt.getBoolean("correct");
            dates().parse(attempt.getString("at"));
        }
        for (int index = 0; index < viewed.length(); index++) identifier(viewed.getString(index));
        SQLiteDatabase db = store.getWritableDatabase();
        db.beginTransaction();
        try {
            Set<String> existing = new HashSet<>();
            // The ids come from read(), so attempts this device exported earlier are recognised
            // when they come back. The nested synchronized call re-enters the lock this thread
            // already holds.
            JSONArray current = read().getJSONArray("attempts");
            for (int index = 0; index < current.length(); index++) existing.add(current.getJSONObject(index).getString("id"));
            for (int index = 0; index < attempts.length(); index++) {
                JSONObject attempt = attempts.getJSONObject(index);
                if (existing.contains(attempt.getString("id"))) continue;
                ContentValues cv = new ContentValues();
                cv.put("profile", profile);
                cv.put("task_id", attempt.getString("taskId"));
                cv.put("answer", attempt.getString("answer"));
                cv.put("correct", attempt.getBoolean("correct") ? 1 : 0);
                cv.put("time", dates().parse(attempt.getString("at")).getTime());
                cv.put("duration_ms", attempt.optLong("durationMs", -1));
                cv.put("assisted", attempt.optBoolean("assisted", false) ? 1 : 0);
                // The "shared:" prefix lets read() return the incoming id unchanged, so a second
                // import of the same snapshot inserts nothing.
                cv.put("event_key", "shared:" + attempt.getString("id"));
                db.insertWithOnConflict("attempts", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            }
            iterator = drafts.keys();
            while (iterator.hasNext()) {
                String task = iterator.next();
                JSONObject item = drafts.getJSONObject(task);
                for (String field : new String[]{"answer", "note", "code", "stdin"}) {
                    // Fields present in the draft overwrite the stored value; absent fields are
                    // left unchanged.
                    if (item.has(field)) store.saveDraft(task, field, item.getString(field));
                }
            }
            for (int index = 0; index < viewed.length(); index++) store.markViewed(viewed.getString(index));
            JSONObject extra = new JSONObject();
            // get() throws if any of these keys is missing, which ends the transaction without
            // marking it successful.
            for (String key : new String[]{"lessons", "papers", "conflicts"}) extra.put(key, value.get(key));
            setting("extra", extra.toString());
            // Each drawing goes through AtomicFile; on an I/O error the partial write is discarded
            // and the error rethrown, so the transaction is not marked successful.
            for (Map.Entry<String, byte[]> entry : drawings.entrySet()) {
                AtomicFile file = new AtomicFile(store.drawingFile(entry.getKey()));
                FileOutputStream output = null;
                try {
                    output = file.startWrite();
                    output.write(entry.getValue());
                    file.finishWrite(output);
                } catch (IOException error) {
                    if (output != null) file.failWrite(output);
                    throw error;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        setting("saved", value.optJSONObject("saved") != null ? value.getJSONObject("saved").toString() : "");
        JSONObject written = read();
        written.remove("saved");
        setting("snapshotFingerprint", fingerprint(written));
        setting("saved", value.optJSONObject("saved") != null ? value.getJSONObject("saved").toString() : "");
    }
}
