/*
 * Runs the app's download path end to end under Robolectric. A self-signed HTTPS server on
 * loopback serves a PDF, several redirects, an HTML page and a 300 response. Each test offers a
 * URL to the WebView's download listener, answers the document-creation request with a captured
 * output stream, and waits for the resulting toast. The server records the Cookie header of every
 * request in a shared map, so tests can check which hops carried the session. The server is built
 * once per class, and every test launches a fresh MainActivity with the session cookie already
 * set.
 */
package com.prisato.app;

import static com.prisato.app.Host.HOME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Downloads against a real HTTPS server for appnova.example (and externo.example) on this
 * machine's port 443; the surefire setting jdk.net.hosts.file points both names here.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DocumentDownloadTest {
  /**
   * These toast texts are compared verbatim with what the activity shows, so they must match its
   * strings exactly.
   */
  private static final String SAVED = "Descarga guardada.";
  private static final String FAILED =
      "No se pudo completar la descarga. Revisá la conexión y tu sesión, y volvé a intentar.";
  /**
   * Keyed by the Host header followed by the request path. A request without a Cookie header
   * stores an empty string, so a missing key means the path was never requested. The map is
   * concurrent because the server's handler thread writes to it while the test thread reads it.
   */
  private static final Map<String, String> cookies = new ConcurrentHashMap<>();
  /**
   * Shared by all tests; created in serve and stopped in stop.
   */
  private static HttpsServer server;
  private MainActivity activity;
  private DownloadListener listener;

  @BeforeClass
  public static void serve() throws Exception {
    // keytool writes a new RSA key pair whose certificate is valid for two days. Its subject
    // alternative names cover both test hosts, so one server can complete TLS under either name.
    Path store = Files.createTempDirectory("appnova-tls").resolve("site.p12");
    char[] password = "secreto".toCharArray();
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
        "-genkeypair", "-alias", "site", "-keyalg", "RSA", "-validity", "2",
        "-dname", "CN=appnova.example", "-ext", "SAN=dns:appnova.example,dns:externo.example",
        "-storetype", "PKCS12", "-keystore", store.toString(),
        "-storepass", "secreto", "-keypass", "secreto").inheritIO().start();
    // A non-zero exit means no keystore was written. Failing here stops the class before any
    // server starts.
    assertEquals(0, keytool.waitFor());
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(store)) {
      keys.load(in, password);
    }
    // The keys are already loaded into memory, so the temporary file and its directory are removed
    // at once.
    Files.delete(store);
    Files.delete(store.getParent());
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("PKIX");
    keyManagers.init(keys, password);
    // The same self-signed keystore also serves as the trust store, so clients trust exactly this
    // certificate.
    TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
    trust.init(keys);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
    // Every HttpsURLConnection opened afterwards in this JVM uses this context and therefore
    // accepts the self-signed certificate.
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    // Binds port 443 on loopback so that https URLs without a port reach this server. A backlog of
    // 0 leaves the queue length to the system.
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    // One handler covers every path; answer picks the response by path.
    server.createContext("/", DocumentDownloadTest::answer);
    server.start();
  }

  @AfterClass
  public static void stop() {
    server.stop(0);
  }

  /** The site: a file, redirects (to another host, to a blocked URL, N hops), a sign-in page, a 300. */
  private static void answer(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String cookie = exchange.getRequestHeaders().getFirst("Cookie");
    // Records the cookie before routing, so redirect hops are recorded too, not just the final
    // file.
    cookies.put(exchange.getRequestHeaders().getFirst("Host") + path, cookie == null ? "" : cookie);
    String location = null;
    String type = "application/pdf";
    int status = 200;
    // /afuera redirects to the other host and /inseguro to a URL carrying user info. /saltos/N
    // redirects to /saltos/N-1 until N reaches 0, /ingreso serves HTML, /informe.pdf serves the
    // file, and every other path gets status 300.
    if (path.equals("/afuera")) location = "https://externo.example/informe.pdf";
    else if (path.equals("/inseguro")) location = "https://yo@appnova.example/informe.pdf";
    else if (path.startsWith("/saltos/")) {
      // substring(8) drops the "/saltos/" prefix. For /saltos/6 this leads through six redirects
      // to /saltos/0, which has no location and so answers 200 with the PDF type.
      int left = Integer.parseInt(path.substring(8));
      if (left > 0) location = "/saltos/" + (left - 1);
    } else if (path.equals("/ingreso")) type = "text/html; charset=utf-8";
    else if (!path.equals("/informe.pdf")) status = 300;
    // A redirect replaces the status with 302 but keeps the PDF content type and the body.
    if (location != null) {
      exchange.getResponseHeaders().set("Location", location);
      status = 302;
    }
    exchange.getResponseHeaders().set("Content-Type", type);
    // The body names the path, so a test can tell which response was saved. For example,
    // /informe.pdf yields "PDF /informe.pdf".
    byte[] body = ("PDF " + path).getBytes(StandardCharsets.UTF_8);
    // The exact body length is declared up front, so the response is sent with a fixed length
    // rather than chunked.
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  @Before
  public void launch() {
    // Sets the session cookie for the app's origin before launch, so requests to that origin can
    // carry it.
    CookieManager.getInstance().setCookie(AppConfig.ORIGIN, "sesion=abc");
    activity = Host.launch().get();
    // The listener the activity installed on its WebView. offer calls it directly, as the WebView
    // would when a download begins.
    listener = shadowOf(Host.web(activity)).getDownloadListener();
  }

  /**
   * Offers a download with a content length of 0 and returns the intent the activity started for a
   * result. It returns null when the activity started nothing.
   */
  private Intent offer(String url, String disposition, String mime) {
    listener.onDownloadStart(url, "Agente", disposition, mime, 0);
    ShadowActivity.IntentForResult create = shadowOf(activity).getNextStartedActivityForResult();
    return create == null ? null : create.intent;
  }

  /**
   * Idles the main looper every 10 ms until some toast has been shown or the deadline passes, so
   * work posted back to the main thread can run. Only the count is checked, so it can return a
   * toast shown before the call, or null if none appeared.
   */
  private String toast(long seconds) throws InterruptedException {
    long end = System.nanoTime() + seconds * 1_000_000_000L;
    while (ShadowToast.shownToastCount() == 0 && System.nanoTime() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    return ShadowToast.getTextOfLatestToast();
  }

  /** Offers the URL, picks a document for it, and returns the toast and what was written. */
  private String[] fetch(String url) throws InterruptedException {
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, offer(url, null, "application/pdf").getAction());
    // Uses a content URI unique to the URL and registers a capturing stream for it, so the bytes
    // the activity writes can be read back.
    Uri document = Uri.parse("content://docs/" + url.hashCode());
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    shadowOf(activity.getContentResolver()).registerOutputStream(document, written);
    // Cleared so that toast waits for this download's own toast, not one left over from an earlier
    // fetch.
    ShadowToast.reset();
    // Answers the document request the way the picker would; this is what starts the fetch.
    activity.onActivityResult(DocumentDownload.REQUEST, Activity.RESULT_OK, new Intent().setData(document));
    // The 20-second wait covers the TLS handshake and chains of several redirects.
    return new String[] {toast(20), written.toString(StandardCharsets.UTF_8)};
  }

  @Test
  public void downloadSavesBytesIntoChosenDocumentWithSiteCookie() throws Exception {
    String[] result = fetch(HOME + "informe.pdf");
    assertEquals(SAVED, result[0]);
    assertEquals("PDF /informe.pdf", result[1]);
    assertEquals("sesion=abc", cookies.get("appnova.example/informe.pdf"));
  }

  @Test
  public void redirectToExternalHostGoesWithoutCookie() throws Exception {
    // The first hop to the origin sends the session cookie. The redirected hop to the other host
    // sends none and is recorded as an empty string, yet the download is still saved.
    assertEquals(SAVED, fetch(HOME + "afuera")[0]);
    assertEquals("sesion=abc", cookies.get("appnova.example/afuera"));
    assertEquals("", cookies.get("externo.example/informe.pdf"));
  }

  @Test
  public void unsafeOrFailedFetchesSaveNothing() throws Exception {
    // Six redirect hops are accepted and seven are refused. The redirect with user info, the HTML
    // page and the 300 response also end in the failure toast, and none of them writes a single
    // byte.
    assertEquals(SAVED, fetch(HOME + "saltos/6")[0]);
    for (String url : new String[] {"saltos/7", "inseguro", "ingreso", "falta"}) {
      String[] result = fetch(HOME + url);
      assertEquals(url, FAILED, result[0]);
      assertEquals(url, "", result[1]);
    }
  }

  @Test
  public void offerNamesFileAndTypeAndRefusesWhilePending() throws Exception {
    // The backslash in the Content-Disposition filename becomes an underscore in the suggested
    // title, and the parameters are stripped from the MIME type.
    Intent create = offer(HOME + "x", "attachment; filename=\"a\\b.csv\"", "text/csv; charset=utf-8");
    assertEquals("a_b.csv", create.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals("text/csv", create.getType());
    // A second offer made while the first save location is still being chosen starts nothing and
    // shows a toast instead.
    assertNull(offer(HOME + "y", null, null));
    assertEquals("Terminá de elegir dónde guardar la descarga anterior.", toast(1));
    // Cancelling the pending choice clears it, so the next offer goes through.
    activity.onActivityResult(DocumentDownload.REQUEST, Activity.RESULT_CANCELED, null);
    // An invalid type such as "texto" is replaced by application/octet-stream.
    assertEquals("application/octet-stream", offer(HOME + "informe.pdf", null, "texto").getType());
    // A file URI chosen as the destination is refused with a toast and nothing is written to it.
    activity.onActivityResult(DocumentDownload.REQUEST, Activity.RESULT_OK,
        new Intent().setData(Uri.parse("file:///sdcard/informe.pdf")));
    assertEquals("Destino no compatible.", toast(1));
    ShadowToast.reset();
    // A plain http URL gets no document request at all, only a toast.
    assertNull(offer("http://appnova.example/informe.pdf", null, null));
    assertEquals("Esta descarga no tiene una dirección HTTPS compatible.", toast(1));
  }
}
