/*
 * Applies the role named by the page's meta tag. The JS result is unquoted and matched against
 * Role names. When it names a known role other than the current one, the activity switches role,
 * makes sure the role's first tab shows its start URL, selects it and loads the other tabs of that
 * role. The app is resumed whether or not anything changed.
 */
package app.webview;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.djleonov.luft.MainActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class RoleCallback implements ValueCallback<String> {
    public final TabHolder tab;
    public RoleCallback(TabHolder tab) { this.tab = tab; }
    @Override public void onReceiveValue(String raw) {
        // Strip the quotes around the returned JS string
        int start = 0;
        int end = raw.length() - 1;
        while (start <= end && raw.charAt(start) == '"') start++;
        while (end >= start && raw.charAt(end) == '"') end--;
        // Example: the raw result "\"admin\"" becomes ADMIN; an empty meta gives "\"\"", then "",
        // which matches no role.
        String r = raw.substring(start, end + 1).toUpperCase(Locale.ROOT);
        Role role = null;
        for (Role v : Role.values()) {
            if (v.name().equals(r)) { role = v; break; }
        }
        MainActivity activity = tab.activity;
        if (role != null && role != Role.UNKNOWN && role != activity.currentRole()) {
            activity.roleState.setValue(role);
            Tab first = activity.getTabsForRole().get(0);
            TabHolder firstHolder = activity.getTabView(first);
            WebView wv = firstHolder.webView;
            String url = wv.getUrl();
            // The shown page is matched exactly against all tabs, so a URL with a query or a
            // subpage counts as not showing the first tab and triggers a load.
            Tab shown = url != null ? TabFinder.findTabByUri(Uri.parse(url), Arrays.asList(Tab.values())) : null;
            if (shown != first) {
                firstHolder.started = true;
                wv.loadUrl(firstHolder.tab.url());
            }
            activity.selectedTab.setValue(first);
            List<Tab> others = activity.getTabsForRole().subList(1, activity.getTabsForRole().size());
            for (Tab other : others) {
                TabHolder holder = activity.tabViews.get(other);
                if (holder != null) {
                    holder.started = true;
                    holder.webView.loadUrl(holder.tab.url());
                }
            }
            // Stagger the other tabs
            int index = 0;
            for (Tab other : others) {
                activity.stack.postDelayed(() -> activity.getTabView(other).loadOnce(), index * 700L + 800L);
                index++;
            }
        }
        tab.activity.resumeApp();
    }
}
