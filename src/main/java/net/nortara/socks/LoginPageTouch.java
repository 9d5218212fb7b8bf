/*
 * Gives a touched view a short press effect: it shrinks to 95% over 100 ms, then grows back over
 * 150 ms on release or cancel.
 */
package net.nortara.socks;

import android.view.MotionEvent;
import android.view.View;

public final class LoginPageTouch implements View.OnTouchListener {
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            view.animate().scaleX(0.95f).scaleY(0.95f).setDuration(100).start();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start();
        }
        // Returning false leaves the event unconsumed, so the view's normal click handling still
        // runs.
        return false;
    }
}
