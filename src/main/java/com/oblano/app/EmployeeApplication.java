/*
 * Creates the notification channels each time the application process starts.
 */
package com.oblano.app;

import android.app.Application;

public final class EmployeeApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NotificationSupport.channels(this);
    }
}
