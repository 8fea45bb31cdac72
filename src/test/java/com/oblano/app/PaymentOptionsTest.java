/*
 * Checks that PaymentOptions.validate keeps, trims and adds the expected keys for a valid set of
 * options, accepts amounts up to 2^53 − 1, and throws for each bad value in a table.
 */
package com.oblano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentOptionsTest {
    /**
     * Puts one field over a valid base, and org.json's put with a null value removes the key, so
     * the {currency, null} row drops currency altogether.
     */
    private static JSONObject options(String name, Object value) throws Exception {
        return new JSONObject("{\"key\":\"rzp_live_K1\",\"order_id\":\"order_A-1\",\"amount\":100,\"currency\":\"INR\"}")
                .put(name, value);
    }

    @Test
    public void validate() throws Exception {
        JSONObject kept = PaymentOptions.validate(options("prefill", new JSONObject("{\"email\":\"a@b.c\",\"method\":\"card\"}"))
                .put("name", "Shop").put("notes", "x"));
        assertEquals("{\"key\":\"rzp_live_K1\",\"order_id\":\"order_A-1\",\"amount\":100,\"currency\":\"INR\","
                + "\"name\":\"Shop\",\"prefill\":{\"email\":\"a@b.c\"},\"theme\":{\"color\":\"#096481\"}}", kept.toString());
        // 2^53 − 1 passes and 2^53 is in the wrong table, so this is the exact upper bound.
        assertEquals(9_007_199_254_740_991L, PaymentOptions.validate(options("amount", 9_007_199_254_740_991L)).getLong("amount"));

        Object[][] wrong = {{"amount", 0}, {"amount", 100.5}, {"amount", "100"}, {"amount", 9_007_199_254_740_992L},
                {"key", "key_test_1"}, {"order_id", "ord_1"}, {"currency", "inr"}, {"description", "d".repeat(241)},
                {"prefill", new JSONObject().put("name", "n".repeat(255))}, {"currency", null}};
        // Each row changes one field of the valid base, so any throw comes from that field alone.
        for (Object[] field : wrong) {
            assertThrows(field[0] + "=" + field[1], Exception.class,
                    () -> PaymentOptions.validate(options((String) field[0], field[1])));
        }
    }
}
