/*
 * Holds the one origin whose host UrlPolicy treats as internal.
 */
package com.prisato.app;

public final class AppConfig {
    public static final String ORIGIN = "https://appnova.example";

    private AppConfig() {
    }
}
