/*
 * Links the web page to native payments through a message listener named TRIQPayment. It accepts
 * main-frame messages from the configured origin only while the page is at its root or index.html.
 * A valid open request is kept as the single pending request, with its reply proxy, and launches
 * PaymentActivity. result later posts that activity's JSON back through the same proxy. The
 * pending id survives recreation through save and the constructor's bundle, but the proxy does
 * not, so a restored request is cleared without a reply.
 */
package com.oblano.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;

import org.json.JSONObject;

final class PaymentBridge {
    /**
     * Request code used when launching PaymentActivity.
     */
    static final int REQUEST = 7310;

    private final Activity activity;
    private final WebView web;
    private final String origin;
    private JavaScriptReplyProxy reply;
    private String pending;

    PaymentBridge(Activity activity, WebView web, String origin, Bundle state) {
        this.activity = activity;
        this.web = web;
        this.origin = origin;
        pending = state == null ? null : state.getString("triq.payment.request");
        // Without listener support no bridge is installed, but a restored pending id is still
        // kept.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            return;
        }
        WebViewCompat.addWebMessageListener(
                web,
                "TRIQPayment",
                Collections.singleton(origin),
                (view, message, sourceOrigin, isMainFrame, replyProxy) -> {
                    // The origin is checked by the allowed-origin set and again against
                    // sourceOrigin, and the current page must also be the app's start page.
                    if (!isMainFrame || !origin.equals(sourceOrigin.toString()) || !trustedPage()) return;
                    String body = message.getData();
                    // Bodies over 8192 characters are dropped without a reply.
                    if (body == null || body.length() > 8192) return;
                    String id = null;
                    try {
                        JSONObject request = new JSONObject(body);
                        id = request.optString("id");
                        // Ids must be 16–80 letters, digits or hyphens. An invalid id or action is
                        // dropped silently, since there is no id to address a reply to.
                        if (!id.matches("[a-zA-Z0-9-]{16,80}") ||
                                !"open".equals(request.optString("action"))) return;
                        // Only one payment runs at a time, so a second open gets an error while
                        // the first is pending.
                        if (pending != null) {
                            send(replyProxy, id, "error",
                                    "Another payment window is open. Return to it before continuing.");
                            return;
                        }
                        JSONObject options = PaymentOptions.validate(request.getJSONObject("options"));
                        // State is set before the launch so the catch below can undo it if
                        // starting the activity throws.
                        pending = id;
                        reply = replyProxy;
                        activity.startActivityForResult(new Intent(activity, PaymentActivity.class)
                                .putExtra("request", id)
                                .putExtra("options", options.toString()), REQUEST);
                        send(replyProxy, id, "opened", null);
                    } catch (Exception ignored) {
                        // Clears state only if this request had already become pending, so a
                        // failed validation leaves no state behind.
                        if (id != null && id.equals(pending)) {
                            pending = null;
                            reply = null;
                        }
                        if (id != null) {
                            send(replyProxy, id, "error",
                                    "Razorpay could not open. Check the payment status before trying again.");
                        }
                    }
                }
        );
    }

    boolean trustedPage() {
        try {
            Uri page = Uri.parse(web.getUrl() == null ? "" : web.getUrl());
            // Only scheme, authority and path are compared, so a query such as
            // index.html?employee-build=10007 still passes.
            return origin.equals(page.getScheme() + "://" + page.getAuthority()) &&
                    ("/".equals(page.getPath()) || "/index.html".equals(page.getPath()));
        } catch (Exception ignored) {
            return false;
        }
    }

    void save(Bundle state) {
        if (pending != null) state.putString("triq.payment.request", pending);
    }

    void result(int code, Intent data) {
        // State is cleared first, so a second call with no pending request posts nothing.
        String id = pending;
        JavaScriptReplyProxy proxy = reply;
        pending = null;
        reply = null;
        if (id == null || proxy == null || !trustedPage()) return;
        try {
            // Missing data, or a request extra that differs from the pending id, is reported as
            // dismissed.
            JSONObject result = data != null && id.equals(data.getStringExtra("request"))
                    ? new JSONObject(data.getStringExtra("result"))
                    : new JSONObject().put("status", "dismissed");
            // Adds the pending id to the activity's result so the reply names its request.
            result.put("id", id);
            proxy.postMessage(result.toString());
        } catch (Exception ignored) {
            send(proxy, id, "dismissed", null);
        }
    }

    /**
     * Failures while building or posting the reply are dropped.
     */
    private static void send(JavaScriptReplyProxy replyProxy, String id, String status, String message) {
        try {
            JSONObject result = new JSONObject().put("id", id).put("status", status);
            if (message != null) result.put("message", message);
            replyProxy.postMessage(result.toString());
        } catch (Exception ignored) {
        }
    }
}
