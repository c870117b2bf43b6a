// Stand-in for Google's ads SDK (com.google.android.gms.ads), which no registry here serves and
// which is not rebuilt: registerWebView accepts the WebView and serves no ads.
package com.google.android.gms.ads;

import android.webkit.WebView;

public final class MobileAds {
    private MobileAds() {
    }

    /**
     * Google's method registers the WebView with its ads SDK; this body keeps nothing.
     */
    public static void registerWebView(WebView webView) {
    }
}
