/*
 * Stand-in for the WebView engine under Robolectric, whose WebView runs no script and never
 * reports a finished page. Each WebView gets its own Rhino scope: a load reports onPageFinished
 * on the main looper, and evaluateJavascript runs the script in that scope and hands its result
 * to the callback JSON-encoded, as WebView does ("null" for undefined or an error). Pages are not
 * parsed, so their own scripts do not run.
 */
package robolectric;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Scriptable;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class RhinoWebView extends ShadowWebView {
    @RealObject private WebView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Scriptable scope;

    @Implementation @Override protected void loadUrl(String url) {
        super.loadUrl(url);
        finished(url);
    }

    @Implementation @Override protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType,
                                                                 String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        finished(baseUrl == null ? "about:blank" : baseUrl);
    }

    private void finished(String url) {
        main.post(() -> {
            WebViewClient client = getWebViewClient();
            if (client != null && !wasDestroyCalled()) client.onPageFinished(view, url);
        });
    }

    @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        String result;
        Context context = Context.enter();
        try {
            context.setLanguageVersion(Context.VERSION_ES6);
            context.setInterpretedMode(true);
            if (scope == null) scope = context.initStandardObjects();
            Object value = context.evaluateString(scope, script, "webview", 1, null);
            Object json = NativeJSON.stringify(context, scope, value, null, null);
            result = json instanceof CharSequence ? json.toString() : "null";
        } catch (RuntimeException error) {
            result = "null";
        } finally {
            Context.exit();
        }
        String value = result;
        if (callback != null) main.post(() -> callback.onReceiveValue(value));
    }
}
