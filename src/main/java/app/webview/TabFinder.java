/*
 * Maps a URL's path to a tab. findTabForUrl prefers a prefix match among the content tabs, then
 * falls back to findTabByUri's exact match.
 */
package app.webview;

import android.net.Uri;

import java.util.Iterator;
import java.util.List;

// Page→tab resolution
public final class TabFinder {

    /**
     * Finds the tab whose path equals the URL's path (empty path counts as "/").
     * URLs with a query match no tab.
     */
    public static Tab findTabByUri(Uri url, List<Tab> tabs) {
        Iterator<Tab> it = tabs.iterator();
        while (true) {
            if (!it.hasNext()) return null;
            Tab tab = it.next();
            String path = url.getPath();
            if (!tab.path.equals((path == null || path.length() == 0) ? "/" : path)) continue;
            if (url.getQuery() == null) return tab;
        }
    }

    public static Tab findTabForUrl(Uri url, List<Tab> tabs) {
        String path = url.getPath();
        if (path == null || path.length() == 0) path = "/";
        for (Tab tab : tabs) {
            // START and OFFICE are left out of the prefix pass and can only match exactly in the
            // fallback.
            if (tab == Tab.START || tab == Tab.OFFICE) continue;
            // Appending "/" makes "/a" match "/a/5" but not "/ab".
            if (path.equals(tab.path) || path.startsWith(tab.path.concat("/"))) {
                return tab;
            }
        }
        // No prefix match: fall back to the exact path match.
        return findTabByUri(url, tabs);
    }
}
