/*
 * Builds raw IPv4/UDP datagrams that carry a DNS query, in the form an app writes them into the
 * tunnel, and parses what the engine writes back into a Reply. query first lays out the DNS header
 * and the repeated question. It then puts a fixed 20-byte IPv4 header and an 8-byte UDP header in
 * front, leaving both checksum fields zero. receive waits on the host's socket and hands the raw
 * bytes to Reply, which reads addresses, ports, id, rcode and answers, and checks both checksums
 * with sum. All offsets assume a 20-byte IP header with no options.
 */
package com.quanoto.adblock;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/** IPv4/UDP DNS queries as an app writes them into the tunnel, and the engine's replies decoded. */
final class DnsPacket {
    static final byte[] VPN_DNS = {10, 111, (byte) 222, 2};

    /** A query from src:srcPort to 10.111.222.2:dstPort asking the same question (name, type) `questions` times. */
    static byte[] query(byte[] src, int srcPort, int dstPort, int id, String name, int type, int questions) {
        ByteArrayOutputStream dns = new ByteArrayOutputStream();
        // Header words in order are the id, flags 0x0100 (recursion desired), the question count,
        // and then zero answer, authority and additional counts.
        u16(dns, id); u16(dns, 0x0100); u16(dns, questions); u16(dns, 0); u16(dns, 0); u16(dns, 0);
        for (int q = 0; q < questions; q++) {
            // Each dot-separated label is written as one length byte followed by its bytes, so
            // every label must be shorter than 256 bytes.
            for (String label : name.split("\\.")) {
                dns.write(label.length());
                dns.writeBytes(label.getBytes());
            }
            // The zero byte ends the name, and class 1 (IN) follows the type.
            dns.write(0);
            u16(dns, type); u16(dns, 1);
        }
        byte[] d = dns.toByteArray();
        // The 28 bytes are a 20-byte IPv4 header plus an 8-byte UDP header, so a 33-byte DNS
        // message gives a 61-byte packet.
        byte[] p = new byte[28 + d.length];
        // 0x45 means version 4 with a header of 5 words. TTL 64 and protocol 17 (UDP) follow, and
        // the IP and UDP checksum fields stay zero.
        p[0] = 0x45;
        p[2] = (byte) (p.length >> 8); p[3] = (byte) p.length;
        p[8] = 64; p[9] = 17;
        System.arraycopy(src, 0, p, 12, 4);
        System.arraycopy(VPN_DNS, 0, p, 16, 4);
        p[20] = (byte) (srcPort >> 8); p[21] = (byte) srcPort;
        p[22] = (byte) (dstPort >> 8); p[23] = (byte) dstPort;
        // The UDP length counts its own 8-byte header plus the DNS payload.
        p[24] = (byte) ((8 + d.length) >> 8); p[25] = (byte) (8 + d.length);
        System.arraycopy(d, 0, p, 28, d.length);
        return p;
    }

    private static void u16(ByteArrayOutputStream o, int v) { o.write(v >> 8); o.write(v); }

    /**
     * Reads big-endian, masking each byte to undo Java's sign extension.
     */
    private static int u16(byte[] p, int off) { return ((p[off] & 0xFF) << 8) | (p[off + 1] & 0xFF); }

    /** Ones' complement sum of 16-bit words, folded; 0xFFFF over a block that carries its own checksum. */
    private static int sum(byte[] p, int off, int len, int initial) {
        // initial lets the caller seed the sum, which the UDP check uses for its pseudo-header.
        long s = initial;
        // An odd trailing byte is padded with zero as the low half of its word. The loop below
        // then folds carries back in, so 0x1FFFE becomes 0xFFFE + 1 = 0xFFFF.
        for (int i = 0; i < len; i += 2) s += ((p[off + i] & 0xFF) << 8) | (i + 1 < len ? p[off + i + 1] & 0xFF : 0);
        while ((s >> 16) != 0) s = (s & 0xFFFF) + (s >> 16);
        return (int) s;
    }

    /** The next packet the engine writes into the tunnel, decoded, or null when none comes in time. */
    static Reply receive(DatagramSocket host, int timeoutMs) throws Exception {
        // 4096 bytes is room for any reply here, and DatagramSocket truncates anything longer.
        byte[] buf = new byte[4096];
        DatagramPacket dp = new DatagramPacket(buf, buf.length);
        // The timeout turns silence into null, so tests can assert that no reply came.
        host.setSoTimeout(timeoutMs);
        try {
            host.receive(dp);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return new Reply(buf, dp.getLength());
    }

    /**
     * All fields are filled once in the constructor from the raw packet, and toString is the exact
     * form the tests compare against.
     */
    static final class Reply {
        final String src, dst;
        final int srcPort, dstPort, id, rcode;
        final boolean checksumsOk;
        /** Each answer's address (A, AAAA) or "type N". */
        final List<String> answers = new ArrayList<>();

        Reply(byte[] p, int len) throws UnknownHostException {
            src = ip(p, 12);
            dst = ip(p, 16);
            srcPort = u16(p, 20);
            dstPort = u16(p, 22);
            int udpLen = u16(p, 24);
            // The pseudo-header is the source and destination address words, protocol 17 and the
            // UDP length, pre-added here. sum folds any excess above 16 bits.
            int pseudo = u16(p, 12) + u16(p, 14) + u16(p, 16) + u16(p, 18) + 17 + udpLen;
            // A block that includes its own correct checksum sums to 0xFFFF. The length test also
            // rejects a datagram with bytes beyond the stated UDP length.
            checksumsOk = sum(p, 0, 20, 0) == 0xFFFF && sum(p, 20, udpLen, pseudo) == 0xFFFF && len == 20 + udpLen;
            int d = 28;
            id = u16(p, d);
            // rcode is the low four bits of the fourth DNS header byte.
            rcode = p[d + 3] & 0x0F;
            int pos = d + 12;
            // Each question is a name followed by 4 bytes of type and class.
            for (int q = u16(p, d + 4); q > 0; q--) pos = skipName(p, pos) + 4;
            for (int a = u16(p, d + 6); a > 0; a--) {
                pos = skipName(p, pos);
                // After the name come type (2 bytes), class (2), TTL (4), then rdLength at offset
                // 8 and the data at offset 10.
                int type = u16(p, pos), rdLen = u16(p, pos + 8);
                byte[] rdata = new byte[rdLen];
                System.arraycopy(p, pos + 10, rdata, 0, rdLen);
                // Type 1 (4 bytes) and type 28 (16 bytes) become address text. An IPv6 address
                // prints uncompressed, so all zeros reads 0:0:0:0:0:0:0:0.
                answers.add(type == 1 || type == 28 ? InetAddress.getByAddress(rdata).getHostAddress() : "type " + type);
                pos += 10 + rdLen;
            }
        }

        private static String ip(byte[] p, int off) {
            return (p[off] & 0xFF) + "." + (p[off + 1] & 0xFF) + "." + (p[off + 2] & 0xFF) + "." + (p[off + 3] & 0xFF);
        }

        /**
         * Walks the length-prefixed labels. A byte with both top bits set starts a 2-byte
         * compression pointer that ends the name; otherwise the position after the zero byte is
         * returned.
         */
        private static int skipName(byte[] p, int pos) {
            while (p[pos] != 0) {
                if ((p[pos] & 0xC0) == 0xC0) return pos + 2;
                pos += 1 + (p[pos] & 0xFF);
            }
            return pos + 1;
        }

        @Override
        public String toString() {
            return "from " + src + ":" + srcPort + " to " + dst + ":" + dstPort + " id=" + id + " rcode=" + rcode
                    + " answers=" + answers;
        }
    }
}
