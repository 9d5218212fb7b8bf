package net.nortara.socks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Routes the screen between the loading view, login, main profile and a blocking gate, based on
 * the backend notice and the saved auth. Once forcedGate is set nothing in this class clears it,
 * and every show method returns early after that.
 */
public class MainActivity extends Activity {
    static final String UPDATE_CHANNEL_URL = "https://t.me/example_channel";
    private static final long HEALTH_POLL_MS = 15000L;

    private boolean mainVisible = false;
    private boolean loginVisible = false;
    private boolean offlineVisible = false;
    private boolean authorizedThisProcess = false;
    private boolean checking = false;
    private boolean firstRoute = true;
    private boolean forcedGate = false;
    private boolean entryAlertShown = false;
    private boolean activityResumed = false;
    private boolean resumeCheckPending = false;

    private String startupAlert = "";
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Periodically re-checks the backend for maintenance or required updates while the activity is in front.
    private final Runnable healthPoll = new Runnable() {
        @Override
        public void run() {
            // Until the first routing finishes (firstRoute false), polling does nothing, and it
            // also stops while the activity is paused.
            if (forcedGate || isFinishing() || !activityResumed || firstRoute) return;
            AuthManager.fetchUpdateNotice(MainActivity.this, notice -> runOnUiThread(() -> {
                // The reply can arrive after a gate was shown or the activity began finishing, so
                // the guard is repeated here.
                if (forcedGate || isFinishing()) return;
                if (notice != null && notice.reachable) {
                    if (notice.maintenance) showMaintenance(notice.maintenanceMessage);
                    else if (notice.enabled) showRequiredUpdate(notice);
                    else scheduleHealthPoll();
                } else if (!isLoginScreenVisible()) {
                    showServiceUnavailable("");
                } else {
                    scheduleHealthPoll();
                }
            }));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashLogger.install(this);
        ConfigSync.refresh();
        showChecking();
        refreshBackendAndRoute(true);
    }

    /**
     * routeAfterCheck true picks a screen; false only shows the server message and resumes
     * polling, leaving the current screen in place.
     */
    private void refreshBackendAndRoute(boolean routeAfterCheck) {
        if (forcedGate || isFinishing()) return;
        // Without a usable network the route shows the offline screen, whose tap retries it.
        if (routeAfterCheck && !hasInternetConnection()) { offlineVisible = true; mainVisible = false; loginVisible = false; checking = false; getFragmentManager().beginTransaction().replace(android.R.id.content, new OfflineFragment(), "offline").commitAllowingStateLoss(); return; }
        AuthManager.fetchUpdateNotice(this, notice -> runOnUiThread(() -> {
            if (forcedGate || isFinishing()) return;
            if (notice == null || !notice.reachable) {
                // On first entry, an unreachable service falls back to login with an error rather
                // than the outage text.
                if (routeAfterCheck) { showLogin(); showMessage("تعذّر الاتصال بالخدمة. تحقق من الشبكة وأعد المحاولة."); scheduleHealthPoll(); }
                else if (!isLoginScreenVisible()) showServiceUnavailable("");
                else scheduleHealthPoll();
                return;
            }
            if (notice.maintenance) { showMaintenance(notice.maintenanceMessage); return; }
            if (notice.enabled) { showRequiredUpdate(notice); return; }
            AuthManager.fetchMessage(this, message -> runOnUiThread(() -> {
                if (forcedGate || isFinishing()) return;
                String text = message == null ? "" : message.trim();
                // The message is kept, not shown, so routing can display it once on whichever
                // screen it lands.
                if (routeAfterCheck) { startupAlert = text; routeBySavedAuth(); }
                else { if (!text.isEmpty()) showMessage(text); scheduleHealthPoll(); }
            }));
        }));
    }

    private void routeBySavedAuth() {
        // No saved code means there is nothing to verify, so login is shown without a request.
        if (AuthManager.savedCode(this).isEmpty()) { showLogin(); showEntryAlertOnce(startupAlert); scheduleHealthPoll(); return; }
        checking = true; showChecking();
        AuthManager.verifySaved(this, result -> runOnUiThread(() -> {
            if (isFinishing() || forcedGate) return;
            checking = false;
            // A valid result still needs a non-blank token; otherwise it falls through to login or
            // outage.
            if (result.valid && !AuthManager.jwt(this).trim().isEmpty()) { authorizedThisProcess = true; showMain(); showEntryAlertOnce(startupAlert); scheduleHealthPoll(); }
            else if (result.httpCode == 0 || result.httpCode >= 500 || "maintenance".equals(result.status)) { showServiceUnavailable(result.message); }
            else { showLogin(); showEntryAlertOnce(startupAlert); scheduleHealthPoll(); }
        }));
    }

    public void checkAuthAndRoute() {
        // Stops repeated taps from starting overlapping checks while one is in flight.
        if (checking || forcedGate) return;
        checking = true; showChecking();
        refreshBackendAndRoute(true);
    }

    public boolean hasInternetConnection() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        // On API 23+ the network must also be VALIDATED, so a connected but unvalidated network
        // counts as offline.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = manager.getActiveNetwork();
            if (network == null) return false;
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private void showChecking() {
        if (forcedGate) return;
        // The loading view replaces whichever screen was up.
        mainVisible = false; loginVisible = false; offlineVisible = false;
        getWindow().setStatusBarColor(Color.rgb(234, 233, 224));
        getWindow().setNavigationBarColor(Color.rgb(234, 233, 224));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        setContentView(R.layout.loading_dialog);
    }

    public void showMain() { showMain(""); }

    public void showMain(String alertText) {
        if (forcedGate) return;
        // The main screen is never shown without a verification in this process; it runs the full
        // check instead.
        if (!authorizedThisProcess) { checkAuthAndRoute(); return; }
        mainVisible = true; loginVisible = false; offlineVisible = false; checking = false; firstRoute = false;
        // State-loss commit because this runs from async callbacks that may arrive after state was
        // saved.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new ProfileFragment(), "main").commitAllowingStateLoss();
        showEntryAlertOnce(alertText);
        scheduleHealthPoll();
    }

    void showMainAfterVerified(String alertText) { authorizedThisProcess = true; showMain(alertText); }

    public void showLogin() {
        if (forcedGate) return;
        mainVisible = false; authorizedThisProcess = false; loginVisible = true; offlineVisible = false; checking = false; firstRoute = false;
        // Logging out also stops the VPN service.
        stopService(new Intent(this, SocksVpnService.class));
        getFragmentManager().beginTransaction().replace(android.R.id.content, new LoginFragment(), "login").commitAllowingStateLoss();
    }

    public void showOffline() { showServiceUnavailable(""); }

    public void showServiceUnavailable(String message) {
        String text = "تعذّر الاتصال بخدمات ZIX. قد يكون هناك انقطاع أو صيانة.\n\nتابع حالة الخدمة أو التحديث من قناة Telegram."
                + (message == null || message.trim().isEmpty() ? "" : "\n\n" + message.trim());
        // Switches to login only when no screen is up yet, so an outage seen from the main screen
        // keeps it.
        if (!mainVisible && !loginVisible) showLogin();
        showMessage(text);
    }

    private void showMaintenance(String message) {
        String text = (message == null || message.trim().isEmpty() ? "الخدمة تحت الصيانة حاليًا." : message.trim()) + "\n\nتابع التحديثات وحالة الصيانة عبر Telegram.";
        showBlockingGate("صيانة", text, UPDATE_CHANNEL_URL);
    }

    private void showRequiredUpdate(AuthManager.UpdateNotice notice) {
        String message = notice.message == null || notice.message.trim().isEmpty() ? "يتوفر تحديث مطلوب للتطبيق. حدّث التطبيق للمتابعة." : notice.message.trim();
        // Only an http or https link is opened; anything else falls back to the channel URL.
        String link = notice.url != null && notice.url.matches("https?://.+") ? notice.url : UPDATE_CHANNEL_URL;
        showBlockingGate("تحديث مطلوب", message, link);
    }

    // Replaces the whole screen with a non-dismissable gate and stops the VPN service.
    private void showBlockingGate(String title, String message, String updateUrl) {
        if (isFinishing()) return;
        // Clears every other screen flag and revokes this process's authorization, so later
        // callbacks cannot leave the gate.
        forcedGate = true; mainVisible = false; loginVisible = false; offlineVisible = false; authorizedThisProcess = false; checking = false; firstRoute = false;
        handler.removeCallbacks(healthPoll); stopService(new Intent(this, SocksVpnService.class));
        getWindow().setStatusBarColor(Color.rgb(18, 18, 20)); getWindow().setNavigationBarColor(Color.rgb(18, 18, 20)); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER); root.setPadding(dp(28), dp(30), dp(28), dp(30)); root.setBackgroundColor(Color.rgb(18, 18, 20));
        TextView titleView = new TextView(this); titleView.setText(title); titleView.setTextColor(Color.rgb(85, 215, 255)); titleView.setTextSize(25); titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD); titleView.setGravity(Gravity.CENTER); root.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView messageView = new TextView(this); messageView.setText(message); messageView.setTextColor(Color.WHITE); messageView.setTextSize(16); messageView.setGravity(Gravity.CENTER); messageView.setPadding(0, dp(22), 0, dp(30)); root.addView(messageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        Button update = new Button(this); update.setText("تحديث"); update.setTextColor(Color.WHITE); update.setAllCaps(false); update.setBackground(roundBackground(Color.rgb(24, 159, 255)));
        LinearLayout.LayoutParams updateParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(54)); updateParams.bottomMargin = dp(12); root.addView(update, updateParams);
        update.setOnClickListener(v -> openUpdateLink(updateUrl));
        Button exit = new Button(this); exit.setText("خروج"); exit.setTextColor(Color.WHITE); exit.setAllCaps(false); exit.setBackground(roundBackground(Color.rgb(64, 64, 68)));
        // finishAffinity closes every activity in this task, not just this one.
        root.addView(exit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(54))); exit.setOnClickListener(v -> finishAffinity()); setContentView(root);
    }

    private GradientDrawable roundBackground(int color) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(12)); return drawable; }
    /**
     * Rounds to the nearest pixel: 54 dp at density 2.625 is 141.75 + 0.5, giving 142.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }
    private void openUpdateLink(String url) { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url == null || url.trim().isEmpty() ? UPDATE_CHANNEL_URL : url.trim()))); } catch (Exception e) { Toast.makeText(this, "تعذّر فتح رابط التحديث", Toast.LENGTH_LONG).show(); } }
    private void showEntryAlertOnce(String text) {
        if (entryAlertShown || text == null || text.trim().isEmpty() || forcedGate) return;
        // The flag is set before the delayed post, so a second call made before the dialog appears
        // is still suppressed.
        entryAlertShown = true;
        handler.postDelayed(() -> showMessage(text), 300);
    }

    /**
     * Removes any pending run first, so at most one poll is ever queued.
     */
    private void scheduleHealthPoll() { handler.removeCallbacks(healthPoll); if (!forcedGate && activityResumed) handler.postDelayed(healthPoll, HEALTH_POLL_MS); }

    public void showMessage(String message) {
        // Dialogs are suppressed once a gate is up or the text is blank.
        if (forcedGate || isFinishing() || message == null || message.trim().isEmpty()) return;
        LinearLayout panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL); panel.setGravity(Gravity.CENTER); panel.setPadding(dp(26), dp(24), dp(26), dp(24));
        GradientDrawable background = new GradientDrawable(); background.setColor(Color.parseColor("#ff0b0a0a")); background.setStroke(dp(1), Color.parseColor("#fff4d47a")); background.setCornerRadius(dp(24));
        panel.setBackground(background);
        TextView title = new TextView(this); title.setText("ZIX BOT 5 PRO"); title.setTextColor(Color.parseColor("#ffffe8a3")); title.setTextSize(22); title.setTypeface(Typeface.DEFAULT, Typeface.BOLD); title.setGravity(Gravity.CENTER); title.setPadding(0, 0, 0, dp(8));
        panel.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView body = new TextView(this); body.setText(message); body.setTextColor(Color.parseColor("#fff8f1dc")); body.setTextSize(16); body.setGravity(Gravity.CENTER); body.setPadding(0, dp(10), 0, dp(16));
        ScrollView scroller = new ScrollView(this); scroller.setFillViewport(true); scroller.setVerticalScrollBarEnabled(true);
        panel.addView(scroller, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(280))); scroller.addView(body);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(panel).setPositiveButton("OK", null).show();
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE); ok.setTextColor(Color.parseColor("#ff17120b")); ok.setAllCaps(true); ok.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        GradientDrawable button = new GradientDrawable(); button.setColor(Color.parseColor("#fff4d47a")); button.setCornerRadius(dp(18)); ok.setBackground(button);
        // The dialog is 90% of screen width; for example, 1080 px gives 972 px.
        dialog.getWindow().setLayout(getResources().getDisplayMetrics().widthPixels * 90 / 100, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Coming back from a pause runs a non-routing backend refresh instead of just rescheduling the
     * poll.
     */
    @Override protected void onResume() { super.onResume(); activityResumed = true; if (!firstRoute && !forcedGate) { if (resumeCheckPending) { resumeCheckPending = false; refreshBackendAndRoute(false); } else scheduleHealthPoll(); } }
    /**
     * A pending resume check is set only after the first routing, so the initial start does not
     * trigger it.
     */
    @Override protected void onPause() { activityResumed = false; handler.removeCallbacks(healthPoll); if (!firstRoute && !forcedGate) resumeCheckPending = true; super.onPause(); }
    /**
     * Back is swallowed under a gate; the only way out is its buttons.
     */
    @Override public void onBackPressed() { if (forcedGate) return; super.onBackPressed(); }
    public boolean isLoginScreenVisible() { return loginVisible; }
}
