/*
 * Launches MainActivity through Host, then plays the WebView's side of one page load by calling
 * the installed WebViewClient's callbacks in a browser's order. It prints the loaded URL, the user
 * agent, the injected script, page visibility, any error texts and any toast. The callbacks must
 * follow the launch, because the client and the first URL exist only once the activity has set up
 * its WebView.
 */
package com.prisato.app;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The README's start, not part of the test run: does the host's part (launcher, WebView) for
 * MainActivity under Robolectric and prints what the app asked and shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void launch() {
    MainActivity activity = Host.launch().get();
    WebView web = Host.web(activity);
    ShadowWebView shadow = shadowOf(web);
    String url = shadow.getLastLoadedUrl();
    System.out.println("Loaded: " + url);
    System.out.println("User agent: " + web.getSettings().getUserAgentString());
    // The WebView's part of a page load: started, committed, finished.
    WebViewClient client = shadow.getWebViewClient();
    // The favicon argument is null, since no page bitmap exists under Robolectric.
    client.onPageStarted(web, url, null);
    client.onPageCommitVisible(web, url);
    client.onPageFinished(web, url);
    // Robolectric keeps only the last string passed to evaluateJavascript, so a script run by an
    // earlier callback would not show here.
    System.out.println("Script run on the page:\n" + shadow.getLastEvaluatedJavascript());
    System.out.println("Page visible: " + (web.getVisibility() == View.VISIBLE));
    List<TextView> texts = Host.find(activity.getWindow().getDecorView(), TextView.class);
    // The code takes the first two TextViews found as the error screen's title and message; with
    // no TextView at all, get(0) throws.
    if (texts.get(0).isShown()) {
      System.out.println("Error screen: " + texts.get(0).getText() + " / " + texts.get(1).getText());
    }
    // The latest toast is null when the app showed none during this run.
    if (ShadowToast.getLatestToast() != null) {
      System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }
  }

}
