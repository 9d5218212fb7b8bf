/*
 * Checks the native descriptor hand-over: sendfd returns -1 while nothing listens on the path,
 * returns 0 once a Unix-domain relay is bound there, and the relay then reads one byte.
 */
package net.nortara.socks;

import static org.junit.Assert.*;

import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** The native hand-over that SocksVpnService uses, from stubs/system.c. */
public class SystemTest {
    @Test public void sendfdDeliversToAListeningRelayAndFailsWithoutOne() throws Exception {
        Path socket = Files.createTempDirectory("relay").resolve("sock_path");
        // System here is this package's own class, which shadows java.lang.System, and the fresh
        // temporary directory means nothing listens on the path yet.
        assertEquals(-1, System.sendfd(2, socket.toString()));
        try (ServerSocketChannel relay = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            relay.bind(UnixDomainSocketAddress.of(socket));
            assertEquals(0, System.sendfd(2, socket.toString()));
            try (SocketChannel peer = relay.accept()) {
                assertEquals(1, peer.read(ByteBuffer.allocate(4)));
            }
        }
    }
}
