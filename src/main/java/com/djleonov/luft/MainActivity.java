/*
 * Shows one WebView holder per tab and switches between them. onCreate builds a stack of tab views
 * under an error panel, with the tab bar below, and wires two LiveData values. roleState rebuilds
 * the bar, and selectedTab shows that tab's holder, which getTabView creates lazily and adds to
 * the stack. Each holder's errorMessage drives the shared panel, but only the selected tab's
 * message is shown. onFileChosen hands chooser results to whatever fileCallback holds at that
 * moment, then clears it and photoFile.
 */
package com.djleonov.luft;

import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.lifecycle.MutableLiveData;

import app.webview.Role;
import app.webview.Tab;
import app.webview.TabHolder;

import java.io.File;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

// The shell: one TabHolder per tab in a stack, a tab bar for the role's tabs, and an error panel
public class MainActivity extends ComponentActivity {
    /**
     * Starts as UNKNOWN, so the first tab bar and the first selection contain Start alone.
     */
    public final MutableLiveData<Role> roleState = new MutableLiveData<>(Role.UNKNOWN);
    public final MutableLiveData<Tab> selectedTab = new MutableLiveData<>();
    /**
     * Holds only tabs opened so far; iteration follows Tab declaration order.
     */
    public final Map<Tab, TabHolder> tabViews = new EnumMap<>(Tab.class);
    public FrameLayout stack;
    public ValueCallback<Uri[]> fileCallback;
    public File photoFile;
    public ActivityResultLauncher<Intent> fileChooserLauncher;
    LinearLayout tabBar, errorPanel;
    TextView errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result API requires registration before the activity is started, hence here in
        // onCreate.
        fileChooserLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), this::onFileChosen);
        if (Build.VERSION.SDK_INT >= 33) {
            // The runtime notification permission exists from API 33; the badge notification needs
            // it there.
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
        stack = new FrameLayout(this);
        stack.setVisibility(View.INVISIBLE);   // until the first page has finished or failed
        errorText = new TextView(this);
        Button retry = new Button(this);
        retry.setText("Erneut versuchen");
        // Retries whichever tab is selected at the time of the click.
        retry.setOnClickListener(v -> getTabView(selectedTab.getValue()).refresh());
        errorPanel = new LinearLayout(this);
        errorPanel.setOrientation(LinearLayout.VERTICAL);
        errorPanel.setBackgroundColor(0xFFFAF7F2);
        errorPanel.addView(errorText);
        errorPanel.addView(retry);
        FrameLayout content = new FrameLayout(this);
        content.addView(stack);
        content.addView(errorPanel);
        tabBar = new LinearLayout(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 gives the content all the height the tab bar leaves.
        root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(tabBar);
        setContentView(root);

        // LiveData delivers to these observers once the activity is started, so the UNKNOWN bar
        // and the Start selection appear then.
        roleState.observe(this, role -> showTabBar());
        selectedTab.observe(this, this::showTab);
        selectTab(getTabsForRole().get(0));
    }

    public Role currentRole() { return roleState.getValue(); }

    public List<Tab> getTabsForRole() { return currentRole().tabs; }

    public void selectTab(Tab tab) { selectedTab.setValue(tab); }

    public TabHolder getTabView(Tab tab) {
        TabHolder holder = tabViews.get(tab);
        if (holder == null) {
            holder = new TabHolder(tab, this, this);
            tabViews.put(tab, holder);
            // A tab's view joins the stack on first use; showTab then decides its visibility.
            stack.addView(holder.swipeRefresh);
            // Any tab's error change re-evaluates the panel, which still reads only the selected
            // tab.
            holder.errorMessage.observe(this, m -> showError());
        }
        return holder;
    }

    public void resumeApp() { stack.setVisibility(View.VISIBLE); }

    private void showTabBar() {
        tabBar.removeAllViews();
        for (Tab tab : getTabsForRole()) {
            Button button = new Button(this);
            button.setText(tab.label);
            button.setOnClickListener(v -> selectTab(tab));
            tabBar.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    private void showTab(Tab tab) {
        TabHolder shown = getTabView(tab);
        for (TabHolder holder : tabViews.values()) {
            // GONE keeps hidden tabs out of the layout while their pages stay loaded.
            holder.swipeRefresh.setVisibility(holder == shown ? View.VISIBLE : View.GONE);
        }
        showError();
        shown.loadOnce();
    }

    private void showError() {
        TabHolder shown = tabViews.get(selectedTab.getValue());
        // No holder or a null message hides the panel.
        String message = shown != null ? shown.errorMessage.getValue() : null;
        errorText.setText(message);
        errorPanel.setVisibility(message != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Prefers several picks from ClipData, then a single data URI, then a non-empty camera photo
     * served through FileProvider; a cancel or nothing usable delivers null.
     */
    private void onFileChosen(ActivityResult result) {
        Uri[] uris = null;
        Intent data = result.getData();
        if (result.getResultCode() == RESULT_OK) {
            ClipData clip = data != null ? data.getClipData() : null;
            if (clip != null) {
                uris = new Uri[clip.getItemCount()];
                for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
            } else if (data != null && data.getData() != null) {
                uris = new Uri[]{data.getData()};
            } else if (photoFile != null && photoFile.length() > 0) {
                uris = new Uri[]{FileProvider.getUriForFile(this, getPackageName() + ".files", photoFile)};
            }
        }
        if (fileCallback != null) fileCallback.onReceiveValue(uris);
        // Clearing both keeps a later result from reaching an old callback or reusing an old
        // photo.
        fileCallback = null;
        photoFile = null;
    }

    @Override
    public void onBackPressed() {
        TabHolder shown = tabViews.get(selectedTab.getValue());
        // Navigates back inside the page only while the tab is below its own root path and has
        // history; otherwise the default handling finishes the activity.
        if (shown != null && !shown.tab.path.equals(shown.currentPath.getValue()) && shown.webView.canGoBack()) {
            shown.webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
