package net.nortara.socks;

import static net.nortara.socks.MainActivityTest.activate;
import static net.nortara.socks.StartApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {
    @Before public void backend() throws Exception { Backend.start(); }

    static MainActivity main(String code) throws Exception {
        MainActivity activity = launch(true);
        activate(activity, code);
        assertEquals("main", screenName(activity));
        return activity;
    }

    @Test public void switchedFeatureIsKeptByTheServerAndShownAfterRebuild() throws Exception {
        MainActivity activity = main("VALID3");
        tap(activity, "بروكسي الملابس");
        settle();
        String shown = screen(activity);
        assertTrue(shown, shown.contains("clothing_proxy: تم التفعيل\nالحزم: 1\nالوقت المتوقع: 2 ث\nالانتهاء: 2099-12-31"));
        assertTrue(shown, shown.contains("بروكسي الملابس: مفعّل • جاهز"));
        MainActivity restarted = launch(true);
        assertTrue(screen(restarted), screen(restarted).contains("(on) بروكسي الملابس"));
        assertTrue(screen(restarted).contains("(off) الأوامر"));
    }

    @Test public void failedSwitchIsPutBack() throws Exception {
        MainActivity activity = main("VALID3");
        Backend.stop();
        tap(activity, "الأوامر");
        settle();
        assertTrue(screen(activity), screen(activity).contains("(off) الأوامر"));
        assertTrue(screen(activity).contains("تعذر الاتصال بخادم الميزة"));
    }

    @Test public void hiddenStatusFollowsActivationsAndReset() throws Exception {
        MainActivity activity = main("VALID2");
        tap(activity, "الأوامر");
        settle();
        dialog().dismiss();
        tap(activity, "أصدقاء يوتيوب");
        settle();
        activity = launch(true);
        dialog().dismiss();
        assertTrue(screen(activity), screen(activity).contains("0500: جاهزة • 0E00: جاهزة"));
        tap(activity, "إعادة ضبط الحالة المخفية");
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        assertTrue(screen(activity), screen(activity).contains("0500: غير جاهزة • 0E00: غير جاهزة"));
    }

    @Test public void vpnStartsFromConnectAndStopsOnLogout() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("zix_native", 0).edit().putString("language", "en").commit();
        MainActivity activity = launch(true);
        // Frames now run only as the clock moves, so the title's colour cycle stays running.
        ShadowChoreographer.setPaused(true);
        activate(activity, "VALID1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView title = (TextView) find(shown(activity), "ZIX BOT 5 PRO");
        tap(activity, "اتصال");
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SocksVpnService.class.getName(), started.getComponent().getClassName());
        assertTrue(screen(activity).contains("قطع الاتصال"));

        // The host gives no tunnel, so the service stops itself.
        SocksVpnService service = Robolectric.buildService(SocksVpnService.class, started).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());

        tap(activity, "تسجيل الخروج");
        settle();
        assertEquals("login", screenName(activity));
        assertEquals("", AuthManager.savedCode(activity));
        assertEquals(SocksVpnService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // The title's colour cycle ends with the main screen.
        CharSequence frame = title.getText();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSame(frame, title.getText());
    }
}
