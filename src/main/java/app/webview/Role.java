/*
 * Maps each role to its tabs in bar order; every role lists at least one, which MainActivity's
 * first selection needs.
 */
package app.webview;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// Role from the page's role meta tag, with the tabs it shows, in order
public enum Role {
    UNKNOWN(Tab.START),
    CUSTOMER(Tab.START, Tab.MESSAGES),
    STAFF(Tab.OFFICE, Tab.CALENDAR, Tab.MESSAGES);

    public final List<Tab> tabs;
    Role(Tab... tabs) { this.tabs = Collections.unmodifiableList(Arrays.asList(tabs)); }
}
