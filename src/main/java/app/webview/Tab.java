/*
 * Each tab's root path and bar label; url() prepends https and AppConfig.HOST, so START's url ends
 * in a slash.
 */
package app.webview;

public enum Tab {
    START("/", "Start"),
    MESSAGES("/messages", "Nachrichten"),
    OFFICE("/office", "Büro"),
    CALENDAR("/office/calendar", "Kalender");

    public final String path;
    public final String label;
    Tab(String path, String label) { this.path = path; this.label = label; }

    public String url() { return "https://" + AppConfig.HOST + path; }
}
