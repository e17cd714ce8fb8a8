/*
 * Opens a finished DownloadManager download in a viewer app. Each instance waits for one download
 * id and unregisters itself from the activity on the matching broadcast. It then resolves the
 * file's URI and MIME type from the manager.
 */
package app.webview;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.djleonov.luft.MainActivity;

// Öffnet die fertige Datei aus dem DownloadManager
public final class DownloadReceiver extends BroadcastReceiver {
    public final long downloadId;
    public final MainActivity activity;
    public final DownloadManager manager;
    public final String mimeType;
    public final String fileName;

    public DownloadReceiver(long downloadId, MainActivity activity, DownloadManager manager,
                     String mimeType, String fileName) {
        this.downloadId = downloadId;
        this.activity = activity;
        this.manager = manager;
        this.mimeType = mimeType;
        this.fileName = fileName;
    }

    @Override
    public void onReceive(Context c, Intent i) {
        // The completion broadcast fires for every download, so other ids are ignored; -1 covers a
        // missing extra.
        if (i.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) != downloadId) return;
        // Unregistering before any other check makes the receiver one-shot, even when the file
        // turns out to be missing.
        activity.unregisterReceiver(this);
        Uri uri = manager.getUriForDownloadedFile(downloadId);
        if (uri == null) {
            Toast.makeText(activity, "Datei konnte nicht geladen werden.", Toast.LENGTH_LONG).show();
            return;
        }
        String mime = manager.getMimeTypeForDownloadedFile(downloadId);
        // The manager's MIME type wins; the type known when the download started is only the
        // fallback.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime != null ? mime : mimeType)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(view);
        } catch (ActivityNotFoundException e) {
            // When no app can view the file, the user is only told its name.
            Toast.makeText(activity, "Gespeichert unter „Downloads“: " + fileName, Toast.LENGTH_LONG).show();
        }
    }
}
