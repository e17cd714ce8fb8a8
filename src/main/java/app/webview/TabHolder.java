/*
 * Builds and owns one tab's WebView inside a pull-to-refresh layout, together with the state its
 * PageClient and ChromeClient update: load flags, retry counters, and LiveData for the error text
 * and current path. The WebView gets JavaScript, DOM storage, cookies, a JS bridge and a download
 * listener. The tab's URL is loaded lazily by loadOnce, and refresh clears the error before
 * reloading.
 */
package app.webview;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.lifecycle.MutableLiveData;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.djleonov.luft.MainActivity;

import java.util.Collections;
import java.util.Set;

// One tab's WebView + swipe refresh + error state.
public final class TabHolder {
    // Maps window.webkit.messageHandlers onto the LUFTAndroid bridge
    static final String BRIDGE_JS = "(function(){if(window.webkit&&window.webkit.messageHandlers)return;var h={};\n[\"haptic\",\"ding\",\"badge\",\"calendar\"].forEach(function(n){h[n]={postMessage:function(v){LUFTAndroid.post(n,typeof v===\"string\"?v:JSON.stringify(v));}};});\nwindow.webkit={messageHandlers:h};})();";

    public final Tab tab;
    public final MainActivity activity;
    /**
     * Set by loadOnce and by role switches that load the tab directly; once set, loadOnce does
     * nothing.
     */
    public boolean started;
    public boolean failed;          // the current load ended in error
    public boolean retried;         // the error has already had its silent retry
    public int  errorCount;         // 5xx error count (second 5xx shows the error)
    public long loadStartTime;
    public final WebView webView;
    public final SwipeRefreshLayout swipeRefresh;
    public final MutableLiveData<String> errorMessage = new MutableLiveData<>(null);
    public final MutableLiveData<String> currentPath = new MutableLiveData<>("");  // current path of this tab
    public final Handler handler = new Handler(Looper.getMainLooper());

    public TabHolder(Tab tab, MainActivity activity, MainActivity context) {
        this.tab = tab;
        this.activity = activity;

        webView = new WebView(context);
        swipeRefresh = new SwipeRefreshLayout(context);
        swipeRefresh.addView(webView);
        swipeRefresh.setColorSchemeColors(0xFF8C6A35);
        swipeRefresh.setOnRefreshListener(() -> {
            currentPath.setValue("");
            webView.reload();
        });
        // Pull-to-refresh only when the page is scrolled to the top
        swipeRefresh.setOnChildScrollUpCallback((parent, child) -> webView.canScrollVertically(-1));

        webView.setBackgroundColor(0xFFFAF7F2);
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);   // media plays without a gesture
        s.setSupportZoom(false);                        // no zoom
        s.setBuiltInZoomControls(false);
        s.setUserAgentString(s.getUserAgentString() + " LUFTApp/1.0 LUFTAndroid/1.0");

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        webView.addJavascriptInterface(new JsBridge(context, webView), "LUFTAndroid");
        // BRIDGE_JS gives pages a webkit-style messageHandlers object with four handlers that
        // forward the name and a string payload to the bridge, JSON-encoding the payload if it is
        // not already a string; the script does nothing if messageHandlers already exists. It is
        // limited to the HTTPS origin of the app host.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            Set<String> origins = Collections.singleton("https://" + AppConfig.HOST);
            WebViewCompat.addDocumentStartJavaScript(webView, BRIDGE_JS, origins);
        }

        webView.setWebViewClient(new PageClient(this));
        webView.setWebChromeClient(new ChromeClient(this));
        webView.setDownloadListener(new FileDownloader(context));
    }

    public void loadOnce() {
        // Repeated calls load the tab's URL only once per holder.
        if (started) return;
        started = true;
        loadStartTime = System.currentTimeMillis();
        webView.loadUrl(tab.url());
    }

    public void refresh() {
        errorMessage.setValue(null);
        errorCount = 0;
        // A WebView that has never loaded has no URL; in that case the tab's start URL is loaded
        // rather than reloaded.
        if (webView.getUrl() == null) webView.loadUrl(tab.url()); else webView.reload();
    }
}
