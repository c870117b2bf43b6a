/*
 * Answers a WebView file input by launching Android's content picker and returning only content
 * URIs that fit the page's accept list. show rejects requests from non-internal pages or
 * unsupported modes, stores the callback and request details, and launches the chooser; result,
 * reached through REQUEST, filters the picked URIs and hands them to the stored callback. Each
 * stored callback is answered once, with null on rejection, cancellation or no usable file.
 */
package com.prisato.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

final class FilePicker {

    /**
     * Identifies this chooser's result; DocumentDownload uses 4812.
     */
    static final int REQUEST = 4811;

    private final Activity activity;
    /**
     * Callback of the open request; null when no picker is waiting.
     */
    private ValueCallback<Uri[]> pending;
    /**
     * Page that opened the picker; its URL is checked again in result, so if it has left the
     * internal site meanwhile no files are returned.
     */
    private WebView source;
    private String[] accept;
    private boolean multiple;

    FilePicker(Activity activity) {
        this.activity = activity;
    }

    boolean show(
            WebView web,
            ValueCallback<Uri[]> callback,
            WebChromeClient.FileChooserParams params
    ) {
        // Answers any earlier unfinished request with null first, so an old callback is never left
        // waiting.
        cancel();
        if (web == null
                || !UrlPolicy.isInternal(web.getUrl())
                || params == null
                || (params.getMode()
                != WebChromeClient.FileChooserParams.MODE_OPEN
                && params.getMode()
                != WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)) {
            // Returning true with a null answer reports the request as handled while giving it no
            // files.
            callback.onReceiveValue(null);
            return true;
        }
        pending = callback;
        source = web;
        accept = params.getAcceptTypes();
        multiple = params.getMode()
                == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
        try {
            // Starts from WebView's own intent for the accept types, turns it into an openable
            // GET_CONTENT request and sets multiple selection from the mode.
            Intent document = params.createIntent();
            document.setAction(Intent.ACTION_GET_CONTENT);
            document.addCategory(Intent.CATEGORY_OPENABLE);
            document.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            document.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
            Intent chooser = Intent.createChooser(
                    document,
                    "Elegí un archivo"
            );
            activity.startActivityForResult(chooser, REQUEST);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            cancel();
            Toast.makeText(activity,
                    "No se pudo abrir el selector de archivos de Android.",
                    Toast.LENGTH_LONG).show();
        }
        return true;
    }

    void result(int code, Intent data) {
        if (pending == null) return;
        Uri[] parsed = WebChromeClient.FileChooserParams
                .parseResult(code, data);
        // The standard parser reads only the single data URI; several picked files come as clip
        // data.
        ClipData clip = code == Activity.RESULT_OK && data != null ? data.getClipData() : null;
        // Clip data, when present, replaces the parsed array entirely.
        if (clip != null) {
            parsed = new Uri[clip.getItemCount()];
            for (int i = 0; i < parsed.length; i++) parsed[i] = clip.getItemAt(i).getUri();
        }
        ArrayList<Uri> granted = new ArrayList<>();
        if (source != null
                && UrlPolicy.isInternal(source.getUrl())
                && parsed != null) {
            // Caps the count at 16 in multiple mode and 1 otherwise, e.g. of 20 picked files only
            // the first 16 that pass the checks are kept.
            int maximum = multiple ? 16 : 1;
            for (Uri uri : parsed) {
                if (granted.size() >= maximum) break;
                // Skips nulls, non-content schemes, URIs without authority and duplicates.
                if (uri == null
                        || !ContentResolver.SCHEME_CONTENT
                                .equalsIgnoreCase(uri.getScheme())
                        || uri.getAuthority() == null
                        || granted.contains(uri)) {
                    continue;
                }
                try {
                    // The MIME type comes from the provider; if the query throws, only that URI is
                    // dropped.
                    String type = activity.getContentResolver().getType(uri);
                    if (accepts(type)) granted.add(uri);
                } catch (SecurityException | IllegalArgumentException ignored) {
                }
            }
        }
        // The callback is taken and state cleared before calling it, so a callback that opens a
        // new request finds a clean picker.
        ValueCallback<Uri[]> callback = pending;
        clear();
        // An empty result is reported as null, not as an empty array.
        callback.onReceiveValue(
                granted.isEmpty()
                        ? null
                        : granted.toArray(new Uri[0])
        );
    }

    private boolean accepts(String mime) {
        if (accept == null || accept.length == 0) return true;
        boolean constrained = false;
        for (String value : accept) {
            if (value == null) continue;
            for (String item : value.split(",")) {
                String type = item.trim().toLowerCase(Locale.ROOT);
                if (type.isEmpty() || "*/*".equals(type)) return true;
                constrained = true;
                if (type.startsWith(".")) {
                    type = MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension(type.substring(1));
                }
                if (type == null || mime == null) continue;
                String actual = mime.toLowerCase(Locale.ROOT);
                if (type.equals(actual)
                        || type.endsWith("/*")
                                && actual.startsWith(
                                        type.substring(0, type.length() - 1)
                                )) {
                    return true;
                }
            }
        }
        return !constrained;
    }

    /**
     * Clears state first, then answers any waiting callback with null.
     */
    void cancel() {
        ValueCallback<Uri[]> callback = pending;
        clear();
        if (callback != null) callback.onReceiveValue(null);
    }

    private void clear() {
        pending = null;
        source = null;
        accept = null;
        multiple = false;
    }
}
