/*
 * Registers this device for background chat alerts and turns incoming pushes into shown
 * notifications. The signed-in user, messaging token, device binding, status text key and sound
 * settings live in one SharedPreferences file, and changes to it are made under
 * NotificationSupport.LOCK. context, initialize and token update that state and call
 * enqueueRegistration, which queues a WorkManager job that runs register. Push payloads go through
 * enqueueDelivery to deliver, and shown alerts go through acknowledge to acknowledgeNow. A
 * "generation" counter, bumped whenever the user changes, lets network work that is still running
 * see that its snapshot is stale and drop its result.
 */
package com.oblano.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class PushSupport {
    /**
     * Base URL for every call made by request ("/v1/" plus the path), and the origin whose cookies
     * cookieOnMain reads.
     */
    static final String API = "https://api.portal.example";
    static final String ORIGIN = "https://employee.portal.example";
    /**
     * Volatile because deliver reads these on worker threads while other threads update them.
     */
    static volatile boolean foreground;
    static volatile String visibleChat = "";
    /**
     * Held weakly so this static never keeps a destroyed activity alive; deliver uses it only to
     * refresh the in-app list.
     */
    static WeakReference<MainActivity> currentActivity = new WeakReference<>(null);
    /**
     * Every network call and cookie read below goes through these two static hooks, so replacing
     * them changes the source for register, deliver and acknowledgeNow together.
     */
    static Transport transport = PushSupport::request;
    static Cookies cookies = PushSupport::cookieOnMain;

    /**
     * One private file holds user, token, generation, status, retryAfter, sound settings,
     * installationId and the device binding.
     */
    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("employee_push_v1", Context.MODE_PRIVATE);
    }

    /**
     * Accepts 1 to 150 letters, digits, underscores or hyphens, and rejects null. Ids are checked
     * with it before they reach preferences, work names or request bodies.
     */
    static boolean identifier(String v) {
        return v != null && v.matches("[A-Za-z0-9_-]{1,150}");
    }

    /**
     * Hex SHA-256 of the UTF-8 bytes: 32 bytes become 64 lowercase hex characters, and a byte 0x0a
     * is written as "0a". Only these hashes of the token and cookie are stored, which is enough to
     * detect a change.
     */
    static String hash(String value) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte b : d) out.append(String.format(Locale.ROOT, "%02x", b));
            return out.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * Returns the whole "name=value" pair, not just the value. The prefixed name is tried first,
     * and the plain name only when the prefixed one is absent. Any header over 8192 characters, or
     * one holding CR or LF, yields "". Example: "a=1; triq_session_employee=x" gives
     * "triq_session_employee=x".
     */
    static String sessionCookie(String header) {
        if (header == null || header.length() > 8192 || header.indexOf('\r') >= 0 || header.indexOf('\n') >= 0) return "";
        for (String name : new String[]{"__Host-triq_session_employee", "triq_session_employee"}) {
            int count = 0; String value = "";
            for (String part : header.split(";")) {
                String trimmed = part.trim();
                if (trimmed.startsWith(name + "=")) { count++; value = trimmed; }
            }
            // A duplicated or empty session cookie is treated as missing
            if (count > 0) return count == 1 && value.length() > name.length() + 1 ? value : "";
        }
        // Neither cookie name appeared in the header.
        return "";
    }

    /**
     * CookieManager is read on the main thread. Already on it, the read is done directly, because
     * posting and then blocking would wait on itself forever. Otherwise a FutureTask is posted and
     * awaited for up to 4 seconds, and a timeout surfaces as an exception to the caller.
     */
    static String cookieOnMain() throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) return sessionCookie(CookieManager.getInstance().getCookie(API));
        FutureTask<String> read = new FutureTask<>(() -> sessionCookie(CookieManager.getInstance().getCookie(API)));
        new Handler(Looper.getMainLooper()).post(read);
        return read.get(4, TimeUnit.SECONDS);
    }

    /**
     * Drops only the server binding and its hashes. User, token, installationId, generation and
     * sound settings stay, and the caller must still commit the editor.
     */
    static void clearBinding(SharedPreferences.Editor e) {
        e.remove("deviceId").remove("secret").remove("registeredCookie").remove("registeredToken").remove("registeredAt").remove("registeredPrefs");
    }

    /**
     * An empty user means signed out. A malformed non-empty user makes the whole call a no-op, so
     * the chat and settings passed with it are ignored too.
     */
    static void context(Context ctx, String user, String chat, String json) {
        if (!user.isEmpty() && !identifier(user)) return;
        synchronized (NotificationSupport.LOCK) {
            SharedPreferences p = prefs(ctx); SharedPreferences.Editor e = p.edit();
            // On a user switch the old binding is cleared and generation is incremented, so
            // register, deliver and acknowledgeNow runs still in flight for the previous user
            // discard their results.
            if (!user.equals(p.getString("user", ""))) {
                clearBinding(e);
                e.putString("user", user).putLong("generation", p.getLong("generation", 0) + 1)
                    .putString("status", user.isEmpty() ? "sign_in" : "connecting").putLong("retryAfter", 0);
            }
            // An unknown tone falls back to "message", and sound is off when "enabled" is false or
            // the tone is "off". A sound change resets retryAfter so the new tone is not held back
            // by backoff. Malformed JSON keeps the previous settings.
            try {
                JSONObject settings = new JSONObject(json);
                String tone = settings.optString("messageTone", "message");
                if (!Arrays.asList("message", "chime", "soft", "off").contains(tone)) tone = "message";
                boolean sound = settings.optBoolean("enabled", true) && !tone.equals("off");
                if (sound != p.getBoolean("sound", true) || !tone.equals(p.getString("tone", "message"))) e.putLong("retryAfter", 0);
                e.putBoolean("sound", sound).putString("tone", tone);
            } catch (JSONException ignored) {}
            // The synchronous commit makes the new values visible to enqueueRegistration below,
            // and a chat id that fails identifier is stored as "".
            e.commit(); NotificationSupport.identity(ctx, user); visibleChat = identifier(chat) ? chat : "";
        }
        // Called after the lock is released and without force, so nothing is queued when the
        // stored binding already matches.
        enqueueRegistration(ctx, false);
    }

    /**
     * Example: sound on with tone "chime" gives "system-v1:chime", and sound off gives
     * "system-v1:off" whatever the tone. register sends the suffix and stores the whole key as
     * registeredPrefs.
     */
    static String settingsKey(SharedPreferences prefs) {
        return "system-v1:" + (prefs.getBoolean("sound", true) ? prefs.getString("tone", "message") : "off");
    }

    /**
     * Without push consent only the status is recorded. When notifications are not allowed, a run
     * is still queued so register can unregister the device and clear the binding.
     */
    static void initialize(Context ctx) {
        NotificationSupport.syncSystemNotifications(ctx);
        if (!PermissionSupport.pushConsent(ctx)) {
            prefs(ctx).edit().putString("status", "permission_off").apply(); return;
        }
        if (!NotificationSupport.allowed(ctx)) { enqueueRegistration(ctx, false); return; }
        try {
            FirebaseMessaging.getInstance().setNotificationDelegationEnabled(true);
            // The token arrives asynchronously through token(). The enqueueRegistration at the end
            // uses whatever token is already stored.
            FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(t -> token(ctx, t))
                .addOnFailureListener(e -> prefs(ctx).edit().putString("status", "connection_error").apply());
        } catch (Exception e) { prefs(ctx).edit().putString("status", "firebase_error").apply(); }
        enqueueRegistration(ctx, false);
    }

    /**
     * A token shorter than 20 or longer than 4096 characters is ignored. Only a new token resets
     * retryAfter and forces a run, which skips both the backoff window and the already-registered
     * check.
     */
    static void token(Context ctx, String value) {
        if (!PermissionSupport.pushConsent(ctx) || value == null || value.length() < 20 || value.length() > 4096) return;
        boolean changed;
        synchronized (NotificationSupport.LOCK) {
            SharedPreferences p = prefs(ctx); changed = !value.equals(p.getString("token", ""));
            if (changed) p.edit().putString("token", value).putLong("retryAfter", 0).commit();
        }
        enqueueRegistration(ctx, changed);
    }

    /**
     * Queues nothing without consent, without a user or token, or, unless forced, before
     * retryAfter has passed.
     */
    static void enqueueRegistration(Context ctx, boolean force) {
        if (!PermissionSupport.pushConsent(ctx)) return;
        SharedPreferences p = prefs(ctx);
        if (p.getString("user", "").isEmpty() || p.getString("token", "").isEmpty()) return;
        if (!force && p.getLong("retryAfter", 0) > System.currentTimeMillis()) return;
        // The skip check runs only while notifications are allowed, because otherwise register
        // must still run to unregister. If the cookie read fails, the run is queued anyway.
        if (!force && NotificationSupport.allowed(ctx)) {
            try {
                // Skip the work when the current binding already matches token, session and settings
                String cookie = cookies.read();
                if (!p.getString("deviceId", "").isEmpty() && p.getString("registeredToken", "").equals(hash(p.getString("token", ""))) &&
                    p.getString("registeredCookie", "").equals(hash(cookie)) && p.getString("registeredPrefs", "").equals(settingsKey(p))) return;
            } catch (Exception ignored) {}
        }
        // Needs a network connection, with exponential backoff starting at 10 seconds.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PushRegistrationWorker.class)
            .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS).build();
        // KEEP leaves any pending or running registration in place and drops this request, which
        // is why register itself retries when it sees a change made during its run.
        WorkManager.getInstance(ctx).enqueueUniqueWork("employee-push-registration", ExistingWorkPolicy.KEEP, request);
    }

    /**
     * The user, token and generation are read together under the lock. Later writes happen only
     * while generation is unchanged, so a sign-out during the network calls is never overwritten.
     */
    static ListenableWorker.Result register(Context ctx, int attempt) {
        if (!PermissionSupport.pushConsent(ctx)) return ListenableWorker.Result.success();
        SharedPreferences p = prefs(ctx); String user, token; long generation;
        synchronized (NotificationSupport.LOCK) { user = p.getString("user", ""); token = p.getString("token", ""); generation = p.getLong("generation", 0); }
        if (user.isEmpty() || token.isEmpty()) return ListenableWorker.Result.success();
        try {
            String cookie = cookies.read();
            // Without a session cookie no retry is scheduled; the next context or token call
            // queues a new run.
            if (cookie.isEmpty()) {
                p.edit().putString("status", "sign_in").apply(); return ListenableWorker.Result.success();
            }
            // A null body makes request send a GET. A session for another user, or one that must
            // change its password, clears the binding.
            JSONObject session = transport.call("auth/session", null, cookie, null);
            if (!user.equals(session.getJSONObject("user").getString("id")) || session.getJSONObject("user").optBoolean("mustChangePassword")) {
                synchronized (NotificationSupport.LOCK) {
                    if (generation == p.getLong("generation", 0)) {
                        SharedPreferences.Editor editor = p.edit();
                        clearBinding(editor);
                        editor.putString("status", "sign_in").commit();
                    }
                }
                return ListenableWorker.Result.success();
            }
            // The CSRF token from the session response is sent with every POST below.
            String csrf = session.getString("csrfToken");
            // With notifications off, the server binding is removed first. If unregistering
            // throws, the catch keeps the local binding, so a retry can try again.
            if (!NotificationSupport.allowed(ctx)) {
                String deviceId = p.getString("deviceId", "");
                if (!deviceId.isEmpty()) {
                    transport.call("me/android-push/unregister",
                        new JSONObject().put("deviceId", deviceId), cookie, csrf);
                }
                synchronized (NotificationSupport.LOCK) {
                    if (generation == p.getLong("generation", 0)) {
                        SharedPreferences.Editor editor = p.edit();
                        clearBinding(editor);
                        editor.putString("status", "permission_off").commit();
                    }
                }
                return ListenableWorker.Result.success();
            }
            String deviceId = p.getString("deviceId", "");
            // A new token or a new session cookie leads to a new registration. The installationId
            // is created once and survives clearBinding.
            if (deviceId.isEmpty() || !p.getString("registeredToken", "").equals(hash(token)) || !p.getString("registeredCookie", "").equals(hash(cookie))) {
                String installation = p.getString("installationId", "");
                if (installation.isEmpty()) { installation = UUID.randomUUID().toString(); p.edit().putString("installationId", installation).commit(); }
                JSONObject response = transport.call("me/android-push/register", new JSONObject()
                    .put("installationId", installation).put("token", token).put("portal", "employee"), cookie, csrf);
                // A response for another user, an invalid device id or a secret under 20
                // characters goes to the catch as a connection error.
                if (!user.equals(response.getString("userId")) || !identifier(response.getString("deviceId")) ||
                    response.getString("secret").length() < 20) throw new IOException("Invalid registration response");
                synchronized (NotificationSupport.LOCK) {
                    // The user or token changed while the request was running
                    if (generation != p.getLong("generation", 0) || !user.equals(p.getString("user", "")) || !token.equals(p.getString("token", ""))) {
                        return p.getString("user", "").isEmpty() ? ListenableWorker.Result.success()
                            : ListenableWorker.Result.retry();
                    }
                    deviceId = response.getString("deviceId");
                    // registeredPrefs is removed so the preferences call below must succeed for
                    // the new device before status becomes "ready".
                    p.edit().putString("deviceId", deviceId).putString("secret", response.getString("secret"))
                        .putString("registeredCookie", hash(cookie)).putString("registeredToken", hash(token))
                        .putLong("registeredAt", System.currentTimeMillis()).remove("registeredPrefs").commit();
                }
            }
            // Example: "system-v1:soft" gives tone "soft". The tone is the suffix, or "off" when
            // sound is disabled.
            String prefKey = settingsKey(p), tone = prefKey.substring("system-v1:".length());
            JSONObject result;
            try {
                result = transport.call("me/android-push/preferences",
                    new JSONObject().put("deviceId", deviceId).put("deliveryMode", "notification")
                        .put("clientPackage", "com.oblano.app").put("tone", tone), cookie, csrf);
            } catch (HttpFailure failure) {
                // The server no longer knows this device id, so the binding is cleared and the
                // retry registers again from scratch.
                if (failure.status == 404 && failure.code.equals("push_binding_invalid")) {
                    synchronized (NotificationSupport.LOCK) {
                        if (generation == p.getLong("generation", 0)) {
                            SharedPreferences.Editor editor = p.edit();
                            clearBinding(editor);
                            editor.putString("status", "connecting").commit();
                        }
                    }
                    return ListenableWorker.Result.retry();
                }
                // Any other 404 or 405 is read as a missing endpoint. The run ends with status
                // "api_update", and retryAfter keeps non-forced runs away for 60 seconds. Other
                // failures go to the outer catch.
                if (failure.status != 404 && failure.status != 405) throw failure;
                synchronized (NotificationSupport.LOCK) {
                    if (generation == p.getLong("generation", 0)) {
                        p.edit().putString("status", "api_update")
                            .putLong("retryAfter", System.currentTimeMillis() + 60_000).commit();
                    }
                }
                return ListenableWorker.Result.success();
            }
            // The server must confirm notification delivery on exactly the channel
            // NotificationSupport.channel gives for this tone.
            if (!result.optString("deliveryMode").equals("notification")
                || !result.optString("channelId").equals(NotificationSupport.channel(tone))) {
                throw new IOException("System notifications were not enabled");
            }
            synchronized (NotificationSupport.LOCK) {
                // The binding changed during the call, so the result is discarded without touching
                // status. A registration queued meanwhile was dropped, so the run is retried unless
                // the user signed out.
                if (generation != p.getLong("generation", 0) || !deviceId.equals(p.getString("deviceId", ""))) {
                    return p.getString("user", "").isEmpty() ? ListenableWorker.Result.success()
                        : ListenableWorker.Result.retry();
                }
                p.edit().putString("registeredPrefs", prefKey).putString("status", "ready")
                    .putLong("retryAfter", 0).commit();
                // The settings changed while the call ran, so the run repeats to send the new
                // tone.
                if (!prefKey.equals(settingsKey(p))) return ListenableWorker.Result.retry();
            }
            return ListenableWorker.Result.success();
        } catch (Exception e) {
            synchronized (NotificationSupport.LOCK) {
                if (generation == p.getLong("generation", 0)) {
                    String status = e instanceof HttpFailure &&
                        ((HttpFailure) e).code.equals("push_not_configured") ? "server_off" :
                        e instanceof HttpFailure && ((HttpFailure) e).status == 401 ? "sign_in" : "connection_error";
                    SharedPreferences.Editor editor = p.edit();
                    if (status.equals("sign_in")) clearBinding(editor);
                    editor.putString("status", status).putLong("retryAfter", System.currentTimeMillis() + 30_000)
                        .commit();
                }
            }
            // Attempts below 4 are retried; from attempt 4 on the run fails.
            return attempt < 4 ? ListenableWorker.Result.retry() : ListenableWorker.Result.failure();
        }
    }

    /**
     * The payload must name the currently bound device. A non-positive sent time, or one more than
     * 60 seconds ahead, becomes now, and events older than 5 minutes are dropped. Example: sent =
     * now - 400_000 returns here.
     */
    static void enqueueDelivery(Context ctx, Map<String, String> data, long sent, boolean critical) {
        String device = data.get("deviceId"), event = data.get("notificationId");
        if (!identifier(device) || !identifier(event) || !device.equals(prefs(ctx).getString("deviceId", ""))) return;
        long now = System.currentTimeMillis();
        if (sent <= 0 || sent > now + 60_000) sent = now;
        if (now - sent > 300_000) return;
        OneTimeWorkRequest.Builder b = new OneTimeWorkRequest.Builder(PushDeliveryWorker.class)
            .setInputData(new Data.Builder().putString("deviceId", device).putString("event", event).putLong("sent", sent).build())
            .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS);
        // Expedited only for critical events on Android 12 and later; once the expedited quota is
        // spent, the work runs as normal work.
        if (critical && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) b.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
        // One unique name per device and event with KEEP, so a repeated push of the same event
        // queues nothing new.
        WorkManager.getInstance(ctx).enqueueUniqueWork("employee-push-event-" + device + "-" + event, ExistingWorkPolicy.KEEP, b.build());
    }

    /**
     * The checks repeat under the lock because backoff may delay the run. Here a non-positive sent
     * ends the run, and an event that wasShown reports is skipped.
     */
    static ListenableWorker.Result deliver(Context ctx, String device, String event, long sent, int attempt) {
        SharedPreferences p = prefs(ctx); String user, secret; long generation;
        synchronized (NotificationSupport.LOCK) {
            if (!identifier(event) || !identifier(device) || !device.equals(p.getString("deviceId", "")) ||
                sent <= 0 || sent > System.currentTimeMillis() + 60_000 ||
                System.currentTimeMillis() - sent > 300_000 ||
                NotificationSupport.wasShown(ctx, event)) return ListenableWorker.Result.success();
            user = p.getString("user", ""); secret = p.getString("secret", ""); generation = p.getLong("generation", 0);
        }
        if (user.isEmpty() || secret.isEmpty() || !NotificationSupport.allowed(ctx)) return ListenableWorker.Result.success();
        try {
            // No cookie or CSRF token is sent; the device id and stored secret identify the device
            // instead.
            JSONObject response = transport.call("me/android-push/delivery",
                new JSONObject().put("deviceId", device).put("notificationId", event).put("secret", secret), null, null);
            synchronized (NotificationSupport.LOCK) {
                // Any stale snapshot or mismatched reply ends the run quietly. The 5-minute window
                // is checked again, since the call itself took time.
                if (System.currentTimeMillis() - sent > 300_000 || generation != p.getLong("generation", 0)
                    || !device.equals(p.getString("deviceId", "")) || !user.equals(p.getString("user", ""))
                    || !response.optBoolean("show") || !user.equals(response.optString("userId"))
                    || !"employee".equals(response.optString("portal")) || !event.equals(response.optString("notificationId"))
                    || !identifier(response.optString("conversationId"))) return ListenableWorker.Result.success();
                String conversation = response.getString("conversationId");
                // The chat is already open on screen, so only mark the event as seen
                if (foreground && conversation.equals(visibleChat)) {
                    NotificationSupport.remember(ctx, event); return ListenableWorker.Result.success();
                }
                // Title and body fall back to fixed text. Sound and tone are read from preferences
                // when the notification is shown.
                NotificationSupport.show(ctx, user, new JSONObject().put("id", event).put("conversationId", conversation)
                    .put("title", response.optString("title", "New message"))
                    .put("body", response.optString("body", "Tap to open chat."))
                    .put("sound", p.getBoolean("sound", true)).put("tone", p.getString("tone", "message")));
            }
            // The activity refresh happens outside the lock and only while the app is in the
            // foreground.
            MainActivity activity = currentActivity.get();
            if (foreground && activity != null) activity.runOnUiThread(activity::refreshNotifications);
            return ListenableWorker.Result.success();
        } catch (HttpFailure e) {
            // 401, 403 and 404 end the run without retrying; other statuses retry below attempt 3.
            return (e.status == 401 || e.status == 403 || e.status == 404) ? ListenableWorker.Result.success() :
                attempt < 3 ? ListenableWorker.Result.retry() : ListenableWorker.Result.failure();
        } catch (Exception e) {
            return attempt < 3 ? ListenableWorker.Result.retry() : ListenableWorker.Result.failure();
        }
    }

    /**
     * Records the device bound at enqueue time; acknowledgeNow skips the call if the binding
     * changed before it runs.
     */
    static void acknowledge(Context ctx, String event) {
        String device = prefs(ctx).getString("deviceId", "");
        if (!identifier(device) || !identifier(event)) return;
        OneTimeWorkRequest r = new OneTimeWorkRequest.Builder(PushAcknowledgementWorker.class)
            .setInputData(new Data.Builder().putString("deviceId", device).putString("event", event).build())
            .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS).build();
        WorkManager.getInstance(ctx).enqueueUniqueWork("employee-alert-ack-" + device + "-" + event, ExistingWorkPolicy.KEEP, r);
    }

    /**
     * Uses the same delivery endpoint as deliver, with "displayed" set to true.
     */
    static ListenableWorker.Result acknowledgeNow(Context ctx, String device, String event, int attempt) {
        SharedPreferences p = prefs(ctx); String secret;
        synchronized (NotificationSupport.LOCK) {
            if (!identifier(device) || !identifier(event) || !device.equals(p.getString("deviceId", "")))
                return ListenableWorker.Result.success();
            secret = p.getString("secret", "");
        }
        if (secret.isEmpty()) return ListenableWorker.Result.success();
        try {
            transport.call("me/android-push/delivery", new JSONObject().put("deviceId", device)
                .put("notificationId", event).put("secret", secret).put("displayed", true), null, null);
            return ListenableWorker.Result.success();
        } catch (HttpFailure e) {
            // Only 5xx and 429 are retried, up to attempt 3; any other HTTP status is final.
            return e.status >= 500 || e.status == 429 ? attempt < 3 ? ListenableWorker.Result.retry() : ListenableWorker.Result.failure()
                : ListenableWorker.Result.success();
        } catch (Exception e) {
            return attempt < 3 ? ListenableWorker.Result.retry() : ListenableWorker.Result.failure();
        }
    }

    /**
     * Disallowed notifications take precedence over the stored status. "ready" reads as connected
     * only when registeredPrefs carries the "system-v1:" prefix.
     */
    static String status(Context ctx) {
        if (!NotificationSupport.allowed(ctx)) return "Allow Android notifications to receive background alerts.";
        switch (prefs(ctx).getString("status", "connecting")) {
            case "sign_in": return "Sign in to connect background alerts.";
            case "server_off": return "Background alerts are not enabled on the server.";
            case "firebase_error": return "Google Play services could not initialize notifications.";
            case "api_update": return "Update the API to enable closed-app notifications.";
            case "connection_error": return "Connecting background alerts. Check your internet connection.";
            case "ready": return prefs(ctx).getString("registeredPrefs", "").startsWith("system-v1:")
                ? "Background chat alerts are connected." : "Connecting closed-app notifications…";
            default: return "Connecting background chat alerts…";
        }
    }

    /**
     * A null body means GET, and a non-2xx reply is thrown as HttpFailure.
     */
    interface Transport { JSONObject call(String path, JSONObject body, String cookie, String csrf) throws Exception; }
    interface Cookies { String read() throws Exception; }
    /**
     * code holds the server's error code, or "" when the reply carried none.
     */
    static final class HttpFailure extends IOException {
        final int status; final String code;
        HttpFailure(int status, String code) { super("HTTP " + status); this.status = status; this.code = code; }
    }

    /**
     * Redirects are not followed, so a 3xx reaches the caller as HttpFailure. Connect and read
     * each time out after 8 seconds.
     */
    static JSONObject request(String path, JSONObject body, String cookie, String csrf) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(API + "/v1/" + path).openConnection();
        try {
            c.setConnectTimeout(8000); c.setReadTimeout(8000); c.setInstanceFollowRedirects(false);
            c.setRequestProperty("Origin", ORIGIN);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("X-TRIQ-Portal", "employee");
            if (cookie != null) c.setRequestProperty("Cookie", cookie);
            if (csrf != null) c.setRequestProperty("X-CSRF-Token", csrf);
            if (body != null) {
                c.setRequestMethod("POST"); c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            int status = c.getResponseCode();
            // Error replies are read from the error stream. A null stream leaves the result as an
            // empty object.
            InputStream in = status >= 200 && status < 300 ? c.getInputStream() : c.getErrorStream();
            JSONObject json = new JSONObject();
            // Example: 1_046_000 bytes already read plus a 4096-byte chunk is 1_050_096, over the
            // 1 MiB cap, so the read stops with an exception before the chunk is written.
            if (in != null) try (in; var bytes = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096]; int read;
                while ((read = in.read(buffer)) != -1) {
                    if (bytes.size() + read > 1_048_576) throw new IOException("Response too large");
                    bytes.write(buffer, 0, read);
                }
                // An error body that is empty or not JSON leaves the code empty, so the status still
                // reaches HttpFailure.
                try { json = new JSONObject(bytes.toString("UTF-8")); }
                catch (JSONException e) { if (status >= 200 && status < 300) throw e; }
            }
            // The code is taken from the reply's "error" object, or left "" when that object is
            // missing.
            if (status < 200 || status >= 300) throw new HttpFailure(status,
                json.optJSONObject("error") == null ? "" : json.optJSONObject("error").optString("code"));
            return json;
        } finally { c.disconnect(); }
    }
}
