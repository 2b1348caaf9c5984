package com.quanoto.adblock.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

/**
 * Stand-in for the TUN device, which this machine does not have (a plain stand-in, not a rebuilt device).
 * A Robolectric shadow of VpnService.Builder: the real one calls libcore methods the JVM lacks. The
 * session, address, DNS server and route are taken and not applied; establish() hands back one end of a
 * connected pair of loopback UDP sockets, which keeps packet boundaries as a TUN does (one read, one IPv4
 * packet). The other end, {@link #host()}, is where the host writes the packets apps would send and reads
 * what the engine writes back. Closing the descriptor first wakes the engine's blocked read with a
 * one-byte datagram (too short for a packet; Java sends no empty one), so the engine, already told to
 * stop, leaves its loop as it does when a closed tunnel ends the read; then both sockets are closed.
 * Registered for every Robolectric run in src/test/resources/robolectric.properties.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    private static volatile DatagramSocket host;
    private static volatile DatagramChannel tunnel;

    @RealObject private VpnService.Builder realBuilder;

    /** The host's end of the last tunnel established. */
    public static DatagramSocket host() { return host; }

    /** Whether the last tunnel established is still open. */
    public static boolean tunnelOpen() { return tunnel != null && tunnel.isOpen(); }

    @Implementation
    protected VpnService.Builder setSession(String session) { return realBuilder; }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) { return realBuilder; }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) { return realBuilder; }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) { return realBuilder; }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        DatagramSocket hostEnd = new DatagramSocket(new InetSocketAddress(loopback, 0));
        DatagramChannel tunEnd = DatagramChannel.open().bind(new InetSocketAddress(loopback, 0));
        tunEnd.connect(hostEnd.getLocalSocketAddress());
        hostEnd.connect(tunEnd.getLocalAddress());
        host = hostEnd;
        tunnel = tunEnd;
        return new ParcelFileDescriptor(descriptor(tunEnd)) {
            @Override
            public void close() throws IOException {
                if (!tunEnd.isOpen()) return;
                hostEnd.send(new DatagramPacket(new byte[1], 1));
                tunEnd.close();
                hostEnd.close();
                // Under Robolectric this only marks the descriptor closed (needs --add-opens java.base/java.io).
                super.close();
            }
        };
    }

    /** The channel's own descriptor (needs --add-opens java.base/sun.nio.ch, set in the pom like java.io). */
    private static FileDescriptor descriptor(DatagramChannel channel) throws IOException {
        try {
            Field fd = channel.getClass().getDeclaredField("fd");
            fd.setAccessible(true);
            return (FileDescriptor) fd.get(channel);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }
}
