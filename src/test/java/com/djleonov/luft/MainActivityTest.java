/*
 * Drives a real MainActivity under Robolectric. The tests call the WebView client, chrome client,
 * bridge and download listener the way the WebView would, then check views, loaded URLs, started
 * intents and notifications through shadows. Helpers simulate page loads, taps and chooser
 * results. idle advances the main looper so that posted and delayed work runs. Static shadow
 * switches turned on in a test are turned off again before it ends.
 */
package com.djleonov.luft;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.net.Uri;
import android.os.Looper;
import android.provider.*;
import android.util.Pair;
import android.view.*;
import android.webkit.*;
import android.widget.TextView;

import app.webview.JsBridge;
import app.webview.Tab;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

// Each job, run from MainActivity as the launcher starts it
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Every simulated page load and role answer goes through Start, the first tab shown.
     */
    private final Tab start = Tab.START;
    private MainActivity activity;
    /**
     * Each file chooser result in order; null means the page received a cancel.
     */
    private final List<Uri[]> picked = new ArrayList<>();

    @Before
    public void startApp() {
        // setup runs create, start and resume, so the observers have already shown Start.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * getTabView creates a holder if needed, so these helpers can also open a tab.
     */
    private WebView view(Tab tab) { return activity.getTabView(tab).webView; }
    private ShadowWebView web(Tab tab) { return shadowOf(view(tab)); }
    private WebViewClient client(Tab tab) { return web(tab).getWebViewClient(); }
    /**
     * Advances the main looper clock so that runnables due within ms run.
     */
    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
    private String label(int i) { return ((TextView) activity.tabBar.getChildAt(i)).getText().toString(); }

    /**
     * Simulates a finished Start page. The last evaluated script's callback gets the role as a
     * JSON string literal, hence the quotes. An empty string leaves the role unknown.
     */
    private void finishPage(String role) {
        client(start).onPageStarted(view(start), start.url(), null);
        client(start).onPageFinished(view(start), start.url());
        web(start).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + role + "\"");
    }

    /**
     * A main-frame GET that is not a redirect; gesture decides whether it counts as a user tap.
     */
    private static WebResourceRequest request(String url, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * True means the client handled the URL itself; false leaves the load to the tapped view.
     */
    private boolean tap(Tab from, String url) {
        return client(from).shouldOverrideUrlLoading(view(from), request(url, true));
    }

    @Test
    public void startLoadsStartTabInjectsBridgeAndShowsStackAfterFirstPage() {
        // Loaded through the Start selection made in onCreate.
        assertEquals("https://www.service.example/", web(start).getLastLoadedUrl());
        assertTrue(view(start).getSettings().getUserAgentString().endsWith(" LUFTApp/1.0 LUFTAndroid/1.0"));
        client(start).onPageStarted(view(start), start.url(), null);
        assertTrue(web(start).getLastEvaluatedJavascript().contains("LUFTAndroid.post"));
        // The stack stays hidden after onPageStarted until a page finishes.
        assertEquals(View.INVISIBLE, activity.stack.getVisibility());
        finishPage("");
        assertEquals(View.VISIBLE, activity.stack.getVisibility());
        assertEquals("Start", label(0));
    }

    @Test
    public void staffRoleSwitchesTabsAndStaggersTheOthers() {
        // An unrecognised role keeps the single Start button.
        finishPage("admin");
        assertEquals(1, activity.tabBar.getChildCount());
        finishPage("staff");
        // Buttons follow STAFF's list order, and its first tab becomes selected.
        assertEquals("Büro Kalender Nachrichten", label(0) + " " + label(1) + " " + label(2));
        assertEquals(Tab.OFFICE, activity.selectedTab.getValue());
        assertEquals(Tab.OFFICE.url(), web(Tab.OFFICE).getLastLoadedUrl());
        // The other tabs load later. Calendar is expected by 800 ms, while Messages has no holder
        // yet and loads only by 1500 ms.
        idle(800);
        assertEquals(Tab.CALENDAR.url(), web(Tab.CALENDAR).getLastLoadedUrl());
        assertFalse(activity.tabViews.containsKey(Tab.MESSAGES));
        idle(700);
        assertEquals(Tab.MESSAGES.url(), web(Tab.MESSAGES).getLastLoadedUrl());
    }

    @Test
    public void tabButtonShowsOnlyItsTabAndBackGoesBackOnlyBelowTheTabPath() {
        finishPage("customer");
        // Child 1 is the Messages button for CUSTOMER.
        activity.tabBar.getChildAt(1).performClick();
        assertEquals(View.GONE, activity.getTabView(start).swipeRefresh.getVisibility());
        assertEquals(Tab.MESSAGES.url(), web(Tab.MESSAGES).getLastLoadedUrl());
        web(Tab.MESSAGES).setCanGoBack(true);
        // Reporting a page below /messages updates the tab's current path, which back handling
        // compares.
        client(Tab.MESSAGES).doUpdateVisitedHistory(null, Tab.MESSAGES.url() + "/7", false);
        activity.onBackPressed();
        assertEquals(1, web(Tab.MESSAGES).getGoBackInvocations());
        client(Tab.MESSAGES).doUpdateVisitedHistory(null, Tab.MESSAGES.url(), false);
        assertFalse(activity.isFinishing());
        // At the tab root, back falls through to the default and finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backendLinksOpenInTheirTabAndOtherSchemesGoToTheSystem() {
        finishPage("staff");
        // A backend link for another tab loads in that tab, not in the tapped view.
        assertTrue(tap(Tab.OFFICE, Tab.MESSAGES.url() + "/7"));
        assertEquals(Tab.MESSAGES.url() + "/7", web(Tab.MESSAGES).getLastLoadedUrl());
        assertTrue(tap(Tab.MESSAGES, Tab.OFFICE.url()));
        assertEquals(Tab.OFFICE, activity.selectedTab.getValue());
        // The query keeps the Start URL from matching a tab, so the tapped view loads it.
        assertFalse(tap(Tab.OFFICE, start.url() + "?q=1"));
        assertFalse(tap(Tab.OFFICE, "https://other.example/messages"));
        // Without a gesture, even a tab URL stays in the current view.
        assertFalse(client(Tab.OFFICE).shouldOverrideUrlLoading(view(Tab.OFFICE), request(Tab.MESSAGES.url(), false)));
        // Non-web schemes go to the system as an activity intent.
        assertTrue(tap(Tab.OFFICE, "tel:+491234"));
        assertEquals("tel:+491234", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void errorsRetryOnceThenShowTheirMessageUntilRetriedOrFinished() {
        WebResourceRequest req = request(start.url(), false);
        WebResourceError offline = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // The first failure is retried after a delay, and the panel stays hidden.
        client(start).onReceivedError(view(start), req, offline);
        idle(400);
        assertEquals(View.GONE, activity.errorPanel.getVisibility());
        // A second failure shows the message and reveals the stack even without a finished page.
        client(start).onReceivedError(view(start), req, offline);
        assertEquals(View.VISIBLE, activity.stack.getVisibility());
        assertEquals("Bitte prüfen Sie Ihre Internetverbindung.", activity.errorText.getText().toString());
        activity.errorPanel.getChildAt(1).performClick();
        assertEquals(View.GONE, activity.errorPanel.getVisibility());
        // One automatic retry plus the button click.
        assertEquals(2, web(start).getReloadInvocations());

        req = request(Tab.OFFICE.url(), false);
        WebResourceResponse down = new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", Map.of(), null);
        // A 503 for the Office URL in Start's view is retried by loading that same URL in Start.
        client(start).onReceivedHttpError(view(start), req, down);
        idle(1500);
        assertEquals(Tab.OFFICE.url(), web(start).getLastLoadedUrl());
        assertEquals(View.GONE, activity.errorPanel.getVisibility());
        client(start).onReceivedHttpError(view(start), req, down);
        assertTrue(activity.errorText.getText().toString().endsWith("(Fehler 503 · /office)"));
        // A finished page clears the error.
        finishPage("");
        assertEquals(View.GONE, activity.errorPanel.getVisibility());
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)   // the spinner's animation ends only when drawn
    public void pullToRefreshReloadsThePage() {
        ShadowView.setUseRealViewAnimations(true);
        ShadowView.setUseRealDrawTraversals(true);
        finishPage("");
        // The drag runs from y 100 to 1600 in steps of 150: DOWN at 100, MOVE through 1450, UP at
        // 1600.
        for (int y = 100; y <= 1600; y += 150) {
            int action = y == 100 ? MotionEvent.ACTION_DOWN : y < 1600 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            activity.getTabView(start).swipeRefresh.dispatchTouchEvent(MotionEvent.obtain(0, y, action, 100, y, 0));
        }
        idle(1000);
        // These switches are static and would carry into later tests.
        ShadowView.setUseRealViewAnimations(false);
        ShadowView.setUseRealDrawTraversals(false);
        assertEquals(1, web(start).getReloadInvocations());
    }

    @Test
    public void alertAndConfirmAnswerThePage() {
        boolean[] confirmed = {false};
        // The receiver records the result that the positive button confirms.
        web(start).getWebChromeClient().onJsAlert(view(start), "", "Gespeichert", new JsResult(r -> confirmed[0] = r.getResult()));
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Gespeichert", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JsResult answer = new JsResult(r -> fail());
        web(start).getWebChromeClient().onJsConfirm(view(start), "", "Löschen?", answer);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Abbrechen", confirm.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the posted button handling before the results are read.
        idle(0);
        assertTrue(confirmed[0]);
        assertTrue(shadowOf(answer).wasCancelled());   // Robolectric records cancel(), runs nothing
    }

    // What BRIDGE_JS does for a page's postMessage
    private void postMessage(String name, String value) {
        ((JsBridge) web(start).getJavascriptInterface("LUFTAndroid")).post(name, value);
        // post defers its work with webView.post, so the looper must run before asserting.
        idle(0);
    }

    @Test
    public void bridgeHapticClicksAndDingPlaysATone() {
        postMessage("haptic", "");
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, web(start).lastHapticFeedbackPerformed());
        postMessage("ding", "");
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void bridgeBadgeShowsTheCountAndZeroRemovesIt() {
        // Requested during start-up on API 33 and later.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        ShadowNotificationManager nm = shadowOf(activity.getSystemService(NotificationManager.class));
        postMessage("badge", "3");
        // The unparseable count is ignored, so the notification from "3" remains.
        postMessage("badge", "drei");
        assertEquals(3, nm.getAllNotifications().get(0).number);
        postMessage("badge", "0");
        // Zero cancels the badge id, leaving no notifications.
        assertEquals(0, nm.size());
    }

    @Test
    public void bridgeCalendarOpensANewEventFilledInAndIgnoresBadValues() {
        // Drops activities started during setup, so only the calendar intent is seen.
        shadowOf(activity).clearNextStartedActivities();
        postMessage("calendar", "{\"title\":\"Beratung\",\"start\":\"2026-12-20T10:00:00+01:00\","
                + "\"end\":\"2026-12-20T11:00:00Z\",\"location\":\"Büro 2\"}");
        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
        assertEquals("Beratung", insert.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Büro 2", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        // The +01:00 offset is removed, so the begin extra is the UTC epoch millis for 09:00.
        assertEquals(1797757200000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // Cut-off JSON and an unparseable start are both caught, so no activity starts.
        postMessage("calendar", "{\"title\":");
        postMessage("calendar", "{\"start\":\"morgen\",\"end\":\"2026-12-20T11:00:00Z\"}");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // A page's file input; returns the chooser that MainActivity launched
    private ShadowActivity.IntentForResult choose(String accept) {
        // picked::add is the callback, so each delivered result lands in picked.
        web(start).getWebChromeClient().onShowFileChooser(view(start), picked::add, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[]{accept}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void answer(ShadowActivity.IntentForResult chooser, int resultCode, Intent data) {
        // Goes to the launcher registered in onCreate, which calls onFileChosen.
        shadowOf(activity).receiveResult(chooser.intent, resultCode, data);
        idle(0);
    }

    // FileProvider caches its roots statically: the suite's one test that resolves one
    @Test
    public void uploadOffersTheCameraOrTheMimeTypesAndHandsTheResultToThePage() throws Exception {
        ShadowActivity.IntentForResult chooser = choose("image/*");
        // For image types the camera capture intent is offered first.
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A non-empty photo file lets a result with null data resolve to the photo.
        try (FileOutputStream out = new FileOutputStream(activity.photoFile)) {
            out.write(1);
        }
        answer(chooser, Activity.RESULT_OK, null);
        // The authority is the package name plus ".files".
        assertEquals("com.djleonov.luft.files", picked.get(0)[0].getAuthority());

        chooser = choose(".pdf,.txt");
        Intent content = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // Extensions in accept map to MIME types, and a non-image request offers no camera.
        assertArrayEquals(new String[]{"application/pdf", "text/plain"}, content.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertEquals(0, chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        Uri a = Uri.parse("content://docs/a.pdf");
        Uri b = Uri.parse("content://docs/b.pdf");
        answer(chooser, Activity.RESULT_OK, new Intent().setData(a));
        Intent several = new Intent();
        several.setClipData(new ClipData("Dateien", new String[]{"application/pdf"}, new ClipData.Item(a)));
        several.getClipData().addItem(new ClipData.Item(b));
        // ClipData wins over a single data URI, giving both picks in order.
        answer(choose(".pdf"), Activity.RESULT_OK, several);
        answer(choose(".pdf"), Activity.RESULT_CANCELED, null);
        assertArrayEquals(new Uri[]{a}, picked.get(1));
        assertArrayEquals(new Uri[]{a, b}, picked.get(2));
        assertNull(picked.get(3));
    }

    // Robolectric's download cursor has no media type column: the type stays unknown
    @Implements(DownloadManager.class)
    public static class DownloadManagerWithoutMediaType extends ShadowDownloadManager {
        @Implementation
        protected String getMimeTypeForDownloadedFile(long id) { return null; }
    }

    private void complete(long id) {
        // idle lets the receiver registered by FileDownloader handle the broadcast.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle(0);
    }

    @Test @Config(shadows = DownloadManagerWithoutMediaType.class)
    public void downloadIsEnqueuedAndOpenedWhenCompleteOrToastedWhenFailed() {
        String url = "https://www.service.example/files/42";
        CookieManager.getInstance().setCookie(url, "session=abc");
        ShadowDownloadManager dm = shadowOf(activity.getSystemService(DownloadManager.class));
        web(start).getDownloadListener().onDownloadStart(url, "Agent/1.0", "attachment; filename=\"Rechnung.pdf\"", "application/pdf", 9);
        ShadowDownloadManager.ShadowRequest request = shadowOf(dm.getRequest(0));
        assertEquals("application/pdf", request.getMimeType());
        // The cookie comes from CookieManager for that URL.
        assertTrue(request.getRequestHeaders().containsAll(List.of(Pair.create("Cookie", "session=abc"), Pair.create("User-Agent", "Agent/1.0"))));
        assertTrue(request.getDestination().getPath().endsWith("/Download/Rechnung.pdf"));

        shadowOf(activity).clearNextStartedActivities();
        // A completion for another id starts nothing.
        complete(99);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The first enqueued request has id 0 here.
        complete(0);
        assertEquals("application/pdf", shadowOf(activity).getNextStartedActivity().getType());
        // Only the one viewer intent was started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Without Content-Disposition, the name is guessed from the URL and mime type.
        web(start).getDownloadListener().onDownloadStart(url, "Agent/1.0", null, "application/pdf", 9);
        shadowOf(dm.getRequest(1)).setStatus(DownloadManager.STATUS_FAILED);
        // A failed download shows a toast instead of opening anything.
        complete(1);
        assertEquals("Datei konnte nicht geladen werden.", ShadowToast.getTextOfLatestToast());
    }
}
