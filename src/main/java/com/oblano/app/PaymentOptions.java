/*
 * Checks checkout options from the page and rebuilds them from an allow-list. Kept are the key,
 * order id, currency, a positive whole amount, optional name, description and prefill fields
 * within length caps, and a fixed theme colour. Any failed check throws, and any other fields are
 * dropped.
 */
package com.oblano.app;

import org.json.JSONObject;

final class PaymentOptions {
    static JSONObject validate(JSONObject input) throws Exception {
        String key = input.getString("key");
        String id = input.getString("order_id");
        String currency = input.getString("currency");
        Object rawAmount = input.get("amount");
        if (!(rawAmount instanceof Number)) throw new IllegalArgumentException("amount");
        Number numericAmount = (Number) rawAmount;
        double exactAmount = numericAmount.doubleValue();
        long amount = numericAmount.longValue();
        // Amount must be a whole number from 1 to 2^53 − 1, the largest integer a double holds
        // exactly. For example, 499.5 fails because its long value 499 differs from the double.
        if (!key.matches("rzp_(test|live)_[A-Za-z0-9]+")
                || !id.matches("order_[A-Za-z0-9_-]+")
                || !currency.matches("[A-Z]{3}")
                || amount <= 0
                || amount > 9_007_199_254_740_991L
                || exactAmount != amount) {
            throw new IllegalArgumentException("checkout");
        }
        JSONObject out = new JSONObject()
                .put("key", key)
                .put("order_id", id)
                .put("amount", amount)
                .put("currency", currency);
        for (String name : new String[]{"name", "description"}) {
            // A name or description over 240 characters rejects the whole request instead of being
            // cut.
            if (input.has(name)) out.put(name, limited(input.getString(name), 240));
        }
        JSONObject prefill = input.optJSONObject("prefill");
        if (prefill != null) {
            JSONObject safeUser = new JSONObject();
            for (String name : new String[]{"name", "email", "contact"}) {
                // Prefill keeps only name, email and contact, each capped at 254 characters.
                if (prefill.has(name)) safeUser.put(name, limited(prefill.getString(name), 254));
            }
            out.put("prefill", safeUser);
        }
        return out.put("theme", new JSONObject().put("color", "#096481"));
    }

    private static String limited(String value, int length) {
        if (value.length() > length) throw new IllegalArgumentException("length");
        return value;
    }
}
