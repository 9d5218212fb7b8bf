package net.nortara.socks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;

public final class ZixFix {

    private ZixFix() {}

    /**
     * Checks run in a fixed order, so keep it: no response (0) first, then maintenance or 503
     * ahead of the general 5xx case, then 404. Named error strings win over 403 and 400. A null
     * err is treated as empty.
     */
    public static String loginError(int code, String err, String msg) {
        if (err == null) err = "";

        if (code == 0) {
            return "تعذّر الاتصال بخادم التفعيل. تحقق من اتصال الإنترنت ثم أعد المحاولة.";
        }
        if ("maintenance".equals(err) || code == HttpURLConnection.HTTP_UNAVAILABLE) {
            return "خادم التفعيل تحت الصيانة حاليًا. حاول لاحقًا.";
        }
        if (code >= 500) {
            return "حدث خطأ في خادم التفعيل. تأكد أن الكود مكتوب بالأحرف الإنجليزية والأرقام فقط ثم أعد المحاولة.";
        }
        if (code == HttpURLConnection.HTTP_NOT_FOUND) {
            return "كود التفعيل غير موجود. تأكد من الكود أو احصل على كود جديد.";
        }
        if ("expired".equals(err)) {
            return "انتهت صلاحية كود التفعيل.";
        }
        if ("stopped".equals(err)) {
            return "تم إيقاف كود التفعيل.";
        }
        if ("full".equals(err)) {
            return "وصل هذا الكود إلى الحد الأقصى من الأجهزة.";
        }
        if ("invalid_installation_id".equals(err)) {
            return "معرّف التثبيت غير صالح. أعد تشغيل التطبيق ثم حاول مرة أخرى.";
        }
        if ("invalid".equals(err) || code == HttpURLConnection.HTTP_FORBIDDEN) {
            return "كود التفعيل غير صحيح. تحقق من الكود وحاول مرة أخرى.";
        }
        if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
            return "كود التفعيل غير صحيح أو البيانات غير مكتملة. حاول مرة أخرى.";
        }

        // Server text is shown only when no known code or error matched, and only if it isn't
        // empty or technical.
        if (msg != null) {
            msg = msg.trim();
            if (!msg.isEmpty() && !isTechnical(msg)) {
                return msg;
            }
        }
        return "كود التفعيل غير صحيح. تحقق من الكود وحاول مرة أخرى.";
    }

    private static boolean isTechnical(String s) {
        String lower = s.toLowerCase();
        // The "non-ASCII" check is case-sensitive; the other words match in any case.
        return s.indexOf("non-ASCII") >= 0
                || lower.indexOf("error") >= 0
                || lower.indexOf("exception") >= 0
                || lower.indexOf("traceback") >= 0;
    }

    /**
     * Returns null when the code is acceptable, otherwise a message. Surrounding whitespace is
     * trimmed, but inner spaces are rejected.
     */
    public static String validateCode(String code) {
        if (code == null) {
            return "أدخل كود التفعيل أولًا.";
        }

        code = code.trim();

        if (code.isEmpty()) {
            return "أدخل كود التفعيل أولًا.";
        }

        if (code.length() > 120) {
            return "كود التفعيل غير صحيح. تأكد من نسخ الكود الصحيح.";
        }

        for (int i = 0; i < code.length(); i++) {
            char ch = code.charAt(i);

            // Any character above 127 fails, so every non-ASCII character is refused.
            if (ch > 127) {
                return "كود التفعيل غير صحيح. اكتب الكود بالأحرف الإنجليزية والأرقام فقط.";
            }

            if (ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r') {
                return "كود التفعيل غير صحيح. احذف المسافات من الكود ثم حاول مرة أخرى.";
            }
        }

        return null;
    }

    public static int titleColor(int fallback, String lang) {
        if ("ar".equals(lang)) {
            return 0xFF33A9FF;
        }
        return fallback;
    }

    public static void recreate(Activity activity) {
        if (activity == null) return;
        try {
            // Posting to the main looper lets callers on any thread trigger the recreate. Failures
            // are swallowed.
            new Handler(Looper.getMainLooper()).post(new RecreateTask(activity));
        } catch (Throwable ignored) {
        }
    }

    private static final class RecreateTask implements Runnable {
        private final Activity activity;
        RecreateTask(Activity activity) { this.activity = activity; }
        public void run() {
            try {
                // A finishing activity is not recreated.
                if (!activity.isFinishing()) activity.recreate();
            } catch (Throwable ignored) {
            }
        }
    }
}
