/*
 * Hands a WebView download to the system DownloadManager and ties the completion handling to that
 * one download. onDownloadStart derives a file name and copies the page's cookies and user agent
 * into the request. It then enqueues the request into the public Downloads folder. Finally it
 * registers a DownloadReceiver bound to the returned id, the mime type and the name, so only that
 * download's completion is acted on.
 */
package app.webview;

import android.app.DownloadManager;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import com.djleonov.luft.MainActivity;

// Hands the page's downloads to the DownloadManager; DownloadReceiver opens the file when done
public final class FileDownloader implements DownloadListener {
    public final MainActivity activity;
    public FileDownloader(MainActivity activity) { this.activity = activity; }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long length) {
        // Content-Disposition wins: "attachment; filename=\"Rechnung.pdf\"" gives Rechnung.pdf,
        // otherwise a name is built from the URL and mime type.
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
                .addRequestHeader("User-Agent", userAgent)
                .setMimeType(mimeType)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        // The returned id is what the receiver compares against completion broadcasts.
        long id = manager.enqueue(request);
        DownloadReceiver receiver = new DownloadReceiver(id, activity, manager, mimeType, fileName);
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The overload taking an export flag exists only from API 33.
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            activity.registerReceiver(receiver, filter);
        }
    }
}
