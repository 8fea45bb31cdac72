package com.oblano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.WebView;
import android.window.OnBackInvokedCallback;

import com.razorpay.Checkout;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
    private static final String OPTIONS =
            "{\"key\":\"rzp_test_abc\",\"order_id\":\"order_9\",\"amount\":500,\"currency\":\"INR\"}";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;

    @Before
    public void start() {
        // The manifest attribute enableOnBackInvokedCallback (API 33) is beyond Debian's aapt.
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = Pages.web(activity);
    }

    private List<String> pay(String id, String options) {
        return SupportLibReflectionUtil.post(web, "TRIQPayment",
                "{\"id\":\"" + id + "\",\"action\":\"open\",\"options\":" + options + "}", PushSupport.ORIGIN, true);
    }

    /** Checkout runs, paid only where the test says so, and its result goes back to MainActivity. */
    private void checkout(boolean paid) {
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PaymentActivity.class.getName(), started.getComponent().getClassName());
        if (paid) Checkout.payNext("pay_1", "order_9", "sig_1");
        Activity payment = Robolectric.buildActivity(PaymentActivity.class, started).setup().get();
        assertTrue(payment.isFinishing());
        ShadowActivity result = shadowOf(payment);
        shadowOf(activity).receiveResult(started, result.getResultCode(), result.getResultIntent());
    }

    @Test
    public void paymentOutcomesReachThePage() throws Exception {
        List<String> replies = pay("pay-request-00000001", OPTIONS);
        assertEquals("{\"id\":\"pay-request-00000001\",\"status\":\"opened\"}", replies.get(0));
        checkout(false);
        assertEquals("{\"status\":\"dismissed\",\"id\":\"pay-request-00000001\"}", replies.get(1));

        replies = pay("pay-request-00000002", OPTIONS);
        checkout(true);
        JSONObject success = new JSONObject(replies.get(1));
        assertEquals("success", success.getString("status"));
        assertEquals("pay_1", success.getJSONObject("payment").getString("razorpay_payment_id"));
        assertEquals("order_9", success.getJSONObject("payment").getString("razorpay_order_id"));
        assertEquals("sig_1", success.getJSONObject("payment").getString("razorpay_signature"));
    }

    @Test
    public void paymentRefusals() throws Exception {
        assertEquals("error", new JSONObject(pay("pay-request-00000003", "{\"key\":\"bad\"}").get(0)).getString("status"));
        List<String> first = pay("pay-request-00000004", OPTIONS);
        assertEquals("error", new JSONObject(pay("pay-request-00000005", OPTIONS).get(0)).getString("status"));
        checkout(false);
        assertEquals("dismissed", new JSONObject(first.get(1)).getString("status"));

        pay("pay-request-00000008", OPTIONS);
        activity = controller.recreate().get();
        web = Pages.web(activity);
        assertEquals("error", new JSONObject(pay("pay-request-00000009", OPTIONS).get(0)).getString("status"));

        assertTrue(pay("short", OPTIONS).isEmpty());
        assertTrue(SupportLibReflectionUtil.post(web, "TRIQPayment", "{\"id\":\"pay-request-00000006\",\"action\":\"open\"}",
                "https://other.example", true).isEmpty());
        web.loadUrl(PushSupport.ORIGIN + "/other.html");
        assertTrue(pay("pay-request-00000007", OPTIONS).isEmpty());
    }

    @Test
    public void cameraPhotoReachesTheFileInput() throws Exception {
        Uri[][] chosen = new Uri[1][];
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> chosen[0] = uris, null);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertTrue((camera.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertTrue(photo.toString().matches("content://com\\.oblano\\.app\\.files/camera-[0-9a-f-]{36}\\.jpg"));

        ContentResolver resolver = activity.getContentResolver();
        try (OutputStream out = resolver.openOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3});
        }
        try (Cursor cursor = resolver.query(photo, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals(photo.getLastPathSegment(), cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(photo, chosen[0][0]);

        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> chosen[0] = uris, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);

        Uri nested = Uri.parse("content://com.oblano.app.files/x/" + photo.getLastPathSegment());
        assertNull(resolver.query(nested, null, null, null, null));
        try (InputStream in = resolver.openInputStream(Uri.parse("content://com.oblano.app.files/camera-x.jpg"))) {
            throw new AssertionError("resolved");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void backGoesBackInThePageThenCloses() {
        shadowOf(web).pushEntryToHistory(web.getUrl());
        shadowOf(web).pushEntryToHistory(PushSupport.ORIGIN + "/index.html#chat");
        OnBackInvokedCallback back = activity.getWindow().getDecorView().getViewRootImpl()
                .getOnBackInvokedDispatcher().getTopCallback();
        back.onBackInvoked();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        back.onBackInvoked();
        assertTrue(activity.isFinishing());
    }
}
