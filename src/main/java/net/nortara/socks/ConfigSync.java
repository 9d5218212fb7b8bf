package net.nortara.socks;

import java.io.InputStream;
import java.util.Properties;

/**
 * Loads the backend base URLs from the plain setting endpoints.properties shipped beside this
 * class and hands them to EndpointVault.
 */
public final class ConfigSync {
    private ConfigSync() {}

    public static void refresh() {
        Properties setting = new Properties();
        try (InputStream input = ConfigSync.class.getResourceAsStream("endpoints.properties")) {
            if (input != null) setting.load(input);
        } catch (Exception ignored) {
        }
        EndpointVault.set(setting.getProperty("0", ""), setting.getProperty("1", ""));
    }
}
