/*
 * Checks the Python task screen: the editor's key handling and saved drafts, and running a program
 * with «Запустить». PythonEditorSupport's tokenizer and completion are also called directly,
 * without the UI. The UI tests open a fresh activity and reach a task by tapping catalog texts.
 * run() then waits for the run to end, because the result arrives later on the main looper.
 */
package ru.zennoza.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PythonTest {
    /**
     * Only ACTION_DOWN is dispatched, so the editing under test has to happen on key down; idle()
     * applies any update it posts before the asserts.
     */
    private static void key(EditText editor, int code, int meta) {
        editor.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta));
        Screen.idle();
    }

    /** Starts the app and taps the given texts in turn. */
    private static View open(String... taps) {
        View root = Robolectric.buildActivity(StudioActivity.class).setup().get().getWindow().getDecorView();
        for (String tap : taps) Screen.click(root, tap);
        return root;
    }

    @Test public void editorIndentsCompletesAndKeepsItsDraft() {
        View root = open("Задания", "ЕГЭ", "Информатика", "№ 24 · Обработка строк", "Прочитайте два целых числа");
        EditText editor = (EditText) Screen.find(root, "Код программы");
        // Opening the task fills the editor with the task's starting code and the input field with
        // its sample input.
        assertTrue(editor.getText().toString().startsWith("a = int(input())"));
        assertEquals("3\n4", ((EditText) Screen.find(root, "Входные данные")).getText().toString());

        editor.requestFocus();
        editor.setText("if a > b:");
        // Enter and Tab act at the selection, so the caret is put at the end first.
        editor.setSelection(editor.length());
        key(editor, KeyEvent.KEYCODE_ENTER, 0);
        // Enter after a line ending in «:» adds a newline and an indent of four spaces.
        assertEquals("if a > b:\n    ", editor.getText().toString());
        editor.getText().append("pri");
        key(editor, KeyEvent.KEYCODE_TAB, 0);
        assertEquals("if a > b:\n    print()", editor.getText().toString());
        // Tab completes «pri» to «print()» and leaves the caret between the brackets, at length −
        // 1.
        assertEquals(editor.length() - 1, editor.getSelectionStart());
        editor.setSelection(editor.length());
        key(editor, KeyEvent.KEYCODE_ENTER, 0);
        assertEquals("if a > b:\n    print()\n    ", editor.getText().toString());
        key(editor, KeyEvent.KEYCODE_TAB, KeyEvent.META_SHIFT_ON);
        // Shift+Tab removes one four-space step from the current line.
        assertEquals("if a > b:\n    print()\n", editor.getText().toString());
        key(editor, KeyEvent.KEYCODE_TAB, 0);
        assertEquals("with nothing to complete Tab indents", "if a > b:\n    print()\n    ", editor.getText().toString());
        key(editor, KeyEvent.KEYCODE_DEL, 0);
        assertEquals("Backspace in the indentation removes a step", "if a > b:\n    print()\n", editor.getText().toString());

        LocalStore store = new LocalStore(RuntimeEnvironment.getApplication());
        // The editor's text is saved as a draft under the task id «programming-sum» and the key
        // «code».
        assertEquals(editor.getText().toString(), store.draftOrDefault("programming-sum", "code", ""));
        store.saveDraft("programming-sum", "stdin", "");
        // The default «3\n4» is not returned for a saved empty value, so draftOrDefault tells an
        // empty draft apart from a missing one.
        assertEquals("a cleared input stays cleared", "", store.draftOrDefault("programming-sum", "stdin", "3\n4"));
    }

    /** Types the program, presses «Запустить» and returns what the run showed under the input. */
    private static String run(View root, String code) throws Exception {
        Screen.type(root, "Код программы", code);
        Screen.click(root, "Запустить");
        // «Выполняется» is shown while the program runs; the wait ends once it is gone, with a
        // limit of one minute.
        Screen.await("the run", () -> Screen.find(root, "Выполняется") == null);
        View input = Screen.find(root, "Входные данные");
        ViewGroup form = (ViewGroup) input.getParent();
        // The output is read from the TextView placed right after the input field in the same
        // parent, so this depends on that layout order.
        return ((TextView) form.getChildAt(form.indexOfChild(input) + 1)).getText().toString();
    }

    @Test public void theRunButtonShowsWhatTheProgramPrinted() throws Exception {
        // find() matches by containment, so the prefix «№ 15 · » is enough to pick the line.
        View root = open("Задания", "ОГЭ", "Информатика", "№ 15 · ", "Выведите наибольшее");
        assertEquals("4\n3\n9\n2\n5", ((EditText) Screen.find(root, "Входные данные")).getText().toString());
        // The input gives n = 4 followed by the numbers 3, 9, 2 and 5, so the program prints the
        // largest of them, 9.
        assertEquals("9", run(root, "n = int(input())\nbest = None\nfor i in range(n):\n    x = int(input())\n"
                + "    if best is None or x > best:\n        best = x\nprint(best)\n"));
    }

    @Test public void aPythonErrorShowsWithWhatWasPrintedBeforeIt() throws Exception {
        View root = open("Задания", "ЕГЭ", "Информатика", "№ 24 · Обработка строк", "Прочитайте два целых числа");
        String shown = run(root, "a = int(input())\nprint(a)\nprint(a // 0)\n");
        // «3\n», printed before the division by zero, comes ahead of the error text.
        assertTrue(shown, shown.startsWith("3\n") && shown.contains("ZeroDivisionError"));
    }

    @Test public void tokensAndSuggestionsFollowStringsCommentsAndCalls() {
        String code = "total = 0\nprint('pri') # pri\nto";
        // Operators are no tokens; a builtin followed by a bracket stays a builtin.
        List<PythonEditorSupport.Kind> kinds = new ArrayList<>();
        for (PythonEditorSupport.Token token : PythonEditorSupport.tokenize(code)) kinds.add(token.kind);
        // For this code the tokens are: total IDENTIFIER, 0 NUMBER, print BUILTIN, 'pri' STRING, #
        // pri COMMENT, to IDENTIFIER.
        assertEquals(List.of(PythonEditorSupport.Kind.IDENTIFIER, PythonEditorSupport.Kind.NUMBER,
                PythonEditorSupport.Kind.BUILTIN, PythonEditorSupport.Kind.STRING, PythonEditorSupport.Kind.COMMENT,
                PythonEditorSupport.Kind.IDENTIFIER), kinds);
        // The offset +3 puts the caret after «pri» inside the quotes.
        assertTrue("inside a string", PythonEditorSupport.complete(code, code.indexOf("pri'") + 3).suggestions.isEmpty());
        assertTrue("inside a comment", PythonEditorSupport.complete(code, code.indexOf("# pri") + 5).suggestions.isEmpty());
        PythonEditorSupport.Completion own = PythonEditorSupport.complete(code, code.length());
        // At the end the prefix is «to», and «total» from the code comes first.
        assertEquals("total", own.suggestions.get(0).label);
        assertEquals("Имя из твоего кода", own.suggestions.get(0).detail);
        PythonEditorSupport.Completion call = PythonEditorSupport.complete("pri", 3);
        assertEquals("print", call.suggestions.get(0).label);
        // A builtin function is offered as a call.
        assertTrue(call.suggestions.get(0).call);
        assertTrue("print( already has its bracket", PythonEditorSupport.complete("print(", 5).suggestions.isEmpty());
    }
}
