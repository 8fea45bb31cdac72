package com.razorpay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * Stand-in for Razorpay's checkout, which can't run here (see README). It takes no payment: an
 * opened checkout closes unpaid (code 0) once the main thread is free, unless a test's own call to
 * pay reports a payment made first.
 */
public class Checkout {
    private static PaymentResultWithDataListener open;

    public void setKeyID(String key) {
        // The stand-in reaches no payment service, so the key is not used.
    }

    public void open(Activity activity, JSONObject options) {
        PaymentResultWithDataListener listener = (PaymentResultWithDataListener) activity;
        open = listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (open != listener) return;
            open = null;
            listener.onPaymentError(0, "Payment cancelled", new PaymentData(null, options.optString("order_id"), null));
        });
    }

    /**
     * For tests only: the checkout that is open reports a payment made.
     */
    public static void pay(String paymentId, String orderId, String signature) {
        PaymentResultWithDataListener listener = open;
        open = null;
        if (listener != null) listener.onPaymentSuccess(paymentId, new PaymentData(paymentId, orderId, signature));
    }
}
