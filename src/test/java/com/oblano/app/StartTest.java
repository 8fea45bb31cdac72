/*
 * Starts MainActivity under Robolectric and checks what startup leaves behind: four notification
 * channels, three with a packaged sound and the quiet one silent, and a WebView on the packaged
 * start URL whose client answers that URL with the bytes of the index.html asset.
 */
package com.oblano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsPackagedPageWithAlertChannels() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Four is the three tone channels plus QUIET: QUIET has no sound and the tone channels
        // each have a different one, so none of them coincide.
        assertEquals(4, manager.getNotificationChannels().size());
        for (String tone : new String[]{"message", "chime", "soft"}) {
            NotificationChannel channel = manager.getNotificationChannel(NotificationSupport.channel(tone));
            assertEquals("android.resource://com.oblano.app/raw/triq_" + tone, channel.getSound().toString());
        }
        assertEquals(null, manager.getNotificationChannel(NotificationSupport.QUIET).getSound());

        WebView web = Pages.web(activity);
        String url = PackagedWebContent.startUrl(PushSupport.ORIGIN);
        assertEquals(url, web.getUrl());
        // Calls the client's shouldInterceptRequest directly, as the WebView would for a load; a
        // null answer would mean the WebView fetches the URL itself instead of getting packaged
        // content.
        WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, Pages.get(url));
        assertNotNull(page);
        try (InputStream in = page.getData(); InputStream asset = activity.getAssets().open("index.html")) {
            assertEquals(new String(asset.readAllBytes(), StandardCharsets.UTF_8),
                    new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
