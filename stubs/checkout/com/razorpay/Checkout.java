package com.razorpay;

import android.app.Activity;

import org.json.JSONObject;

/**
 * Stand-in for Razorpay's checkout, which can't run here (see README). It takes no payment: an
 * opened checkout reports that it was closed unpaid (code 0), unless a test's own call to payNext
 * said that this one is paid.
 */
public class Checkout {
    private static PaymentData next;

    public void setKeyID(String key) {
        // The stand-in reaches no payment service, so the key is not used.
    }

    /**
     * Reports at once, inside this call; Razorpay's Checkout opens its payment screen and reports
     * later.
     */
    public void open(Activity activity, JSONObject options) {
        PaymentResultWithDataListener listener = (PaymentResultWithDataListener) activity;
        PaymentData paid = next;
        next = null;
        if (paid == null) listener.onPaymentError(0, "Payment cancelled", new PaymentData(null, options.optString("order_id"), null));
        else listener.onPaymentSuccess(paid.getPaymentId(), paid);
    }

    /**
     * For tests only: the next checkout opened reports this payment made.
     */
    public static void payNext(String paymentId, String orderId, String signature) {
        next = new PaymentData(paymentId, orderId, signature);
    }
}
