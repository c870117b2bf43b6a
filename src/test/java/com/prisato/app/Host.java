/*
 * Helpers shared by the activity tests. They launch MainActivity through a launcher intent, find
 * its WebView and other views by walking the view tree, and build minimal WebResourceRequest and
 * FileChooserParams objects with chosen values.
 */
package com.prisato.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The host's part in tests and the start: the launcher, the WebView's requests, the screen. */
final class Host {
  /**
   * The site's home page, with a trailing slash so that tests can append paths to it directly.
   */
  static final String HOME = "https://appnova.example/";

  private Host() {
  }

  static ActivityController<MainActivity> launch() {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    // setup() takes the activity through create, start and resume, so its views exist when this
    // returns.
    return Robolectric.buildActivity(MainActivity.class, launcher).setup();
  }

  /**
   * Returns the first WebView in drawing order, or null when the tree has none, such as after the
   * activity has dropped its WebView.
   */
  static WebView web(MainActivity activity) {
    List<WebView> found = find(activity.getWindow().getDecorView(), WebView.class);
    return found.isEmpty() ? null : found.get(0);
  }

  static ShadowWebView shadow(MainActivity activity) {
    return shadowOf(web(activity));
  }

  /** The views of one type under a view, in drawing order. */
  static <T extends View> List<T> find(View view, Class<T> type) {
    List<T> found = new ArrayList<>();
    // Depth-first with each parent checked before its children, so a matching container comes
    // ahead of any matching descendants.
    if (type.isInstance(view)) found.add(type.cast(view));
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        found.addAll(find(((ViewGroup) view).getChildAt(i), type));
      }
    }
    return found;
  }

  static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
    // Every request reads as a GET with no redirect flag and no headers. Only the URL, the
    // main-frame flag and the gesture flag vary.
    return new WebResourceRequest() {
      public Uri getUrl() {
        return Uri.parse(url);
      }

      public boolean isForMainFrame() {
        return mainFrame;
      }

      public boolean isRedirect() {
        return false;
      }

      public boolean hasGesture() {
        return gesture;
      }

      public String getMethod() {
        return "GET";
      }

      public Map<String, String> getRequestHeaders() {
        return Map.of();
      }
    };
  }

  static WebChromeClient.FileChooserParams params(int mode, String... accept) {
    return new WebChromeClient.FileChooserParams() {
      public int getMode() {
        return mode;
      }

      public String[] getAcceptTypes() {
        // Calling params(mode) with no types returns an empty array, while passing a null array
        // returns null.
        return accept;
      }

      public boolean isCaptureEnabled() {
        return false;
      }

      public CharSequence getTitle() {
        return null;
      }

      public String getFilenameHint() {
        return null;
      }

      // Always returns a generic open-document intent for all types. The accept list is exposed
      // only through getAcceptTypes.
      public Intent createIntent() {
        return new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*");
      }
    };
  }
}
