package net.nortara.socks;

import static net.nortara.socks.MainActivityTest.activate;
import static net.nortara.socks.StartApp.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {
    @Before public void backend() throws Exception { Backend.start(); }

    @Test public void knownCodeLandsOnTheMainScreen() throws Exception {
        MainActivity activity = launch(true);
        Button submit = activity.findViewById(R.id.SubmitLoginButton);
        assertTrue(submit.getLayoutParams().height - submit.getPaddingTop() - submit.getPaddingBottom() >= submit.getLineHeight());
        activate(activity, "VALID1");
        assertEquals("main", screenName(activity));
        assertEquals("VALID1", AuthManager.savedCode(activity));
        assertTrue(screen(activity).contains("الانتهاء: 2099-12-31"));
    }

    @Test public void rejectedCodesShowTheirTextAndTheUserId() throws Exception {
        MainActivity activity = launch(true);
        TextView error = activity.findViewById(R.id.ErrorField);
        activate(activity, "  ");
        assertEquals("أدخل كود التفعيل أولًا.", error.getText().toString());
        activate(activity, "UNKNOWN");
        assertEquals("كود التفعيل غير موجود. تأكد من الكود أو احصل على كود جديد.", error.getText().toString());
        assertEquals("ID: " + AuthManager.registeredUserId(activity), ((TextView) activity.findViewById(R.id.UserIdField)).getText().toString());
        activate(activity, "OLD");
        assertEquals("انتهت صلاحية كود التفعيل.", error.getText().toString());
        activate(activity, "STOPPED");
        assertEquals("تم إيقاف كود التفعيل.", error.getText().toString());
        Backend.post("/api/check", "{\"code\": \"SOLO\", \"installation_id\": \"161841111\", \"device_id\": \"another device\"}");
        activate(activity, "SOLO");
        assertEquals("وصل هذا الكود إلى الحد الأقصى من الأجهزة.", error.getText().toString());
        assertEquals("login", screenName(activity));
    }

    @Test public void installationIdInUseIsReplacedAndRetried() throws Exception {
        MainActivity activity = launch(true);
        String taken = AuthManager.installationId(activity);
        Backend.post("/api/check", "{\"code\": \"VALID2\", \"installation_id\": \"" + taken + "\", \"device_id\": \"another device\"}");
        activate(activity, "VALID2");
        assertEquals("main", screenName(activity));
        assertNotEquals(taken, AuthManager.installationId(activity));
    }

    @Test public void arabicChoiceIsStoredAndTurnsTheScreenRightToLeft() throws Exception {
        MainActivity activity = launch(true);
        dialog().dismiss();
        tap(activity, "AR");
        assertEquals("ar", activity.getSharedPreferences("zix_native", 0).getString("language", ""));
        assertEquals(View.LAYOUT_DIRECTION_RTL, activity.findViewById(R.id.id_SignIn_linearLayout).getLayoutDirection());
        assertEquals("تفعيل الكود", ((Button) activity.findViewById(R.id.SubmitLoginButton)).getText().toString());
        assertEquals("كود التفعيل", ((TextView) activity.findViewById(R.id.textView)).getText().toString());
    }
}
