package net.nortara.socks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Styles the login screen in code on top of its layout. Holds only static helpers and is never
 * instantiated.
 */
public final class LoginPageStyle {
    private LoginPageStyle() {}

    /**
     * Expects the layout ids used below to exist. Each call inserts another header, so a language
     * change on a styled screen should go through refresh instead.
     */
    public static void apply(Activity activity, View loginView) {
        // Read once here and passed to every later step, so all texts and the layout direction
        // agree.
        String lang = language(activity);

        Window window = activity.getWindow();
        window.setStatusBarColor(0xFF050505);
        window.setNavigationBarColor(0xFF15010B);

        loginView.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0xFF050505, 0xFF15010B }
        ));

        LinearLayout box = loginView.findViewById(R.id.id_SignIn_linearLayout);
        // Only children whose height is MATCH_PARENT are changed, and those without layout params
        // are skipped. This loop runs before the header is added, so the header is never touched
        // by it.
        for (int i = 0; i < box.getChildCount(); i++) {
            View child = box.getChildAt(i);
            ViewGroup.LayoutParams p = child.getLayoutParams();
            if (p != null && p.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                child.setLayoutParams(p);
            }
        }
        // Only "ar" mirrors the layout. Every other code stays left to right.
        box.setLayoutDirection("ar".equals(lang) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);

        // The box's layout params must be MarginLayoutParams, or this cast throws.
        ViewGroup.MarginLayoutParams boxParams = (ViewGroup.MarginLayoutParams) box.getLayoutParams();
        boxParams.setMargins(dp(activity, 24), dp(activity, 24), dp(activity, 24), dp(activity, 32));
        box.setLayoutParams(boxParams);
        box.setPadding(dp(activity, 24), dp(activity, 16), dp(activity, 24), dp(activity, 32));
        box.setScaleX(1f);
        box.setScaleY(1f);

        // The box must sit directly inside a ScrollView, or this cast throws.
        ScrollView scroll = (ScrollView) box.getParent();
        scroll.setFillViewport(false);
        scroll.setSmoothScrollingEnabled(true);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.setClipToPadding(false);

        View header = makeHeader(activity, lang);
        // Index 0 places the header above the existing form.
        box.addView(header, 0, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        // The header starts hidden and 16dp low, then fades and slides into place over 700 ms.
        header.setAlpha(0f);
        header.setTranslationY(dp(activity, 16));
        header.animate().alpha(1f).translationY(0f).setDuration(700).start();

        localize(loginView, lang);

        TextView keyLabel = loginView.findViewById(R.id.textView);
        keyLabel.setTextSize(14f);
        keyLabel.setTextColor(0xFF9ECBFF);
        keyLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));

        EditText key = loginView.findViewById(R.id.keynumberfield);
        key.setTextColor(0xFFF4F8FF);
        key.setHintTextColor(0xFF7186A2);
        key.setTextSize(16f);
        // The field is transparent so that the rounded surface set on its parent shows through.
        key.setBackgroundColor(Color.TRANSPARENT);
        int keyPad = dp(activity, 16);
        key.setPadding(keyPad, dp(activity, 14), keyPad, dp(activity, 14));
        View keyBack = (View) key.getParent();
        keyBack.setBackground(glassSurface(activity));
        keyBack.setPadding(dp(activity, 12), dp(activity, 4), dp(activity, 12), dp(activity, 4));
        keyBack.setElevation(dp(activity, 8));

        Button continueBtn = loginView.findViewById(R.id.SubmitLoginButton);
        // The fixed 56dp height set here wins over the smaller minimum height set later for the
        // buy button.
        sizeButton(activity, continueBtn);
        continueBtn.setBackground(goldButtonBackground(activity));
        continueBtn.setTextColor(0xFFF8FBFF);
        continueBtn.setTextSize(16f);
        continueBtn.setAllCaps(false);
        continueBtn.setMinimumHeight(dp(activity, 56));
        continueBtn.setPadding(dp(activity, 24), 0, dp(activity, 24), 0);
        continueBtn.setElevation(dp(activity, 8));
        // The listener only animates scale, so click handling still runs.
        continueBtn.setOnTouchListener(new LoginPageTouch());

        Button buyBtn = loginView.findViewById(R.id.BuyCodesButton);
        sizeButton(activity, buyBtn);
        buyBtn.setBackground(goldButtonBackground(activity));
        buyBtn.setTextColor(0xFFF8FBFF);
        buyBtn.setTextSize(15f);
        buyBtn.setAllCaps(false);
        buyBtn.setMinimumHeight(dp(activity, 52));
        buyBtn.setElevation(dp(activity, 8));
        buyBtn.setOnTouchListener(new LoginPageTouch());

        TextView err = loginView.findViewById(R.id.ErrorField);
        err.setTextColor(0xFFFF747F);

        TextView user = loginView.findViewById(R.id.UserIdField);
        user.setTextColor(0xFF8DBDFF);
        user.setTextSize(13f);
    }

    private static GradientDrawable glassSurface(Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(0xFF15010B);
        drawable.setCornerRadius(dp(context, 18));
        drawable.setStroke(dp(context, 1), 0xFF92713B);
        return drawable;
    }

    private static GradientDrawable goldButtonBackground(Context context) {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0xFFF4D47A, 0xFFB87918 }
        );
        drawable.setCornerRadius(dp(context, 18));
        drawable.setStroke(dp(context, 1), 0xFFFFE8A3);
        return drawable;
    }

    private static void sizeButton(Context context, Button button) {
        int height = dp(context, 56);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height
        );
        int margin = dp(context, 8);
        params.setMargins(margin, margin, margin, margin);
        button.setLayoutParams(params);
    }

    /**
     * Rounds to whole pixels. For example, 18dp at density 2.625 is 47.25, which becomes 47px.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Falls back to "en" when no language has been stored.
     */
    static String language(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("zix_native", Context.MODE_PRIVATE);
        return prefs.getString("language", "en");
    }

    /**
     * Any code other than en, pt or hi falls through to the Arabic texts.
     */
    private static void localize(View loginView, String lang) {
        TextView keyLabel = loginView.findViewById(R.id.textView);
        keyLabel.setText("en".equals(lang) ? "ACTIVATION KEY"
                : "pt".equals(lang) ? "CÓDIGO DE ATIVAÇÃO"
                : "hi".equals(lang) ? "एक्टिवेशन कोड"
                : "كود التفعيل");

        Button continueBtn = loginView.findViewById(R.id.SubmitLoginButton);
        continueBtn.setText("en".equals(lang) ? "ACTIVATE CODE"
                : "pt".equals(lang) ? "ATIVAR CÓDIGO"
                : "hi".equals(lang) ? "ACTIVATE CODE"
                : "تفعيل الكود");

        Button buyBtn = loginView.findViewById(R.id.BuyCodesButton);
        buyBtn.setText("en".equals(lang) ? "GET AN ACCESS CODE"
                : "pt".equals(lang) ? "OBTER UM CÓDIGO"
                : "hi".equals(lang) ? "GET AN ACCESS CODE"
                : "احصل على كود التفعيل");

        TextView user = loginView.findViewById(R.id.UserIdField);
        user.setText("en".equals(lang) ? "Your ID appears here after verification"
                : "pt".equals(lang) ? "Seu ID aparecerá aqui após a verificação"
                : "hi".equals(lang) ? "सत्यापन के बाद ID यहाँ दिखेगा"
                : "يظهر معرّفك هنا بعد التحقق");
    }

    private static View makeHeader(Context context, String lang) {
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setGravity(Gravity.CENTER);
        header.setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 20));

        ImageView logo = new ImageView(context);
        logo.setImageResource(R.drawable.zix_app_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dp(context, 92), dp(context, 92));
        logoParams.bottomMargin = dp(context, 6);
        header.addView(logo, logoParams);

        TextView brand = new TextView(context);
        brand.setText("ZIX BOT 5 PRO");
        brand.setTextSize(44f);
        brand.setTextColor(ZixFix.titleColor(0xFFF4F8FF, lang));
        brand.setGravity(Gravity.CENTER);
        brand.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD));
        brand.setLetterSpacing(0.10f);
        brand.setShadowLayer(16f, -1.9736438E38F, 0f, Color.TRANSPARENT);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        titleParams.topMargin = dp(context, 4);
        header.addView(brand, titleParams);

        TextView subtitle = new TextView(context);
        subtitle.setText("en".equals(lang) ? "DARK LUXURY  •  PRIVATE NETWORK"
                : "pt".equals(lang) ? "ACESSO PREMIUM  •  REDE PRIVADA"
                : "hi".equals(lang) ? "प्रीमियम एक्सेस  •  निजी नेटवर्क"
                : "وصول خاص  •  شبكة آمنة");
        subtitle.setTextSize(12f);
        subtitle.setTextColor(0xFF84BFFF);
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        subtitleParams.topMargin = dp(context, 4);
        header.addView(subtitle, subtitleParams);
        return header;
    }

    /**
     * Relabels the screen and resets its direction without adding another header or restyling. The
     * header subtitle keeps the language it was built with.
     */
    public static void refresh(View loginView, String lang) {
        localize(loginView, lang);
        loginView.findViewById(R.id.id_SignIn_linearLayout)
                .setLayoutDirection("ar".equals(lang) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    }
}
