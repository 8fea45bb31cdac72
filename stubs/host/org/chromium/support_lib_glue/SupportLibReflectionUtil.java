package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

/**
 * Stand-in for the phone's WebView support-library glue, which Robolectric's WebView lacks. It
 * reports the message-listener feature and keeps the listeners that are added, so that a run can
 * post a message as the page would and read the replies. Only what PaymentBridge uses.
 */
public final class SupportLibReflectionUtil {
    private static final Map<WebView, Map<String, InvocationHandler>> listeners = new WeakHashMap<>();

    private SupportLibReflectionUtil() {
    }

    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures":
                    // Reports only the message-listener feature, where a phone's WebView lists
                    // many; any other factory or WebView call throws UnsupportedOperationException
                    // here.
                    return new String[]{"WEB_MESSAGE_LISTENER"};
                case "createWebView":
                    WebView view = (WebView) args[0];
                    return (InvocationHandler) (provider, call, values) -> {
                        if (!call.getName().equals("addWebMessageListener")) {
                            throw new UnsupportedOperationException(call.getName());
                        }
                        // The allowed-origin rules in values[1] are ignored, so post delivers from
                        // any origin it is given, where a real WebView passes messages only from
                        // matching origins.
                        listeners.computeIfAbsent(view, key -> new HashMap<>())
                                .put((String) values[0], (InvocationHandler) values[2]);
                        return null;
                    };
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
    }

    /**
     * Posts data on the channel as a page of that origin would, and returns the list that the
     * replies are added to, now and later. Nothing is delivered where no listener has the channel.
     */
    public static List<String> post(WebView view, String channel, String data, String origin, boolean mainFrame) {
        List<String> replies = new ArrayList<>();
        InvocationHandler listener = listeners.getOrDefault(view, Map.of()).get(channel);
        if (listener == null) return replies;
        InvocationHandler message = (proxy, method, args) -> switch (method.getName()) {
            case "getData" -> data;
            case "getPorts" -> new InvocationHandler[0];
            default -> throw new UnsupportedOperationException(method.getName());
        };
        Object[] peer = new Object[1];
        InvocationHandler reply = (proxy, method, args) -> {
            if (method.getName().equals("getOrCreatePeer")) {
                if (peer[0] == null) peer[0] = ((Callable<?>) args[0]).call();
                return peer[0];
            }
            if (!method.getName().equals("postMessage")) throw new UnsupportedOperationException(method.getName());
            replies.add((String) args[0]);
            return null;
        };
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface.class, listener)
                .onPostMessage(view, message, Uri.parse(origin), mainFrame, reply);
        return replies;
    }
}
