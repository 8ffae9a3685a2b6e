/*
 * Collects every task from six bundled JSON asset files into one in-memory list, loaded in a fixed
 * file order. Lookups and filtered queries are answered by scanning that list. Ids must be unique
 * across all files: loading throws on a repeat, while add quietly skips one.
 */
package ru.zennoza.study;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

final class TaskRepository {
    private final List<Task> tasks = new ArrayList<>();

    TaskRepository(Context context) throws IOException, JSONException {
        load(context, "tasks.json");
        load(context, "catalog_tasks.json");
        load(context, "original_programming_tasks.json");
        load(context, "practice_tasks.json");
        load(context, "discovery_tasks.json");
        load(context, "exam_practice_tasks.json");
    }

    private void load(Context context, String name) throws IOException, JSONException {
        try (InputStream input = context.getAssets().open(name);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            JSONArray array = new JSONArray(output.toString(StandardCharsets.UTF_8.name()));
            for (int i = 0; i < array.length(); i++) {
                Task task = new Task(array.getJSONObject(i));
                // The check also covers tasks from earlier files, and a repeat aborts the
                // constructor.
                if (find(task.id) != null) throw new JSONException("Повторяется id задания: " + task.id);
                tasks.add(task);
            }
        }
    }

    Task find(String id) {
        for (Task task : tasks) if (task.id.equals(id)) return task;
        return null;
    }

    void add(Task task) {
        if (find(task.id) == null) tasks.add(task);
    }

    List<Task> filter(String exam, String subject, String type) {
        List<Task> result = new ArrayList<>();
        // A null subject matches every subject, and a null type or "Все" matches every type. The
        // exam is always compared exactly.
        for (Task task : tasks) if (task.exam.equals(exam) && (subject == null || task.subject.equals(subject))
                && (type == null || type.equals("Все") || task.type.equals(type))) result.add(task);
        return result;
    }

    /**
     * Counts tasks of all types for one exam and subject by calling filter with "Все".
     */
    int count(String exam, String subject) { return filter(exam, subject, "Все").size(); }

    List<Task> filterByLine(String exam, String subject, String line) {
        List<Task> result = new ArrayList<>();
        // Unlike filter, subject here has no wildcard and must match exactly.
        for (Task task : tasks) if (task.exam.equals(exam) && task.subject.equals(subject)
                && task.line.equals(line)) result.add(task);
        return result;
    }
}
