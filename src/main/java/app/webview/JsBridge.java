/*
 * Receives named messages from page script and acts on the device. post moves to the WebView's UI
 * thread and dispatches by name to a haptic click, a short beep, a badge notification or a
 * calendar insert screen, and unknown names do nothing. Badge and calendar parse their value and
 * drop input they cannot read, and the page gets no answer either way.
 */
package app.webview;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.provider.CalendarContract;
import android.view.HapticFeedbackConstants;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;

// The page's message handlers (see TabHolder.BRIDGE_JS), run on the UI thread
public final class JsBridge {
    /**
     * One fixed id, so each new count replaces the previous badge and cancel removes it.
     */
    private static final int BADGE_ID = 1;

    public final Context context;
    public final WebView webView;
    public JsBridge(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
    }

    @JavascriptInterface
    public void post(String name, String value) {
        // JavascriptInterface methods run on a WebView background thread, so the view and
        // notification work is posted to the UI thread.
        webView.post(() -> {
            if (name.equals("haptic")) webView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            if (name.equals("ding")) {
                // A new generator for each beep; releasing it after 300 ms lets the 150 ms tone
                // finish first.
                ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
                tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
                webView.postDelayed(tone::release, 300);
            }
            if (name.equals("badge")) badge(value);
            if (name.equals("calendar")) calendar(value);
        });
    }

    // App badge: a quiet notification carrying the count; 0 removes it
    private void badge(String value) {
        int count;
        try {
            // Unparseable text such as "drei" returns early and leaves the current badge as it is.
            count = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return;
        }
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (count <= 0) {
            nm.cancel(BADGE_ID);
            return;
        }
        // Creating a channel whose id already exists is allowed, so this runs for every positive
        // count.
        nm.createNotificationChannel(new NotificationChannel("badge", "Neue Nachrichten", NotificationManager.IMPORTANCE_LOW));
        nm.notify(BADGE_ID, new Notification.Builder(context, "badge")
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle("Neue Nachrichten: " + count)
                .setNumber(count)
                .build());
    }

    // The calendar's screen for a new event, with title, start, end (ISO-8601) and location filled in
    private void calendar(String value) {
        try {
            JSONObject e = new JSONObject(value);
            context.startActivity(new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.Events.TITLE, e.optString("title"))
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, millis(e.getString("start")))
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, millis(e.getString("end")))
                    .putExtra(CalendarContract.Events.EVENT_LOCATION, e.optString("location")));
        } catch (JSONException | DateTimeParseException | ActivityNotFoundException ignored) {
            // unlesbare JSON oder keine Kalender-App
        }
    }

    private static long millis(String iso) {
        // The text must carry an offset or Z: 10:00:00+01:00 becomes the UTC instant 09:00, while
        // text like "morgen" throws DateTimeParseException, which calendar catches.
        return OffsetDateTime.parse(iso).toInstant().toEpochMilli();
    }
}
