/*
 * Tracks one tab's page loads and routes its navigation. A load start clears the failure flag and
 * publishes the path; a clean finish resets the retry state, flushes cookies and reads the page's
 * role meta tag into RoleCallback. Network and 5xx errors on the main frame get one silent retry
 * before an error message is published on the tab. Taps on links to the app host may switch to
 * another tab instead of loading here.
 */
package app.webview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewFeature;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;

public final class PageClient extends WebViewClient {
    public final TabHolder tab;
    public PageClient(TabHolder tab) { this.tab = tab; }

    @Override
    public void onPageStarted(WebView v, String url, Bitmap f) {
        tab.failed = false;
        // Pfad pro Tab publizieren
        String p = Uri.parse(url).getPath();
        tab.currentPath.setValue(p != null ? p : "");
        // Native-Bridge setzen, wenn Document-Start-Skripte nicht unterstützt werden
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // Without document-start scripts, TabHolder cannot install the bridge once, so it is
            // injected here on every page start.
            v.evaluateJavascript(TabHolder.BRIDGE_JS, null);
        }
    }

    @Override
    public void onPageFinished(WebView v, String url) {
        tab.swipeRefresh.setRefreshing(false);
        // onPageFinished also fires after a failed load; returning early keeps the error message
        // and counters for the retry logic.
        if (tab.failed) return;
        // Reached only for a clean load. After the resets, the meta lookup returns the tag's
        // content or an empty string, JSON-encoded, to RoleCallback.
        tab.errorMessage.setValue(null);
        tab.errorCount = 0;
        tab.retried = false;
        tab.loadStartTime = System.currentTimeMillis();

        // Cookies auf die Platte schreiben
        CookieManager.getInstance().flush();
        // Rollen-Meta auslesen
        v.evaluateJavascript(
                "(document.querySelector('meta[name=luft-role]')||{}).content||''",
                new RoleCallback(tab));
    }

    @Override
    public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
        // Nur Main-Frame. ERR_ABORTED (-1) ist kein echter Fehler
        if (!req.isForMainFrame()) return;
        if (err.getErrorCode() == ERROR_UNKNOWN
                && err.getDescription() != null
                && err.getDescription().toString().contains("ABORTED")) return;
        tab.failed = true;
        if (!tab.retried) {           // ein stiller Retry
            tab.retried = true;
            // The reload runs only if no later page start has cleared failed in the meantime.
            // retried stays set until a clean finish, so a second error shows the message.
            tab.handler.postDelayed(() -> { if (tab.failed) tab.webView.reload(); }, 400);
            return;
        }
        tab.swipeRefresh.setRefreshing(false);
        tab.activity.resumeApp();
        tab.errorMessage.setValue("Bitte prüfen Sie Ihre Internetverbindung.");
    }

    @Override
    public void onReceivedHttpError(WebView v, WebResourceRequest req, WebResourceResponse resp) {
        if (!req.isForMainFrame() || resp.getStatusCode() < 500) return;
        tab.failed = true;
        // Example: a first 503 only reloads the URL after 1.5 s; a second 503 before a clean
        // finish shows "(Fehler 503 · /path)". A clean finish or refresh resets the count.
        if (++tab.errorCount == 1) {             // erster 5xx: ein stiller Retry
            tab.handler.postDelayed(() -> v.loadUrl(req.getUrl().toString()), 1500);
            return;
        }
        String msg = "Der Server antwortet gerade nicht. Bitte versuchen Sie es gleich noch einmal.\n"
                + "(Fehler " + resp.getStatusCode() + " · " + req.getUrl().getPath() + ")";
        tab.swipeRefresh.setRefreshing(false);
        tab.activity.resumeApp();
        tab.errorMessage.setValue(msg);
    }

    @Override
    public void doUpdateVisitedHistory(WebView v, String url, boolean isReload) {
        String p = Uri.parse(url).getPath();   // Pfad ebenfalls publizieren
        tab.currentPath.setValue(p != null ? p : "");
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
        // The listed schemes leave the WebView, and a null scheme matches none. Returning true
        // even when no app handles the link keeps the WebView from loading it itself.
        Uri url = req.getUrl();
        // tel:, mailto:, sms:, geo: und intent: an das System
        if (new LinkedHashSet<>(Arrays.asList("tel", "mailto", "sms", "geo", "intent")).contains(url.getScheme())) {
            try {
                v.getContext().startActivity(
                        new Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException ignored) { /* keine App dafür */ }
            return true;
        }
        // Links auf das eigene Backend im passenden Tab öffnen (nur bei echter Nutzeraktion)
        if (req.isForMainFrame() && !req.isRedirect()
                && AppConfig.HOST.equals(url.getHost()) && req.hasGesture()) {
            Tab target = TabFinder.findTabForUrl(url, tab.activity.getTabsForRole());
            if (target != null && target != tab.tab) {
                tab.activity.selectTab(target);
                WebView wv = tab.activity.getTabView(target).webView;
                // Selben Inhalt nicht sinnlos neu laden
                String cur = wv.getUrl() != null ? Uri.parse(wv.getUrl()).getPath() : null;
                // Example: with target path "/a", a tap on "/a" while that tab already shows "/a"
                // only switches tabs. "/a/7", or a tab showing another page, loads the URL.
                if (!Objects.equals(url.getPath(), target.path) || !Objects.equals(cur, target.path)) {
                    wv.loadUrl(url.toString());
                }
                return true;
            }
        }
        return false; // let the WebView load it
    }
}
