/*
 * Stand-in for the system WebView's provider (Chromium's support-library glue): a plain stand-in, not
 * a renderer. androidx.webkit looks this class up in WebView.getWebViewClassLoader(), which the shadow
 * Page below answers. It reports WEB_MESSAGE_LISTENER and keeps the listeners that
 * addWebMessageListener adds, so that the page's messages reach them and their replies can be read.
 * Page also holds the page's localStorage and answers the app's snapshot script with it.
 * robolectric.properties installs it for every run, tests and the start alike.
 */
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Reports WEB_MESSAGE_LISTENER as its only supported feature, where Chromium's glue reports many.
 * createWebView returns a provider that answers every call with null except addWebMessageListener.
 */
public final class SupportLibReflectionUtil {
  public static InvocationHandler createWebViewProviderFactory() {
    return (factory, method, args) -> switch (method.getName()) {
      case "getSupportedFeatures" -> new String[] {"WEB_MESSAGE_LISTENER"};
      case "createWebView" -> {
        Page page = Shadow.extract(args[0]);
        page.view = (WebView) args[0];
        yield (InvocationHandler) (provider, call, values) -> {
          // The allowed-origin rules in values[1] are ignored, so a message from any origin
          // reaches the listener. Chromium instead passes on only messages from origins that match
          // those rules.
          if (call.getName().equals("addWebMessageListener")) page.listeners.put((String) values[0], (InvocationHandler) values[2]);
          return null;
        };
      }
      default -> null;
    };
  }

  @Implements(WebView.class)
  public static class Page extends ShadowWebView {
    private final Map<String, InvocationHandler> listeners = new ConcurrentHashMap<>();
    /** What the app posted back to the page, in order. */
    public final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
    public final Map<String, String> localStorage = new LinkedHashMap<>();
    private WebView view;
    private Object peer;
    private final InvocationHandler reply = (proxy, method, args) -> {
      if (method.getName().equals("postMessage")) replies.add((String) args[0]);
      if (!method.getName().equals("getOrCreatePeer")) return null;
      synchronized (this) { return peer == null ? peer = ((Callable<?>) args[0]).call() : peer; }
    };

    @Implementation
    protected static ClassLoader getWebViewClassLoader() { return Page.class.getClassLoader(); }

    /** The page's main frame at origin posts data to its object name. */
    public void post(String name, String origin, String data) {
      InvocationHandler message = (proxy, method, args) ->
        method.getName().equals("getData") ? data : method.getName().equals("getPorts") ? new InvocationHandler[0] : null;
      BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface.class, listeners.get(name))
        .onPostMessage(view, message, Uri.parse(origin), true, reply);
    }

    /**
     * Capacitor's answers that come as a script go to replies too. A script that reads localStorage
     * is answered JSON-encoded and later, as a WebView does.
     */
    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      super.evaluateJavascript(script, callback);
      if (script.startsWith("window.Capacitor.fromNative(")) replies.add(script.substring(28, script.length() - 1));
      if (callback == null || !script.startsWith("JSON.stringify({legacy:")) return;
      String value = "{\"legacy\":" + new JSONObject(localStorage) + ",\"updatedAt\":" + System.currentTimeMillis() + "}";
      new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(JSONObject.quote(value)));
    }
  }
}
