package net.nortara.socks;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

/**
 * The main screen after activation: account data, the server-side feature switches, their status
 * lines, the VPN control, language and logout. Server replies arrive on background threads and are
 * dropped once the fragment is detached.
 */
public class ProfileFragment extends Fragment {
    private static final String[] FEATURES = {"commands", "fake_friends", "ghost_any_team", "youtube_friends", "clothing_proxy"};
    private static final String[] FEATURE_LABELS = {"الأوامر", "أصدقاء وهميون", "شبح أي فريق", "أصدقاء يوتيوب", "بروكسي الملابس"};
    private static final int VPN_REQUEST = 1;

    private final Switch[] switches = new Switch[FEATURES.length];
    private boolean applyingStates = false;
    private boolean vpnStarted = false;
    private TextView proxyStatus;
    private TextView hiddenStatus;
    private Button vpnButton;
    private ValueAnimator titleAnimator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        activity.getWindow().setStatusBarColor(Color.rgb(11, 10, 10)); activity.getWindow().setNavigationBarColor(Color.rgb(11, 10, 10)); activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        ScrollView scroller = new ScrollView(activity); scroller.setBackgroundColor(Color.rgb(11, 10, 10));
        LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(20), dp(24), dp(20), dp(24)); root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        scroller.addView(root);

        TextView title = text(root, "ZIX BOT 5 PRO", 28); title.setGravity(Gravity.CENTER); title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        titleAnimator = RainbowTitleAnimator.start(title);

        text(root, "المعرّف: " + AuthManager.registeredUserId(activity), 15);
        text(root, "الكود: " + AuthManager.savedCode(activity), 15);
        text(root, "الانتهاء: " + AuthManager.expiresAt(activity), 15);
        text(root, "الأجهزة: " + AuthManager.usedUsers(activity) + " / " + AuthManager.maxUsers(activity) + " (المتبقي: " + AuthManager.remainingUsers(activity) + ")", 15);

        for (int i = 0; i < FEATURES.length; i++) {
            final int index = i;
            Switch toggle = new Switch(activity); toggle.setText(FEATURE_LABELS[i]); toggle.setTextColor(Color.WHITE); toggle.setTextSize(16); toggle.setPadding(0, dp(10), 0, dp(10));
            root.addView(toggle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            switches[i] = toggle;
            toggle.setOnCheckedChangeListener((button, on) -> { if (!applyingStates) activate(index, on); });
        }
        proxyStatus = text(root, "", 14);
        hiddenStatus = text(root, "", 14);
        button(root, "إعادة ضبط الحالة المخفية", v -> { AuthManager.resetHiddenStatus(activity); new Handler(Looper.getMainLooper()).postDelayed(this::loadHiddenStatus, 600); });
        vpnButton = button(root, "اتصال", v -> toggleVpn());

        LinearLayout languages = new LinearLayout(activity); root.addView(languages, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        for (String lang : LoginFragment.LANGUAGES) {
            Button choice = button(languages, lang.toUpperCase(), v -> {
                activity.getSharedPreferences("zix_native", Activity.MODE_PRIVATE).edit().putString("language", lang).apply();
                ZixFix.recreate(activity);
            });
            choice.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
        button(root, "تسجيل الخروج", v -> { AuthManager.clear(activity); ((MainActivity) activity).showLogin(); });

        loadFeatureStates();
        loadProxyStatus();
        loadHiddenStatus();
        return scroller;
    }

    @Override
    public void onDestroyView() {
        // The title's colour cycle would otherwise run on, holding the view, after the screen is gone.
        if (titleAnimator != null) titleAnimator.cancel();
        super.onDestroyView();
    }

    private void loadFeatureStates() {
        AuthManager.getFeatureStates(getActivity(), states -> onUi(() -> {
            if (states == null) { ((MainActivity) getActivity()).showMessage("تعذّر قراءة حالة الميزات."); return; }
            boolean[] values = {states.commands, states.fakeFriends, states.ghostAnyTeam, states.youtubeFriends, states.clothingProxy};
            applyingStates = true;
            for (int i = 0; i < values.length; i++) switches[i].setChecked(values[i]);
            applyingStates = false;
        }));
    }

    private void activate(int index, boolean on) {
        AuthManager.activateFeature(getActivity(), FEATURES[index], on, result -> onUi(() -> {
            StringBuilder text = new StringBuilder(result.message);
            if (result.packets > 0) text.append("\nالحزم: ").append(result.packets);
            if (result.etaSeconds > 0) text.append("\nالوقت المتوقع: ").append(result.etaSeconds).append(" ث");
            if (!result.expiresAt.isEmpty()) text.append("\nالانتهاء: ").append(result.expiresAt);
            if (!result.ok) { applyingStates = true; switches[index].setChecked(!on); applyingStates = false; }
            ((MainActivity) getActivity()).showMessage(text.toString());
            if ("clothing_proxy".equals(FEATURES[index])) loadProxyStatus();
        }));
    }

    private void loadProxyStatus() {
        AuthManager.getClothingProxyStatus(getActivity(), status -> onUi(() -> proxyStatus.setText(!status.reachable ? "تعذّر قراءة حالة بروكسي الملابس."
                : "بروكسي الملابس: " + (status.enabled ? "مفعّل" : "متوقف") + " • " + (status.ready ? "جاهز" : "غير جاهز"))));
    }

    private void loadHiddenStatus() {
        if (!isAdded()) return;
        AuthManager.getHiddenStatus(getActivity(), status -> onUi(() -> hiddenStatus.setText(!status.reachable ? "تعذّر قراءة الحالة المخفية."
                : "0500: " + (status.ready0500 ? "جاهزة" : "غير جاهزة") + " • 0E00: " + (status.ready0e00 ? "جاهزة" : "غير جاهزة"))));
    }

    private void toggleVpn() {
        if (vpnStarted) { getActivity().stopService(new Intent(getActivity(), SocksVpnService.class)); setVpnStarted(false); return; }
        Intent consent = VpnService.prepare(getActivity());
        if (consent != null) startActivityForResult(consent, VPN_REQUEST);
        else onActivityResult(VPN_REQUEST, Activity.RESULT_OK, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != VPN_REQUEST || resultCode != Activity.RESULT_OK) return;
        getActivity().startService(new Intent(getActivity(), SocksVpnService.class));
        setVpnStarted(true);
    }

    private void setVpnStarted(boolean started) { vpnStarted = started; vpnButton.setText(started ? "قطع الاتصال" : "اتصال"); }

    // Replies come on background threads; each is run on the UI thread while the screen is still attached.
    private void onUi(Runnable action) {
        Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(() -> { if (isAdded()) action.run(); });
    }

    private TextView text(LinearLayout parent, String value, int size) {
        TextView view = new TextView(getActivity()); view.setText(value); view.setTextColor(Color.rgb(248, 241, 220)); view.setTextSize(size); view.setPadding(0, dp(6), 0, dp(6));
        parent.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return view;
    }

    private Button button(LinearLayout parent, String label, View.OnClickListener listener) {
        Button view = new Button(getActivity()); view.setText(label); view.setAllCaps(false); view.setOnClickListener(listener);
        parent.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return view;
    }

    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }
}
