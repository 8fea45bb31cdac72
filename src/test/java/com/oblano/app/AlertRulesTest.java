package com.oblano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.SharedPreferences;

import androidx.work.ListenableWorker.Result;

import java.util.LinkedHashSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlertRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences push = PushSupport.prefs(app);

    @Before
    public void boundDevice() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PermissionSupport.pushConsent(app, true);
        NotificationSupport.identity(app, "u-1");
        PushSupport.foreground = false;
        PushSupport.cookies = () -> "__Host-triq_session_employee=a";
        bind();
    }

    private void bind() {
        push.edit().putString("user", "u-1").putString("token", "t".repeat(24)).putString("deviceId", "d-1")
                .putString("secret", "s".repeat(24)).putString("registeredToken", PushSupport.hash("t".repeat(24)))
                .putString("registeredCookie", PushSupport.hash("__Host-triq_session_employee=a")).commit();
    }

    @After
    public void restore() {
        PushSupport.transport = PushSupport::request;
        PushSupport.cookies = PushSupport::cookieOnMain;
    }

    /** The API answers the session, and fails the call on path with status and code. */
    private Result registerFailing(String path, int status, String code) {
        PushSupport.transport = (called, body, cookie, csrf) -> {
            if (called.equals(path)) throw new PushSupport.HttpFailure(status, code);
            return new JSONObject("{\"user\":{\"id\":\"u-1\"},\"csrfToken\":\"c\"}");
        };
        return PushSupport.register(app, 0);
    }

    @Test
    public void notificationText() throws Exception {
        JSONObject ticket = new JSONObject().put("title", "New ticket chat message")
                .put("body", "Reply on ticket #123e4567-e89b-12d3-a456-426614174000");
        assertEquals("Ticket #6614174000", NotificationText.title(ticket));
        assertEquals("New message. Tap to open chat.", NotificationText.body(ticket));
        JSONObject plain = new JSONObject().put("title", "Order 123e4567-e89b-12d3-a456-426614174000\n ready")
                .put("body", "x".repeat(200));
        assertEquals("Order #6614174000 ready", NotificationText.title(plain));
        assertEquals("x".repeat(139) + "…", NotificationText.body(plain));
        assertEquals("TRIQ Employee", NotificationText.title(new JSONObject()));
    }

    @Test
    public void sessionCookie() {
        assertEquals("__Host-triq_session_employee=a",
                PushSupport.sessionCookie("triq_session_employee=b; __Host-triq_session_employee=a"));
        assertEquals("triq_session_employee=b", PushSupport.sessionCookie("x=1; triq_session_employee=b"));
        assertEquals("", PushSupport.sessionCookie("__Host-triq_session_employee=a; __Host-triq_session_employee=c"));
        assertEquals("", PushSupport.sessionCookie("__Host-triq_session_employee=; triq_session_employee=b"));
        assertEquals("", PushSupport.sessionCookie("__Host-triq_session_employee=a\r\nX: y"));
    }

    @Test
    public void registerFailures() {
        assertEquals(Result.retry(), registerFailing("auth/session", 401, "unauthorized"));
        assertEquals("sign_in", push.getString("status", ""));
        assertFalse(push.contains("deviceId"));

        assertEquals(Result.retry(), registerFailing("me/android-push/register", 503, "push_not_configured"));
        assertEquals("server_off", push.getString("status", ""));

        bind();
        assertEquals(Result.retry(), registerFailing("me/android-push/preferences", 404, "push_binding_invalid"));
        assertEquals("connecting", push.getString("status", ""));
        assertFalse(push.contains("deviceId"));

        bind();
        assertEquals(Result.success(), registerFailing("me/android-push/preferences", 405, ""));
        assertEquals("api_update", push.getString("status", ""));
        assertTrue(push.getLong("retryAfter", 0) > System.currentTimeMillis() + 50_000);
        assertEquals("Update the API to enable closed-app notifications.", PushSupport.status(app));
    }

    @Test
    public void deliveryRefusesOldPushesAndOtherDevices() {
        PushSupport.transport = (called, body, cookie, csrf) -> new JSONObject().put("show", true)
                .put("userId", "u-1").put("portal", "employee").put("notificationId", body.getString("notificationId"))
                .put("conversationId", "c-1");
        long now = System.currentTimeMillis();
        assertEquals(Result.success(), PushSupport.deliver(app, "d-1", "e-1", now - 400_000, 0));
        assertEquals(Result.success(), PushSupport.deliver(app, "d-2", "e-2", now, 0));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(0, manager.getActiveNotifications().length);
        PushSupport.deliver(app, "d-1", "e-3", now, 0);
        assertEquals(1, manager.getActiveNotifications().length);
    }

    @Test
    public void seenListKeepsTheNewest400() {
        for (int id = 0; id <= 400; id += 1) NotificationSupport.remember(app, "n-" + id);
        LinkedHashSet<String> seen = NotificationSupport.seen(app);
        assertEquals(400, seen.size());
        assertFalse(seen.contains("n-0"));
        assertEquals("n-1", seen.iterator().next());
    }
}
