/*
 * Checks how TabFinder.findTabForUrl maps URLs on the fixed host to one of a role's tabs. Deeper
 * paths match a tab only at a segment boundary, and Start and Office match only exactly.
 */
package app.webview;

import static org.junit.Assert.*;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TabFinderTest {
    private static Tab find(String path, Role role) {
        return TabFinder.findTabForUrl(Uri.parse("https://www.service.example" + path), role.tabs);
    }

    @Test
    public void pathsBelowATabOpenItButStartAndOfficeOnlyMatchExactly() {
        assertEquals(Tab.MESSAGES, find("/messages/7?read=1", Role.STAFF));
        assertEquals(Tab.CALENDAR, find("/office/calendar/3", Role.STAFF));
        assertEquals(Tab.OFFICE, find("/office", Role.STAFF));
        assertNull(find("/office/reports", Role.STAFF));
        assertNull(find("/messagesarchive", Role.STAFF));
        // UNKNOWN lists only Start, so a Messages URL finds nothing.
        assertNull(find("/messages", Role.UNKNOWN));
    }

    @Test
    public void emptyPathIsStartAndAQueryMatchesNoTabExactly() {
        assertEquals(Tab.START, find("", Role.CUSTOMER));
        // The query keeps "/" from matching Start exactly.
        assertNull(find("/?q=1", Role.CUSTOMER));
    }
}
