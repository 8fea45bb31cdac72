/*
 * Sets WebView caching for the UI bundled with the app. Debug builds use normal caching. Release
 * builds bypass the cache, clear it once whenever the version code changes, and put the version
 * code in the start URL's query.
 */
package com.oblano.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebSettings;
import android.webkit.WebView;

final class PackagedWebContent {
    static void configure(WebView view) {
        view.getSettings().setCacheMode(
                BuildConfig.DEBUG
                        ? WebSettings.LOAD_DEFAULT
                        : WebSettings.LOAD_NO_CACHE
        );
        if (BuildConfig.DEBUG) return;

        SharedPreferences preferences = view.getContext()
                .getSharedPreferences("packaged_ui", Context.MODE_PRIVATE);
        // The default of -1 cannot match a real version code, so the first launch also clears the
        // cache.
        if (preferences.getInt("asset_version", -1) != BuildConfig.VERSION_CODE) {
            view.clearCache(true);
            preferences.edit()
                    .putInt("asset_version", BuildConfig.VERSION_CODE)
                    .apply();
        }
    }

    static String startUrl(String packagedRoot) {
        return BuildConfig.DEBUG
                ? packagedRoot + "/index.html"
                : packagedRoot + "/index.html?employee-build=" + BuildConfig.VERSION_CODE;
    }
}
