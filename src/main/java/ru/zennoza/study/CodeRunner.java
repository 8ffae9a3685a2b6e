/*
 * Runs Python code with stdin inside a locked-down WebView that loads Python runtime files bundled
 * under python-sandbox in the assets. The calling background thread blocks until a result arrives
 * or 25 seconds pass. All WebView work is posted to the main thread: once index.html loads the
 * program is started, and its state is polled every 40 ms until it reports done. One-element
 * arrays carry the result, the WebView and an abandoned flag between the threads, and close tears
 * the WebView down from whichever path ends the run.
 */
package ru.zennoza.study;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class CodeRunner {
    /**
     * Outcome of one run. Missing JSON fields become false or empty strings, and both output
     * streams are cut to their first 8000 characters.
     */
    static final class Result {
        final boolean ok;
        final String stdout;
        final String stderr;

        Result(JSONObject json) {
            ok = json.optBoolean("ok");
            stdout = limited(json.optString("stdout"));
            stderr = limited(json.optString("stderr"));
        }

        private static String limited(String value) {
            return value.length() > 8000 ? value.substring(0, 8000) : value;
        }
    }

    /**
     * Page origin. Every request is answered by shouldInterceptRequest, either from assets or with
     * a 403, so nothing goes to the network.
     */
    private static final String ORIGIN = "https://seniku-python.invalid";
    /**
     * Policy sent with every served file: scripts, fetches and workers come only from the same
     * origin, WebAssembly compilation is allowed, and everything else is denied.
     */
    private static final String CSP = "default-src 'none'; script-src 'self' 'wasm-unsafe-eval'; "
            + "connect-src 'self'; worker-src 'self'; object-src 'none'; base-uri 'none'; frame-ancestors 'none'";
    /**
     * Asset paths, relative to python-sandbox/, that the page may load.
     */
    private static final Set<String> FILES = new HashSet<>(Arrays.asList(
            "index.html",
            "controller.js",
            "worker.mjs",
            "runtime/pyodide.mjs",
            "runtime/pyodide.asm.mjs",
            "runtime/pyodide.asm.wasm",
            "runtime/python_stdlib.zip",
            "runtime/pyodide-lock.json"));

    /**
     * Synchronized so only one sandbox exists at a time. It must not run on the main thread,
     * because it blocks on the latch while the work it posts needs that same thread, so it could
     * only time out.
     */
    static synchronized Result run(Context context, String code, String stdin) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Python must run off the UI thread");
        }
        // Null input, code over 20,000 characters or stdin over 8,000 returns an error Result
        // without creating a WebView.
        if (code == null || stdin == null || code.length() > 20_000 || stdin.length() > 8_000) {
            return error("Код или входные данные слишком длинные.");
        }
        Handler main = new Handler(Looper.getMainLooper());
        CountDownLatch finished = new CountDownLatch(1);
        // Single-element arrays let the lambdas below, which may only capture effectively final
        // locals, share mutable state between the calling thread and the main thread.
        Result[] output = new Result[1];
        WebView[] currentWebView = new WebView[1];
        boolean[] abandoned = new boolean[1];
        // Runs on the main thread. It marks the run abandoned so pending callbacks stop, then
        // destroys the WebView and clears the reference, so a second call does nothing.
        Runnable close = () -> {
            abandoned[0] = true;
            WebView web = currentWebView[0];
            if (web != null) {
                web.stopLoading();
                web.destroy();
                currentWebView[0] = null;
            }
        };
        main.post(() -> {
            // If the caller already gave up before this runnable reached the main thread, no
            // WebView is created.
            if (finished.getCount() == 0) return;
            try {
                WebView web = new WebView(context.getApplicationContext());
                currentWebView[0] = web;
                WebSettings settings = web.getSettings();
                // Only JavaScript is enabled. File, content, storage, database and cache access
                // are all off, so the page reaches only what the request filter serves.
                settings.setJavaScriptEnabled(true);
                settings.setAllowFileAccess(false);
                settings.setAllowContentAccess(false);
                settings.setDomStorageEnabled(false);
                settings.setDatabaseEnabled(false);
                settings.setAllowFileAccessFromFileURLs(false);
                settings.setAllowUniversalAccessFromFileURLs(false);
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
                web.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView ignored, WebResourceRequest request) {
                        // Cancels every navigation the page tries to start.
                        return true;
                    }

                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView ignored, WebResourceRequest request) {
                        Uri uri = request.getUrl();
                        // Strips the leading slash, so /runtime/pyodide.mjs is checked against
                        // FILES as runtime/pyodide.mjs.
                        String path = uri.getPath() == null ? "" : uri.getPath().substring(1);
                        // The request is refused unless it is a plain GET on the exact https host,
                        // with no explicit port, no query string and an allowlisted path.
                        if (!"GET".equals(request.getMethod())
                                || !"https".equals(uri.getScheme())
                                || !"seniku-python.invalid".equals(uri.getHost())
                                || uri.getPort() != -1
                                || uri.getQuery() != null
                                || !FILES.contains(path)) {
                            return blocked();
                        }
                        try {
                            InputStream stream = context.getAssets().open("python-sandbox/" + path);
                            String type = path.endsWith(".wasm") ? "application/wasm"
                                    : path.endsWith(".zip") ? "application/zip"
                                    : path.endsWith(".html") ? "text/html"
                                    : path.endsWith(".json") ? "application/json" : "text/javascript";
                            Map<String, String> headers = new HashMap<>();
                            headers.put("Content-Security-Policy",
                                    path.equals("worker.mjs") ? CSP.replace("worker-src 'self'", "worker-src 'none'") : CSP);
                            headers.put("X-Content-Type-Options", "nosniff");
                            headers.put("Cache-Control", "no-store");
                            headers.put("Cross-Origin-Resource-Policy", "same-origin");
                            return new WebResourceResponse(type, "UTF-8", 200, "OK", headers, stream);
                        } catch (Exception ignored2) {
                            return blocked();
                        }
                    }
                    @Override
                    public void onPageFinished(WebView ignored, String url) {
                        // Other pages, and loads that finish after the run was abandoned, are
                        // ignored. JSONObject.quote turns code and stdin into JavaScript string
                        // literals, and the optional call does nothing if senikuSandbox is
                        // undefined.
                        if (abandoned[0] || !url.equals(ORIGIN + "/index.html")) return;
                        String script = "globalThis.senikuSandbox?.start("
                                + JSONObject.quote(code) + "," + JSONObject.quote(stdin) + ")";
                        web.evaluateJavascript(script, ignored2 -> {});
                    }
                });
                Runnable poll = new Runnable() {
                    @Override
                    public void run() {
                        if (abandoned[0] || finished.getCount() == 0) return;
                        // JSON.stringify makes the page return a string, which evaluateJavascript
                        // hands back JSON-encoded once more. nextValue removes that outer layer,
                        // and the inner text is parsed as the state object.
                        web.evaluateJavascript("JSON.stringify(globalThis.senikuSandbox?.poll()||{})", value -> {
                            if (abandoned[0] || finished.getCount() == 0) return;
                            try {
                                Object decoded = new JSONTokener(value).nextValue();
                                if (decoded instanceof String) {
                                    JSONObject state = new JSONObject((String) decoded);
                                    // Only phase done ends the run. The result is stored before
                                    // countDown so the waiting thread sees it.
                                    if ("done".equals(state.optString("phase"))) {
                                        output[0] = new Result(state.getJSONObject("result"));
                                        finished.countDown();
                                        close.run();
                                        return;
                                    }
                                }
                            } catch (Exception ignored2) {}
                            // An unfinished or unparsable state reschedules the poll. Because the
                            // next poll is posted only from this callback, at most one evaluation
                            // is pending at a time.
                            main.postDelayed(this, 40);
                        });
                    }
                };
                web.loadUrl(ORIGIN + "/index.html");
                // Until the page defines senikuSandbox, poll yields "{}", which has no phase, so
                // polling just retries.
                main.postDelayed(poll, 40);
            } catch (Exception ignored) {
                // A setup failure records an error Result and releases the waiting thread at once.
                try { output[0] = error("Не удалось запустить изолированную среду Python."); }
                catch (Exception ignored2) {}
                finished.countDown();
                close.run();
            }
        });
        try {
            // The 25-second limit covers both loading the runtime and running the program.
            if (!finished.await(25, TimeUnit.SECONDS)) return error("Превышено время запуска среды Python.");
            Result result = output[0];
            return result != null ? result : error("Среда Python недоступна.");
        } finally {
            // Releasing the latch stops any still-running poll or setup callback. close is posted
            // because WebView methods must be called on the main thread.
            finished.countDown();
            main.post(close);
        }
    }

    private static WebResourceResponse blocked() {
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    private static Result error(String message) throws JSONException {
        // Builds an error Result through the same JSON path as real results; put declares
        // JSONException, so callers must handle it.
        return new Result(new JSONObject().put("ok", false).put("stdout", "").put("stderr", message));
    }
}
