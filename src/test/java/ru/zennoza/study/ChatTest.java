/*
 * Runs the chat screen under Robolectric with the study server as a class rule. The first test
 * sends a message, checks that it is stored only in encrypted form, rebuilds the activity as a
 * restart, opens the task from the reply and solves it. The second seeds a plain chat in the old
 * preferences and checks it moves into the protected store.
 */
package ru.zennoza.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    @ClassRule public static final StudyServerProcess SERVER = new StudyServerProcess();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test public void chatIsKeptEncryptedAcrossARestartAndItsTaskCanBeSolved() throws Exception {
        View root = Robolectric.buildActivity(StudioActivity.class).setup().get().getWindow().getDecorView();
        Screen.click(root, "Чат");
        Screen.click(root, "Отправить");
        // An empty send stores nothing, so the default chat still reads as "".
        assertEquals("an empty message is not sent", "", ProtectedChats.read(context, "default"));
        Screen.type(root, "Сообщение", "Дай задачу на вычисления");
        Screen.click(root, "Отправить");
        Screen.await("the reply", () -> Screen.all(root).contains("Вот задание"));
        SharedPreferences stored = context.getSharedPreferences("protected_chats", Context.MODE_PRIVATE);
        // The raw preferences must not hold the message text, while ProtectedChats.read returns it
        // decrypted.
        assertFalse(stored.getAll().toString().contains("Дай задачу"));
        assertTrue(ProtectedChats.read(context, "default").contains("Дай задачу на вычисления"));

        // A second activity stands in for a restart, so the chat must come back from storage.
        View again = Robolectric.buildActivity(StudioActivity.class).setup().get().getWindow().getDecorView();
        Screen.click(again, "Чат");
        assertTrue(Screen.all(again).contains("Дай задачу на вычисления"));
        Screen.click(again, "Открыть задание");
        Matcher numbers = Pattern.compile("Вычислите: (\\d+) · (\\d+) − (\\d+)").matcher(Screen.all(again));
        assertTrue(Screen.all(again), numbers.find());
        // The answer is computed from the numbers shown, as a · b − c; for 12 · 3 − 5 that is 31.
        int answer = Integer.parseInt(numbers.group(1)) * Integer.parseInt(numbers.group(2)) - Integer.parseInt(numbers.group(3));
        Screen.type(again, "Ответ", String.valueOf(answer));
        Screen.click(again, "Проверить");
        assertTrue(Screen.all(again).contains("Верно!"));
        // The solved chat task is kept as exactly one generated task.
        assertEquals(1, new LocalStore(context).generatedTasks().size());
    }

    @Test public void aLegacyPlainChatMovesOver() throws Exception {
        context.getSharedPreferences("ai_chats", Context.MODE_PRIVATE).edit()
                .putString("default", "[{\"role\":\"user\",\"content\":\"старый вопрос\"}]").commit();
        View root = Robolectric.buildActivity(StudioActivity.class).setup().get().getWindow().getDecorView();
        Screen.click(root, "Чат");
        assertTrue(Screen.all(root).contains("старый вопрос"));
        // After the move the old preferences are empty and the protected store holds no plain
        // text.
        assertTrue(context.getSharedPreferences("ai_chats", Context.MODE_PRIVATE).getAll().isEmpty());
        assertFalse(context.getSharedPreferences("protected_chats", Context.MODE_PRIVATE).getAll().toString().contains("старый"));
    }
}
