package net.nortara.socks;

/**
 * Holds the backend base URLs that ConfigSync loads: 0 for activation, 1 for features.
 */
public final class EndpointVault {
    private static volatile String[] urls;

    private EndpointVault() {}

    static void set(String... values) {
        urls = values;
    }

    /**
     * Loads the setting on first use, since AuthManager may be touched before ConfigSync.refresh.
     */
    public static String get(int index) {
        if (urls == null) ConfigSync.refresh();
        return urls[index];
    }
}
