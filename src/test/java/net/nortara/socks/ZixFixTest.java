/*
 * Pins the Arabic messages ZixFix gives for activation failures and for codes refused before
 * sending, matching only the opening words where the rest may vary.
 */
package net.nortara.socks;

import static org.junit.Assert.*;

import org.junit.Test;

public class ZixFixTest {
    @Test public void loginErrorKeepsItsOrder() {
        // Status 0 is checked before the reason, so even "maintenance" gives the
        // connection-failure message, just as 404 below wins over "expired".
        assertTrue(ZixFix.loginError(0, "maintenance", "").startsWith("تعذّر الاتصال"));
        assertTrue(ZixFix.loginError(503, null, "").startsWith("خادم التفعيل تحت الصيانة"));
        assertTrue(ZixFix.loginError(500, "", "").startsWith("حدث خطأ في خادم التفعيل"));
        assertTrue(ZixFix.loginError(404, "expired", "").startsWith("كود التفعيل غير موجود"));
        assertEquals("معرّف التثبيت غير صالح. أعد تشغيل التطبيق ثم حاول مرة أخرى.", ZixFix.loginError(400, "invalid_installation_id", ""));
        assertEquals("كود التفعيل غير صحيح. تحقق من الكود وحاول مرة أخرى.", ZixFix.loginError(403, "", ""));
        assertEquals("كود التفعيل غير صحيح أو البيانات غير مكتملة. حاول مرة أخرى.", ZixFix.loginError(400, "", ""));
        // For an unmatched 409 the server's own text is shown trimmed, but text like "Internal
        // Error 42" falls back to the wrong-code message.
        assertEquals("try tomorrow", ZixFix.loginError(409, "other", " try tomorrow "));
        assertEquals("كود التفعيل غير صحيح. تحقق من الكود وحاول مرة أخرى.", ZixFix.loginError(409, "other", "Internal Error 42"));
    }

    @Test public void validateCodeRefusesBlankLongNonAsciiAndInnerSpaces() {
        assertEquals("أدخل كود التفعيل أولًا.", ZixFix.validateCode(null));
        assertTrue(ZixFix.validateCode("A".repeat(121)).contains("تأكد من نسخ الكود الصحيح"));
        assertTrue(ZixFix.validateCode("ABC١٢").contains("بالأحرف الإنجليزية"));
        assertTrue(ZixFix.validateCode("AB C").contains("احذف المسافات"));
        // Leading and trailing spaces are accepted, and a valid code yields null rather than a
        // message.
        assertNull(ZixFix.validateCode("  ABC-123  "));
    }
}
