package net.nortara.socks;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Runs stubs/backend.py on the port of endpoints.properties, with codes and settings files of the test's own. */
final class Backend {
    static final String VALID_SETTINGS = "{\"message\": \"hello from the server\", \"min_version\": \"1.0.0\", \"update_url\": \"https://example.org/app\"}";
    private static Process process;
    private static File codes;
    private static File settings;

    /** Starts the server unless it runs, and lays its codes and settings files anew. */
    static synchronized void start() throws Exception {
        if (codes == null) {
            codes = File.createTempFile("codes", ".csv");
            settings = File.createTempFile("settings", ".json");
        }
        codes("VALID1,2099-12-31,3,0", "VALID2,2099-12-31,3,0", "VALID3,2099-12-31,3,0", "SOLO,2099-12-31,1,0", "OLD,2020-01-01,3,0", "STOPPED,2099-12-31,3,1");
        settings(VALID_SETTINGS);
        if (process != null) return;
        if (listening()) throw new IllegalStateException("another server holds port 18787: stop it first");
        process = new ProcessBuilder("python3", "stubs/backend.py", "--codes", codes.getPath(), "--settings", settings.getPath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/backend.log"))).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 100 && process.isAlive(); i++) {
            if (listening()) return;
            Thread.sleep(100);
        }
        throw new IllegalStateException("stand-in backend did not start: see target/backend.log");
    }

    private static boolean listening() {
        try (Socket ignored = new Socket("127.0.0.1", 18787)) {
            return true;
        } catch (Exception notListening) {
            return false;
        }
    }

    static synchronized void stop() throws Exception {
        if (process == null) return;
        process.destroy();
        process.waitFor();
        process = null;
    }

    static void codes(String... rows) throws Exception {
        Files.write(codes.toPath(), ("code,expires,max_devices,stopped\n" + String.join("\n", rows) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    static void settings(String json) throws Exception {
        Files.write(settings.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** A request of another device, straight to the server; returns the reply's body. */
    static String post(String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:18787" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        int code = connection.getResponseCode();
        return new String((code >= 400 ? connection.getErrorStream() : connection.getInputStream()).readAllBytes(), StandardCharsets.UTF_8);
    }
}
