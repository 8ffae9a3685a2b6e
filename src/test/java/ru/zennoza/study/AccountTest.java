/*
 * Drives StudioActivity under Robolectric against one study server shared by the class. The first
 * test signs in, answers a task with a note and syncs. It then acts as a second device straight
 * through the sync endpoint: it opens the sealed server copy with the session's vault key, adds an
 * attempt, changes the same note and uploads. The app's next sync stops on a conflict, which is
 * settled by taking the server copy, and a later local edit must still reach the server. The
 * second test shows that a refused sign-in stores no credentials.
 */
package ru.zennoza.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.view.View;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * As a class rule the server process serves every test here, so each test makes up its own
     * e-mail address to stay apart from the others.
     */
    @ClassRule public static final StudyServerProcess SERVER = new StudyServerProcess();
    private final Context context = RuntimeEnvironment.getApplication();


    /**
     * Inverse of seal: decodes the base64 key from the session's "vault" object and the snapshot's
     * iv and data, lets Vault.open decrypt, and parses the UTF-8 text as JSON.
     */
    private static JSONObject open(JSONObject session, JSONObject snapshot) throws Exception {
        byte[] key = Base64.decode(session.getJSONObject("vault").getString("key"), Base64.NO_WRAP);
        return new JSONObject(new String(Vault.open(key, Base64.decode(snapshot.getString("iv"), Base64.NO_WRAP),
                Base64.decode(snapshot.getString("data"), Base64.NO_WRAP)), StandardCharsets.UTF_8));
    }

    /**
     * Vault.seal returns the iv and ciphertext as a pair, wrapped here in the same enc/iv/data
     * envelope the server is shown to hold.
     */
    private static JSONObject seal(JSONObject session, JSONObject snapshot) throws Exception {
        byte[] key = Base64.decode(session.getJSONObject("vault").getString("key"), Base64.NO_WRAP);
        byte[][] sealed = Vault.seal(key, snapshot.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("enc", 1).put("iv", Base64.encodeToString(sealed[0], Base64.NO_WRAP))
                .put("data", Base64.encodeToString(sealed[1], Base64.NO_WRAP));
    }

    @Test public void signsInSyncsEncryptedAndResolvesAConflict() throws Exception {
        // nanoTime gives an address that no earlier run has used.
        String email = "learner" + System.nanoTime() + "@example.ru";
        View root = Robolectric.buildActivity(StudioActivity.class).setup().get().getWindow().getDecorView();
        Screen.click(root, "Аккаунт");
        Screen.type(root, "Эл. почта", email);
        Screen.type(root, "Пароль", "secret1");
        Screen.click(root, "Войти");
        // Sign-in finishes off the UI call, so the test waits for the status line that names the
        // address.
        Screen.await("sign-in", () -> Screen.all(root).contains("Вы вошли как " + email));
        LocalStore store = new LocalStore(context);
        assertTrue(store.activeId().startsWith("account-"));
        // The stored session carries the token and vault key that let the test act as the other
        // device.
        JSONObject session = new JSONObject(AccountCredentials.read(context));

        Screen.click(root, "Задания");
        Screen.click(root, "№ 9 · Уравнения");
        Screen.click(root, "3x − 7 = 11");
        Screen.type(root, "Ответ", "6");
        Screen.type(root, "Заметка", "на этом устройстве");
        Screen.click(root, "Проверить");
        Screen.click(root, "Главная");
        Screen.click(root, "Аккаунт");
        Screen.click(root, "Синхронизировать");
        SharedStudy study = new SharedStudy(context, store);
        // The upload counts as done once lastAccountSync is no longer empty.
        Screen.await("upload", () -> !study.setting("lastAccountSync").isEmpty());

        // An empty body is used here only to fetch the current server copy and its revision.
        JSONObject copy = StudyServerProcess.post("/api/account/sync", session.getString("token"), new JSONObject());
        JSONObject stored = copy.getJSONObject("snapshot");
        assertEquals(1, stored.getInt("enc"));
        // The task id must not show in the stored envelope, which proves the data was sealed.
        assertFalse("the server holds no plain text", stored.toString().contains("exam-v1-oge-math-9"));
        JSONObject plain = open(session, stored);
        assertEquals("exam-v1-oge-math-9", plain.getJSONArray("attempts").getJSONObject(0).getString("taskId"));

        // Another device answers a task and changes the same note.
        plain.getJSONArray("attempts").put(new JSONObject().put("id", "phone:1").put("taskId", "exam-v1-oge-math-10")
                .put("answer", "0.25").put("correct", true).put("at", SharedStudy.dates().format(new Date())));
        // Both sides now change the same drafts note from the common base, which is what makes the
        // later conflict.
        plain.getJSONObject("drafts").getJSONObject("exam-v1-oge-math-9").put("note", "на телефоне");
        plain.put("saved", new JSONObject().put("at", SharedStudy.dates().format(new Date())).put("device", "Телефон · abcdef"));
        // An upload carrying the revision just read is accepted; sending that now-stale revision
        // again gets 409.
        JSONObject upload = StudyServerProcess.post("/api/account/sync", session.getString("token"),
                new JSONObject().put("revision", copy.getLong("revision")).put("snapshot", seal(session, plain)));
        assertEquals(200, upload.getInt("@status"));
        assertEquals(409, StudyServerProcess.post("/api/account/sync", session.getString("token"),
                new JSONObject().put("revision", copy.getLong("revision")).put("snapshot", seal(session, plain))).getInt("@status"));
        // This edit is made after the server moved on, so the next app sync sees the note changed
        // on both sides.
        store.saveDraft("exam-v1-oge-math-9", "note", "снова на этом устройстве");

        Screen.click(root, "Синхронизировать");
        // pendingSync holds a JSON object while a conflict waits, and a dialog is raised.
        Screen.await("the conflict", () -> study.setting("pendingSync").startsWith("{"));
        assertNotNull(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());

        // The "sync" route extra opens the conflict screen, which must name both the other
        // device's save and this one.
        Intent route = new Intent(context, StudioActivity.class).putExtra("route", "sync");
        View conflict = Robolectric.buildActivity(StudioActivity.class, route).setup().get().getWindow().getDecorView();
        String shown = Screen.all(conflict);
        assertTrue(shown, shown.contains("Телефон · abcdef") && shown.contains("Это устройство: "));
        // Taking the server copy brings its note and the other device's attempt into local storage
        // and resets pendingSync to "null".
        Screen.click(conflict, "Взять с сервера");
        assertEquals("на телефоне", store.draft("exam-v1-oge-math-9", "note"));
        assertEquals("null", study.setting("pendingSync"));
        boolean found = false;
        for (LocalStore.Attempt attempt : store.history()) found |= attempt.taskId.equals("exam-v1-oge-math-10");
        assertTrue("the other device's attempt came back", found);
        // A copy whose save was never stamped carries a null "saved".
        study.write(study.read().put("saved", JSONObject.NULL));
        // setting reads the JSON null as "", and the next edit and sync must still go through with
        // it.
        assertEquals("", study.setting("saved"));
        store.saveDraft("exam-v1-oge-math-9", "note", "после выбора");
        Screen.click(root, "Синхронизировать");
        // The sync that the choice started may upload first; the next one brings the new note.
        Screen.await("the next sync", () -> {
            try {
                // Each poll fetches and decrypts the server copy; while the note is stale it posts
                // another click to the view's queue instead of clicking from inside the wait.
                JSONObject latest = open(session, StudyServerProcess.post("/api/account/sync", session.getString("token"),
                        new JSONObject()).getJSONObject("snapshot"));
                if (!latest.getJSONObject("drafts").getJSONObject("exam-v1-oge-math-9").getString("note").equals("после выбора"))
                    root.post(() -> Screen.find(root, "Синхронизировать").performClick());
                else return true;
            } catch (Exception error) {
                // The lambda cannot throw checked exceptions, so they fail the test as an
                // AssertionError.
                throw new AssertionError(error);
            }
            return false;
        });
        assertEquals("null", study.setting("pendingSync"));
    }

    @Test public void aWrongPasswordIsRefused() throws Exception {
        String email = "twice" + System.nanoTime() + "@example.ru";
        // The account is first made through the API with a different password.
        assertEquals(200, StudyServerProcess.post("/api/account/login", null,
                new JSONObject().put("email", email).put("password", "right1")).getInt("@status"));
        View root = Robolectric.buildActivity(StudioActivity.class).setup().get().getWindow().getDecorView();
        Screen.click(root, "Аккаунт");
        // With both fields empty the app only asks for them.
        Screen.click(root, "Войти");
        assertTrue(Screen.all(root).contains("Введите почту и пароль"));
        Screen.type(root, "Эл. почта", email);
        Screen.type(root, "Пароль", "wrong1");
        Screen.click(root, "Войти");
        Screen.await("the refusal", () -> Screen.all(root).contains("Неверный пароль"));
        // After a refusal nothing is saved, so the credentials read back as "null".
        assertEquals("null", AccountCredentials.read(context));
    }
}
