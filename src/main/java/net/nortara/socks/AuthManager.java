package net.nortara.socks;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * Static helpers for activation and feature calls. Every network call runs on its own new thread,
 * and callbacks are invoked on that background thread, not the UI thread.
 */
public final class AuthManager {
    public static final String PROJECT_ID = "zix-bot-5-pro";

    private static final String PREFS = "zix_auth";
    private static final String KEY_CODE = "activation_code";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_JWT = "access_token";
    private static final String KEY_EXPIRES = "expires_at";
    private static final String KEY_REGISTERED_ID = "registered_user_id";
    /**
     * Kept in a separate preferences file so clear(), which wipes only PREFS, never resets the
     * installation id.
     */
    private static final String INSTALL_PREFS = "zix_install";
    private static final String KEY_INSTALLATION_ID = "installation_id";
    private static final SecureRandom INSTALL_RANDOM = new SecureRandom();
    private static final String TELEGRAM_AUTH_BASE_URL = EndpointVault.get(0);
    private static final String GAME_FEATURE_BASE_URL = EndpointVault.get(1);
    public static final String API_URL = TELEGRAM_AUTH_BASE_URL + "/api/check";
    public static final String MESSAGE_URL = TELEGRAM_AUTH_BASE_URL + "/api/msg";
    public static final String UPDATE_URL = TELEGRAM_AUTH_BASE_URL + "/api/update";
    public static final String FEATURE_URL = GAME_FEATURE_BASE_URL + "/api/activate";
    public static final String FEATURE_STATUS_URL = GAME_FEATURE_BASE_URL + "/api/clothing-proxy/status";
    private static final String KEY_MAX = "max_users";
    private static final String KEY_USED = "used_users";
    private static final String KEY_REMAINING = "remaining_users";

    private AuthManager() {}

    /**
     * Converts the hex ANDROID_ID to decimal, e.g. "ff" becomes "255". A non-hex value falls back
     * to its hash masked to 31 bits, so the result is never negative. A null or blank id gives
     * "0".
     */
    public static String userId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null && !androidId.trim().isEmpty()) {
            try {
                return new BigInteger(androidId.trim(), 16).toString(10);
            } catch (Exception ignored) {
                // The mask clears the sign bit, so a negative hashCode still yields a plain
                // non-negative number.
                return Long.toUnsignedString(androidId.hashCode() & 0x7fffffffL);
            }
        }
        return "0";
    }

    /**
     * Returns the stored id if it matches the fixed pattern, otherwise generates and stores a new
     * one. A missing value reads as "" and fails the pattern.
     */
    public static String installationId(Context context) {
        final SharedPreferences install = context.getApplicationContext()
                .getSharedPreferences(INSTALL_PREFS, Context.MODE_PRIVATE);
        // Locking on the class stops two threads from each generating and returning a different
        // id.
        synchronized (AuthManager.class) {
            final String current = install.getString(KEY_INSTALLATION_ID, "");
            if (isInstallationId(current)) {
                return current;
            }
            final String generated = generateInstallationId();
            // commit() writes synchronously, so the id is on disk before any request sends it.
            install.edit().putString(KEY_INSTALLATION_ID, generated).commit();
            return generated;
        }
    }

    /**
     * Overwrites unconditionally without taking the class lock. Callers get the new value back,
     * and later installationId() reads return it.
     */
    private static String regenerateInstallationId(Context context) {
        final String generated = generateInstallationId();
        context.getApplicationContext().getSharedPreferences(INSTALL_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_INSTALLATION_ID, generated)
                .commit();
        return generated;
    }

    /**
     * Builds a nine-digit id with fixed digits at indexes 1, 3, 4 and 7. These must stay in step
     * with the regex in isInstallationId. Otherwise every stored id fails validation and is
     * replaced on each call.
     */
    private static String generateInstallationId() {
        final char[] value = new char[9];
        value[0] = randomNonZeroDigit();
        value[1] = '6';
        value[2] = randomNonZeroDigit();
        value[3] = '8';
        value[4] = '4';
        value[5] = randomNonZeroDigit();
        value[6] = randomNonZeroDigit();
        value[7] = '1';
        value[8] = randomNonZeroDigit();
        return new String(value);
    }

    private static char randomNonZeroDigit() {
        // nextInt(9) gives 0..8, so the result is '1'..'9' and never '0'.
        return (char) ('1' + INSTALL_RANDOM.nextInt(9));
    }

    private static boolean isInstallationId(String value) {
        return value != null && value.matches("[1-9]6[1-9]84[1-9]{2}1[1-9]");
    }

    public static String savedCode(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_CODE, "");
    }

    public static String expiresAt(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_EXPIRES, "");
    }

    /**
     * Falls back to the live device-derived id until a successful verify stores one.
     */
    public static String registeredUserId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REGISTERED_ID, userId(context));
    }

    public static String savedUserId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_USER_ID, userId(context));
    }

    public static int maxUsers(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_MAX, 0);
    }

    public static int usedUsers(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_USED, 0);
    }

    public static int remainingUsers(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_REMAINING, 0);
    }

    public static String jwt(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_JWT, "");
    }

    /**
     * apply() is asynchronous. An immediate read on another thread may still see the old values.
     */
    public static void clear(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * An empty server user id falls back to the device-derived id, and an empty server code falls
     * back to the submitted code. Both user id keys always receive the same value.
     */
    private static void save(Context context, Result result, String submittedCode) {
        final String registeredId = result.userId == null || result.userId.isEmpty()
                ? userId(context)
                : result.userId;
        context
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_CODE, result.code == null || result.code.isEmpty() ? submittedCode : result.code)
                .putString(KEY_USER_ID, registeredId)
                .putString(KEY_EXPIRES, result.expiresAt == null ? "" : result.expiresAt)
                .putString(KEY_REGISTERED_ID, registeredId)
                .putInt(KEY_MAX, result.maxUsers)
                .putInt(KEY_USED, result.usedUsers)
                .putInt(KEY_REMAINING, result.remainingUsers)
                .putString(KEY_JWT, result.jwt)
                .apply();
    }

    /**
     * A null code becomes "". The code is trimmed before it is sent and compared with the saved
     * one.
     */
    public static void verify(Context context, String rawCode, Callback callback) {
        final Context app = context.getApplicationContext();
        final String code = rawCode == null ? "" : rawCode.trim();
        new Thread(() -> {
            final Result result = request(app, code);
            if (result.valid) {
                save(app, result, code);
            } else if (isTerminal(result) && savedCode(app).equals(code)) {
                clear(app);
            }
            if (callback != null) {
                callback.onResult(result);
            }
        }, "zix-auth-check").start();
    }

    public static void verifySaved(Context context, Callback callback) {
        verify(context, savedCode(context), callback);
    }

    public static void fetchMessage(Context context, MessageCallback callback) {
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            final String message = requestMessage(app);
            if (callback != null) {
                callback.onResult(message);
            }
        }, "zix-api-message").start();
    }

    /**
     * Makes two requests in sequence. reachable reflects only the feature-status call. Any
     * exception, including from the update call, yields an all-false, empty notice.
     */
    public static void fetchUpdateNotice(Context context, UpdateCallback callback) {
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            UpdateNotice value;
            HttpURLConnection connection = null;
            HttpURLConnection featureStatus = null;
            try {
                final String version = URLEncoder.encode("1.0.14", "UTF-8");
                connection = (HttpURLConnection) new URL(UPDATE_URL + "?version=" + version).openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(2500);
                connection.setReadTimeout(2500);
                final int code = connection.getResponseCode();
                // Below 200, 500 and above, or 404 are treated as unavailable. Other 4xx codes
                // fail at getInputStream, which HttpURLConnection throws on for error statuses, so
                // they end the same way.
                if (code < 200 || code >= 500 || code == HttpURLConnection.HTTP_NOT_FOUND) {
                    throw new IOException("Update API unavailable: " + code);
                }
                final JSONObject json = new JSONObject(read(connection.getInputStream()));
                final boolean enabled = json.optBoolean("enabled", false);
                final boolean maintenance = json.optBoolean("maintenance", false);
                final String message = json.optString("message", "").trim();
                final String url = json.optString("url", "").trim();
                final String maintenanceMessage = json.optString("maintenance_message", "").trim();

                featureStatus = (HttpURLConnection) new URL(FEATURE_STATUS_URL).openConnection();
                featureStatus.setRequestMethod("GET");
                featureStatus.setConnectTimeout(2500);
                featureStatus.setReadTimeout(2500);
                setBearer(featureStatus, jwt(app));
                featureStatus.setRequestProperty("X-User-ID", savedUserId(app));
                final int featureCode = featureStatus.getResponseCode();
                // Only the status code matters here and the body is never read. 401 and 403 still
                // count as reachable.
                final boolean featureReachable = featureCode >= 200 && featureCode < 500
                        && featureCode != HttpURLConnection.HTTP_NOT_FOUND;

                value = new UpdateNotice(featureReachable, enabled, maintenance, message, url, maintenanceMessage);
            } catch (Exception ignored) {
                value = new UpdateNotice(false, false, false, "", "", "");
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                if (featureStatus != null) {
                    featureStatus.disconnect();
                }
            }
            if (callback != null) {
                callback.onResult(value);
            }
        }, "zix-update-notice").start();
    }

    /**
     * Only 404 and 403 are final. A network error with httpCode 0 or a 5xx is not, so saved data
     * survives transient failures.
     */
    private static boolean isTerminal(Result result) {
        return result.httpCode == HttpURLConnection.HTTP_NOT_FOUND
                || result.httpCode == HttpURLConnection.HTTP_FORBIDDEN;
    }

    /**
     * Delivers null on any failure, so callers must handle null. Feature flags missing from the
     * JSON read as false.
     */
    public static void getFeatureStates(Context context, FeatureStatesCallback callback) {
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            FeatureStates value;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(GAME_FEATURE_BASE_URL + "/api/features-status").openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(2500);
                connection.setReadTimeout(2500);
                setBearer(connection, jwt(app));
                connection.setRequestProperty("X-User-ID", savedUserId(app));
                final int code = connection.getResponseCode();
                // For 4xx/5xx the error body is parsed. If there is no error stream, read()
                // returns "" and JSONObject throws, which ends in the null result.
                final JSONObject json = new JSONObject(read(
                        code >= 400 ? connection.getErrorStream() : connection.getInputStream()
                ));
                final boolean ok = code >= 200 && code < 300 && json.optBoolean("ok", false);
                value = ok ? new FeatureStates(
                        json.optBoolean("commands"),
                        json.optBoolean("fake_friends"),
                        json.optBoolean("ghost_any_team"),
                        json.optBoolean("youtube_friends"),
                        json.optBoolean("clothing_proxy")
                ) : null;
            } catch (Exception ignored) {
                value = null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            if (callback != null) {
                callback.onResult(value);
            }
        }, "zix-feature-status").start();
    }

    /**
     * Fire-and-forget POST with no body and no callback. getResponseCode() is what forces the
     * request to be sent. All errors are swallowed.
     */
    public static void resetHiddenStatus(Context context) {
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(GAME_FEATURE_BASE_URL + "/api/hidden-reset").openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(1500);
                connection.setReadTimeout(1500);
                setBearer(connection, jwt(app));
                connection.setRequestProperty("X-User-ID", savedUserId(app));
                connection.getResponseCode();
            } catch (Exception ignored) {
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }, "zix-hidden-reset").start();
    }

    public static void getHiddenStatus(Context context, HiddenStatusCallback callback) {
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            HiddenStatus value;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(GAME_FEATURE_BASE_URL + "/api/hidden-status").openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(2500);
                connection.setReadTimeout(2500);
                setBearer(connection, jwt(app));
                connection.setRequestProperty("X-User-ID", savedUserId(app));
                final int code = connection.getResponseCode();
                final JSONObject json = new JSONObject(read(code >= 400 ? connection.getErrorStream() : connection.getInputStream()));
                // Both ready flags are forced false unless the HTTP status is 2xx and the body
                // says ok.
                final boolean ok = code >= 200 && code < 300 && json.optBoolean("ok", false);
                value = new HiddenStatus(
                        ok,
                        ok && json.optBoolean("ready_0500", false),
                        ok && json.optBoolean("ready_0e00", false)
                );
            } catch (Exception ignored) {
                value = new HiddenStatus(false, false, false);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            if (callback != null) {
                callback.onResult(value);
            }
        }, "zix-hidden-status").start();
    }

    public static void getClothingProxyStatus(Context context, FeatureStatusCallback callback) {
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            FeatureStatus value;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(FEATURE_STATUS_URL).openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(2500);
                connection.setReadTimeout(2500);
                setBearer(connection, jwt(app));
                connection.setRequestProperty("X-User-ID", savedUserId(app));
                final int code = connection.getResponseCode();
                final JSONObject json = new JSONObject(read(code >= 400 ? connection.getErrorStream() : connection.getInputStream()));
                // ready and enabled are only true when the call itself succeeded, so reachable
                // false implies both are false.
                final boolean ok = code >= 200 && code < 300 && json.optBoolean("ok", false);
                value = new FeatureStatus(
                        ok,
                        ok && json.optBoolean("ready", false),
                        ok && json.optBoolean("enabled", false)
                );
            } catch (Exception ignored) {
                value = new FeatureStatus(false, false, false);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            if (callback != null) {
                callback.onResult(value);
            }
        }, "zix-clothing-proxy-status").start();
    }

    public static void activateFeature(Context context, String featureKey, boolean enabled, FeatureCallback callback) {
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            final FeatureResult result = requestFeature(app, featureKey, enabled);
            if (callback != null) {
                callback.onResult(result);
            }
        }, "zix-feature-activate").start();
    }

    /**
     * Runs on the caller's thread and blocks for up to 8 s to connect and 15 s to read.
     */
    private static FeatureResult requestFeature(Context context, String featureKey, boolean enabled) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(FEATURE_URL).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            setBearer(connection, jwt(context));

            final JSONObject requestJson = new JSONObject();
            requestJson.put("user_id", savedUserId(context));
            requestJson.put("code", savedCode(context));
            requestJson.put("feature", featureKey);
            requestJson.put("enabled", enabled);
            // Language comes from the "zix_native" preferences and defaults to "ar" when unset.
            requestJson.put(
                    "language",
                    context.getSharedPreferences("zix_native", Context.MODE_PRIVATE)
                            .getString("language", "ar")
            );
            write(connection, requestJson.toString());

            final int statusCode = connection.getResponseCode();
            final JSONObject json = new JSONObject(read(
                    statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream()
            ));
            final boolean ok = statusCode >= 200 && statusCode < 300 && json.optBoolean("ok", false);
            return new FeatureResult(
                    ok,
                    statusCode,
                    json.optString("msg", json.optString("message", "")),
                    json.optString("expires_at", ""),
                    json.optInt("remaining_users", 0),
                    json.optInt("packets", 0),
                    json.optInt("eta_seconds", 0)
            );
        } catch (Exception ignored) {
            // httpCode 0 marks a failure before any HTTP status, as opposed to a server rejection.
            return new FeatureResult(false, 0, "تعذر الاتصال بخادم الميزة", "", 0, 0, 0);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * An empty code returns status "missing" without touching the network.
     */
    private static Result request(Context context, String code) {
        if (code.isEmpty()) {
            return result(false, 0, "missing", "أدخل كود التفعيل", "", "", false, "", 0, 0, 0);
        }
        Result lastResult = null;
        // Retries up to three times, but only when the server reports installation_id_in_use. Each
        // retry first replaces the stored installation id. After three such replies the last one
        // is returned.
        for (int attempt = 0; attempt < 3; attempt++) {
            final Result result = requestOnce(context, code);
            if (!"installation_id_in_use".equals(result.status)) {
                return result;
            }
            regenerateInstallationId(context);
            lastResult = result;
        }
        return lastResult == null
                ? result(false, 0, "network_error", "تعذر الاتصال بخادم التفعيل", "", "", false, "", 0, 0, 0)
                : lastResult;
    }

    /**
     * Blocking single activation call. Any exception returns a network_error result with httpCode
     * 0.
     */
    private static Result requestOnce(Context context, String code) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(API_URL).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            setBearer(connection, jwt(context));

            // Read inside each attempt so a retry after regenerateInstallationId sends the new id.
            final String installationId = installationId(context);
            final JSONObject requestJson = new JSONObject();
            requestJson.put("code", code);
            // The installation id is sent both as user_id and as installation_id.
            requestJson.put("user_id", installationId);
            // The Android ID is sent separately as the device id.
            requestJson.put("device_id", userId(context));
            requestJson.put("client_tag", PROJECT_ID);
            requestJson.put("installation_id", installationId);
            write(connection, requestJson.toString());

            final int statusCode = connection.getResponseCode();
            final JSONObject json = new JSONObject(read(statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream()));
            final String status = json.optString("status", "");
            final String message = json.optString("message", "");
            // Success needs all three: HTTP 200, status "success" and message "ok code", compared
            // without case.
            final boolean valid = statusCode == HttpURLConnection.HTTP_OK
                    && "success".equalsIgnoreCase(status)
                    && "ok code".equalsIgnoreCase(message);
            // Prefers "access_token" and falls back to "token". An absent token becomes "".
            final String token = json.optString("access_token", json.optString("token", ""));
            return result(
                    valid,
                    statusCode,
                    status,
                    message,
                    json.optString("code", code),
                    json.optString("user_id", userId(context)),
                    json.optBoolean("registered_now", false),
                    json.isNull("expires_at") ? "" : json.optString("expires_at", ""),
                    json.optInt("max_users", 0),
                    json.optInt("used_users", 0),
                    json.optInt("remaining_users", 0),
                    token
            );
        } catch (Exception ignored) {
            return result(false, 0, "network_error", "تعذر الاتصال بخادم التفعيل", "", "", false, "", 0, 0, 0);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns "" both on failure and when there is nothing to show, so callers cannot tell the two
     * apart.
     */
    private static String requestMessage(Context context) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(MESSAGE_URL).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            setBearer(connection, jwt(context));
            final JSONObject requestJson = new JSONObject();
            requestJson.put("code", savedCode(context));
            requestJson.put("user_id", userId(context));
            write(connection, requestJson.toString());
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            final JSONObject json = new JSONObject(read(connection.getInputStream()));
            // A response with status other than "ok", or with empty set to true, means no message.
            if (!"ok".equalsIgnoreCase(json.optString("status", "")) || json.optBoolean("empty", false)) {
                return "";
            }
            return json.optString("message", "").trim();
        } catch (Exception ignored) {
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Overload for results without a token. jwt is always "".
     */
    private static Result result(boolean valid, int http, String status, String message, String code, String userId,
            boolean registeredNow, String expiresAt, int maxUsers, int usedUsers, int remainingUsers) {
        return new Result(valid, http, status, message, code, userId, registeredNow, expiresAt,
                maxUsers, usedUsers, remainingUsers, "");
    }

    private static Result result(boolean valid, int http, String status, String message, String code, String userId,
            boolean registeredNow, String expiresAt, int maxUsers, int usedUsers, int remainingUsers, String jwt) {
        return new Result(valid, http, status, message, code, userId, registeredNow, expiresAt,
                maxUsers, usedUsers, remainingUsers, jwt);
    }

    private static void write(HttpURLConnection connection, String body) throws Exception {
        try (OutputStream output = connection.getOutputStream()) {
            output.write(body.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * A null stream reads as "". Line terminators are dropped when lines are joined. JSON
     * tolerates this, since raw newlines only separate tokens.
     */
    private static String read(InputStream input) throws Exception {
        if (input == null) return "";
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) builder.append(line);
        }
        return builder.toString();
    }

    /**
     * A null or blank token sends no Authorization header at all, not an empty bearer.
     */
    private static void setBearer(HttpURLConnection connection, String jwt) {
        if (jwt != null && !jwt.trim().isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + jwt.trim());
        }
    }

    public interface Callback {
        void onResult(Result result);
    }

    public interface MessageCallback {
        void onResult(String message);
    }

    public interface FeatureCallback {
        void onResult(FeatureResult result);
    }

    public interface FeatureStatusCallback {
        void onResult(FeatureStatus value);
    }

    public interface HiddenStatusCallback {
        void onResult(HiddenStatus value);
    }

    public interface FeatureStatesCallback {
        void onResult(FeatureStates value);
    }

    public interface UpdateCallback {
        void onResult(UpdateNotice notice);
    }

    /**
     * Flags from the features-status call. On failure callers receive null instead of an all-false
     * instance.
     */
    public static final class FeatureStates {
        public final boolean commands;
        public final boolean fakeFriends;
        public final boolean ghostAnyTeam;
        public final boolean youtubeFriends;
        public final boolean clothingProxy;
        FeatureStates(boolean commands, boolean fakeFriends, boolean ghostAnyTeam,
                      boolean youtubeFriends, boolean clothingProxy) {
            this.commands = commands;
            this.fakeFriends = fakeFriends;
            this.ghostAnyTeam = ghostAnyTeam;
            this.youtubeFriends = youtubeFriends;
            this.clothingProxy = clothingProxy;
        }
    }

    public static final class HiddenStatus {
        /**
         * Field names mirror the JSON keys ready_0500 and ready_0e00.
         */
        public final boolean reachable, ready0500, ready0e00;
        HiddenStatus(boolean reachable, boolean ready0500, boolean ready0e00) { this.reachable = reachable; this.ready0500 = ready0500; this.ready0e00 = ready0e00; }
    }

    public static final class FeatureStatus {
        public final boolean reachable;
        public final boolean ready;
        public final boolean enabled;

        FeatureStatus(boolean reachable, boolean ready, boolean enabled) {
            this.reachable = reachable;
            this.ready = ready;
            this.enabled = enabled;
        }
    }

    /**
     * reachable comes from the feature-status request, while the other fields come from the update
     * endpoint.
     */
    public static final class UpdateNotice {
        public final boolean reachable;
        public final boolean enabled;
        public final boolean maintenance;
        public final String message;
        public final String url;
        public final String maintenanceMessage;
        UpdateNotice(boolean reachable, boolean enabled, boolean maintenance,
                     String message, String url, String maintenanceMessage) {
            this.reachable = reachable;
            this.enabled = enabled;
            this.maintenance = maintenance;
            this.message = message;
            this.url = url;
            this.maintenanceMessage = maintenanceMessage;
        }
    }

    public static final class FeatureResult {
        public final boolean ok;
        public final int httpCode;
        public final String message;
        public final String expiresAt;
        public final int remainingUsers;
        public final int packets;
        public final int etaSeconds;

        FeatureResult(boolean ok, int httpCode, String message, String expiresAt,
                      int remainingUsers, int packets, int etaSeconds) {
            this.ok = ok;
            this.httpCode = httpCode;
            this.message = message;
            this.expiresAt = expiresAt;
            this.remainingUsers = remainingUsers;
            this.packets = packets;
            this.etaSeconds = etaSeconds;
        }
    }

    /**
     * httpCode 0 means no HTTP response was obtained. jwt is never null.
     */
    public static final class Result {
        public final boolean valid;
        public final int httpCode;
        public final String status;
        public final String message;
        public final String code;
        public final String userId;
        public final boolean registeredNow;
        public final String expiresAt;
        public final int maxUsers;
        public final int usedUsers;
        public final int remainingUsers;
        public final String jwt;

        Result(boolean valid, int httpCode, String status, String message, String code, String userId,
                boolean registeredNow, String expiresAt, int maxUsers, int usedUsers,
                int remainingUsers, String jwt) {
            this.valid = valid;
            this.httpCode = httpCode;
            this.status = status;
            this.message = message;
            this.code = code;
            this.userId = userId;
            this.registeredNow = registeredNow;
            this.expiresAt = expiresAt;
            this.maxUsers = maxUsers;
            this.usedUsers = usedUsers;
            this.remainingUsers = remainingUsers;
            this.jwt = jwt == null ? "" : jwt;
        }
    }
}
