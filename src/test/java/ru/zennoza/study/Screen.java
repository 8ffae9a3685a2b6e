package ru.zennoza.study;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Reads and drives what an activity shows, as a person would: by the texts on the screen. */
final class Screen {
    private Screen() {}

    static List<String> texts(View view) {
        List<String> result = new ArrayList<>();
        collect(view, result, null);
        return result;
    }

    static String all(View view) { return String.join("\n", texts(view)); }

    /** The first shown view whose text or description contains the given text. */
    static View find(View root, String text) {
        List<View> found = new ArrayList<>();
        collect(root, new ArrayList<>(), view -> {
            CharSequence value = view instanceof EditText ? ((EditText) view).getHint()
                    : view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
            if (found.isEmpty() && value != null && value.toString().contains(text)) found.add(view);
        });
        return found.isEmpty() ? null : found.get(0);
    }

    static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull("на экране нет «" + text + "»:\n" + all(root), view);
        // A text inside a tappable card taps the card.
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /** Types into the field that shows the given text or hint, replacing what it held. */
    static void type(View root, String field, String value) {
        View view = find(root, field);
        assertNotNull("нет поля «" + field + "»:\n" + all(root), view);
        ((TextView) view).setText(value);
        idle();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Runs the main looper, its clock going on with real time, until the condition holds, as the
     * app's background work and the WebView engine's answers land.
     */
    static void await(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            if (condition.getAsBoolean()) return;
            Thread.sleep(40);
        }
        fail("timed out waiting for " + what);
    }

    private interface Visitor { void visit(View view); }

    private static void collect(View view, List<String> out, Visitor visitor) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (visitor != null) visitor.visit(view);
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        else if (!(view instanceof ViewGroup) && view.getContentDescription() != null) out.add("[" + view.getContentDescription() + "]");
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out, visitor);
        }
    }
}
