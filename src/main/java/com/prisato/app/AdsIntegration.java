/*
 * Connects a WebView to the mobile ads SDK and recognises the in-app ad test page address.
 */
package com.prisato.app;

import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.android.gms.ads.MobileAds;

import java.net.URI;

public final class AdsIntegration {

    private AdsIntegration() {
    }

    /**
     * Returns false instead of throwing when the SDK call or the settings change fails, including
     * when SDK classes can't be linked at runtime, so callers can carry on without ads.
     */
    public static boolean register(WebView webView) {
        try {
            MobileAds.registerWebView(webView);
            WebSettings settings = webView.getSettings();
            // Runs only after registration succeeded, appending app and ads markers to the
            // existing user agent.
            settings.setUserAgentString(settings.getUserAgentString()
                    + " PrisatoApp/1.1.13 PrisatoAds/1");
            return true;
        } catch (RuntimeException | LinkageError e) {
            Log.w("PrisatoAds", "WebView ad registration unavailable", e);
            return false;
        }
    }

    /**
     * Accepts the custom-scheme address or an internal HTTPS page whose raw path is the test path
     * with or without a trailing slash; query and fragment are ignored.
     */
    public static boolean isDiagnosticUrl(String url) {
        if ("prisato://prueba-anuncios".equals(url)) {
            return true;
        }
        if (!UrlPolicy.isInternal(url)) return false;
        try {
            String path = URI.create(url).getRawPath();
            return "/app/prueba-anuncios/".equals(path)
                    || "/app/prueba-anuncios".equals(path);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }
}
