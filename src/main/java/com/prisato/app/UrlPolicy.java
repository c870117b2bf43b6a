/*
 * Runs one chain of checks whose result the other classes use: BLOCKED refuses a download, and
 * isInternal gates cookies, file uploads and the ad test page.
 */
package com.prisato.app;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/** Classifies URLs as internal, external or blocked; only HTTPS on the default port passes. */
public final class UrlPolicy {

    public enum Destination {
        INTERNAL,
        EXTERNAL,
        BLOCKED
    }

    private UrlPolicy() {
    }

    public static Destination classify(String value) {
        // Null, empty and strings over 16,384 characters are refused before any parsing.
        if (value == null
                || value.length() == 0
                || value.length() > 16_384) {
            return Destination.BLOCKED;
        }
        for (int index = 0; index < value.length(); index++) {
            char c = value.charAt(index);
            if (c <= 0x20 || c == 0x7f || c == '\\') {
                return Destination.BLOCKED;
            }
        }
        try {
            URI uri = new URI(value);
            if (uri.isOpaque()
                    || !"https".equalsIgnoreCase(uri.getScheme())
                    || uri.getRawUserInfo() != null
                    || uri.getHost() == null) {
                return Destination.BLOCKED;
            }
            int port = uri.getPort();
            // -1 means no explicit port; an explicit 443 is also accepted.
            if (port != -1 && port != 443) return Destination.BLOCKED;
            // Only the host decides internal versus external, compared exactly, so subdomains of
            // the origin host count as external.
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            URI base = URI.create(AppConfig.ORIGIN);
            return host.equals(base.getHost())
                    ? Destination.INTERNAL
                    : Destination.EXTERNAL;
        } catch (URISyntaxException | IllegalArgumentException ignored) {
            return Destination.BLOCKED;
        }
    }

    public static boolean isInternal(String value) {
        return classify(value) == Destination.INTERNAL;
    }
}
