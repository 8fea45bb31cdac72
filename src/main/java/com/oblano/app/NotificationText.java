/*
 * Builds notification title and body text from a push payload. It shortens any full UUID to a #
 * form, collapses whitespace and caps length by code points.
 */
package com.oblano.app;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class NotificationText {
    private static final Pattern UUID = Pattern.compile(
            "#?([a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12})"
    );
    private static final Pattern TICKET = Pattern.compile(
            "(?i)\\bticket\\s+#?([a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12})"
    );

    static String shortId(String id) {
        String compact = id.replace("-", "");
        // Drops hyphens and keeps the last 10 characters, so 123e4567-e89b-12d3-a456-426614174000
        // becomes 6614174000.
        return compact.substring(Math.max(0, compact.length() - 10));
    }

    static String compact(String value, int limit) {
        Matcher matcher = UUID.matcher(value == null ? "" : value);
        StringBuffer shortened = new StringBuffer();
        // Each UUID, with or without a leading #, becomes # plus its short id.
        while (matcher.find()) {
            matcher.appendReplacement(
                    shortened,
                    Matcher.quoteReplacement("#" + shortId(matcher.group(1)))
            );
        }
        matcher.appendTail(shortened);
        String out = shortened.toString().replaceAll("\\s+", " ").trim();
        // Counts code points so surrogate pairs are never split. Longer text keeps limit − 1 code
        // points plus an ellipsis, which makes exactly limit.
        return out.codePointCount(0, out.length()) <= limit
                ? out
                : out.substring(0, out.offsetByCodePoints(0, limit - 1)) + "…";
    }

    static String title(JSONObject payload) {
        String title = payload.optString("title", "TRIQ Employee");
        Matcher ticket = TICKET.matcher(payload.optString("body", ""));
        // For the generic ticket chat title, a ticket UUID in the body yields a title such as
        // Ticket #6614174000.
        if (title.equalsIgnoreCase("New ticket chat message") && ticket.find()) {
            return "Ticket #" + shortId(ticket.group(1));
        }
        return compact(title, 64);
    }

    static String body(JSONObject payload) {
        String title = payload.optString("title");
        if (title.equalsIgnoreCase("New ticket chat message")) {
            // Ticket chat messages get a fixed body that never shows the message text.
            return "New message. Tap to open chat.";
        }
        return compact(payload.optString("body", ""), 140);
    }
}
