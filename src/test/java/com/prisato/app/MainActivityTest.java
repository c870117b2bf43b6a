/*
 * Drives MainActivity under Robolectric through its WebView callbacks instead of a real page.
 * Tests pull the WebViewClient and WebChromeClient off the shadow WebView, call them as the engine
 * would, and check what the activity loads, starts, shows or evaluates. Two optional shadows
 * change the engine: one completes visual-state callbacks at once, and one makes WebView setup
 * throw. Helpers read the screen as TextViews in drawing order, where index 0 is the error title.
 * They also deliver synthetic window insets to the WebView's parent.
 */
package com.prisato.app;

import static com.prisato.app.Host.HOME;
import static com.prisato.app.Host.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AndroidRuntimeException;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * An outside https page, used wherever a link has to leave the app's site.
   */
  private static final String OTHER = "https://otro.example/nota";
  private static final String BLOCKED = "No se pudo abrir este enlace de forma segura.";

  /** The renderer's part: answers at once that the prepared page is drawn. */
  @Implements(WebView.class)
  public static class DrawnWebView extends ShadowWebView {
    @Implementation
    protected void postVisualStateCallback(long id, WebView.VisualStateCallback callback) {
      // Completes at once with the same id, so any step the activity runs once the page is drawn
      // happens synchronously inside the test.
      callback.onComplete(id);
    }
  }

  /** A device without a usable WebView. */
  @Implements(WebView.class)
  public static class MissingWebView extends ShadowWebView {
    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
      // Throwing here makes the activity's WebView setup fail, which is how the test reaches the
      // update advice screen.
      throw new AndroidRuntimeException("No WebView installed");
    }
  }

  private static List<TextView> screen(MainActivity activity) {
    return Host.find(activity.getWindow().getDecorView(), TextView.class);
  }

  /**
   * True only when the first TextView carries the given title and is shown. isShown is true only
   * if every ancestor is visible as well.
   */
  private static boolean errorShown(MainActivity activity, String title) {
    TextView shown = screen(activity).get(0);
    return shown.isShown() && title.equals(shown.getText().toString());
  }

  private static boolean darkStatusIcons(MainActivity activity) {
    // The light-status-bars appearance flag means dark status bar icons.
    return (activity.getWindow().getInsetsController().getSystemBarsAppearance()
            & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
        != 0;
  }

  /** The system's part: status bar, a cutout on the left, navigation bar. */
  private static void applyInsets(WebView web, int status, int cutout, int navigation) {
    ((View) web.getParent()).dispatchApplyWindowInsets(new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, status, 0, 0))
        .setInsets(WindowInsets.Type.displayCutout(), Insets.of(cutout, 0, 0, 0))
        .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, navigation))
        .build());
  }

  /**
   * Sends a prompt from the home page with an empty default value and a no-op completion. It
   * asserts that the activity handled the prompt and returns the result, so the test can read
   * whether the message was accepted.
   */
  private static JsPromptResult prompt(WebChromeClient chrome, WebView web, String message) {
    JsPromptResult result = new JsPromptResult(done -> {});
    assertTrue(chrome.onJsPrompt(web, HOME, message, "", result));
    return result;
  }

  @Test
  public void launchLoadsHomeHiddenWithSettingsAndAds() {
    // A font scale of 1.3 set before launch is expected to show up below as text zoom 130.
    RuntimeEnvironment.setFontScale(1.3f);
    MainActivity activity = Host.launch().get();
    WebView web = Host.web(activity);
    assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
    // The page starts hidden behind a visible progress bar.
    assertEquals(View.INVISIBLE, web.getVisibility());
    assertEquals(View.VISIBLE, Host.find(web.getRootView(), ProgressBar.class).get(0).getVisibility());
    assertTrue(CookieManager.getInstance().acceptCookie());
    assertEquals(130, web.getSettings().getTextZoom());
    assertTrue(web.getSettings().getUserAgentString().endsWith(" PrisatoApp/1.1.13 PrisatoAds/1"));
  }

  @Test
  public void linksRouteByPolicyGestureAndFrame() {
    MainActivity activity = Host.launch().get();
    WebView web = Host.web(activity);
    WebViewClient client = shadowOf(web).getWebViewClient();
    // A main-frame link within the site loads in place. A gesture-led link to an outside https
    // page goes to a VIEW intent, and an outside http link is blocked with a toast.
    assertFalse(client.shouldOverrideUrlLoading(web, request(HOME + "equipo/", true, false)));
    assertTrue(client.shouldOverrideUrlLoading(web, request(OTHER, true, true)));
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals(OTHER, browser.getDataString());
    assertTrue(client.shouldOverrideUrlLoading(web, request("http://otro.example/", true, true)));
    assertEquals(BLOCKED, ShadowToast.getTextOfLatestToast());
    // Without a gesture nothing opens and nothing is said.
    assertTrue(client.shouldOverrideUrlLoading(web, request(OTHER, true, false)));
    // The String overload also starts nothing for an outside link.
    assertTrue(client.shouldOverrideUrlLoading(web, "http://otro.example/"));
    assertNull(shadowOf(activity).getNextStartedActivity());
    // The only toast so far is the one from the earlier blocked link.
    assertEquals(1, ShadowToast.shownToastCount());
    // A subframe request to an outside page is left for the WebView to load.
    assertFalse(client.shouldOverrideUrlLoading(web, request(OTHER, false, false)));
  }

  @Test
  public void popupHandsItsFirstRealUrlOn() {
    MainActivity activity = Host.launch().get();
    WebView web = Host.web(activity);
    WebChromeClient chrome = shadowOf(web).getWebChromeClient();
    Message message = Message.obtain(new Handler(Looper.getMainLooper()));
    message.obj = web.new WebViewTransport();
    // Without a user gesture no popup is created. With one, a new WebView is handed back through
    // the transport in the message.
    assertFalse(chrome.onCreateWindow(web, false, false, message));
    assertTrue(chrome.onCreateWindow(web, false, true, message));
    WebView popup = ((WebView.WebViewTransport) message.obj).getWebView();
    WebViewClient client = shadowOf(popup).getWebViewClient();
    // about:blank is skipped in the popup. Its first real URL, a site page, is loaded into the
    // main WebView rather than opened externally, and the later start of an outside page is
    // ignored.
    client.onPageStarted(popup, "about:blank", null);
    assertTrue(client.shouldOverrideUrlLoading(popup, HOME + "noticias/"));
    client.onPageStarted(popup, OTHER, null);
    assertEquals(HOME + "noticias/", shadowOf(web).getLastLoadedUrl());
    assertNull(shadowOf(activity).getNextStartedActivity());

    message = Message.obtain(new Handler(Looper.getMainLooper()));
    message.obj = web.new WebViewTransport();
    // When a second popup's first real URL is outside the site, it is opened in an external
    // activity instead.
    assertTrue(chrome.onCreateWindow(web, false, true, message));
    popup = ((WebView.WebViewTransport) message.obj).getWebView();
    shadowOf(popup).getWebViewClient().onPageStarted(popup, OTHER, null);
    assertEquals(OTHER, shadowOf(activity).getNextStartedActivity().getDataString());
  }

  @Test
  @Config(shadows = DrawnWebView.class)
  public void appearanceRevealsPageAndDropsStaleReports() {
    MainActivity activity = Host.launch().get();
    WebView web = Host.web(activity);
    ShadowWebView shadow = shadowOf(web);
    WebViewClient client = shadow.getWebViewClient();
    WebChromeClient chrome = shadow.getWebChromeClient();
    // A commit triggers the appearance script, whose text embeds the native insets and checks the
    // page's origin against the site.
    client.onPageStarted(web, HOME, null);
    client.onPageCommitVisible(web, HOME);
    String script = shadow.getLastEvaluatedJavascript();
    assertTrue(script.startsWith("window.__prisatoNativeInsets={"));
    assertTrue(script.contains("location.origin !== 'https://appnova.example'"));
    assertFalse(script.contains("staging"));
    ValueCallback<String> earlier = shadow.getLastEvaluatedJavascriptCallback();

    // A new page start makes the earlier callback stale, so its "dark" report leaves the WebView
    // hidden.
    client.onPageStarted(web, HOME, null);
    earlier.onReceiveValue("\"dark\"");
    assertEquals(View.INVISIBLE, web.getVisibility());
    client.onPageFinished(web, HOME);
    // A change in insets after the page finishes also makes the pending report stale. Only the
    // callback of the script evaluated after the change reveals the page and sets dark status
    // icons.
    ValueCallback<String> beforeResize = shadow.getLastEvaluatedJavascriptCallback();
    applyInsets(web, 60, 0, 0);
    beforeResize.onReceiveValue("\"dark\"");
    assertEquals(View.INVISIBLE, web.getVisibility());
    shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("\"dark\"");
    assertEquals(View.VISIBLE, web.getVisibility());
    assertTrue(darkStatusIcons(activity));

    // Reads the page and revision numbers from the last script, so the prompt can quote them in
    // the form "prisato-appearance:page:revision:value". A prompt quoting page minus one is
    // rejected and changes nothing, while the current pair switches the icons for a light value.
    Matcher ids = Pattern.compile("page:(\\d+),revision:(\\d+)").matcher(shadow.getLastEvaluatedJavascript());
    assertTrue(ids.find());
    long page = Long.parseLong(ids.group(1));
    String revision = ids.group(2);
    assertFalse(prompt(chrome, web, "prisato-appearance:" + (page - 1) + ":" + revision + ":light").getResult());
    assertTrue(darkStatusIcons(activity));
    assertTrue(prompt(chrome, web, "prisato-appearance:" + page + ":" + revision + ":light").getResult());
    assertFalse(darkStatusIcons(activity));
  }

  @Test
  public void errorScreenNamesEachFailure() {
    MainActivity activity = Host.launch().get();
    WebView web = Host.web(activity);
    WebViewClient client = shadowOf(web).getWebViewClient();
    List<Boolean> cancelled = new ArrayList<>();
    SslErrorHandler handler = new SslErrorHandler() {
      @Override
      public void cancel() {
        cancelled.add(true);
      }
    };
    // A subresource load error, a main-frame HTTP response with status 200 and an SSL error on a
    // subresource all leave the error screen hidden. The matching main-frame failures below each
    // show their own title, and the HTTP one includes the status code in the message.
    client.onReceivedError(web, request(HOME + "logo.png", false, false), null);
    client.onReceivedHttpError(web, request(HOME, true, false),
        new WebResourceResponse("text/html", "utf-8", 200, "OK", Map.of(), null));
    client.onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, HOME + "logo.png"));
    assertFalse(screen(activity).get(0).isShown());
    client.onReceivedError(web, request(HOME, true, false), null);
    assertTrue(errorShown(activity, "No se pudo conectar"));
    client.onReceivedHttpError(web, request(HOME, true, false),
        new WebResourceResponse("text/html", "utf-8", 400, "Bad Request", Map.of(), null));
    assertTrue(errorShown(activity, "El sitio no está disponible"));
    assertTrue(screen(activity).get(1).getText().toString().contains("(400)"));
    client.onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, HOME));
    assertTrue(errorShown(activity, "Conexión no segura"));
    // Both SSL errors were cancelled, including the one on a subresource that showed no screen.
    assertEquals(2, cancelled.size());
    // When a page outside the site starts inside the WebView, the external-link screen is shown.
    client.onPageStarted(web, OTHER, null);
    assertTrue(errorShown(activity, "Enlace externo"));
  }

  @Test
  @Config(shadows = MissingWebView.class)
  public void missingWebViewShowsUpdateAdvice() {
    MainActivity activity = Host.launch().get();
    // No WebView appears in the tree; the screen advises updating instead.
    assertNull(Host.web(activity));
    assertTrue(errorShown(activity, "Actualizá el visor de Android"));
  }

  @Test
  public void retryRebuildsAfterCrashAndBrowserOpensRetryUrl() {
    MainActivity activity = Host.launch().get();
    WebView web = Host.web(activity);
    WebViewClient client = shadowOf(web).getWebViewClient();
    // The last started URL is remembered for a retry. When the render process dies, the activity
    // reports it as handled, destroys the WebView and removes it from the tree.
    client.onPageStarted(web, HOME + "equipo/", null);
    assertTrue(client.onRenderProcessGone(web, null));
    assertTrue(shadowOf(web).wasDestroyCalled());
    assertNull(Host.web(activity));
    assertTrue(errorShown(activity, "Volvé a abrir la página"));

    List<TextView> screen = screen(activity);
    // Index 3 opens the remembered URL in a browser. Index 2 builds a new WebView that loads the
    // remembered URL, and the error title is hidden again.
    screen.get(3).performClick();
    assertEquals(HOME + "equipo/", shadowOf(activity).getNextStartedActivity().getDataString());
    screen.get(2).performClick();
    WebView rebuilt = Host.web(activity);
    assertEquals(HOME + "equipo/", shadowOf(rebuilt).getLastLoadedUrl());
    assertFalse(screen.get(0).isShown());
  }

  @Test
  public void backClosesPageUiThenHistoryThenFinishes() {
    MainActivity activity = Host.launch().get();
    ShadowWebView shadow = Host.shadow(activity);
    // Back first evaluates a script that asks whether page UI, such as an open header search, was
    // closed. A "true" answer consumes the press, with no history step and no finish.
    activity.onBackPressed();
    assertTrue(shadow.getLastEvaluatedJavascript().contains(".ms-header-search.is-open"));
    shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertEquals(0, shadow.getGoBackInvocations());
    assertFalse(activity.isFinishing());
    shadow.setCanGoBack(true);
    activity.onBackPressed();
    // The answers "false" and "null" both fall through: with history the WebView goes back, and
    // without history the activity finishes.
    shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertEquals(1, shadow.getGoBackInvocations());
    shadow.setCanGoBack(false);
    activity.onBackPressed();
    shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    assertTrue(activity.isFinishing());
  }

  @Test
  public void diagnosticLinkOnGestureOpensAdsScreen() {
    MainActivity activity = Host.launch().get();
    WebView web = Host.web(activity);
    WebViewClient client = shadowOf(web).getWebViewClient();
    // The custom-scheme link without a gesture starts nothing. The diagnostics path on the site,
    // followed with a gesture, starts AdsDiagnosticsActivity.
    assertTrue(client.shouldOverrideUrlLoading(web, request("prisato://prueba-anuncios", true, false)));
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertTrue(client.shouldOverrideUrlLoading(web, request(HOME + "app/prueba-anuncios/", true, true)));
    Intent diagnostics = shadowOf(activity).getNextStartedActivity();
    assertEquals(AdsDiagnosticsActivity.class.getName(), diagnostics.getComponent().getClassName());

    // Builds the started intent into a real AdsDiagnosticsActivity. Its title comes first, then
    // the registration line ending with the user agent, which carries the same suffix as the main
    // WebView's.
    ActivityController<AdsDiagnosticsActivity> screen =
        Robolectric.buildActivity(AdsDiagnosticsActivity.class, diagnostics).setup();
    List<TextView> texts = Host.find(screen.get().getWindow().getDecorView(), TextView.class);
    assertEquals("Diagnóstico de anuncios", texts.get(0).getText().toString());
    String result = texts.get(1).getText().toString();
    assertTrue(result.startsWith("El visor quedó registrado"));
    assertTrue(result.endsWith(" PrisatoApp/1.1.13 PrisatoAds/1"));
    // Runs onDestroy, which releases the diagnostics screen's own WebView.
    screen.destroy();
  }

  @Test
  public void recreatedActivityRestoresOnlyInternalHistory() {
    ActivityController<MainActivity> controller = Host.launch();
    // When history holds only site pages, it survives recreation without clearHistory. A retry
    // after a main-frame error then reloads the last site page.
    Host.shadow(controller.get()).pushEntryToHistory(HOME + "equipo/");
    controller.recreate();
    MainActivity activity = controller.get();
    WebView web = Host.web(activity);
    assertFalse(shadowOf(web).wasClearHistoryCalled());
    shadowOf(web).getWebViewClient().onReceivedError(web, request(HOME, true, false), null);
    screen(activity).get(2).performClick();
    assertEquals(HOME + "equipo/", shadowOf(web).getLastLoadedUrl());

    // Once an outside entry is in the history, recreation clears it and starts again from home.
    shadowOf(web).pushEntryToHistory(OTHER);
    controller.recreate();
    ShadowWebView shadow = Host.shadow(controller.get());
    assertTrue(shadow.wasClearHistoryCalled());
    assertEquals(HOME, shadow.getLastLoadedUrl());
  }

  @Test
  public void windowInsetsFontLifecycleAndPermissions() {
    ActivityController<MainActivity> controller = Host.launch();
    MainActivity activity = controller.get();
    WebView web = Host.web(activity);
    ShadowWebView shadow = shadowOf(web);
    View root = (View) web.getParent();
    // Applies status 60, cutout 30 on the left and navigation 40. The parent's bottom padding
    // takes the navigation inset, and the progress bar's top margin takes the status inset.
    applyInsets(web, 60, 30, 40);
    assertEquals(40, root.getPaddingBottom());
    ProgressBar progress = Host.find(root, ProgressBar.class).get(0);
    assertEquals(60, ((android.widget.FrameLayout.LayoutParams) progress.getLayoutParams()).topMargin);
    assertEquals(Color.TRANSPARENT, activity.getWindow().getNavigationBarColor());

    Configuration larger = new Configuration(activity.getResources().getConfiguration());
    larger.fontScale = 1.5f;
    // Changing the font scale to 1.5 brings the text zoom of the WebView referenced above to 150.
    controller.configurationChange(larger);
    assertEquals(150, web.getSettings().getTextZoom());

    List<PermissionRequest> denied = new ArrayList<>();
    // A camera request from the site's own origin is denied.
    shadow.getWebChromeClient().onPermissionRequest(new PermissionRequest() {
      public Uri getOrigin() {
        return Uri.parse(HOME);
      }

      public String[] getResources() {
        return new String[] {RESOURCE_VIDEO_CAPTURE};
      }

      public void grant(String[] resources) {
      }

      public void deny() {
        denied.add(this);
      }
    });
    assertEquals(1, denied.size());

    List<Uri[]> answers = new ArrayList<>();
    // A chooser left open until the activity is destroyed gets a null answer. The WebView is
    // paused only after pause and stop, and it is destroyed along with the activity.
    shadow.getWebChromeClient().onShowFileChooser(web, answers::add,
        Host.params(WebChromeClient.FileChooserParams.MODE_OPEN));
    assertFalse(shadow.wasOnPauseCalled());
    controller.pause().stop();
    assertTrue(shadow.wasOnPauseCalled());
    controller.destroy();
    assertTrue(shadow.wasDestroyCalled());
    assertEquals(1, answers.size());
    assertNull(answers.get(0));
  }
}
