/*
 * Builds a diagnostics screen in code. It creates a WebView that is never added to the layout and
 * passes it to AdsIntegration.register. It then shows the outcome together with that WebView's
 * user agent string, read after registration. The WebView exists only to be registered and
 * queried, and onDestroy releases it.
 */
package com.prisato.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Shows whether a WebView registers with the ads SDK, and the user agent it then has. */
public final class AdsDiagnosticsActivity extends Activity {
  /**
   * Kept in a field so that onDestroy releases the same instance that was registered. It is
   * assigned right after super.onCreate, before anything reads it.
   */
  private WebView web;

  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    web = new WebView(this);
    // Registration runs before the user agent is read below, so the text shows the user agent as
    // it stands after registration.
    boolean registered = AdsIntegration.register(web);

    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setBackgroundColor(getColor(R.color.brand_background));
    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setGravity(Gravity.CENTER);
    // Converts 28 dp to pixels. At density 2.0 this is 56 px, and half of it (28 px) later sets
    // the gap between the title and the text.
    int padding = Math.round(28 * getResources().getDisplayMetrics().density);
    content.setPadding(padding, padding, padding, padding);
    scroll.addView(content);

    TextView title = new TextView(this);
    title.setText("Diagnóstico de anuncios");
    title.setTextSize(22);
    title.setTextColor(Color.WHITE);
    title.setGravity(Gravity.CENTER);
    title.setTypeface(null, Typeface.BOLD);
    content.addView(title);

    TextView text = new TextView(this);
    text.setText(
        (registered
                ? "El visor quedó registrado en el SDK de anuncios."
                : "No se pudo registrar el visor en el SDK de anuncios.")
            + "\n\nAgente de usuario:\n"
            + web.getSettings().getUserAgentString());
    text.setTextColor(Color.rgb(186, 200, 216));
    text.setTextSize(16);
    text.setGravity(Gravity.CENTER);
    text.setPadding(0, padding / 2, 0, 0);
    content.addView(text);
    setContentView(scroll);
  }

  @Override
  protected void onDestroy() {
    // The WebView is destroyed before the superclass teardown runs.
    web.destroy();
    super.onDestroy();
  }
}
