/*
 * Supplies the tab's WebView with native alert and confirm dialogs and with a file picker that can
 * also offer the camera. onShowFileChooser stores the WebView's callback and an optional camera
 * target file on the shared activity. It then builds either a direct camera intent or a content
 * chooser and hands it to the activity's launcher. A launch failure answers the callback at once,
 * so the page is not left waiting.
 */
package app.webview;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.djleonov.luft.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public final class ChromeClient extends WebChromeClient {
    public final TabHolder tab;
    public ChromeClient(TabHolder tab) { this.tab = tab; }

    // Native JS dialogs
    @Override public boolean onJsAlert(WebView v, String url, String msg, JsResult r) {
        // Returning true claims the dialog, so the JsResult must then be resolved; dismissing by
        // back or an outside tap also confirms.
        new AlertDialog.Builder(tab.activity).setMessage(msg)
                .setPositiveButton("OK", (d, w) -> r.confirm())
                .setOnCancelListener(d -> r.confirm()).show();
        return true;
    }
    @Override public boolean onJsConfirm(WebView v, String url, String msg, JsResult r) {
        // The negative button and dismissal both cancel, which makes the page's confirm() return
        // false.
        new AlertDialog.Builder(tab.activity).setMessage(msg)
                .setNegativeButton("Abbrechen", (d, w) -> r.cancel())
                .setPositiveButton("OK", (d, w) -> r.confirm())
                .setOnCancelListener(d -> r.cancel()).show();
        return true;
    }

    // Camera + file picking
    @Override
    public boolean onShowFileChooser(WebView w, ValueCallback<Uri[]> cb, FileChooserParams params) {
        MainActivity activity = tab.activity;
        // Only one chooser can be pending: an older unanswered callback gets null, so its page
        // request completes before the new one replaces it.
        ValueCallback<Uri[]> prev = activity.fileCallback;
        if (prev != null) prev.onReceiveValue(null);
        activity.fileCallback = cb;

        boolean isImage = false;
        for (String t : params.getAcceptTypes()) {
            // An empty accept entry means any type, so it also enables the camera. The check sees
            // raw entries, so ".pdf,image/png" does not count as an image.
            if (t.isEmpty() || t.startsWith("image")) { isImage = true; break; }
        }
        File photo = null;
        if (isImage) {
            File dir = new File(activity.getCacheDir(), "camera");
            dir.mkdirs();
            photo = new File(dir, "foto-" + System.currentTimeMillis() + ".jpg");
        }
        activity.photoFile = photo;

        Intent camera = null;
        if (photo != null) {
            // The authority must match a FileProvider declared with this package name plus
            // ".files", or getUriForFile throws.
            camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT,
                            FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", photo))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        Intent chooser;
        if (params.isCaptureEnabled() && camera != null) {
            chooser = camera;
        } else {
            Intent content = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE);
            List<String> mimes = new ArrayList<>();   // MIME types
            for (String a : params.getAcceptTypes()) {
                for (String e : a.split(",")) {
                    String t = e.trim();
                    if (t.isEmpty()) continue;
                    // Extensions such as ".pdf" are turned into MIME types; unknown ones yield
                    // null and are dropped.
                    if (t.startsWith(".")) t = MimeTypeMap.getSingleton().getMimeTypeFromExtension(t.substring(1));
                    if (t != null) mimes.add(t);
                }
            }
            List<String> uniq = new ArrayList<>(new LinkedHashSet<>(mimes));
            content.setType(uniq.size() == 1 ? uniq.get(0) : "*/*");
            if (uniq.size() > 1) content.putExtra(Intent.EXTRA_MIME_TYPES, uniq.toArray(new String[0]));
            content.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
            chooser = Intent
                    .createChooser(content, isImage ? "Foto aufnehmen oder auswählen" : "Datei auswählen")
                    .putExtra(Intent.EXTRA_INITIAL_INTENTS, camera != null ? new Intent[]{camera} : new Intent[0]);
        }
        try {
            activity.fileChooserLauncher.launch(chooser);
        } catch (Exception e) {
            // Clearing the stored callback before answering null keeps it from being answered a
            // second time.
            activity.fileCallback = null;
            cb.onReceiveValue(null);
        }
        return true;
    }
}
