package com.oblano.stubs;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the phone's WebView package: its class loader holds the support-library glue
 * (org.chromium.support_lib_glue.SupportLibReflectionUtil) that androidx.webkit looks for.
 * Registered for every test class in robolectric.properties.
 */
@Implements(WebView.class)
public class GlueWebView extends ShadowWebView {
    /**
     * Gives the test classpath's loader, not an installed WebView package's.
     */
    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return GlueWebView.class.getClassLoader();
    }
}
