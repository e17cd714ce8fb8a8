/*
 * Single host name that every Tab URL is built from.
 */
package app.webview;

// Backend host that the tabs load and whose links open in the matching tab
public final class AppConfig {
    public static final String HOST = "www.service.example";
}
