/*
 * Each call loads core.js into a fresh WebView, evaluates one FocusCore function on JSON arguments
 * and parses what it returns. The snapshot helper builds small schema-2 copies that differ only in
 * attempts, one draft note, one lesson and the saved stamp. The merge test feeds a base, a device
 * copy and a server copy that each changed something different. The planSync test covers a
 * conflict on one note, two equal copies, and a device that only added work.
 */
package ru.zennoza.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** FocusCore's merge and planSync rules, run in the WebView engine, as AccountSync runs them. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    /**
     * An empty snapshot with every list and map the helper fills.
     */
    private static final String BLANK = "{\"schema\":2,\"attempts\":[],\"drafts\":{},\"viewed\":[],\"lessons\":{},\"papers\":[],\"conflicts\":[]}";

    /**
     * Arguments are spliced in as script text, so each must be JSON or a literal such as 7 or
     * null. evaluateJavascript hands back the stringified result as a JSON string literal, which
     * nextValue unwraps before it is parsed.
     */
    private static JSONObject call(String function, String... args) throws Exception {
        WebView engine = new WebView(RuntimeEnvironment.getApplication());
        String[] result = new String[1];
        engine.evaluateJavascript(new String(Files.readAllBytes(Paths.get("src/main/assets/studio/core.js")), "UTF-8")
                + ";JSON.stringify(FocusCore." + function + "(" + String.join(",", args) + "))", value -> result[0] = value);
        Screen.await("FocusCore." + function, () -> result[0] != null);
        engine.destroy();
        return new JSONObject((String) new JSONTokener(result[0]).nextValue());
    }

    /**
     * attempts is a comma list of ids, and each attempt's day digit is its id's length. viewed
     * gets the last id: "a,b" gives "b". The saved device is "d-" plus the first four characters
     * of the stamp.
     */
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

    /**
     * The device adds b and changes the note to y, the server adds c and changes the lesson, so
     * each side's own change wins and the attempts come to three.
     */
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
        // With both sides changing note x differently, the plan holds a pending conflict at
        // revision 7 whose signature names the path.
        JSONObject plan = call("planSync", base, local, server, "7", "null");
        JSONObject pending = plan.getJSONObject("pending");
        assertEquals(7, pending.getInt("revision"));
        assertTrue(pending.getString("signature").contains("drafts/t/note"));
        assertEquals("d-2026", pending.getJSONObject("local").getJSONObject("saved").getString("device"));
        assertEquals("z", pending.getJSONObject("server").getJSONObject("drafts").getJSONObject("t").getString("note"));
        // A different local value gives a different signature, so it depends on values as well as
        // paths.
        String other = call("planSync", base, snapshot("a", "w", null, null), server, "7", "null").getJSONObject("pending").getString("signature");
        assertNotEquals(pending.getString("signature"), other);

        // The local copy matches the server in content, so nothing is pending and the copy counts
        // as unchanged.
        JSONObject same = call("planSync", base, snapshot("a", "z", null, null), server, "7", "null");
        assertTrue(same.isNull("pending"));
        assertTrue("equal content, whatever the stamps", same.getBoolean("unchanged"));
        // The device only added attempt b, so there is no conflict and the returned snapshot takes
        // the server's note.
        JSONObject ahead = call("planSync", base, snapshot("a,b", "x", null, null), server, "7", "null");
        assertFalse(ahead.getBoolean("unchanged"));
        assertEquals("z", ahead.getJSONObject("snapshot").getJSONObject("drafts").getJSONObject("t").getString("note"));
    }
}
