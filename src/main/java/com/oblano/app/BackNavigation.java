/*
 * Registers a back-gesture callback on Android 13 and later and returns a Runnable that
 * unregisters it. On older versions the returned Runnable does nothing, so callers can run it
 * without a version check.
 */
package com.oblano.app;

import android.app.Activity;
import android.os.Build;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.RequiresApi;

final class BackNavigation {
    static Runnable register(Activity activity, Runnable action) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return () -> {
            };
        }
        return Api33.register(activity, action);
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private static final class Api33 {
        static Runnable register(Activity activity, Runnable action) {
            OnBackInvokedDispatcher dispatcher = activity.getOnBackInvokedDispatcher();
            // Holding the callback in a variable lets the returned Runnable unregister this exact
            // instance.
            OnBackInvokedCallback callback = action::run;
            dispatcher.registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    callback
            );
            return () -> dispatcher.unregisterOnBackInvokedCallback(callback);
        }
    }
}
