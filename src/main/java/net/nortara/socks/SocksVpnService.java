package net.nortara.socks;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.net.InetAddress;

/**
 * Builds the tunnel and hands its descriptor to the local relay through the unix socket file in
 * the app's files directory. The descriptor is kept until onDestroy.
 */
public class SocksVpnService extends VpnService {
    static final String RELAY_SOCKET = "sock_path";

    private ParcelFileDescriptor tunnel;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (tunnel != null) return START_STICKY;
        try {
            tunnel = new Builder()
                    .setSession("ZIX BOT 5 PRO")
                    .addAddress(InetAddress.getByName("10.111.222.1"), 32)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                    .establish();
        } catch (Exception e) {
            tunnel = null;
        }
        // Without a tunnel, or when the relay does not take it, there is nothing to keep running.
        if (tunnel == null || System.sendfd(tunnel.getFd(), new File(getFilesDir(), RELAY_SOCKET).getPath()) != 0) {
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (tunnel != null) {
            System.jniclose(tunnel.getFd());
            try {
                tunnel.close();
            } catch (Exception ignored) {
            }
            tunnel = null;
        }
        super.onDestroy();
    }
}
