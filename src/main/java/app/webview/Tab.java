package app.webview;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum Tab {
    START("/", "Start"),
    MESSAGES("/messages", "Nachrichten"),
    OFFICE("/office", "Büro"),
    CALENDAR("/office/calendar", "Kalender");

    public static final List<Tab> entries = Collections.unmodifiableList(Arrays.asList(values()));

    public final String path;
    public final String label;
    Tab(String path, String label) { this.path = path; this.label = label; }

    public String url() { return "https://" + AppConfig.HOST + path; }
}
