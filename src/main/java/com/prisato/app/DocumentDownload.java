/*
 * Saves a file the WebView asked to download into a location the user picks through Android's
 * document creator. show checks the URL, builds a file name and MIME type, remembers the URL and
 * agent, then launches the picker; the result for REQUEST goes to result, which clears the pending
 * state and starts a background thread. That thread fetches the file itself, following up to six
 * redirects with each hop re-checked by UrlPolicy and the session cookie sent only to internal
 * hosts. Only one download can wait for a destination at a time.
 */
package com.prisato.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

final class DocumentDownload {

    /**
     * Identifies this picker's result so it can be told apart from FilePicker.REQUEST.
     */
    static final int REQUEST = 4812;

    private final Activity activity;
    /**
     * Non-null only while a destination is being chosen; show treats it as the busy flag.
     */
    private String pendingUrl;
    private String pendingAgent;

    DocumentDownload(Activity activity) {
        this.activity = activity;
    }

    void show(String url, String agent, String disposition,
              String responseMimeType) {
        if (pendingUrl != null) {
            message("Terminá de elegir dónde guardar la descarga anterior.");
            return;
        }
        if (UrlPolicy.classify(url) == UrlPolicy.Destination.BLOCKED) {
            message("Esta descarga no tiene una dirección HTTPS compatible.");
            return;
        }

        // Replaces slashes, backslashes and control characters with underscores so the suggested
        // title can't name a path, e.g. "a/b.pdf" becomes "a_b.pdf".
        String fileName = URLUtil.guessFileName(
                url,
                disposition,
                responseMimeType
        ).replaceAll("[\\\\/\\p{Cntrl}]", "_");
        // Empty or dot-only names are useless as a title, so a fixed fallback name is used.
        if (fileName.isEmpty() || fileName.equals(".")
                || fileName.equals("..")) {
            fileName = "descarga";
        }
        // Caps the title at 180 characters; the cut can drop the extension.
        if (fileName.length() > 180) {
            fileName = fileName.substring(0, 180);
        }

        Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        create.addCategory(Intent.CATEGORY_OPENABLE);
        // Keeps only the part before any parameters, e.g. "application/pdf; charset=x" gives
        // "application/pdf"; anything that isn't a plain type/subtype token pair, including empty,
        // becomes the generic binary type.
        String mime = responseMimeType == null
                ? ""
                : responseMimeType.split(";", 2)[0].trim();
        if (!mime.matches("[A-Za-z0-9!#$&^_.+-]+/[A-Za-z0-9!#$&^_.+-]+")) {
            mime = "application/octet-stream";
        }
        create.setType(mime);
        create.putExtra(Intent.EXTRA_TITLE, fileName);
        // Stored before launching so it is in place when the result arrives; a failed launch
        // clears it again through cancel.
        pendingUrl = url;
        pendingAgent = agent;
        try {
            activity.startActivityForResult(create, REQUEST);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            cancel();
            message("No se pudo abrir el selector de destino de Android.");
        }
    }

    /**
     * Reads then clears the pending state first, so every outcome, including a cancelled pick,
     * frees show for the next download.
     */
    void result(int code, Intent data) {
        String url = pendingUrl;
        String agent = pendingAgent;
        cancel();
        if (url == null || code != Activity.RESULT_OK || data == null
                || data.getData() == null) {
            return;
        }
        Uri destination = data.getData();
        // Only content URIs are accepted, since the file is written through the content resolver.
        if (!ContentResolver.SCHEME_CONTENT
                .equalsIgnoreCase(destination.getScheme())) {
            message("Destino no compatible.");
            return;
        }
        // The cookie is read here, before the worker starts, and only for the configured origin;
        // download attaches it only to internal URLs.
        final String cookie = CookieManager.getInstance().getCookie(
                AppConfig.ORIGIN
        );
        // Network and file I/O run on a new thread so result returns at once; outcomes are
        // reported through message.
        new Thread(
                () -> download(url, agent, cookie, destination),
                "PrisatoDownload"
        ).start();
    }

    private void download(
            String url,
            String agent,
            String cookie,
            Uri destination
    ) {
        HttpURLConnection connection = null;
        try {
            // At most seven requests: the first plus up to six redirects; a redirect on the last
            // pass leaves the loop and ends in "Too many redirects".
            for (int redirects = 0; redirects <= 6; redirects++) {
                // Every hop is re-classified, so a redirect to plain HTTP or a non-default port
                // fails.
                if (UrlPolicy.classify(url)
                        == UrlPolicy.Destination.BLOCKED) {
                    throw new IOException("Unsafe URL");
                }
                connection =
                        (HttpURLConnection) new URL(url).openConnection();
                // Redirects are followed by hand so each target passes the URL check and the
                // cookie rule below.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(20_000);
                connection.setReadTimeout(30_000);
                if (agent != null) {
                    connection.setRequestProperty("User-Agent", agent);
                }
                // Checked per hop, so a redirect to an external host drops the cookie.
                if (UrlPolicy.isInternal(url) && cookie != null) {
                    connection.setRequestProperty("Cookie", cookie);
                }
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_MOVED_PERM
                        || status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_SEE_OTHER
                        || status == 307
                        || status == 308) {
                    String location =
                            connection.getHeaderField("Location");
                    if (location == null) {
                        throw new IOException("Missing redirect");
                    }
                    url = new URL(new URL(url), location).toExternalForm();
                    connection.disconnect();
                    connection = null;
                    continue;
                }
                if (status < 200 || status >= 300) {
                    throw new IOException("HTTP " + status);
                }
                String type = connection.getContentType();
                String disposition =
                        connection.getHeaderField("Content-Disposition");
                // An HTML response not marked as attachment, such as a sign-in page after the
                // session lapsed, counts as a failure instead of being saved as the file.
                if (type != null
                        && type.toLowerCase(Locale.ROOT)
                                .startsWith("text/html")
                        && (disposition == null
                        || !disposition.toLowerCase(Locale.ROOT)
                                .contains("attachment"))) {
                    throw new IOException("Login page, not attachment");
                }
                // Mode "wt" truncates the destination so no old bytes remain past the new end;
                // both streams close on exit, even after an error.
                try (InputStream in = connection.getInputStream();
                     OutputStream out = activity.getContentResolver()
                             .openOutputStream(destination, "wt")) {
                    if (out == null) {
                        throw new IOException("No destination");
                    }
                    byte[] buffer = new byte[32 * 1024];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
                message("Descarga guardada.");
                return;
            }
            throw new IOException("Too many redirects");
        } catch (Exception ignored) {
            message("No se pudo completar la descarga. Revisá la conexión y tu sesión, y volvé a intentar.");
        } finally {
            // Only the last connection can still be open here; redirect hops were disconnected and
            // nulled in the loop.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Only clears the fields; a later result then finds no URL and returns without downloading.
     */
    void cancel() {
        pendingUrl = null;
        pendingAgent = null;
    }

    /**
     * Callable from the worker thread: the toast is posted to the UI thread and skipped once the
     * activity is destroyed.
     */
    private void message(String text) {
        activity.runOnUiThread(() -> {
            if (!activity.isDestroyed()) {
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
