package com.oblano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.messaging.RemoteMessage;
import com.oblano.stubs.PortalApi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    private PortalApi api;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MainActivity.Page page;
    private PushMessagingService service;
    private NotificationManager manager;

    @Before
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        api = new PortalApi();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        page = Pages.bridge(activity);
        service = Robolectric.setupService(PushMessagingService.class);
        manager = app.getSystemService(NotificationManager.class);
    }

    @After
    public void stop() {
        api.close();
    }

    /** Runs the unique work as WorkManager would once the network is there. */
    private void run(String name) throws Exception {
        for (WorkInfo info : WorkManager.getInstance(activity).getWorkInfosForUniqueWork(name).get()) {
            WorkManagerTestInitHelper.getTestDriver(activity).setAllConstraintsMet(info.getId());
        }
    }

    private String signIn(String tone) throws Exception {
        page.consent(true);
        CookieManager.getInstance().setCookie(PushSupport.API, api.signIn("u-1") + "; Secure; Path=/");
        page.session("u-1", "c-open", "{\"enabled\":true,\"messageTone\":\"" + tone + "\"}");
        service.onNewToken("fcm-token-0123456789abcdef");
        run("employee-push-registration");
        return PushSupport.prefs(activity).getString("deviceId", "");
    }

    /** FCM hands the push to the service, then WorkManager runs what it queued. */
    private void receive(Map<String, String> data, String work) throws Exception {
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").setData(data).build());
        run(work + data.get("deviceId") + "-" + data.get("notificationId"));
    }

    @Test
    public void consentAsksForThePermissionAndSessionSignsInAndOut() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        page.consent(true);
        assertFalse(page.allowed());
        assertEquals(NotificationSupport.PERMISSION, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(NotificationSupport.PERMISSION,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(page.allowed());
        assertEquals("Google Play services could not initialize notifications.", page.status());

        page.session("u-1", "", "{}");
        assertEquals("Connecting background chat alerts…", page.status());
        page.session("", "", "{}");
        assertEquals("Sign in to connect background alerts.", page.status());
        page.settings();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        page.consent(false);
        assertFalse(page.allowed());
    }

    @Test
    public void registersWithToneAndUnregistersWhenNotAllowed() throws Exception {
        String device = signIn("chime");
        assertEquals("chime", api.devices.get(device).tone);
        assertEquals("notification", api.devices.get(device).deliveryMode);
        assertEquals("fcm-token-0123456789abcdef", api.devices.get(device).token);
        assertEquals("Background chat alerts are connected.", page.status());

        page.session("u-1", "c-open", "{\"enabled\":true,\"messageTone\":\"soft\"}");
        run("employee-push-registration");
        assertEquals("soft", api.devices.get(device).tone);

        shadowOf(manager).setNotificationsEnabled(false);
        page.session("u-1", "c-open", "{\"enabled\":true,\"messageTone\":\"soft\"}");
        run("employee-push-registration");
        assertEquals(List.of(device), api.unregistered);
        assertFalse(page.allowed());
    }

    @Test
    public void apiWithoutPreferencesAsksForAnUpdate() throws Exception {
        api.missing.add("me/android-push/preferences");
        signIn("chime");
        assertEquals("Update the API to enable closed-app notifications.", page.status());
    }

    @Test
    public void pushIsShownOnceAndNotForTheChatOnScreen() throws Exception {
        signIn("chime");
        Map<String, String> push = api.message("u-1", "c-other", "Shift swap", "Can you take Friday?").get(0);
        receive(push, "employee-push-event-");
        receive(push, "employee-push-event-");
        StatusBarNotification[] shown = manager.getActiveNotifications();
        assertEquals(1, shown.length);
        Notification notification = shown[0].getNotification();
        assertEquals("Shift swap", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Can you take Friday?", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("triq_employee_chime_v2", notification.getChannelId());
        assertEquals("refreshNotifications()", shadowOf(Pages.web(activity)).getLastEvaluatedJavascript());

        Map<String, String> onScreen = api.message("u-1", "c-open", "Hi", "Seen already").get(0);
        receive(onScreen, "employee-push-event-");
        assertEquals(1, manager.getActiveNotifications().length);
        assertTrue(NotificationSupport.seen(activity).contains(onScreen.get("notificationId")));

        Map<String, String> systemShown = new HashMap<>(api.message("u-1", "c-other", "Hi", "Shown").get(0));
        systemShown.put("gcm.n.e", "1");
        receive(systemShown, "employee-alert-ack-");
        assertEquals(List.of(systemShown.get("notificationId")), api.acknowledged);
    }

    @Test
    public void tappedNotificationOpensItsChatOnceAndResumeClearsTheTray() {
        page.consent(true);
        page.session("u-1", "", "{}");
        page.show("{\"id\":\"n-1\",\"title\":\"Rota\",\"body\":\"Updated\",\"conversationId\":\"c-9\"}");
        StatusBarNotification[] shown = manager.getActiveNotifications();
        assertEquals(1, shown.length);

        WebView web = Pages.web(activity);
        controller.newIntent(shadowOf(shown[0].getNotification().contentIntent).getSavedIntent());
        assertEquals("openNotification(\"n-1\",\"c-9\")", shadowOf(web).getLastEvaluatedJavascript());
        web.evaluateJavascript("marker()", null);
        page.session("u-1", "", "{}");
        controller.newIntent(new Intent(activity, MainActivity.class)
                .putExtra("noticeId", "n-2").putExtra("noticeUser", "u-2"));
        assertEquals("marker()", shadowOf(web).getLastEvaluatedJavascript());

        assertEquals(1, manager.getActiveNotifications().length);
        controller.pause().resume();
        assertEquals(0, manager.getActiveNotifications().length);
    }
}
