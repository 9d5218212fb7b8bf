package net.nortara.socks;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

/**
 * Cycles per-character hues across a title every frame. When the stored language is Arabic, it
 * sets one fixed colour instead.
 */
public final class RainbowTitleAnimator implements ValueAnimator.AnimatorUpdateListener {
    private final TextView title;

    public RainbowTitleAnimator(TextView title) {
        this.title = title;
    }

    public static void applyArabicGold(TextView title) {
        if (title == null) return;
        title.setTextColor(0xFFD4AF37);
        CharSequence text = title.getText();
        // Resetting to plain text drops any spans left by an earlier rainbow frame.
        if (text != null) title.setText(text.toString());
    }

    public static boolean isArabic(TextView title) {
        Context context = title.getContext();
        // A missing context, or no stored language (default "ar"), counts as Arabic.
        if (context == null) return true;
        String lang = context.getSharedPreferences("zix_native", Context.MODE_PRIVATE).getString("language", "ar");
        return "ar".equals(lang);
    }

    /**
     * Returns the running animator, which repeats until cancelled, or null when none was started.
     */
    public static ValueAnimator start(TextView title) {
        if (title == null) return null;
        if (isArabic(title)) { applyArabicGold(title); return null; }
        // One full hue cycle every 5 s, repeated forever at a constant rate.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 360f);
        animator.setDuration(5000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new RainbowTitleAnimator(title));
        animator.start();
        return animator;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        if (title == null) return;
        // The language is re-read each frame, so switching to Arabic stops the colouring on the
        // next update.
        if (isArabic(title)) { applyArabicGold(title); return; }
        float offset = (float) animation.getAnimatedValue();
        CharSequence text = title.getText();
        if (text == null) return;
        SpannableString spannable = new SpannableString(text.toString());
        int length = spannable.length();
        // Each character gets its own hue, shifted along the string and over time.
        for (int i = 0; i < length; i++) {
            // Hues are 26° apart per character; at offset 300 the fourth character (i = 3) gets
            // (300 + 78) % 360 = 18.
            float hue = (offset + i * 26f) % 360f;
            int color = Color.HSVToColor(new float[]{hue, 1f, 1f});
            spannable.setSpan(new ForegroundColorSpan(color), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        title.setText(spannable);
    }
}
