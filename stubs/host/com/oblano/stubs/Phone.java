package com.oblano.stubs;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test: Robolectric plays the phone and starts the app as Android would (the
 * application class, then the launcher activity that the manifest names), with the portal's API
 * stand-in listening, and prints what the app shows. The README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    @Test
    public void start() throws Exception {
        try (PortalApi ignored = new PortalApi()) {
            Application app = RuntimeEnvironment.getApplication();
            // On a phone androidx.startup initializes WorkManager; here work-testing's stands in.
            WorkManagerTestInitHelper.initializeTestWorkManager(app);
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() runs create, start, postCreate, resume and visible in one call, where on a
            // phone the system drives these steps separately.
            Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
            WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            System.out.println("Started " + app.getClass().getName() + ", then " + main.getName()
                    + (activity.getWindow().getDecorView().isShown() ? ", shown" : ", not shown"));
            System.out.println("Page: " + web.getUrl());
            for (NotificationChannel channel : app.getSystemService(NotificationManager.class).getNotificationChannels()) {
                System.out.println("Alert channel: " + channel.getId() + " (" + channel.getName() + "), sound " + channel.getSound());
            }
        }
    }
}
