/*
 * Pins down the three outcomes of UrlPolicy.classify, and which addresses
 * AdsIntegration.isDiagnosticUrl matches. Internal means https on the exact app host, in any
 * letter case, on the default port only. Other https hosts, subdomains included, are external.
 * Non-https, malformed, user-info, odd-port, whitespace, control-character or backslash URLs are
 * blocked.
 */
package com.prisato.app;

import static com.prisato.app.UrlPolicy.Destination.BLOCKED;
import static com.prisato.app.UrlPolicy.Destination.EXTERNAL;
import static com.prisato.app.UrlPolicy.Destination.INTERNAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UrlPolicyTest {
  @Test
  public void internalOnlyOnTheAppHostOverHttps() {
    assertEquals(INTERNAL, UrlPolicy.classify("https://appnova.example/"));
    assertEquals(INTERNAL, UrlPolicy.classify("HTTPS://AppNova.Example:443/equipo?x=1"));
    assertEquals(EXTERNAL, UrlPolicy.classify("https://otro.example/"));
    assertEquals(EXTERNAL, UrlPolicy.classify("https://www.appnova.example/"));
  }

  @Test
  public void blocksEachUnsafeShape() {
    // The prefix is 24 characters, so this URL is exactly 16,384 long, the longest accepted; one
    // more character makes it blocked.
    String longest = "https://appnova.example/" + "a".repeat(16_384 - 24);
    assertEquals(INTERNAL, UrlPolicy.classify(longest));
    String[] blocked = {
      null, "", "http://appnova.example/", "javascript:alert(1)",
      "mailto:a@appnova.example", "https://appnova.example:8443/", "https://yo@appnova.example/",
      "https:///sin-host", "https://appnova.example/a b", "https://appnova.example/\t",
      "https://appnova.example\\@otro.example/", "https://appnova.example/\u007f", "https://[::1/"
    };
    for (String url : blocked) assertEquals(url, BLOCKED, UrlPolicy.classify(url));
    assertEquals(BLOCKED, UrlPolicy.classify(longest + "a"));
  }

  @Test
  public void diagnosticUrlsAreTheSchemeAndTheAppPaths() {
    // The scheme form matches only without a trailing slash, the app path with or without one, and
    // deeper paths or other hosts never.
    assertTrue(AdsIntegration.isDiagnosticUrl("prisato://prueba-anuncios"));
    assertTrue(AdsIntegration.isDiagnosticUrl("https://appnova.example/app/prueba-anuncios/"));
    assertTrue(AdsIntegration.isDiagnosticUrl("https://appnova.example/app/prueba-anuncios"));
    assertFalse(AdsIntegration.isDiagnosticUrl("https://otro.example/app/prueba-anuncios/"));
    assertFalse(AdsIntegration.isDiagnosticUrl("https://appnova.example/app/prueba-anuncios/x"));
    assertFalse(AdsIntegration.isDiagnosticUrl("prisato://prueba-anuncios/"));
  }
}
