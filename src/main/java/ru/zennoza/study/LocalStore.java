/*
 * Persists each study profile's progress in a local SQLite database plus two SharedPreferences
 * files, and scopes almost every read and write to the profile id held in the "focus_settings"
 * preferences. Attempts, drafts, viewed marks, per-task learning counters, spaced-review rows and
 * exam-variant sessions all carry a profile column. Writes that count as saved progress call
 * touchSave, which stamps a per-profile time key in "shared_study". Deleting a profile clears its
 * drawing files, its prefixed preference keys and its rows, then switches to another profile.
 * Generated tasks are shared by all profiles.
 */
package ru.zennoza.study;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Schema version 6 is built in one pass by onCreate for new installs and step by step by onUpgrade
 * for older ones, so both paths must end with the same tables.
 */
final class LocalStore extends SQLiteOpenHelper {
    private final Context context;
    LocalStore(Context context) {
        // Only the application context is kept, so the helper does not hold on to an activity.
        super(context, "focus_local.db", null, 6); this.context = context.getApplicationContext();
        ContentValues v = new ContentValues(); v.put("id", "default"); v.put("name", "Ученик");
        // Opening the writable database first runs onCreate or onUpgrade, so the profiles table
        // exists before the default row is inserted. CONFLICT_IGNORE makes this a no-op when the
        // row exists; if "default" was deleted, it comes back the next time a store is built.
        getWritableDatabase().insertWithOnConflict("profiles", null, v, SQLiteDatabase.CONFLICT_IGNORE);
    }
    /**
     * Drafts are created here with all their later columns, so the version 2 and 3 ALTERs never
     * run on a fresh database.
     */
    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE profiles(id TEXT PRIMARY KEY, name TEXT NOT NULL)");
        db.execSQL("CREATE TABLE attempts(id INTEGER PRIMARY KEY AUTOINCREMENT, profile TEXT NOT NULL, " +
                "task_id TEXT NOT NULL, answer TEXT NOT NULL, correct INTEGER NOT NULL, time INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX attempts_profile_time ON attempts(profile, time DESC)");
        db.execSQL("CREATE TABLE drafts(profile TEXT NOT NULL, task_id TEXT NOT NULL, answer TEXT NOT NULL DEFAULT '', " +
                "note TEXT NOT NULL DEFAULT '', code TEXT NOT NULL DEFAULT '', stdin TEXT NOT NULL DEFAULT '', " +
                "code_initialized INTEGER NOT NULL DEFAULT 0, " +
                "stdin_initialized INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(profile, task_id))");
        // upgradeLearning alters attempts, so it must run after that table is created.
        createVariantTable(db); upgradeLearning(db); createViewedTable(db);
    }
    /**
     * Each step is guarded by the old version and later steps depend on earlier ones. For example,
     * a version 1 database gets the code columns, then their flags, then variant, learning and
     * viewed tables, in that order.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE drafts ADD COLUMN code TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE drafts ADD COLUMN stdin TEXT NOT NULL DEFAULT ''");
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE drafts ADD COLUMN code_initialized INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE drafts ADD COLUMN stdin_initialized INTEGER NOT NULL DEFAULT 0");
            // Backfills the flags so drafts with code or stdin saved before version 3 still read
            // as user-set in draftOrDefault.
            db.execSQL("UPDATE drafts SET code_initialized=1 WHERE code<>''");
            db.execSQL("UPDATE drafts SET stdin_initialized=1 WHERE stdin<>''");
        }
        if (oldVersion < 4) createVariantTable(db); if (oldVersion < 5) upgradeLearning(db);
        if (oldVersion < 6) createViewedTable(db);
    }
    private void createViewedTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE viewed_tasks(profile TEXT NOT NULL, task_id TEXT NOT NULL, " +
                "PRIMARY KEY(profile, task_id))");
    }
    /**
     * Records that the active profile opened a task. The save stamp moves only when a new row is
     * inserted, because an already viewed task gives -1.
     */
    void markViewed(String id) {
        ContentValues values = new ContentValues();
        values.put("profile", activeId()); values.put("task_id", id);
        if (getWritableDatabase().insertWithOnConflict("viewed_tasks", null, values,
                SQLiteDatabase.CONFLICT_IGNORE) != -1) touchSave();
    }
    /**
     * commit writes synchronously. The key is prefixed with the profile id and a colon, which is
     * the prefix deleteActiveProfile removes.
     */
    private void touchSave() {
        context.getSharedPreferences("shared_study", Context.MODE_PRIVATE).edit()
                .putString(activeId() + ":nativeSavedAt", Long.toString(System.currentTimeMillis()))
                .commit();
    }
    /**
     * Builds the set of tasks the active profile has touched in any way. A task counts if it was
     * viewed, has a non-blank or correct attempt, has learning time, hints or a solution count, or
     * has a non-blank draft answer, note or set code/stdin; UNION drops duplicates.
     */
    Set<String> seenTaskIds() {
        Set<String> result = new HashSet<>(); String profile = activeId();
        try (Cursor viewed = getReadableDatabase().rawQuery("SELECT task_id FROM viewed_tasks WHERE profile=? " +
                "UNION SELECT task_id FROM attempts WHERE profile=? AND (TRIM(answer)<>'' OR correct=1) " +
                "UNION SELECT task_id FROM learning_drafts WHERE profile=? AND " +
                "(elapsed>0 OR hints>0 OR solution>0) UNION SELECT task_id FROM drafts WHERE profile=? AND " +
                "(TRIM(answer)<>'' OR TRIM(note)<>'' OR code_initialized=1 OR stdin_initialized=1)",
                new String[] { profile, profile, profile, profile })) {
            while (viewed.moveToNext()) result.add(viewed.getString(0));
        }
        // Variant answers live in JSON, so they are scanned in Java. Keys starting with "@" are
        // skipped, and so are blank answers, so an answer of "  " does not mark a task as seen.
        try (Cursor cursor = getReadableDatabase().query("variant_sessions", new String[] { "answers" },
                "profile=?", new String[] { profile }, null, null, null)) {
            while (cursor.moveToNext()) {
                JSONObject answers = VariantSession.json(cursor.getString(0));
                Iterator<String> keys = answers.keys();
                while (keys.hasNext()) { String id = keys.next();
                    if (!id.startsWith("@") && !answers.optString(id, "").trim().isEmpty()) result.add(id); }
            }
        }
        return result;
    }
    /**
     * Called from both onCreate and onUpgrade. It adds attempt columns whose defaults mark rows
     * stored before it: duration -1, not assisted, empty event key.
     */
    private void upgradeLearning(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE attempts ADD COLUMN duration_ms INTEGER NOT NULL DEFAULT -1");
        db.execSQL("ALTER TABLE attempts ADD COLUMN assisted INTEGER NOT NULL DEFAULT 0");
        db.execSQL("ALTER TABLE attempts ADD COLUMN event_key TEXT NOT NULL DEFAULT ''");
        // The partial unique index lets rows with an empty key repeat but allows one row per
        // profile and non-empty key, which is what lets record ignore a replayed event.
        db.execSQL("CREATE UNIQUE INDEX attempts_event ON attempts(profile,event_key) WHERE event_key<>''");
        db.execSQL("CREATE TABLE learning_drafts(profile TEXT NOT NULL, task_id TEXT NOT NULL, " +
                "elapsed INTEGER NOT NULL DEFAULT 0, hints INTEGER NOT NULL DEFAULT 0, " +
                "solution INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(profile,task_id))");
        db.execSQL("CREATE TABLE reviews(profile TEXT NOT NULL, family TEXT NOT NULL, " +
                "task_id TEXT NOT NULL, due INTEGER NOT NULL, streak INTEGER NOT NULL, " +
                "PRIMARY KEY(profile,family))");
        db.execSQL("CREATE TABLE generated_tasks(id TEXT PRIMARY KEY, data TEXT NOT NULL)");
    }
    /**
     * Only the three counter columns are accepted because the name is placed into the query as a
     * column. A missing row reads as 0.
     */
    long learning(String id, String column) {
        if (!column.equals("elapsed") && !column.equals("hints") && !column.equals("solution"))
            throw new IllegalArgumentException();
        try (Cursor row = getReadableDatabase().query("learning_drafts", new String[] { column },
                "profile=? AND task_id=?", new String[] { activeId(), id }, null, null, null)) {
            return row.moveToFirst() ? row.getLong(0) : 0L;
        }
    }
    void learning(String id, String column, long value) {
        // The read is done only to reject an unknown column before anything is written.
        learning(id, column);
        ContentValues initial = new ContentValues(); initial.put("profile", activeId());
        initial.put("task_id", id);
        // Ensures a row exists, with all counters at 0, so the update below always has a target.
        getWritableDatabase().insertWithOnConflict("learning_drafts", null, initial, SQLiteDatabase.CONFLICT_IGNORE);
        // Negative values are stored as 0.
        ContentValues values = new ContentValues(); values.put(column, Math.max(0, value));
        getWritableDatabase().update("learning_drafts", values, "profile=? AND task_id=?",
                new String[] { activeId(), id });
    }
    /**
     * Read, add, write. For example, with elapsed 5000, addTime(id, 1200) stores 6200, and
     * addTime(id, -300) leaves 5000.
     */
    void addTime(String id, long milliseconds) { learning(id, "elapsed", learning(id, "elapsed") + Math.max(0, milliseconds)); }
    /**
     * One review row per profile and task family; due is in epoch milliseconds like the other
     * timestamps here.
     */
    static final class Review { final String family, taskId; final long due; final int streak;
        Review(String family, String taskId, long due, int streak) { this.family = family; this.taskId = taskId; this.due = due; this.streak = streak; } }
    /**
     * Ordered by due ascending, so the first element is the earliest review.
     */
    List<Review> reviews() {
        List<Review> result = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("reviews", new String[] { "family", "task_id", "due", "streak" },
                "profile=?", new String[] { activeId() }, null, null, "due ASC")) {
            while (cursor.moveToNext()) result.add(new Review(cursor.getString(0), cursor.getString(1), cursor.getLong(2), cursor.getInt(3)));
        }
        return result;
    }
    /**
     * Runs once per profile, guarded by a preference flag. It creates reviews from past attempts
     * for families that have none yet.
     */
    void seedReviews(TaskRepository repository) {
        SharedPreferences preferences = context.getSharedPreferences("focus_settings", Context.MODE_PRIVATE);
        String key = "reviews_migrated:" + activeId();
        if (preferences.getBoolean(key, false)) return; Set<String> families = new HashSet<>();
        for (Review r : reviews()) families.add(r.family);
        // history is newest first and families.add succeeds only the first time a family appears,
        // so only the newest attempt per family decides. For example, if family F was last
        // answered correctly and earlier wrongly, no review is created for F.
        for (Attempt attempt : history()) {
            Task task = repository.find(attempt.taskId);
            if (task != null && families.add(task.family()) && !attempt.correct) {
                ContentValues values = new ContentValues(); values.put("profile", activeId());
                values.put("family", task.family()); values.put("task_id", task.id);
                values.put("streak", 0); values.put("due", System.currentTimeMillis());
                getWritableDatabase().insertWithOnConflict("reviews", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
        }
        // The flag is set even when no review was added, so later attempts are handled only by
        // record.
        preferences.edit().putBoolean(key, true).apply();
    }
    /**
     * Stores a graded attempt and updates the family's review inside one transaction. A duplicate
     * non-empty event key is ignored, so a replayed event neither moves the save stamp nor changes
     * the review.
     */
    void record(Task task, String answer, boolean correct, long durationMs, boolean assisted, String event) {
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try {
            ContentValues values = new ContentValues(); values.put("profile", activeId());
            values.put("task_id", task.id); values.put("answer", answer);
            values.put("correct", correct ? 1 : 0); values.put("time", System.currentTimeMillis());
            values.put("duration_ms", durationMs); values.put("assisted", assisted ? 1 : 0);
            values.put("event_key", event);
            if (db.insertWithOnConflict("attempts", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1) {
                touchSave(); Review current = null;
                // reviews() is ordered by due, so if several matched, the last one would win; the
                // primary key allows one per family.
                for (Review value : reviews()) if (value.family.equals(task.family())) current = value;
                // A review is created on a wrong answer, or updated when one already exists. A
                // correct answer for a family without a review changes nothing.
                if (!correct || current != null) { long now = System.currentTimeMillis();
                    int streak = StudyPolicy.reviewStreak(current == null ? 0 : current.streak, correct, assisted,
                            current == null ? now : current.due, now);
                    ContentValues review = new ContentValues(); review.put("profile", activeId());
                    review.put("family", task.family()); review.put("task_id", task.id); review.put("streak", streak);
                    // A correct, unassisted answer before the due time keeps the current due time,
                    // so answering early does not push the review further out. Every other case
                    // takes the next time from StudyPolicy using the new streak.
                    long due = current != null && correct && !assisted && now < current.due ? current.due
                            : StudyPolicy.nextReview(now, streak);
                    // CONFLICT_REPLACE overwrites the row for this profile and family, and task_id
                    // becomes the task just answered.
                    review.put("due", due); db.insertWithOnConflict("reviews", null, review, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }
    /**
     * Keyed by the JSON "id", so storing the same id again keeps the first copy.
     */
    void rememberTask(JSONObject json) throws JSONException {
        ContentValues values = new ContentValues(); values.put("id", json.getString("id"));
        values.put("data", json.toString());
        getWritableDatabase().insertWithOnConflict("generated_tasks", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }
    /**
     * Not filtered by profile. A stored row whose data is not valid JSON makes this throw.
     */
    List<Task> generatedTasks() throws JSONException {
        List<Task> result = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("generated_tasks", new String[] { "data" },
                null, null, null, null, null)) {
            while (cursor.moveToNext()) result.add(new Task(new JSONObject(cursor.getString(0))));
        }
        return result;
    }

    private void createVariantTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE variant_sessions(id TEXT PRIMARY KEY, profile TEXT NOT NULL, " +
                "variant_id TEXT NOT NULL, started_at INTEGER NOT NULL, finished_at INTEGER NOT NULL DEFAULT 0, " +
                "position INTEGER NOT NULL DEFAULT 0, answers TEXT NOT NULL DEFAULT '{}', " +
                "choices TEXT NOT NULL DEFAULT '{}', marks TEXT NOT NULL DEFAULT '{}')");
        db.execSQL("CREATE INDEX variant_sessions_profile_variant ON variant_sessions(profile, variant_id, started_at DESC)");
    }

    /**
     * In-memory copy of one variant attempt. Answers, choices and marks are maps from task id to
     * value, and they are turned back into JSON text by variantValues when saved.
     */
    static final class VariantSession {
        final String id, variantId; final long startedAt; long finishedAt; int position;
        final JSONObject answers, choices, marks;

        VariantSession(String id, String variantId, long startedAt, long finishedAt, int position,
                       String answers, String choices, String marks) {
            this.id = id; this.variantId = variantId; this.startedAt = startedAt; this.finishedAt = finishedAt;
            this.position = position; this.answers = json(answers); this.choices = json(choices); this.marks = json(marks);
        }

        /**
         * Text that does not parse becomes an empty object, so a damaged column reads as no
         * answers.
         */
        private static JSONObject json(String value) {
            try { return new JSONObject(value); } catch (JSONException e) { return new JSONObject(); }
        }

        String answer(String id) { return answers.optString(id, ""); }
        boolean hasAnswer(String id) { return answers.has(id); }
        String choice(String id) { return choices.optString(id, ""); }
        /**
         * -1 is returned when a task has no mark.
         */
        int mark(String id) { return marks.optInt(id, -1); }

        void answer(String id, String value) { put(answers, id, value); }
        void choice(String id, String value) { put(choices, id, value); }
        void mark(String id, int value) { put(marks, id, value); }

        /**
         * Only the JSON exception from put is turned into an unchecked one, so the setters need no
         * throws clause.
         */
        private static void put(JSONObject object, String id, Object value) {
            try { object.put(id, value); } catch (JSONException e) { throw new IllegalArgumentException(e); }
        }
    }

    /**
     * Newest first; rowid breaks ties between sessions started in the same millisecond.
     */
    List<VariantSession> variantSessions(String variantId) {
        List<VariantSession> result = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("variant_sessions", new String[] { "id", "variant_id",
                "started_at", "finished_at", "position", "answers", "choices", "marks" },
                "profile=? AND variant_id=?", new String[] { activeId(), variantId }, null, null,
                "started_at DESC, rowid DESC")) {
            while (cursor.moveToNext()) result.add(new VariantSession(cursor.getString(0), cursor.getString(1),
                    cursor.getLong(2), cursor.getLong(3), cursor.getInt(4), cursor.getString(5),
                    cursor.getString(6), cursor.getString(7)));
        }
        return result;
    }
    /**
     * The new session starts at position 0 with empty maps and finishedAt 0. insertOrThrow raises
     * an exception on failure rather than returning -1.
     */
    VariantSession startVariant(String variantId) {
        VariantSession session = new VariantSession(UUID.randomUUID().toString(), variantId,
                System.currentTimeMillis(), 0L, 0, "{}", "{}", "{}");
        ContentValues values = variantValues(session); values.put("id", session.id);
        values.put("profile", activeId());
        getWritableDatabase().insertOrThrow("variant_sessions", null, values); return session;
    }
    /**
     * Also matches on the active profile, so an id from another profile gives null, as does a null
     * id.
     */
    VariantSession variantSession(String id) {
        if (id == null) return null;
        try (Cursor cursor = getReadableDatabase().query("variant_sessions", new String[] { "id", "variant_id",
                "started_at", "finished_at", "position", "answers", "choices", "marks" },
                "profile=? AND id=?", new String[] { activeId(), id }, null, null, null)) {
            return cursor.moveToFirst() ? new VariantSession(cursor.getString(0), cursor.getString(1),
                    cursor.getLong(2), cursor.getLong(3), cursor.getInt(4), cursor.getString(5),
                    cursor.getString(6), cursor.getString(7)) : null;
        }
    }
    /**
     * Writes every mutable field back. The profile in the filter keeps one profile from
     * overwriting another's session.
     */
    void saveVariant(VariantSession session) {
        getWritableDatabase().update("variant_sessions", variantValues(session), "profile=? AND id=?",
                new String[] { activeId(), session.id });
    }
    /**
     * Holds every column except id and profile, so updates never change a session's owner or key.
     */
    private ContentValues variantValues(VariantSession session) {
        ContentValues values = new ContentValues(); values.put("variant_id", session.variantId);
        values.put("started_at", session.startedAt); values.put("finished_at", session.finishedAt);
        values.put("position", session.position); values.put("answers", session.answers.toString());
        values.put("choices", session.choices.toString()); values.put("marks", session.marks.toString());
        return values;
    }

    static final class Profile { final String id, name; Profile(String id, String name) { this.id = id; this.name = name; } }

    /**
     * Ordered by rowid, which is insertion order, so the first profile is the oldest remaining
     * one.
     */
    List<Profile> profiles() {
        List<Profile> result = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id, name FROM profiles ORDER BY rowid", null)) {
            while (cursor.moveToNext()) result.add(new Profile(cursor.getString(0), cursor.getString(1)));
        }
        return result;
    }

    /**
     * Falls back to "default" when no profile has been chosen. Every profile-scoped query reads
     * this on each call.
     */
    String activeId() { return context.getSharedPreferences("focus_settings", Context.MODE_PRIVATE).getString("active_profile", "default"); }
    void setActiveId(String id) { context.getSharedPreferences("focus_settings", Context.MODE_PRIVATE).edit().putString("active_profile", id).apply(); }
    /**
     * If the stored id has no row, the choice is reset to "default" and a default profile is
     * returned without reading the table.
     */
    Profile activeProfile() {
        for (Profile profile : profiles()) if (profile.id.equals(activeId())) return profile;
        setActiveId("default"); return new Profile("default", "Ученик");
    }
    /**
     * Also makes the new profile active; apply writes the preference in the background.
     */
    Profile addProfile(String name) {
        String id = UUID.randomUUID().toString(); ContentValues values = new ContentValues();
        values.put("id", id); values.put("name", name);
        getWritableDatabase().insertOrThrow("profiles", null, values); setActiveId(id); return new Profile(id, name);
    }
    /**
     * Steps stop at the first failure with an IOException, before any database rows are removed.
     */
    void deleteActiveProfile() throws Exception {
        // Waits for drawing saves in progress so no file for this profile is written after the
        // deletion below.
        SketchView.awaitPendingWrites();
        String id = activeId();
        // Drawing files are named profileId_taskId.png, matching drawingFile.
        File[] drawings = new File(context.getFilesDir(), "drawings").listFiles();
        if (drawings != null) for (File drawing : drawings)
            if (drawing.getName().startsWith(id + "_") && !drawing.delete())
                throw new IOException("Не удалось удалить рисунок");
        SharedPreferences shared = context.getSharedPreferences("shared_study", Context.MODE_PRIVATE);
        SharedPreferences.Editor nativeEditor = shared.edit();
        // Removes every key with this profile's colon prefix, including the save stamp written by
        // touchSave.
        for (String key : shared.getAll().keySet()) {
            if (key.startsWith(id + ":")) nativeEditor.remove(key);
        }
        if (!nativeEditor.commit())
            throw new IOException("Не удалось удалить настройки профиля");
        SQLiteDatabase db = getWritableDatabase();
        // With secure_delete on, SQLite overwrites deleted content. The pragma answers with a row,
        // which execSQL refuses, so it runs as a query. The table deletes and the profile row are
        // removed together, or not at all.
        try (Cursor pragma = db.rawQuery("PRAGMA secure_delete=ON", null)) { pragma.moveToFirst(); }
        db.beginTransaction();
        try {
            for (String table : new String[] { "attempts", "drafts", "viewed_tasks",
                    "learning_drafts", "reviews", "variant_sessions" })
                db.delete(table, "profile=?", new String[] { id });
            db.delete("profiles", "id=?", new String[] { id }); db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        // Switches to the oldest remaining profile, or creates a new default-named one, which
        // addProfile also makes active.
        List<Profile> remaining = profiles();
        if (remaining.isEmpty()) addProfile("Ученик"); else setActiveId(remaining.get(0).id);
    }
    /**
     * Unknown column names give an empty string instead of querying, since the name goes into the
     * query as a column.
     */
    String draft(String id, String column) {
        if (!draftField(column)) return "";
        try (Cursor cursor = getReadableDatabase().query("drafts", new String[] { column },
                "profile=? AND task_id=?", new String[] { activeId(), id }, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }
    /**
     * The initialized flag separates code or stdin the user cleared, stored as "" with flag 1 and
     * returned as "", from a field never saved, which gets the fallback.
     */
    String draftOrDefault(String id, String column, String fallback) {
        if (!column.equals("code") && !column.equals("stdin")) return draft(id, column);
        String initialized = column + "_initialized";
        try (Cursor value = getReadableDatabase().query("drafts", new String[] { column, initialized },
                "profile=? AND task_id=?", new String[] { activeId(), id }, null, null, null)) {
            return value.moveToFirst() && value.getInt(1) == 1 ? value.getString(0) : fallback;
        }
    }
    /**
     * Creates the row with empty defaults first, then updates one column. Saving code or stdin
     * also sets its flag, even when the value is empty.
     */
    void saveDraft(String id, String column, String value) {
        if (!draftField(column)) return;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues row = new ContentValues(); row.put("profile", activeId()); row.put("task_id", id);
        db.insertWithOnConflict("drafts", null, row, SQLiteDatabase.CONFLICT_IGNORE);
        ContentValues values = new ContentValues(); values.put(column, value);
        if (column.equals("code") || column.equals("stdin")) values.put(column + "_initialized", 1);
        db.update("drafts", values, "profile=? AND task_id=?", new String[] { activeId(), id });
        touchSave();
    }
    private boolean draftField(String column) {
        return column.equals("answer") || column.equals("note") || column.equals("code") || column.equals("stdin");
    }

    /**
     * Records an attempt without duration, assistance or event key, so it gets -1, 0 and "", and
     * its review row is not touched. An insert failure throws.
     */
    void record(String id, String answer, boolean correct) {
        ContentValues values = new ContentValues(); values.put("profile", activeId());
        values.put("task_id", id); values.put("answer", answer);
        values.put("correct", correct ? 1 : 0); values.put("time", System.currentTimeMillis());
        getWritableDatabase().insertOrThrow("attempts", null, values); touchSave();
    }

    /**
     * assistanceKnown is false when assisted came only from the column default.
     */
    static final class Attempt { final String taskId, answer; final boolean correct; final long time, durationMs;
        final boolean assisted, assistanceKnown;
        Attempt(String taskId, String answer, boolean correct, long time, long durationMs, boolean assisted,
                boolean assistanceKnown) {
            this.taskId = taskId; this.answer = answer; this.correct = correct; this.time = time;
            this.durationMs = durationMs; this.assisted = assisted; this.assistanceKnown = assistanceKnown;
        } }

    /**
     * Newest first, with id breaking ties between attempts with the same time. A duration of -1
     * marks attempts stored without one.
     */
    List<Attempt> history() {
        List<Attempt> result = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("attempts",
                new String[] { "task_id", "answer", "correct", "time", "duration_ms", "assisted", "event_key" },
                "profile=?",
                new String[] { activeId() }, null, null, "time DESC, id DESC")) {
            // Assistance is known when a duration was recorded or the event key is local (not "shared:")
            while (cursor.moveToNext()) result.add(new Attempt(cursor.getString(0), cursor.getString(1),
                    cursor.getInt(2) == 1, cursor.getLong(3), cursor.getLong(4), cursor.getInt(5) == 1,
                    cursor.getLong(4) >= 0 || !cursor.getString(6).isEmpty() && !cursor.getString(6).startsWith("shared:")));
        }
        return result;
    }

    /**
     * Tasks answered correctly at least once by the active profile.
     */
    Set<String> solvedIds() {
        Set<String> result = new HashSet<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT DISTINCT task_id FROM attempts WHERE profile=? AND correct=1",
                new String[] { activeId() })) {
            while (cursor.moveToNext()) result.add(cursor.getString(0));
        }
        return result;
    }

    /**
     * Creates the drawings folder on demand; the name prefix ties the file to the active profile.
     */
    File drawingFile(String taskId) {
        File directory = new File(context.getFilesDir(), "drawings");
        if (!directory.exists()) directory.mkdirs();
        return new File(directory, activeId() + "_" + taskId + ".png");
    }
}
