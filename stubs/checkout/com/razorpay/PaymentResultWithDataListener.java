package com.razorpay;

/**
 * Stand-in for Razorpay's result listener (see Checkout).
 */
public interface PaymentResultWithDataListener {
    void onPaymentSuccess(String paymentId, PaymentData data);

    void onPaymentError(int code, String description, PaymentData data);
}
