/*
 * Binds two native socket-descriptor methods to the "system" library, loaded at class
 * initialization.
 */
package net.nortara.socks;

public final class System {
    public static native int sendfd(int sock, String name);
    public static native void jniclose(int sock);

    static {
        java.lang.System.loadLibrary("system");
    }
}
