/*
 * One study task as read from a bundled JSON file or a remembered chat reply. exam, subject, type
 * and line are never null, so the repository's filters can compare them directly. The optional
 * fields read as "" (media as null) when a file leaves them out.
 */
package ru.zennoza.study;

import org.json.JSONException;
import org.json.JSONObject;

final class Task {
    final String id, exam, subject, type, line;
    final String text, answer, hint, solution, code, stdin;
    final boolean examPractice;
    /** The figure drawn by TaskMediaView, or null when the task has none. */
    final JSONObject media;
    private final String family;

    Task(JSONObject json) throws JSONException {
        id = json.getString("id");
        exam = json.getString("exam");
        subject = json.getString("subject");
        type = json.getString("type");
        line = json.getString("line");
        text = json.getString("text");
        answer = json.getString("answer");
        hint = json.optString("hint", "");
        solution = json.optString("solution", "");
        code = json.optString("code", "");
        stdin = json.optString("stdin", "");
        examPractice = json.optBoolean("examPractice", false);
        media = json.optJSONObject("media");
        family = json.optString("family", "");
    }

    /**
     * Tasks that practise the same skill share a family, and reviews are kept per family. A task
     * that names none is a family of its own.
     */
    String family() { return family.isEmpty() ? id : family; }
}
