package net.nortara.socks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The app's start on this machine: Robolectric plays the Android host. It creates MainActivity,
 * lets it talk to the backend named in endpoints.properties, and prints the screen it shows. Then
 * it reads a user's actions from standard input, one a line, and prints the screen after each:
 * "type TEXT" (into the code field), "tap TEXT" (a control showing TEXT, or the offline image),
 * "wait SECONDS", "offline" / "online" (the network the host reports), "quit".
 * With -Dnetwork=offline the host reports no network from the start.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    public static void main(String[] args) {
        for (Failure failure : JUnitCore.runClasses(StartApp.class).getFailures()) java.lang.System.err.println(failure.getTrace());
        // The host's looper threads are not daemons, so the start ends the process itself.
        java.lang.System.exit(0);
    }

    @Test
    public void run() throws Exception {
        Activity[] front = new Activity[1];
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity resumed) { front[0] = resumed; }
            public void onActivityCreated(Activity created, android.os.Bundle state) {}
            public void onActivityStarted(Activity started) {}
            public void onActivityPaused(Activity paused) {}
            public void onActivityStopped(Activity stopped) {}
            public void onActivitySaveInstanceState(Activity saving, android.os.Bundle state) {}
            public void onActivityDestroyed(Activity destroyed) {}
        });
        Activity activity = launch(!"offline".equals(java.lang.System.getProperty("network")));
        java.lang.System.out.println(screen(activity));
        BufferedReader input = new BufferedReader(new InputStreamReader(java.lang.System.in, "UTF-8"));
        for (String line; (line = input.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] command = line.trim().split(" ", 2);
            String argument = command.length > 1 ? command[1] : "";
            if (command[0].equals("type")) ((EditText) activity.findViewById(R.id.keynumberfield)).setText(argument);
            else if (command[0].equals("tap")) tap(activity, argument);
            else if (command[0].equals("wait")) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(argument)));
            else if (command[0].equals("offline") || command[0].equals("online")) network(command[0].equals("online"));
            settle();
            host(front[0]);
            // A language change recreates the activity: the start follows the one in front.
            activity = front[0];
            java.lang.System.out.println(screen(activity));
        }
    }

    /** The host's answers: it grants the VPN consent, runs the services the app starts and names the links it opens. */
    static void host(Activity activity) throws Exception {
        org.robolectric.shadows.ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        if (consent != null) shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        for (Intent opened; (opened = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (opened.getData() != null) java.lang.System.out.println("opens " + opened.getDataString());
        }
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            android.app.Service service = Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(android.app.Service.class), started).create().startCommand(0, 1).get();
            java.lang.System.out.println("service " + started.getComponent().getShortClassName() + (shadowOf(service).isStoppedBySelf() ? " started and stopped itself" : " running"));
        }
        for (Intent stopped; (stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; ) {
            java.lang.System.out.println("service " + stopped.getComponent().getShortClassName() + " stopped");
        }
    }

    static MainActivity launch(boolean online) throws InterruptedException {
        network(online);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        settle();
        return activity;
    }

    /** The host reports a validated internet connection, or none. */
    static void network(boolean present) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (present) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** Runs the main looper while the app's background requests come back, and past the entry alert's delay. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The last view laid in the content: the screen in front. */
    static View shown(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return content.getChildAt(content.getChildCount() - 1);
    }

    /** The topmost view: an open dialog's, else the screen in front. */
    static View top(Activity activity) {
        return dialog() != null ? dialog().getWindow().getDecorView() : shown(activity);
    }

    static String screenName(Activity activity) {
        View shown = shown(activity);
        for (String tag : new String[] {"login", "main", "offline"}) {
            android.app.Fragment fragment = activity.getFragmentManager().findFragmentByTag(tag);
            if (fragment != null && fragment.getView() == shown) return tag;
        }
        return shown instanceof ViewGroup && ((ViewGroup) shown).getChildAt(0) instanceof ProgressBar ? "loading" : "gate";
    }

    static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof EditText) out.add("[" + ((EditText) view).getText() + "]");
        else if (view instanceof android.widget.CompoundButton) out.add((((android.widget.CompoundButton) view).isChecked() ? "(on) " : "(off) ") + ((TextView) view).getText());
        else if (view instanceof android.widget.ImageView && view.getContentDescription() != null) out.add("(image) " + view.getContentDescription());
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    static String screen(Activity activity) {
        String shown = "screen: " + screenName(activity) + "\n  " + String.join("\n  ", texts(shown(activity), new ArrayList<>()));
        return dialog() == null ? shown : shown + "\nmessage dialog:\n  " + String.join("\n  ", texts(top(activity), new ArrayList<>()));
    }

    /** Clicks the first control on top that shows the text; a blank text taps an image, such as the offline one. */
    static void tap(Activity activity, String text) {
        View view = find(top(activity), text);
        if (view == null) java.lang.System.out.println("nothing shows " + text);
        else view.performClick();
    }

    static View find(View view, String text) {
        boolean image = text.isEmpty() && view instanceof android.widget.ImageView;
        if (view.getVisibility() == View.VISIBLE && (image || view instanceof TextView && ((TextView) view).getText().toString().equals(text))) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
