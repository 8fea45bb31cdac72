package com.oblano.app;

import android.content.Context;

final class PermissionSupport {
    /**
     * The in-app consent to background alerts. It starts off until the page turns alerts on.
     */
    static boolean pushConsent(Context context) {
        return NotificationSupport.prefs(context).getBoolean("pushConsent", false);
    }

    static void pushConsent(Context context, boolean consent) {
        NotificationSupport.prefs(context).edit().putBoolean("pushConsent", consent).commit();
    }
}
