/*
 * Keeps the signed-in account's study progress in step with a server, about every 30 seconds while
 * the activity is in the foreground. A hidden WebView runs the bundled core script, whose merge
 * and planSync functions do the three-way reconciliation. Java does the HTTP work on a background
 * thread and posts every result back to the main looper. Each cycle reads the session, fetches the
 * server snapshot, and plans against the saved base and local state. It then either records a
 * conflict, accepts an unchanged result, or uploads and merges. The busy flag allows one cycle at
 * a time, and every exit path calls finish to clear it.
 */
package ru.zennoza.study;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class AccountSync {
  private final Activity activity;
  private final LocalStore store;
  private final Runnable updated;
  /**
   * Every state field is read and written on the main thread. The background thread only runs
   * request and hands its result back through this handler.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private WebView engine;
  /**
   * Set only once the core script has been injected into the page, and synchronize does nothing
   * until then.
   */
  private boolean ready;
  private boolean foreground;
  private boolean closed;
  private boolean busy;
  /**
   * Vault key from the session, as Base64. When it is empty, seal passes snapshots through
   * unsealed and unseal rejects encrypted ones.
   */
  private String dataKey = "";
  /**
   * The last conflict shown in a dialog, so the same conflict is not announced again on every
   * tick.
   */
  private String announcedConflict = "";
  /**
   * Runs a sync and then re-posts itself, which repeats the cycle every 30 seconds until pause or
   * close removes it.
   */
  private final Runnable tick = () -> { synchronize(); schedule(); };

  AccountSync(Activity activity, LocalStore store, Runnable updated) {
    this.activity = activity;
    this.store = store;
    this.updated = updated;
    try {
      String core = asset("studio/core.js");
      engine = new WebView(activity);
      WebSettings settings = engine.getSettings();
      settings.setJavaScriptEnabled(true);
      settings.setAllowFileAccess(false);
      settings.setAllowContentAccess(false);
      engine.setWebViewClient(new WebViewClient() {
        @Override public void onPageFinished(WebView view, String url) {
          if (closed) return;
          // The core script is injected only after the empty page has loaded. Its callback marks
          // the engine ready and starts the first sync if the activity is already in the
          // foreground.
          engine.evaluateJavascript(core, value -> {
            ready = true;
            if (foreground) synchronize();
          });
        }
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
          // Returning true cancels every navigation, so the page stays the empty host for the
          // script.
          return true;
        }
      });
      engine.loadDataWithBaseURL("https://seniku.invalid/", "<html><body></body></html>", "text/html", "UTF-8", null);
    } catch (Exception error) {
      // Any setup failure leaves ready false, and synchronize then never runs for this instance.
      ready = false;
    }
  }

  private static byte[] decodeBase64(String value) {
    return Base64.decode(value, Base64.NO_WRAP);
  }

  private static String encodeBase64(byte[] value) {
    return Base64.encodeToString(value, Base64.NO_WRAP);
  }

  private JSONObject unseal(JSONObject snapshot) throws Exception {
    // A snapshot without enc equal to 1 is plaintext and is returned as it is.
    if (snapshot.optInt("enc") != 1) return snapshot;
    if (dataKey.isEmpty()) throw new IOException("Прогресс на сервере зашифрован; нужен повторный вход");
    byte[] plain = Vault.open(decodeBase64(dataKey), decodeBase64(snapshot.getString("iv")), decodeBase64(snapshot.getString("data")));
    return new JSONObject(new String(plain, StandardCharsets.UTF_8));
  }

  private JSONObject seal(JSONObject snapshot) throws Exception {
    if (dataKey.isEmpty()) return snapshot;
    byte[][] envelope = Vault.seal(decodeBase64(dataKey), snapshot.toString().getBytes(StandardCharsets.UTF_8));
    // Builds the same enc, iv and data shape that unseal recognizes, with envelope[0] as the IV
    // and envelope[1] as the ciphertext.
    return new JSONObject().put("enc", 1).put("iv", encodeBase64(envelope[0])).put("data", encodeBase64(envelope[1]));
  }

  private String asset(String name) throws Exception {
    try (InputStream input = activity.getAssets().open(name); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      for (int length; (length = input.read(buffer)) != -1; ) output.write(buffer, 0, length);
      return output.toString("UTF-8");
    }
  }

  void resume() {
    foreground = true;
    synchronize();
    schedule();
  }

  void pause() {
    foreground = false;
    handler.removeCallbacks(tick);
    // A last sync is attempted on pause, but removeCallbacks above means no further tick is
    // scheduled.
    synchronize();
  }

  void close() {
    closed = true;
    handler.removeCallbacks(tick);
    if (engine != null) {
      engine.destroy();
      engine = null;
    }
  }

  private void schedule() {
    handler.removeCallbacks(tick);
    // Clearing pending ticks first means repeated resume calls never stack more than one timer.
    if (foreground && !closed) handler.postDelayed(tick, 30_000);
  }

  private boolean owns(String scope) {
    // Every async step checks this, so results that arrive after close or after the active profile
    // changed are dropped and the cycle just ends.
    return !closed && scope.equals(store.activeId());
  }

  private void finish() {
    busy = false;
  }

  private interface RemoteResult {
    void accept(JSONObject response) throws Exception;
  }

  private interface Result {
    void accept(JSONObject result) throws Exception;
  }

  private void merge(JSONObject base, JSONObject local, JSONObject server, String scope, Result done) {
    if (!owns(scope)) {
      finish();
      return;
    }
    // The objects are inlined as JSON text, which is a valid JavaScript literal.
    // evaluateJavascript JSON-encodes the string that JSON.stringify returns, so value decodes to
    // a String, which is then parsed again. For example, the result {"a":1} arrives as
    // "\"{\\\"a\\\":1}\"". Any non-string, such as null, counts as failure.
    engine.evaluateJavascript(
      "JSON.stringify(FocusCore.merge(" + base + "," + local + "," + server + "))", value -> {
        try {
          if (!owns(scope)) {
            finish();
            return;
          }
          Object decoded = new JSONTokener(value).nextValue();
          if (!(decoded instanceof String)) {
            throw new IOException("Ошибка объединения данных");
          }
          done.accept(new JSONObject((String) decoded));
        } catch (Exception error) {
          // Any failure, including one thrown by done, ends the cycle without further steps.
          finish();
        }
      }
    );
  }

  private void plan(JSONObject base, JSONObject local, JSONObject server, long revision, String scope, Result done) {
    if (!owns(scope)) {
      finish();
      return;
    }
    String script = "JSON.stringify(FocusCore.planSync(" + base + "," + local + "," + server + "," + revision + ",null))";
    engine.evaluateJavascript(script, value -> {
      try {
        if (!owns(scope)) {
          finish();
          return;
        }
        Object decoded = new JSONTokener(value).nextValue();
        if (!(decoded instanceof String)) {
          throw new IOException("Ошибка проверки сохранений");
        }
        done.accept(new JSONObject((String) decoded));
      } catch (Exception error) {
        finish();
      }
    });
  }

  private JSONObject request(String serverUrl, String token, JSONObject payload) throws Exception {
    String base = serverUrl.replaceAll("/+$", "");
    URL url = new URL(base + "/api/account/sync");
    if (!url.getProtocol().equals("https") && !url.getHost().equals("127.0.0.1") && !url.getHost().equals("localhost")) {
      throw new IOException("Неверный адрес сервера");
    }
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    try {
      // A redirect is reported as its own status instead of being followed to another host with
      // the bearer token.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(10_000);
      connection.setReadTimeout(25_000);
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("ngrok-skip-browser-warning", "1");
      connection.setRequestProperty("Authorization", "Bearer " + token);
      byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
      // The upload is capped at 24 MiB, which is 25,165,824 bytes.
      if (body.length > 24 * 1024 * 1024) throw new IOException("Профиль слишком большой");
      connection.setFixedLengthStreamingMode(body.length);
      try (OutputStream output = connection.getOutputStream()) {
        output.write(body);
      }
      int status = connection.getResponseCode();
      String type = connection.getContentType();
      // The content type is checked before the status, so a non-JSON reply of any status counts as
      // no connection.
      if (type == null || !type.contains("application/json")) {
        throw new IOException("Нет связи с сервером");
      }
      InputStream input = status < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
      if (input == null) {
        throw new IOException("Нет ответа");
      }
      try (InputStream response = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[8192];
        for (int length; (length = response.read(buffer)) != -1; ) {
          output.write(buffer, 0, length);
          // The size is checked after each chunk, so the buffer can pass 24 MiB by up to 8192
          // bytes before the read fails.
          if (output.size() > 24 * 1024 * 1024) {
            throw new IOException("Ответ слишком большой");
          }
        }
        // Status and parsed body are wrapped together so callers can branch on the status, such as
        // 200, 401 or 409.
        return new JSONObject().put("status", status).put("body", new JSONObject(output.toString("UTF-8")));
      }
    } finally {
      connection.disconnect();
    }
  }

  private void remote(String serverUrl, String token, JSONObject payload, String scope, RemoteResult done) {
    new Thread(() -> {
      try {
        JSONObject response = request(serverUrl, token, payload);
        handler.post(() -> {
          try {
            if (!owns(scope)) {
              finish();
              return;
            }
            if (response.getInt("status") == HttpURLConnection.HTTP_UNAUTHORIZED) {
              // Sign out only if the stored session still holds the rejected token.
              JSONObject current = new JSONObject(AccountCredentials.read(activity));
              if (current.optString("token").equals(token)) {
                AccountCredentials.write(activity, "null");
              }
              finish();
              return;
            }
            done.accept(response);
          } catch (Exception error) {
            finish();
          }
        });
      } catch (Exception error) {
        // A failed request ends the cycle quietly, and the next tick tries again.
        handler.post(this::finish);
      }
    }, "account-sync").start();
  }

  void synchronize() {
    if (closed || busy || !ready) return;
    try {
      JSONObject session = new JSONObject(AccountCredentials.read(activity));
      String scope = "account-" + session.getJSONObject("user").getString("id");
      // expiresAt is in seconds and is scaled to milliseconds before the comparison. For example,
      // 100 becomes 100,000 ms.
      if (!owns(scope) || session.getLong("expiresAt") * 1000L <= System.currentTimeMillis()) return;
      JSONObject vault = session.optJSONObject("vault");
      dataKey = vault == null ? "" : vault.optString("key", "");
      // Sync runs only when the session carries a vault key.
      if (dataKey.isEmpty()) return;
      String token = session.getString("token");
      String source = asset("studio/ai-config.js");
      // Takes the text from the first '{' to the last '}' of the config script and parses it as
      // the JSON config object.
      JSONObject aiConfig = new JSONObject(source.substring(source.indexOf('{'), source.lastIndexOf('}') + 1));
      String serverUrl = aiConfig.getString("serverUrl");
      SharedStudy studyState = new SharedStudy(activity, store);
      String savedBase = studyState.setting("syncBase");
      // The base is the server snapshot last agreed on, and it is blank before the first
      // successful sync.
      JSONObject base = savedBase.isEmpty() || savedBase.equals("null") ? blank() : new JSONObject(savedBase);
      busy = true;
      // The first request has an empty payload and only reads the server state. Its response goes
      // to push as attempt 0.
      remote(serverUrl, token, new JSONObject(), scope, response -> push(serverUrl, token, scope, studyState, base, response, 0));
    } catch (Exception error) {
      finish();
    }
  }

  private JSONObject blank() throws JSONException {
    // The empty state at schema 2, used when there is no base or no server snapshot yet.
    return new JSONObject("{\"schema\":2,\"attempts\":[],\"drafts\":{},\"viewed\":[],\"lessons\":{},\"papers\":[],\"conflicts\":[]}");
  }

  private void push(String serverUrl, String token, String scope, SharedStudy studyState, JSONObject base, JSONObject response, int attempt) throws Exception {
    // Only 200 and 409 go on. Attempts 0 to 3 are planned, so after the first read at most three
    // 409 retries are made.
    if ((response.getInt("status") != HttpURLConnection.HTTP_OK
        && response.getInt("status") != HttpURLConnection.HTTP_CONFLICT) || attempt >= 4) {
      finish();
      return;
    }
    JSONObject result = response.getJSONObject("body");
    JSONObject local = studyState.read();
    // A null server snapshot is treated as empty state, and an encrypted one is opened with the
    // vault key.
    JSONObject server = result.isNull("snapshot") ? blank() : unseal(result.getJSONObject("snapshot"));
    if (result.has("saved")) server.put("saved", result.getJSONObject("saved"));
    long serverRevision = result.getLong("revision");
    plan(base, local, server, serverRevision, scope, plan -> {
      // A pending plan is a conflict. It is saved in pendingSync and this cycle ends without
      // uploading.
      if (!plan.isNull("pending")) {
        JSONObject pending = plan.getJSONObject("pending");
        studyState.setting("pendingSync", pending.toString());
        finish();
        // The key combines scope, revision and signature, so the dialog appears once for each
        // distinct conflict and only in the foreground.
        String conflictKey = scope + ":" + pending.getLong("revision") + ":" + pending.getString("signature");
        if (!foreground || conflictKey.equals(announcedConflict)) return;
        announcedConflict = conflictKey;
        new AlertDialog.Builder(activity)
          .setTitle("Конфликт сохранений")
          .setMessage("Выберите сохранение для сервера. В аккаунте показаны время и устройство обеих копий. Отправка приостановлена.")
          .setPositiveButton("Выбрать сохранение", (dialog, value) ->
            activity.startActivity(new Intent(activity, StudioActivity.class).putExtra("route", "sync")))
          .setNegativeButton("Позже", null)
          .show();
        return;
      }
      // A plan without a conflict clears any conflict recorded earlier.
      studyState.setting("pendingSync", "null");
      announcedConflict = "";
      JSONObject snapshot = plan.getJSONObject("snapshot");
      // No upload is needed. The planned snapshot is stored locally and the server state becomes
      // the new base.
      if (plan.getBoolean("unchanged")) {
        studyState.write(snapshot);
        studyState.setting("syncBase", server.toString());
        finish();
        if (foreground) updated.run();
        return;
      }
      remote(serverUrl, token, new JSONObject()
        .put("revision", result.getLong("revision"))
        .put("snapshot", seal(snapshot)), scope, write -> {
          if (write.getInt("status") == HttpURLConnection.HTTP_CONFLICT) {
            push(serverUrl, token, scope, studyState, base, write, attempt + 1);
            return;
          }
          if (write.getInt("status") != HttpURLConnection.HTTP_OK) {
            finish();
            return;
          }
          JSONObject savedSnapshot = dataKey.isEmpty()
            ? write.getJSONObject("body").getJSONObject("snapshot")
            : snapshot;
          // A three-way merge with the pre-upload local state as base. It keeps changes made on
          // the device while the upload was in flight.
          merge(local, studyState.read(), savedSnapshot, scope, merged -> {
            studyState.write(merged);
            // The uploaded plaintext snapshot becomes the base for the next cycle's plan.
            studyState.setting("syncBase", savedSnapshot.toString());
            studyState.setting("lastAccountSync", Long.toString(System.currentTimeMillis()));
            finish();
            if (foreground) updated.run();
          });
        });
    });
  }
}
