/*
 * Hosts one WebView that shows only internal pages, sends other links to a browser or refuses
 * them, and keeps each page hidden until an injected script reports whether it is light or dark.
 * onCreate builds the root frame, progress bar and error panel, applies edge-to-edge inset
 * handling for the API level, then creates the WebView and either continues restored history or
 * loads the home URL. SiteClient advances appearanceDocument on each internal page start and sets
 * pageCommitted once the page is committed; installAppearanceObserver then injects inset values
 * plus asset scripts. The reply, by script result or prompt message, sets status-icon contrast and
 * reveals the view after a visual-state callback. The appearanceDocument and metricsRevision
 * counters let late callbacks recognise that they are stale, and failures switch to a full-screen
 * panel whose buttons reuse retryUrl.
 */
package com.prisato.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class MainActivity extends Activity {
  /**
   * Loaded on a fresh start, and also when restored history ends on an entry that is not internal.
   */
  private static final String HOME_URL = "https://appnova.example/";
  /**
   * Shared by the root, WebView, navigation bar, error panel and retry-button text, so the window
   * looks the same while the WebView is still hidden.
   */
  private static final int BACKGROUND = Color.rgb(12, 22, 36);
  private static final int ACCENT = Color.rgb(66, 184, 232);

  private WebView web;
  private FrameLayout root;
  private ProgressBar progress;
  private ScrollView errorView;
  private TextView errorTitle;
  private TextView errorText;
  private FilePicker filePicker;
  private DocumentDownload documentDownload;
  /**
   * Last internal URL that was loaded or started. The Retry and browser buttons read it when
   * clicked.
   */
  private String retryUrl = HOME_URL;
  /**
   * True while the error panel is the current state. It stops progress display, script injection,
   * page reveal and page-side back handling.
   */
  private boolean failed;
  /**
   * Reset on every page start and error. It is set only when the current internal URL commits or
   * finishes, and both injection and prompt replies require it.
   */
  private boolean pageCommitted;
  /**
   * Last requested icon contrast, reapplied on resume and on inset changes.
   */
  private boolean darkStatusIcons;
  /**
   * Top inset in pixels, covering the status bar and any cutout. It is used as the progress-bar
   * margin and error-panel padding, and is passed to the page.
   */
  private int statusHeight;
  private int safeLeft;
  private int safeRight;
  /**
   * Advanced on every inset or size change. Its value is stamped into the injected script, the
   * prompt prefix and the visual-state request, so replies from older metrics are dropped.
   */
  private long metricsRevision;
  /**
   * Revision for which a visual-state callback is already posted, or -1 when none is pending.
   */
  private long pendingVisualRevision = -1L;
  /**
   * Advanced at each internal page start, identifying the current document so results from a
   * previous page are ignored.
   */
  private long appearanceDocument;
  /**
   * Concatenated asset scripts, read on first use and cached for the life of the activity.
   */
  private String appearanceScript;

  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    filePicker = new FilePicker(this);
    documentDownload = new DocumentDownload(this);
    // The root is laid out under the status bar, so a transparent bar lets its background show
    // through.
    getWindow().setStatusBarColor(Color.TRANSPARENT);
    if (Build.VERSION.SDK_INT >= 28) Api28.drawIntoCutout(this);
    getWindow().setNavigationBarColor(BACKGROUND);
    // Turns off the system scrim so the transparent status bar is not tinted over the page.
    if (Build.VERSION.SDK_INT >= 29) Api29.disableStatusScrim(this);

    root = new FrameLayout(this);
    root.setBackgroundColor(BACKGROUND);
    setContentView(root);
    // Both paths route insets into applyInsets. API 30+ uses typed insets, and older releases use
    // layout flags plus system-window insets.
    if (Build.VERSION.SDK_INT >= 30) Api30.applyInsets(this, root);
    else Legacy.applyInsets(this, root);
    // false clears the light-status flag, giving light icons over the dark background.
    applyStatusIconContrast(false);

    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progress.setMax(100);
    progress.setProgressTintList(ColorStateList.valueOf(ACCENT));
    progress.setProgressBackgroundTintList(ColorStateList.valueOf(BACKGROUND));
    FrameLayout.LayoutParams progressParams =
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3), Gravity.TOP);
    root.addView(progress, progressParams);
    createErrorView();
    // Insets may not have arrived yet (statusHeight is still 0), so this only sets an initial
    // margin and padding; applyInsets repeats it later.
    updateNativeInsets();
    if (Build.VERSION.SDK_INT >= 33) Api33.registerBack(this);

    try {
      createWebView();
      // restoreState returns null when nothing could be restored; a fresh start has no bundle at
      // all.
      WebBackForwardList restored = saved == null ? null : web.restoreState(saved);
      // Restored history is continued only if its current entry is internal. Otherwise history is
      // cleared and the home page is loaded.
      if (restored != null
          && restored.getCurrentItem() != null
          && UrlPolicy.isInternal(restored.getCurrentItem().getUrl())) {
        retryUrl = restored.getCurrentItem().getUrl();
      } else {
        web.clearHistory();
        load(HOME_URL);
      }
    } catch (RuntimeException e) {
      // Reached when creating the WebView throws, so web may stay null. Later calls to load()
      // retry creation.
      showError(
          "Actualizá el visor de Android",
          "No se pudo iniciar Android System WebView. Actualizalo junto con Chrome y volvé a abrir Appnova.");
    }
  }

  private void createWebView() {
    // Applies process-wide, so remote debugging is off for every WebView in the app.
    WebView.setWebContentsDebuggingEnabled(false);

    web = new WebView(this);
    web.setBackgroundColor(BACKGROUND);
    // Kept INVISIBLE rather than GONE so it stays attached and laid out. This lets
    // postVisualStateCallback complete before it is made VISIBLE.
    web.setVisibility(View.INVISIBLE);
    // Only width or height changes count, not moves. They start a new revision so the page
    // receives the new width and reports its appearance again.
    web.addOnLayoutChangeListener(
        (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
          if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)
            updateStatusMetrics();
        });
    web.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_AUTO);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    s.setAllowFileAccessFromFileURLs(false);
    s.setAllowUniversalAccessFromFileURLs(false);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    s.setSafeBrowsingEnabled(true);
    s.setJavaScriptCanOpenWindowsAutomatically(false);
    // Multiple-window support makes link targets that open new windows arrive in onCreateWindow.
    // Script-opened windows without a gesture are refused by the setting above.
    s.setSupportMultipleWindows(true);
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setGeolocationEnabled(false);
    s.setUseWideViewPort(true);
    s.setLoadWithOverviewMode(false);
    s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
    // Text zoom follows the system font scale; see updateTextScale.
    updateTextScale();
    s.setSupportZoom(true);
    s.setBuiltInZoomControls(true);
    s.setDisplayZoomControls(false);
    s.setCacheMode(WebSettings.LOAD_DEFAULT);
    // On API 33+ the WebView must not darken pages itself, because the page's own colours decide
    // status-icon contrast.
    if (Build.VERSION.SDK_INT >= 33) Api33.preserveSiteColors(s);

    CookieManager cookies = CookieManager.getInstance();
    cookies.setAcceptCookie(true);
    cookies.setAcceptThirdPartyCookies(web, true);
    AdsIntegration.register(web);

    web.setWebViewClient(new SiteClient());
    web.setWebChromeClient(
        new WebChromeClient() {
          @Override
          public void onProgressChanged(WebView view, int value) {
            progress.setProgress(value);
            // Hidden when the value reaches 100 and also while the error panel is shown.
            progress.setVisibility(value < 100 && !failed ? View.VISIBLE : View.GONE);
          }

          @Override
          public boolean onJsPrompt(
              WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            // Prefixed prompts act as a message channel. They are always consumed here, so no
            // dialog appears, even when rejected.
            if (message != null && message.startsWith("prisato-appearance:")) {
              // A reply is valid only for the current document and revision. With
              // appearanceDocument 3 and metricsRevision 7, only "prisato-appearance:3:7:dark" or
              // "...:3:7:light" passes.
              String prefix =
                  "prisato-appearance:" + appearanceDocument + ":" + metricsRevision + ":";
              boolean valid =
                  message.equals(prefix + "dark") || message.equals(prefix + "light");
              // Both the prompt origin and the view's current URL must be internal, and the view
              // must be the live WebView after a committed, non-failed page.
              if (view == web && !failed && pageCommitted && UrlPolicy.isInternal(url)
                  && UrlPolicy.isInternal(view.getUrl()) && valid) {
                applyStatusIconContrast(message.endsWith(":dark"));
                revealPreparedPage(view);
                // Answers the prompt with an empty string; cancel() instead makes prompt() return
                // null.
                result.confirm("");
              } else {
                result.cancel();
              }
              return true;
            }
            // Prompts without the prefix get default WebView handling.
            return super.onJsPrompt(view, url, message, defaultValue, result);
          }

          @Override
          public void onPermissionRequest(PermissionRequest request) {
            // Every page permission request (camera, microphone and so on) is refused.
            request.deny();
          }

          @Override
          public boolean onShowFileChooser(
              WebView view,
              ValueCallback<Uri[]> callback,
              FileChooserParams params) {
            // The file picker takes over the callback, and its return value tells WebView whether
            // the callback will be answered.
            return filePicker.show(view, callback, params);
          }

          @Override
          public boolean onCreateWindow(
              WebView source, boolean dialog, boolean gesture, Message result) {
            // Only user-initiated popups from an internal page are accepted; the
            // temporary view just forwards its first real navigation.
            if (!gesture || !UrlPolicy.isInternal(source.getUrl())) return false;
            WebView temp = new WebView(MainActivity.this);
            temp.setWebViewClient(
                new WebViewClient() {
                  // Guards against forwarding more than one navigation from the same popup.
                  private boolean handled;

                  private boolean dispatch(String url) {
                    // Popups often start at about:blank. It is swallowed without counting as the
                    // real navigation.
                    if (handled || "about:blank".equals(url)) return true;
                    handled = true;
                    // Internal targets replace the main view's page. Anything else is routed as a
                    // user action, so external links open the browser.
                    if (UrlPolicy.isInternal(url)) load(url);
                    else route(url, true);
                    // Destroyed on a later loop pass so the view is not torn down inside its own
                    // client callback.
                    root.post(temp::destroy);
                    return true;
                  }

                  @Override
                  public boolean shouldOverrideUrlLoading(
                      WebView v, WebResourceRequest request) {
                    return dispatch(request.getUrl().toString());
                  }

                  @Override
                  public boolean shouldOverrideUrlLoading(WebView v, String url) {
                    return dispatch(url);
                  }

                  @Override
                  public void onPageStarted(WebView v, String url, Bitmap favicon) {
                    dispatch(url);
                  }
                });
            // Hands the temporary view to WebView as the new window; sendToTarget completes the
            // creation request.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) result.obj;
            transport.setWebView(temp);
            result.sendToTarget();
            // Destroys the temporary view after 10 seconds even if it never navigated.
            root.postDelayed(temp::destroy, 10_000L);
            return true;
          }
        });
    // Downloads go to documentDownload. The reported content length is not passed on.
    web.setDownloadListener(
        (url, agent, disposition, mime, length) ->
            documentDownload.show(url, agent, disposition, mime));
    // Index 0 places the WebView beneath the progress bar and error panel, which were added
    // earlier.
    root.addView(
        web,
        0,
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  private void load(String url) {
    // Non-internal URLs are never loaded here; the user only gets the blocked-link toast.
    if (!UrlPolicy.isInternal(url)) {
      blockedLink();
      return;
    }
    retryUrl = url;
    try {
      // web is null after a failed creation or a renderer crash, so a retry builds a fresh
      // WebView.
      if (web == null) createWebView();
      failed = false;
      errorView.setVisibility(View.GONE);
      progress.setVisibility(View.VISIBLE);
      web.loadUrl(url);
    } catch (RuntimeException e) {
      showError(
          "No se pudo abrir Appnova",
          "Actualizá Android System WebView y Chrome, o abrí el sitio desde tu navegador.");
    }
  }

  /**
   * Returns true when the WebView must not load the URL itself. Internal links return false; every
   * other destination returns true.
   */
  private boolean route(String url, boolean fromUser) {
    // Only user-initiated diagnostic links open the diagnostics screen; without a gesture they
    // fall through to normal classification.
    if (fromUser && AdsIntegration.isDiagnosticUrl(url)) {
      startActivity(new Intent(this, AdsDiagnosticsActivity.class));
      return true;
    }
    UrlPolicy.Destination destination = UrlPolicy.classify(url);
    if (destination == UrlPolicy.Destination.INTERNAL) return false;
    // An EXTERNAL link with a gesture opens the browser, a BLOCKED link with a gesture shows a
    // toast, and either one without a gesture is dropped silently.
    if (destination == UrlPolicy.Destination.EXTERNAL && fromUser) openBrowser(url);
    else if (fromUser) blockedLink();
    return true;
  }

  private void openBrowser(String url) {
    // Classified again because the error panel's browser button also calls this with retryUrl.
    if (UrlPolicy.classify(url) == UrlPolicy.Destination.BLOCKED) {
      blockedLink();
      return;
    }
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    // BROWSABLE limits the handlers to apps that accept links opened from a browser.
    intent.addCategory(Intent.CATEGORY_BROWSABLE);
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException e) {
      Toast.makeText(this, "No hay un navegador disponible.", Toast.LENGTH_LONG).show();
    }
  }

  private void blockedLink() {
    Toast.makeText(this, "No se pudo abrir este enlace de forma segura.", Toast.LENGTH_SHORT)
        .show();
  }

  private void updateStatusMetrics() {
    // The new revision invalidates pending script results, prompt replies and visual-state
    // callbacks.
    metricsRevision++;
    // Clearing the pending marker lets revealPreparedPage post again for the new revision.
    pendingVisualRevision = -1L;
    updateNativeInsets();
    // Reinjects so the page gets the new metrics and reports its appearance under the new
    // revision.
    if (web != null && !failed) installAppearanceObserver(web);
  }

  private void updateNativeInsets() {
    if (progress != null) {
      FrameLayout.LayoutParams params =
          (FrameLayout.LayoutParams) progress.getLayoutParams();
      // Keeps the progress bar just below the status area, and relayouts only when the margin
      // actually changed.
      if (params.topMargin != statusHeight) {
        params.topMargin = statusHeight;
        progress.setLayoutParams(params);
      }
    }
    // Either view may not exist yet, so each one is checked first. The error panel is padded by
    // the top and side insets.
    if (errorView != null) errorView.setPadding(safeLeft, statusHeight, safeRight, 0);
  }

  private void applyInsets(int left, int top, int right, int bottom) {
    // Only the bottom inset becomes padding. The top and sides are handed to the page, which draws
    // under them.
    root.setPadding(0, 0, 0, bottom);
    // With side insets (for example a side navigation bar in landscape), the bar turns transparent
    // and contrast enforcement is turned off so the page shows beneath it.
    boolean insetNavigation = left > 0 || right > 0;
    getWindow()
        .setNavigationBarColor(insetNavigation ? Color.TRANSPARENT : BACKGROUND);
    if (Build.VERSION.SDK_INT >= 29)
      Api29.setNavigationContrast(this, !insetNavigation);
    // If only the bottom changed, such as the keyboard opening, no new revision starts here. The
    // resulting WebView resize still reaches updateStatusMetrics through the layout listener.
    if (statusHeight == top && safeLeft == left && safeRight == right) return;
    statusHeight = top;
    safeLeft = left;
    safeRight = right;
    // Recomputes the navigation-icon flag, which depends on the new side insets.
    applyStatusIconContrast(darkStatusIcons);
    updateStatusMetrics();
  }

  private void installAppearanceObserver(WebView view) {
    // Injection needs the live view, no error, a committed page and an internal current URL;
    // otherwise the call does nothing.
    if (view != web || failed || !pageCommitted || !UrlPolicy.isInternal(view.getUrl())) return;
    if (appearanceScript == null) {
      try {
        // Four asset scripts are joined with newlines, and one quoted origin literal in them is
        // replaced with another before caching.
        appearanceScript =
            (readAsset("wide-menu.js")
                    + "\n"
                    + readAsset("native-team-text.js")
                    + "\n"
                    + readAsset("native-detail-text.js")
                    + "\n"
                    + readAsset("native-appearance.js"))
                .replace("'https://staging.appnova.example'", "'https://appnova.example'");
      } catch (IOException e) {
        // The script stays null after a read failure, so the next call tries reading again.
        showError("No se pudo preparar la pantalla", "Cerrá y volvé a abrir Appnova.");
        return;
      }
    }
    // Prepends a global object holding the inset values, the view width and the document and
    // revision stamps for the scripts to read.
    String insets =
        "window.__prisatoNativeInsets={top:"
            + statusHeight
            + ",left:"
            + safeLeft
            + ",right:"
            + safeRight
            + ",width:"
            + view.getWidth()
            + ",page:"
            + appearanceDocument
            + ",revision:"
            + metricsRevision
            + "};\n";
    // Captured so the result callback can tell whether a navigation or metrics change happened
    // meanwhile.
    long document = appearanceDocument;
    long revision = metricsRevision;
    view.evaluateJavascript(
        insets + appearanceScript,
        result -> {
          if (view != web
              || failed
              || appearanceDocument != document
              || metricsRevision != revision
              || !UrlPolicy.isInternal(view.getUrl())) return;
          // evaluateJavascript returns JSON, so a string result arrives quoted. Any other result
          // leaves the view hidden, and the prompt handler is the other path that reveals it.
          if ("\"light\"".equals(result) || "\"dark\"".equals(result)) {
            applyStatusIconContrast("\"dark\"".equals(result));
            revealPreparedPage(view);
          }
        });
  }

  private String readAsset(String name) throws IOException {
    try (InputStream input = getAssets().open(name);
        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      // Reads in 4 KB chunks, then decodes the whole buffer as UTF-8 at once.
      byte[] buffer = new byte[4096];
      int read;
      while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
      return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }
  }

  private void revealPreparedPage(WebView view) {
    // Skips work if the page is already visible or a callback is already posted for this revision.
    if (view.getVisibility() == View.VISIBLE || pendingVisualRevision == metricsRevision) return;
    long document = appearanceDocument;
    long revision = metricsRevision;
    pendingVisualRevision = revision;
    // The revision doubles as the request id. onComplete fires once the DOM state at posting time
    // is ready to draw.
    view.postVisualStateCallback(
        revision,
        new WebView.VisualStateCallback() {
          @Override
          public void onComplete(long completed) {
            // The page is shown only if nothing changed since posting. Otherwise the next reply
            // for the new revision posts again.
            if (view == web
                && !failed
                && appearanceDocument == document
                && metricsRevision == revision
                && UrlPolicy.isInternal(view.getUrl())) view.setVisibility(View.VISIBLE);
          }
        });
  }

  private void updateTextScale() {
    if (web == null) return;
    // A font scale of 1.3 gives a text zoom of 130.
    int scale =
        Math.round(getResources().getConfiguration().fontScale * 100f);
    if (web.getSettings().getTextZoom() != scale) web.getSettings().setTextZoom(scale);
  }

  /**
   * A true argument sets light-status-bar appearance, which gives dark icons. Dark navigation
   * icons are requested only when side insets exist as well.
   */
  private void applyStatusIconContrast(boolean darkIcons) {
    darkStatusIcons = darkIcons;
    // Reset each time because some calls come before or after other window changes.
    getWindow().setStatusBarColor(Color.TRANSPARENT);
    // Dark navigation icons need both a light page and a transparent navigation bar, which exists
    // only with side insets.
    boolean darkNavigationIcons = darkIcons && (safeLeft > 0 || safeRight > 0);
    if (Build.VERSION.SDK_INT >= 30) {
      Api30.setStatusIconContrast(this, darkIcons, darkNavigationIcons);
      return;
    }
    // Below API 30 the same contrast is expressed through decor visibility flags, keeping
    // unrelated flags intact.
    View decor = getWindow().getDecorView();
    int flags = decor.getSystemUiVisibility();
    if (darkIcons) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
    else flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
    if (darkNavigationIcons) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
    else flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
    decor.setSystemUiVisibility(flags);
  }

  private static final class Api30 {
    static void applyInsets(MainActivity activity, View root) {
      // The window no longer fits system windows, so all insets are delivered to the listener.
      activity.getWindow().setDecorFitsSystemWindows(false);
      root.setOnApplyWindowInsetsListener(
          (view, insets) -> {
            // The union includes the keyboard, so the bottom value, and the root padding with it,
            // grows while the keyboard is open.
            Insets safeSides =
                insets.getInsets(
                    WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout()
                        | WindowInsets.Type.ime());
            // The top inset deliberately omits navigation and keyboard, counting only the status
            // bar and cutout.
            int status =
                insets
                    .getInsets(
                        WindowInsets.Type.statusBars() | WindowInsets.Type.displayCutout())
                    .top;
            activity.applyInsets(safeSides.left, status, safeSides.right, safeSides.bottom);
            // Consumed so child views do not apply the insets a second time.
            return WindowInsets.CONSUMED;
          });
      root.requestApplyInsets();
    }

    static void setStatusIconContrast(
        Activity activity, boolean darkStatusIcons, boolean darkNavigationIcons) {
      WindowInsetsController controller = activity.getWindow().getInsetsController();
      if (controller == null) return;
      int statusIcons =
          darkStatusIcons ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0;
      int navigationIcons =
          darkNavigationIcons ? WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0;
      // Both flags are in the mask, so an unrequested appearance is cleared rather than left as it
      // was.
      controller.setSystemBarsAppearance(
          statusIcons | navigationIcons,
          WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
              | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
  }

  private static final class Api29 {
    static void disableStatusScrim(Activity activity) {
      activity.getWindow().setStatusBarContrastEnforced(false);
    }

    static void setNavigationContrast(Activity activity, boolean enforced) {
      activity.getWindow().setNavigationBarContrastEnforced(enforced);
    }
  }

  private static final class Api28 {
    static void drawIntoCutout(Activity activity) {
      final WindowManager.LayoutParams params = activity.getWindow().getAttributes();
      // Short-edge mode lets content extend into the cutout area in both orientations.
      params.layoutInDisplayCutoutMode =
          WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      activity.getWindow().setAttributes(params);
    }
  }

  private static final class Api33 {
    static void registerBack(final MainActivity activity) {
      // On API 33+ back gestures reach goBack through this callback; onBackPressed covers older
      // releases.
      activity
          .getOnBackInvokedDispatcher()
          .registerOnBackInvokedCallback(
              OnBackInvokedDispatcher.PRIORITY_DEFAULT, activity::goBack);
    }

    static void preserveSiteColors(WebSettings settings) {
      settings.setAlgorithmicDarkeningAllowed(false);
    }
  }

  private static final class Legacy {
    @SuppressWarnings("deprecation")
    static void applyInsets(final MainActivity activity, View root) {
      View decor = activity.getWindow().getDecorView();
      // These flags make the layout extend behind the status and navigation bars, matching the API
      // 30 path.
      decor.setSystemUiVisibility(
          decor.getSystemUiVisibility()
              | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
      root.setOnApplyWindowInsetsListener(
          (view, insets) -> {
            activity.applyInsets(
                insets.getSystemWindowInsetLeft(),
                insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(),
                insets.getSystemWindowInsetBottom());
            // Consumed so child views do not apply the insets again.
            return insets.consumeSystemWindowInsets();
          });
      root.requestApplyInsets();
    }
  }

  private void createErrorView() {
    errorView = new ScrollView(this);
    errorView.setFillViewport(true);
    errorView.setBackgroundColor(BACKGROUND);
    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setGravity(Gravity.CENTER);
    content.setPadding(dp(28), dp(24), dp(28), dp(24));
    errorView.addView(
        content,
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    ImageView brand = new ImageView(this);
    brand.setImageResource(R.drawable.brand);
    brand.setContentDescription("Appnova");
    brand.setScaleType(ImageView.ScaleType.FIT_CENTER);
    content.addView(brand, new LinearLayout.LayoutParams(dp(144), dp(144)));

    errorTitle = new TextView(this);
    errorTitle.setTextSize(22);
    errorTitle.setTextColor(Color.WHITE);
    errorTitle.setGravity(Gravity.CENTER);
    errorTitle.setTypeface(null, Typeface.BOLD);
    LinearLayout.LayoutParams title =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    title.topMargin = dp(20);
    content.addView(errorTitle, title);

    errorText = new TextView(this);
    errorText.setTextColor(Color.rgb(186, 200, 216));
    errorText.setTextSize(16);
    errorText.setGravity(Gravity.CENTER);
    errorText.setLineSpacing(dp(3), 1f);
    LinearLayout.LayoutParams text =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    text.topMargin = dp(12);
    text.bottomMargin = dp(24);
    content.addView(errorText, text);

    Button retry = new Button(this);
    retry.setText("Reintentar");
    retry.setAllCaps(false);
    retry.setTextColor(BACKGROUND);
    retry.setBackgroundTintList(ColorStateList.valueOf(ACCENT));
    // retryUrl is read at click time, so the latest internal URL is retried.
    retry.setOnClickListener(v -> load(retryUrl));
    content.addView(
        retry, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));

    Button browser = new Button(this);
    browser.setText("Abrir en el navegador");
    browser.setAllCaps(false);
    browser.setTextColor(Color.WHITE);
    browser.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
    browser.setOnClickListener(v -> openBrowser(retryUrl));
    LinearLayout.LayoutParams secondary =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
    secondary.topMargin = dp(8);
    content.addView(browser, secondary);

    // Hidden until showError. It was added after the progress bar and is raised again with
    // bringToFront when shown.
    errorView.setVisibility(View.GONE);
    root.addView(
        errorView,
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  private void showError(String title, String message) {
    // failed blocks appearance replies and reveals until a new page starts or load() runs.
    failed = true;
    pageCommitted = false;
    // The WebView is kept but hidden, so Retry can reuse it.
    if (web != null) web.setVisibility(View.INVISIBLE);
    // Light icons suit the dark error panel.
    applyStatusIconContrast(false);
    progress.setVisibility(View.GONE);
    errorTitle.setText(title);
    errorText.setText(message);
    errorView.setVisibility(View.VISIBLE);
    errorView.bringToFront();
  }

  private int dp(int value) {
    // Converts density-independent units to pixels, rounded; 3 dp at density 2.75 gives 8 px.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private void goBack() {
    // Page-side handling runs only for a working internal page; otherwise the back step happens at
    // once.
    if (web != null && !failed && UrlPolicy.isInternal(web.getUrl())) {
      // Let the page close its open search, submenu or menu first; only
      // navigate back when nothing was closed.
      web.evaluateJavascript(
          "(function(){"
              + "var search=document.querySelector('.ms-header-search.is-open');"
              + "var toggle=document.querySelector('.ms-header-search-toggle');"
              + "if(search&&toggle){toggle.click();return true;}"
              + "var back=document.querySelector('[data-prisato-menu-back]:not([hidden])');"
              + "if(back){back.click();return true;}"
              + "var menu=document.querySelector('.ms-menu-toggle[aria-expanded=true]');"
              + "if(menu){menu.click();return true;}"
              + "return false;})()",
          consumed -> {
            // The result is JSON text, so only "true" counts as handled. false, null or a script
            // error all fall back to history navigation.
            if (!"true".equals(consumed)) navigateBack();
          });
      return;
    }
    navigateBack();
  }

  private void navigateBack() {
    // Going back hides the error panel, but failed remains set until the next page start clears
    // it.
    if (web != null && web.canGoBack()) {
      errorView.setVisibility(View.GONE);
      web.goBack();
    } else {
      // Closes the activity when there is no history, or when no WebView exists.
      finish();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Results for FilePicker.REQUEST go to the file picker and for DocumentDownload.REQUEST to the
    // document download. Any other code goes to the superclass.
    if (requestCode == FilePicker.REQUEST) {
      filePicker.result(resultCode, data);
    } else if (requestCode == DocumentDownload.REQUEST) {
      documentDownload.result(resultCode, data);
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfiguration) {
    super.onConfigurationChanged(newConfiguration);
    // Applies a possibly changed font scale.
    updateTextScale();
    root.requestApplyInsets();
    // Posted so the new revision uses the view width after the configuration layout.
    root.post(this::updateStatusMetrics);
  }

  @Override
  public void onBackPressed() {
    goBack();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saves WebView history so onCreate can restore it.
    if (web != null) web.saveState(outState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Reapplies contrast, since the system bar appearance may have changed while the activity was
    // away.
    applyStatusIconContrast(darkStatusIcons);
    if (web != null) {
      updateTextScale();
      web.onResume();
      // Reinjects after resuming; the call returns early if the page is not ready.
      installAppearanceObserver(web);
    }
  }

  @Override
  protected void onPause() {
    if (web != null) web.onPause();
    super.onPause();
  }

  @Override
  protected void onStop() {
    // Writes cookies to storage before the app may be stopped.
    if (web != null) CookieManager.getInstance().flush();
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    filePicker.cancel();
    documentDownload.cancel();
    if (web != null) {
      // Detached before destroy so the view tree no longer holds it.
      root.removeView(web);
      web.stopLoading();
      // Clearing the chrome client stops progress and prompt callbacks during teardown.
      web.setWebChromeClient(null);
      web.destroy();
      web = null;
    }
    super.onDestroy();
  }

  private final class SiteClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // Subframe navigations load without routing.
      if (!request.isForMainFrame()) return false;
      return route(request.getUrl().toString(), request.hasGesture());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
      // This older overload carries no gesture information, so its links are treated as non-user.
      return route(urlString, false);
    }

    @Override
    public void onPageStarted(WebView view, String urlString, Bitmap favicon) {
      // Any open file chooser is cancelled when a new page starts.
      filePicker.cancel();
      // Catches main-frame starts, such as redirects, that reach a non-internal URL without
      // passing through routing.
      if (!UrlPolicy.isInternal(urlString)) {
        view.stopLoading();
        showError("Enlace externo", "Abrí los enlaces externos desde tu navegador.");
        return;
      }
      // Starts a new document stamp, so replies from the previous page no longer match.
      appearanceDocument++;
      pageCommitted = false;
      pendingVisualRevision = -1L;
      // Hidden until the new page reports its appearance and its visual state completes.
      view.setVisibility(View.INVISIBLE);
      applyStatusIconContrast(false);
      retryUrl = urlString;
      failed = false;
      errorView.setVisibility(View.GONE);
      progress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageCommitVisible(WebView view, String urlString) {
      // Commit and finish both can mark the page ready, whichever arrives first. The reported URL
      // must match the view's current URL.
      if (!failed && UrlPolicy.isInternal(urlString) && urlString.equals(view.getUrl())) {
        pageCommitted = true;
        installAppearanceObserver(view);
      }
    }

    @Override
    public void onPageFinished(WebView view, String urlString) {
      // The bar is hidden on finish even when the page is not internal.
      progress.setVisibility(View.GONE);
      if (!failed && UrlPolicy.isInternal(urlString) && urlString.equals(view.getUrl())) {
        pageCommitted = true;
        installAppearanceObserver(view);
      }
    }

    @Override
    public void onReceivedError(
        WebView view, WebResourceRequest request, WebResourceError error) {
      // Only main-frame failures show the panel; failing subresources are ignored.
      if (request.isForMainFrame()) {
        showError(
            "No se pudo conectar",
            "Comprobá tu conexión a Internet y volvé a intentar. El sitio también puede estar temporalmente fuera de servicio.");
      }
    }

    @Override
    public void onReceivedHttpError(
        WebView view, WebResourceRequest request, WebResourceResponse response) {
      // Status codes of 400 and above on the main document count as failures, for example 404 or
      // 503.
      if (request.isForMainFrame() && response.getStatusCode() >= 400) {
        showError(
            "El sitio no está disponible",
            "Appnova respondió con un error ("
                + response.getStatusCode()
                + "). Volvé a intentar en unos minutos.");
      }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
      // Every certificate error is cancelled, and no exception path exists.
      handler.cancel();
      String errorUrl = error.getUrl();
      // The panel appears only when the failing URL is the current page; subresource certificate
      // errors are just cancelled.
      if (errorUrl != null && errorUrl.equals(view.getUrl())) {
        showError(
            "Conexión no segura",
            "No se pudo comprobar el certificado del sitio. La conexión se bloqueó para proteger tus datos.");
      }
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      // Never let an isolated renderer crash terminate the Activity host.
      filePicker.cancel();
      // The crashed view cannot be reused, so it is removed and destroyed.
      root.removeView(view);
      view.destroy();
      // With web null, the Retry button's load() creates a new WebView.
      if (web == view) web = null;
      showError(
          "Volvé a abrir la página",
          "Android reinició el visor de la app. Tocá Reintentar para continuar.");
      // Returning true tells WebView the crash was handled, so the app process keeps running.
      return true;
    }
  }
}
