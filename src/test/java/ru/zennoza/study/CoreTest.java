package ru.zennoza.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/** FocusCore's merge and planSync rules, run in Rhino as the app's engine stand-in runs them. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    private static final String BLANK = "{\"schema\":2,\"attempts\":[],\"drafts\":{},\"viewed\":[],\"lessons\":{},\"papers\":[],\"conflicts\":[]}";

    private static JSONObject call(String function, String... args) throws Exception {
        Context context = Context.enter();
        try {
            context.setLanguageVersion(Context.VERSION_ES6);
            context.setInterpretedMode(true);
            Scriptable scope = context.initStandardObjects();
            context.evaluateString(scope, new String(Files.readAllBytes(Paths.get("src/main/assets/studio/core.js")), "UTF-8"), "core.js", 1, null);
            Object result = context.evaluateString(scope, "JSON.stringify(FocusCore." + function + "(" + String.join(",", args) + "))", "call", 1, null);
            return new JSONObject(result.toString());
        } finally {
            Context.exit();
        }
    }

    private static String snapshot(String attempts, String note, String lesson, String saved) throws Exception {
        JSONObject value = new JSONObject(BLANK);
        for (String id : attempts.split(",")) if (!id.isEmpty())
            value.getJSONArray("attempts").put(new JSONObject().put("id", id).put("taskId", "t").put("at", "2026-01-0" + id.length() + "T00:00:00.000Z"));
        if (note != null) value.getJSONObject("drafts").put("t", new JSONObject().put("answer", "").put("note", note));
        if (lesson != null) value.getJSONObject("lessons").put("l1", lesson);
        if (saved != null) value.put("saved", new JSONObject().put("at", saved).put("device", "d-" + saved.substring(0, 4)));
        value.getJSONArray("viewed").put(attempts.substring(attempts.lastIndexOf(',') + 1));
        return value.toString();
    }

    @Test public void mergeUnitesListsAndTakesWhatTheDeviceChanged() throws Exception {
        String base = snapshot("a", "x", "old", null);
        JSONObject merged = call("merge", base, snapshot("a,b", "y", "old", "2026-02-01T00:00:00.000Z"),
                snapshot("a,c", "x", "new", "2026-03-01T00:00:00.000Z"));
        assertEquals(3, merged.getJSONArray("attempts").length());
        assertEquals(2, merged.getJSONArray("viewed").length());
        assertEquals("device changed the note", "y", merged.getJSONObject("drafts").getJSONObject("t").getString("note"));
        assertEquals("server changed the lesson", "new", merged.getJSONObject("lessons").getString("l1"));
        assertEquals("the later stamp", "2026-03-01T00:00:00.000Z", merged.getJSONObject("saved").getString("at"));
    }

    @Test public void planSyncNamesAConflictOrSaysNothingChanged() throws Exception {
        String base = snapshot("a", "x", null, null);
        String local = snapshot("a", "y", null, "2026-02-01T00:00:00.000Z");
        String server = snapshot("a", "z", null, "2026-03-01T00:00:00.000Z");
        JSONObject plan = call("planSync", base, local, server, "7", "null");
        JSONObject pending = plan.getJSONObject("pending");
        assertEquals(7, pending.getInt("revision"));
        assertTrue(pending.getString("signature").contains("drafts/t/note"));
        assertEquals("d-2026", pending.getJSONObject("local").getJSONObject("saved").getString("device"));
        assertEquals("z", pending.getJSONObject("server").getJSONObject("drafts").getJSONObject("t").getString("note"));
        String other = call("planSync", base, snapshot("a", "w", null, null), server, "7", "null").getJSONObject("pending").getString("signature");
        assertNotEquals(pending.getString("signature"), other);

        JSONObject same = call("planSync", base, snapshot("a", "z", null, null), server, "7", "null");
        assertTrue(same.isNull("pending"));
        assertTrue("equal content, whatever the stamps", same.getBoolean("unchanged"));
        JSONObject ahead = call("planSync", base, snapshot("a,b", "x", null, null), server, "7", "null");
        assertFalse(ahead.getBoolean("unchanged"));
        assertEquals("z", ahead.getJSONObject("snapshot").getJSONObject("drafts").getJSONObject("t").getString("note"));
    }
}
