package net.nortara.socks;

import static net.nortara.socks.StartApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before public void backend() throws Exception { Backend.start(); }

    static void activate(MainActivity activity, String code) throws Exception {
        if (dialog() != null) dialog().dismiss();
        ((EditText) activity.findViewById(R.id.keynumberfield)).setText(code);
        tap(activity, "ACTIVATE CODE");
        settle();
    }

    @Test public void startShowsLoginWithTheServerMessage() throws Exception {
        MainActivity activity = launch(true);
        assertEquals("login", screenName(activity));
        assertTrue(screen(activity), screen(activity).contains("message dialog:\n  ZIX BOT 5 PRO\n  hello from the server"));
    }

    @Test public void maintenanceGateBlocksAndOffersUpdateAndExit() throws Exception {
        Backend.settings("{\"maintenance\": true, \"maintenance_message\": \"back soon\"}");
        MainActivity activity = launch(true);
        assertEquals("gate", screenName(activity));
        assertTrue(screen(activity).contains("صيانة\n  back soon"));
        tap(activity, "تحديث");
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(MainActivity.UPDATE_CHANNEL_URL, open.getDataString());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        tap(activity, "خروج");
        assertTrue(activity.isFinishing());
    }

    @Test public void requiredUpdateShowsWithinOneHealthPollAndStopsTheVpn() throws Exception {
        MainActivity activity = launch(true);
        dialog().dismiss();
        Backend.settings("{\"min_version\": \"1.0.15\", \"update_message\": \"please update\", \"update_url\": \"https://example.org/app\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        settle();
        assertEquals("gate", screenName(activity));
        assertTrue(screen(activity).contains("تحديث مطلوب\n  please update"));
        assertEquals(SocksVpnService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        tap(activity, "تحديث");
        assertEquals("https://example.org/app", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test public void serverDownAtStartShowsLoginWithTheConnectionError() throws Exception {
        Backend.stop();
        MainActivity activity = launch(true);
        assertEquals("login", screenName(activity));
        assertTrue(screen(activity).contains("تعذّر الاتصال بالخدمة. تحقق من الشبكة وأعد المحاولة."));
    }

    @Test public void savedCodeIsVerifiedOnRestartAndClearedOnceDeleted() throws Exception {
        activate(launch(true), "VALID1");
        assertEquals("main", screenName(launch(true)));

        // A server fault is not final: the outage text shows and the code stays saved.
        Backend.codes("VALID1,2099-12-31,not-a-number,0");
        MainActivity faulted = launch(true);
        assertTrue(screen(faulted).contains("تعذّر الاتصال بخدمات ZIX"));
        assertEquals("VALID1", AuthManager.savedCode(faulted));
        faulted.checkAuthAndRoute();
        settle();
        assertEquals("login", screenName(faulted));

        Backend.codes("VALID2,2099-12-31,3,0");
        MainActivity deleted = launch(true);
        assertEquals("login", screenName(deleted));
        assertEquals("", AuthManager.savedCode(deleted));
    }

    @Test public void offlineScreenRetriesOnceTheNetworkIsBack() throws Exception {
        MainActivity activity = launch(false);
        assertEquals("offline", screenName(activity));
        tap(activity, "");
        settle();
        assertEquals("offline", screenName(activity));
        network(true);
        tap(activity, "");
        settle();
        assertEquals("login", screenName(activity));
    }

    @Test public void crashLogKeepsTheTraceOnceAndHandsItOn() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
        try {
            MainActivity activity = launch(true);
            activity.recreate();
            Thread crashing = new Thread(() -> { throw new IllegalStateException("boom"); }, "crashing");
            crashing.start();
            crashing.join();
            String log = new String(Files.readAllBytes(new File(activity.getFilesDir(), "crash.log").toPath()), "UTF-8");
            assertTrue(log.contains("thread: crashing"));
            assertEquals(1, log.split("IllegalStateException: boom", -1).length - 1);
            assertEquals("boom", handedOn.get(0).getMessage());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
