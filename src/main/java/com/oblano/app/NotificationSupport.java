/*
 * Shows push payloads as system notifications for the signed-in user and turns taps on them into
 * navigation in the main activity. Preferences hold the current user id and a capped JSON list of
 * ids already seen. Changes to both go through the shared LOCK, so the shown-once check and the
 * record happen together. Notification tags embed the device id from PushSupport preferences,
 * which lets syncSystemNotifications tell this device's notifications from stale ones.
 * consumeIntent strips a tapped intent's extras so one tap is handled once.
 */
package com.oblano.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NotificationSupport {
    static final int PERMISSION = 35;
    /**
     * Channel id returned for the off tone; that channel has no sound and no vibration.
     */
    static final String QUIET = "triq_employee_silent_v1";
    /**
     * Static monitor guarding changes to the stored user and the seen list. Java monitors are
     * reentrant, so show can call wasShown and remember while already holding it.
     */
    static final Object LOCK = new Object();
    private final MainActivity activity;

    NotificationSupport(MainActivity activity) {
        this.activity = activity;
        // Channels are created here too; creating an existing channel id again only updates its
        // name and description.
        channels(activity);
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("employee_notifications", Context.MODE_PRIVATE);
    }

    static String channel(String tone) {
        // For example, tone chime gives triq_employee_chime_v2, while off maps to the silent
        // channel.
        return "off".equals(tone) ? QUIET : "triq_employee_" + tone + "_v2";
    }

    static void channels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // One channel per tone is needed because a channel's sound cannot be changed once it is
        // created. Each sound comes from the raw resource triq_<tone>.
        for (String tone : new String[]{"message", "chime", "soft", "off"}) {
            boolean disabled = "off".equals(tone);
            NotificationChannel channel = new NotificationChannel(
                    channel(tone),
                    disabled ? "Silent TRIQ updates" : "TRIQ " + tone + " alerts",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Message and service notifications");
            channel.setShowBadge(true);
            channel.enableVibration(!disabled);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            Uri sound = disabled ? null : Uri.parse(
                    "android.resource://" + context.getPackageName() + "/raw/triq_" + tone
            );
            channel.setSound(
                    sound,
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
            );
            manager.createNotificationChannel(channel);
        }
    }

    static boolean allowed(Context context) {
        // Requires in-app push consent, notifications enabled for the app, and on API 33+ the
        // POST_NOTIFICATIONS grant, a permission older versions do not have.
        return PermissionSupport.pushConsent(context)
                && context.getSystemService(NotificationManager.class).areNotificationsEnabled()
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
    }

    boolean allowed() {
        return allowed(activity);
    }

    static void identity(Context context, String userId) {
        synchronized (LOCK) {
            // Only a change of user resets state. The seen list is dropped and every posted
            // notification is cancelled, so alerts for one user are not left for the next; commit
            // writes synchronously before the cancel.
            if (!userId.equals(prefs(context).getString("user", ""))) {
                prefs(context).edit().putString("user", userId).remove("seen").commit();
                context.getSystemService(NotificationManager.class).cancelAll();
            }
        }
    }

    void session(String userId) {
        identity(activity, userId);
        syncSystemNotifications(activity);
        // An empty id means no one is signed in, so the launch intent is not read as a
        // notification tap.
        if (userId.isEmpty()) return;
        open(activity.getIntent());
    }

    static LinkedHashSet<String> seen(Context context) {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        try {
            // Corrupt JSON yields an empty set instead of an error. Ids keep their stored order,
            // so the oldest comes first.
            JSONArray array = new JSONArray(prefs(context).getString("seen", "[]"));
            for (int index = 0; index < array.length(); index += 1) ids.add(array.getString(index));
        } catch (JSONException ignored) {
        }
        return ids;
    }

    static void remember(Context context, String id) {
        synchronized (LOCK) {
            LinkedHashSet<String> ids = seen(context);
            ids.add(id);
            while (ids.size() > 400) ids.remove(ids.iterator().next());
            prefs(context).edit().putString("seen", new JSONArray(ids).toString()).commit();
        }
    }

    static String tag(Context context, String id) {
        // Gives triq.employee.<deviceId>.<id>, or triq.employee.local.<id> while no device id is
        // stored.
        return "triq.employee." + PushSupport.prefs(context).getString("deviceId", "local") + "." + id;
    }

    // Records notifications shown for this device as seen; local-tagged ones
    // are left alone and those tagged for any other device are cancelled.
    static void syncSystemNotifications(Context context) {
        synchronized (LOCK) {
            SharedPreferences push = PushSupport.prefs(context);
            String device = push.getString("deviceId", "");
            String activePrefix = "triq.employee." + device + ".";
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            for (StatusBarNotification notification : manager.getActiveNotifications()) {
                String tag = notification.getTag();
                if (tag == null || !tag.startsWith("triq.employee.")) continue;
                // For device d1, the tag triq.employee.d1.abc records abc as seen. With no device
                // id stored, every tagged notification except local ones is cancelled.
                if (!device.isEmpty() && tag.startsWith(activePrefix)) {
                    String id = tag.substring(activePrefix.length());
                    if (PushSupport.identifier(id) && !seen(context).contains(id)) remember(context, id);
                } else if (!tag.startsWith("triq.employee.local.")) {
                    manager.cancel(tag, notification.getId());
                }
            }
        }
    }

    static boolean wasShown(Context context, String id) {
        synchronized (LOCK) {
            syncSystemNotifications(context);
            // Syncing first means a notification still in the shade counts as shown even after its
            // id dropped out of the seen list.
            return seen(context).contains(id);
        }
    }

    static void clearPresented(Context context) {
        synchronized (LOCK) {
            syncSystemNotifications(context);
            // Active notifications for this device are recorded as seen before being cancelled, so
            // later pushes with the same ids are not shown again.
            context.getSystemService(NotificationManager.class).cancelAll();
        }
    }

    static boolean show(Context context, String user, JSONObject payload) {
        synchronized (LOCK) {
            // Returns false when no one is signed in, when the payload names a different user than
            // the stored one, or when notifications are not permitted.
            if (user.isEmpty() || !user.equals(prefs(context).getString("user", "")) || !allowed(context)) return false;
        String id = payload.optString("id");
        if (!PushSupport.identifier(id) || wasShown(context, id)) return false;

        // A sound value of false forces the silent channel, and an unknown tone falls back to
        // message.
        String tone = payload.optBoolean("sound", true) ? payload.optString("tone", "message") : "off";
        if (!Arrays.asList("message", "chime", "soft", "off").contains(tone)) tone = "message";
        String conversationId = payload.optString("conversationId", "");
        Intent open = new Intent(context, MainActivity.class)
                .setAction("triq.employee.notification." + id)
                .putExtra("noticeId", id)
                .putExtra("noticeUser", user)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (PushSupport.identifier(conversationId)) open.putExtra("noticeChat", conversationId);
        PendingIntent pending = PendingIntent.getActivity(
                context,
                id.hashCode(),
                open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        // Looked up by name; getIdentifier returns 0 when no such drawable exists.
        int icon = context.getResources().getIdentifier(
                "ic_notification",
                "drawable",
                context.getPackageName()
        );
        // Secure lock screens show this generic version in place of the private title and body.
        Notification publicVersion =
                new Notification.Builder(context, channel(tone))
                        .setSmallIcon(icon)
                        .setContentTitle("TRIQ Employee")
                        .setContentText("You have a new update.")
                        .build();
        String title = NotificationText.title(payload);
        String body = NotificationText.body(payload);
        Notification.Builder builder = new Notification.Builder(context, channel(tone))
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setColor(0xFFD66A1F)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(publicVersion)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pending)
                .setCategory(Notification.CATEGORY_MESSAGE);
        context.getSystemService(NotificationManager.class)
                .notify(tag(context, id), 0, builder.build());
            // Recorded while still holding the lock, so a concurrent call for the same id sees it
            // as already shown.
            remember(context, id);
            return true;
        }
    }

    void show(String json) {
        try {
            // Malformed JSON is ignored. Passing the stored user means the user check in show
            // passes whenever someone is signed in.
            show(activity, prefs(activity).getString("user", ""), new JSONObject(json));
        } catch (JSONException ignored) {
        }
    }

    static JSONObject consumeIntent(Context context, Intent intent) {
        String expected = prefs(context).getString("user", "");
        String id;
        String user;
        String chat;
        if (intent == null || expected.isEmpty()) return null;
        // Two extra sets are accepted. The notificationId set must also name this device's id. The
        // notice* set is the one show puts on its own notifications.
        if (intent.hasExtra("notificationId")) {
            id = intent.getStringExtra("notificationId");
            user = intent.getStringExtra("userId");
            chat = intent.getStringExtra("conversationId");
            String device = intent.getStringExtra("deviceId");
            // Extras are removed even when the checks below fail, so the same intent is not acted
            // on if it is handled again.
            for (String extra : new String[]{"notificationId", "userId", "conversationId", "deviceId"})
                intent.removeExtra(extra);
            if (device == null || !device.equals(PushSupport.prefs(context).getString("deviceId", ""))) return null;
        } else {
            id = intent.getStringExtra("noticeId");
            user = intent.getStringExtra("noticeUser");
            chat = intent.getStringExtra("noticeChat");
            for (String extra : new String[]{"noticeId", "noticeUser", "noticeChat"})
                intent.removeExtra(extra);
        }
        // The tap must belong to the current user and carry a valid id. An invalid chat id becomes
        // an empty string instead of rejecting the tap.
        if (!expected.equals(user) || !PushSupport.identifier(id)) return null;
        // An opened notification counts as seen and is not shown again.
        remember(context, id);
        try {
            return new JSONObject()
                    .put("id", id)
                    .put("chat", PushSupport.identifier(chat) ? chat : "");
        } catch (JSONException ignored) {
            return null;
        }
    }

    void open(Intent intent) {
        JSONObject action = consumeIntent(activity, intent);
        if (action != null) {
            activity.openNotification(action.optString("id"), action.optString("chat"));
        }
    }

    void settings() {
        // Opens the system notification settings screen for this app.
        activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
    }
}
