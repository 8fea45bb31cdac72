/*
 * Runs the Checkout flow for one payment and returns its outcome as a JSON string tagged with the
 * request id it was started with. The options extra is validated again, then the key is split off
 * and the rest goes to Checkout. Every callback, back press and failure ends in finishWith, and
 * only the first outcome is reported.
 */
package com.oblano.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.razorpay.Checkout;
import com.razorpay.PaymentData;
import com.razorpay.PaymentResultWithDataListener;

import org.json.JSONObject;

public final class PaymentActivity extends Activity implements PaymentResultWithDataListener {
    private boolean completed;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // A restored instance does not open checkout a second time.
        if (state != null) return;
        try {
            JSONObject options = PaymentOptions.validate(new JSONObject(getIntent().getStringExtra("options")));
            Checkout checkout = new Checkout();
            checkout.setKeyID(options.getString("key"));
            options.remove("key");
            checkout.open(this, options);
        } catch (Exception ignored) {
            finishWith("error", null, "Razorpay could not open. Check your connection and payment status.");
        }
    }

    @Override
    public void onPaymentSuccess(String paymentId, PaymentData data) {
        try {
            JSONObject verification = new JSONObject()
                    .put("razorpay_payment_id", data.getPaymentId())
                    .put("razorpay_order_id", data.getOrderId())
                    .put("razorpay_signature", data.getSignature());
            finishWith("success", verification, null);
        } catch (Exception ignored) {
            finishWith("pending", null, null);
        }
    }

    @Override
    public void onPaymentError(int code, String ignored, PaymentData data) {
        // Code 0 maps to dismissed and any other error code to pending; the error description is
        // not passed on.
        finishWith(code == 0 ? "dismissed" : "pending", null, null);
    }

    @Override
    public void onBackPressed() {
        finishWith("dismissed", null, null);
    }

    private void finishWith(String status, JSONObject payment, String message) {
        // Keeps a later callback, such as a back press after an error, from replacing the first
        // result.
        if (completed) return;
        completed = true;
        try {
            JSONObject result = new JSONObject().put("status", status);
            if (payment != null) result.put("payment", payment);
            if (message != null) result.put("message", message);
            // RESULT_OK is set for every outcome; the status field carries success, pending,
            // dismissed or error.
            setResult(Activity.RESULT_OK, new Intent()
                    .putExtra("request", getIntent().getStringExtra("request"))
                    .putExtra("result", result.toString()));
        } catch (Exception ignored) {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }
}
