/*
 * Shows a full-screen offline image with white system bars, and a tap on the image retries
 * MainActivity's routing once a connection is present.
 */
package net.nortara.socks;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class OfflineFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window styling is skipped if the fragment is not attached to an activity.
        if (getActivity() != null) {
            getActivity().getWindow().setStatusBarColor(Color.WHITE);
            getActivity().getWindow().setNavigationBarColor(Color.WHITE);
            int flags = 0;
            // The light-bar flags give dark icons on the white bars. They exist only from API 23
            // for the status bar and from API 26 for the navigation bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            getActivity().getWindow().getDecorView().setSystemUiVisibility(flags);
        }

        FrameLayout root = new FrameLayout(getActivity());
        root.setBackgroundColor(Color.WHITE);

        ImageView image = new ImageView(getActivity());
        image.setImageResource(R.drawable.offline_no_internet);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setAdjustViewBounds(true);
        image.setContentDescription("عذراً، لا يوجد اتصال بالإنترنت");
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
        );
        root.addView(image, params);

        image.setOnClickListener(view -> {
            if (getActivity() instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) getActivity();
                // Taps while still offline do nothing, so the user stays on this screen until the
                // network check passes.
                if (mainActivity.hasInternetConnection()) mainActivity.checkAuthAndRoute();
            }
        });
        return root;
    }
}
