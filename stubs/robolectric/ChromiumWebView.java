/*
 * Stand-in for the WebView engine under Robolectric, whose WebView runs no script and never
 * reports a finished page. Each WebView's page runs in headless Chromium instead: one browser per
 * test JVM, which chromium-bridge.mjs (beside this file) drives through the npm playwright-core,
 * and a page per WebView. Every request that a page or its workers make is answered by the view's
 * own WebViewClient.shouldInterceptRequest (a null is not served, and nothing goes to the
 * network); loadDataWithBaseURL serves its data at the base URL. A finished load calls
 * onPageFinished on the main looper, and evaluateJavascript runs its script as a classic script
 * and hands the JSON-encoded result to the callback there ("null" for undefined or an error).
 */
package robolectric;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ChromiumWebView extends ShadowWebView {
    private static final AtomicInteger ids = new AtomicInteger();
    private static final Map<Integer, ChromiumWebView> pages = new ConcurrentHashMap<>();
    private static final Map<Integer, Consumer<String>> results = new ConcurrentHashMap<>();
    private static final ExecutorService requests = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "webview-request");
        thread.setDaemon(true);
        return thread;
    });
    private static Writer bridge;

    @RealObject private WebView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private int page;
    private volatile String dataUrl;
    private volatile String dataType;
    private volatile String dataEncoding;
    private volatile byte[] data;

    /** Closes the pages of an earlier application, as a new test starts a new one. */
    static void closePages() {
        for (ChromiumWebView shadow : pages.values()) shadow.close();
    }

    @Implementation @Override protected void loadUrl(String url) {
        super.loadUrl(url);
        load(url, null, null, null);
    }

    @Implementation @Override protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType,
                                                                 String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        Charset charset = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
        load(baseUrl == null ? "about:blank" : baseUrl, mimeType == null ? "text/html" : mimeType, charset.name(),
                data == null ? new byte[0] : data.getBytes(charset));
    }

    private void load(String url, String type, String encoding, byte[] content) {
        dataUrl = url;
        dataType = type;
        dataEncoding = encoding;
        data = content;
        send("load", "page", page(), "url", url);
    }

    @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        int id = ids.incrementAndGet();
        if (callback != null) results.put(id, value -> main.post(() -> {
            if (!wasDestroyCalled()) callback.onReceiveValue(value);
        }));
        send("evaluate", "page", page(), "id", id, "script", script);
    }

    @Implementation @Override protected void destroy() {
        super.destroy();
        close();
    }

    private int page() {
        if (page == 0) {
            page = ids.incrementAndGet();
            pages.put(page, this);
        }
        return page;
    }

    private void close() {
        if (page != 0 && pages.remove(page) != null) send("close", "page", page);
    }

    /** Runs on a request thread, as WebView asks its client off the main thread. */
    private void answer(JSONObject request) {
        int id = request.optInt("id");
        try {
            // loadDataWithBaseURL's data answers the navigation to its base URL; the client the rest.
            WebViewClient client = getWebViewClient();
            byte[] loaded = data;
            boolean ownData = loaded != null && request.getBoolean("navigation")
                    && request.getString("url").equals(dataUrl);
            WebResourceResponse response = ownData
                    ? new WebResourceResponse(dataType, dataEncoding, new ByteArrayInputStream(loaded))
                    : client == null ? null : client.shouldInterceptRequest(view, request(request));
            if (response == null) {
                send("abort", "id", id);
                return;
            }
            byte[] body;
            try (InputStream input = response.getData()) {
                body = input == null ? new byte[0] : input.readAllBytes();
            }
            Map<String, String> headers = response.getResponseHeaders();
            // A charset goes with text types only: WebAssembly's streaming compile takes no other
            // Content-Type than application/wasm.
            String type = response.getMimeType() + (response.getEncoding() == null
                    || !response.getMimeType().startsWith("text/") ? "" : "; charset=" + response.getEncoding());
            send("respond", "id", id, "status", response.getStatusCode() == 0 ? 200 : response.getStatusCode(),
                    "headers", new JSONObject(headers == null ? new HashMap<>() : headers),
                    "contentType", type, "body", Base64.getEncoder().encodeToString(body));
        } catch (Exception error) {
            send("abort", "id", id);
        }
    }

    private static WebResourceRequest request(JSONObject request) throws Exception {
        String url = request.getString("url"), method = request.getString("method");
        boolean navigation = request.getBoolean("navigation");
        Map<String, String> headers = new HashMap<>();
        JSONObject given = request.getJSONObject("headers");
        for (Iterator<String> names = given.keys(); names.hasNext(); ) {
            String name = names.next();
            headers.put(name, given.getString(name));
        }
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return navigation; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /** Writes one line to the bridge: the op and its fields, given as name and value pairs. */
    private static synchronized void send(String op, Object... fields) {
        try {
            JSONObject message = new JSONObject().put("op", op);
            for (int i = 0; i < fields.length; i += 2) message.put((String) fields[i], fields[i + 1]);
            if (bridge == null) start();
            bridge.write(message.toString());
            bridge.write('\n');
            bridge.flush();
        } catch (Exception error) {
            throw new IllegalStateException("The Chromium bridge is not running", error);
        }
    }

    private static void start() throws Exception {
        Process process = new ProcessBuilder("node", new File("stubs/robolectric/chromium-bridge.mjs").getPath())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        bridge = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = input.readLine()) != null; ) receive(new JSONObject(line));
            } catch (Exception ignored) {
                // The bridge ended with the JVM.
            }
        }, "webview-bridge");
        reader.setDaemon(true);
        reader.start();
    }

    private static void receive(JSONObject message) throws Exception {
        ChromiumWebView shadow = pages.get(message.optInt("page"));
        switch (message.getString("event")) {
            case "request":
                if (shadow == null) send("abort", "id", message.getInt("id"));
                else requests.execute(() -> shadow.answer(message));
                break;
            case "finished":
                if (shadow != null) shadow.main.post(() -> {
                    WebViewClient client = shadow.getWebViewClient();
                    if (client != null && !shadow.wasDestroyCalled()) client.onPageFinished(shadow.view, message.optString("url"));
                });
                break;
            case "result":
                Consumer<String> callback = results.remove(message.getInt("id"));
                if (callback != null) callback.accept(message.getString("value"));
                break;
            default:
                break;
        }
    }
}
