/*
 * Runs a local VPN whose only route is one virtual DNS address, so DNS queries the system sends to
 * that address arrive here as raw IPv4 packets through the TUN descriptor, while other traffic is
 * not routed into the tunnel. The worker thread in run reads packets and passes them to
 * handlePacket, which parses the single question. A name that JctRules matches is answered locally
 * through buildBlocked and wrapUdp. Any other query gets a fresh transaction ID and is forwarded
 * over a connected DatagramSocket. A second thread, UpReader, receives the upstream replies and
 * looks up each reply's ID in the shared pending table, under pendLock, to restore the client's
 * address, port and original ID before writing the packet back through writeTun. onStartCommand,
 * cleanup and the worker's finally block decide when a round ends and whether the next one starts.
 */
package com.quanoto.adblock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 广告与追踪域名拦截：系统原生 VpnService，只处理发往「虚拟 DNS」的 UDP/53，
 * 按 JctRules 判定广告/追踪域名后返回被屏蔽响应（A→0.0.0.0 / AAAA→:: / 其它类型空答），
 * 普通域名转发真上游。其余流量不接管。
 */
public class JctAdVpnService extends VpnService implements Runnable {

    /**
     * VPN_ADDR is the tunnel's own /32 interface address, and VPN_DNS is the advertised DNS server
     * and the only routed destination. handlePacket, UpReader and the blocked-answer path
     * hard-code the same four octets as literals, so changing VPN_DNS means changing those
     * literals too.
     */
    private static final String VPN_ADDR = "10.111.222.1";
    private static final String VPN_DNS = "10.111.222.2";
    /**
     * Default resolvers for upstream index 0 and index 1; upstream() lets system properties
     * replace them.
     */
    private static final String UPSTREAM1 = "223.5.5.5";
    private static final String UPSTREAM2 = "119.29.29.29";

    private static final String CHANNEL_ID = "jct_adblock";
    private static final int NOTIF_ID = 7401;

    /**
     * True only from a successful establish until cleanup or the worker's finally block;
     * onStartCommand reads it to tell a live round from one that is still shutting down.
     */
    public static volatile boolean running = false;
    static boolean isRunning() { return running; }

    private Thread worker;
    private ParcelFileDescriptor tunFd;
    private FileOutputStream tunOutput;
    private DatagramSocket upSocket;
    private Thread udpReader;
    /**
     * Set by cleanup, by the finally block and by handlePacket after repeated send failures; both
     * the tunnel loop and UpReader check it on every iteration, and startEngine clears it.
     */
    private volatile boolean stopped = false;

    /**
     * upstreamIdx selects which of the two resolvers upSocket is connected to. lastRespAt is
     * refreshed on every reply and on every switch, and lastSwitchAt limits switches to one per 15
     * s.
     */
    private volatile int upstreamIdx = 0;
    private volatile long lastRespAt = 0;
    private volatile long lastSwitchAt = 0;

    /**
     * Serializes tunOutput writes from the worker (blocked answers) and from UpReader (forwarded
     * replies), so that two packets are never interleaved in the descriptor.
     */
    private final Object writeLock = new Object();

    /**
     * Everything needed to route one reply back: the client's IPv4 address packed big-endian into
     * an int, the client's UDP port, the DNS ID the client chose, and the creation time that
     * sweepPending compares against.
     */
    private static class Pend { int ip; int port; int origId; long ts; }

    private final Object pendLock = new Object();
    /**
     * Keyed by the rewritten upstream ID, which lies in 1..0xFFFF; every read and write of this
     * map happens under pendLock.
     */
    private final HashMap<Integer, Pend> pending = new HashMap<Integer, Pend>();
    /**
     * Starts at nanoTime's low 15 bits plus 1, so the first value lies in 1..0x8000.
     */
    private int nextId = (int)(System.nanoTime() & 0x7fff) + 1;
    /**
     * Consecutive upstream send failures; only handlePacket on the worker thread touches it, as it
     * does lastNotif and pktCount.
     */
    private int sendFail = 0;
    private long lastNotif = 0;
    private long pktCount = 0;
    // 最近一次 startId，引擎结束时据此 stopSelfResult
    private volatile int lastStartId = -1;
    // 开关连点：旧 worker 收尾后补开新一轮
    private volatile boolean pendingRestart = false;
    // 最近 dns hit 处 id 去重（同域名复用 id；封顶 50 环绕避免通知爆仓）
    private final HashMap<String, Integer> hitIds = new HashMap<String, Integer>();
    private int hitSeq = 0;
    private static final String HITS_CHANNEL_ID = "jct_adblock_hits";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Posts the foreground notification on every start command, including commands that find a
        // worker already running.
        try { startFg(); } catch (Throwable ignored) {}
        // 记录最近一次 startId，引擎结束时据此 stopSelfResult
        lastStartId = startId;
        // A dead or absent worker starts a new round. A worker that is alive while running is
        // false is still mid-round, so the request is only flagged and the finally block acts on
        // it.
        if (worker == null || !worker.isAlive()) {
            startEngine();
        } else if (!running) {
            // 上一轮 worker 还在停：标记补开，等它收拾完再起（解决连点漏开）
            pendingRestart = true;
        }
        // 已在跑则忽略（防连点出两个 worker 互踢）
        return START_STICKY;
    }

    /** 拉起引擎 worker（启动/补开共用）：复位停止标记，避免连点后旧 stopped 秒杀新 worker。 */
    private void startEngine() {
        // The previous round leaves stopped set to true; without this reset the new worker's loop
        // would exit at once.
        stopped = false;
        pendingRestart = false;
        worker = new Thread(this, "jct-ad-vpn");
        worker.setDaemon(true);
        worker.start();
    }

    @Override
    public void onRevoke() {
        // Closing the descriptor makes the blocking read in run fail or return, so the worker
        // leaves its loop and runs its finally block.
        try { cleanup(); } catch (Throwable ignored) {}
        stopSelf();
    }

    @Override
    public void onDestroy() {
        try { cleanup(); } catch (Throwable ignored) {}
        super.onDestroy();
    }

    /**
     * Does not wait for either thread. The worker's finally block repeats the same closes, and the
     * null checks plus resetting to null let both paths run in either order.
     */
    private void cleanup() {
        stopped = true;
        running = false;
        try { JctPrefs.setOn(this, false); } catch (Throwable ignored) {}
        try { if (tunFd != null) tunFd.close(); } catch (Throwable ignored) {}
        tunFd = null;
        try { if (upSocket != null) upSocket.close(); } catch (Throwable ignored) {}
        upSocket = null;
        try { stopForeground(true); } catch (Throwable ignored) {}
    }

    @Override
    public void run() {
        try {
            Builder builder = new Builder();
            builder.setSession("云途广告拦截");
            builder.addAddress(VPN_ADDR, 32);
            builder.addDnsServer(VPN_DNS);
            // 路由仅 DNS IP（/32）：不吞公网流量，网速/HTTPS/IPv6 全部原样直连
            builder.addRoute(VPN_DNS, 32);
            // VpnService.Builder.establish returns null when the app is not prepared for VPN use,
            // for example after the user revokes consent.
            tunFd = builder.establish();
            if (tunFd == null) {
                Log.w("JctAd", "vpn establish returned null");
                cleanup();
                stopSelf();
                return;
            }
            FileInputStream tunInput = new FileInputStream(tunFd.getFileDescriptor());
            // Kept as a field because UpReader writes replies through writeTun on its own thread.
            tunOutput = new FileOutputStream(tunFd.getFileDescriptor());
            upSocket = new DatagramSocket();
            // The 1200 ms timeout wakes UpReader's receive regularly, so it can notice stopped and
            // call maybeSwitchUpstream even when no replies arrive.
            upSocket.setSoTimeout(1200);
            upSocket.connect(upstream(0));
            // protect exempts the socket from the VPN, so queries sent to the upstream do not loop
            // back into this tunnel.
            try { protect(upSocket); } catch (Throwable ignored) {}
            // Starting the clock now keeps maybeSwitchUpstream from seeing a long silence right
            // after startup.
            lastRespAt = System.currentTimeMillis();
            running = true;
            JctPrefs.setOn(this, true);
            Log.i("JctAd", "vpn engine up (tun established, dns=" + VPN_DNS + ")");
            updateNotif(true);

            // Started only after upSocket and tunOutput are set, because UpReader uses both
            // immediately.
            udpReader = new Thread(new UpReader(), "jct-ad-dns-up");
            udpReader.setDaemon(true);
            udpReader.start();

            byte[] buf = new byte[32767];
            int failCount = 0;
            while (!stopped) {
                int n;
                try {
                    n = tunInput.read(buf);
                    // A non-positive count means the descriptor has ended, for example after
                    // cleanup closed it.
                    if (n <= 0) break;
                } catch (Throwable e) {
                    if (stopped) break;
                    // read 异常时短暂退避重试，连续失败超 200 次才放弃
                    failCount++;
                    if (failCount > 200) break;
                    try { Thread.sleep(5); } catch (Throwable ignored) {}
                    continue;
                }
                failCount = 0;
                // Exceptions from a single malformed packet are swallowed so the round keeps
                // running.
                try { handlePacket(buf, n); } catch (Throwable ignored) {}
                // Stale entries are swept every 256 tunnel packets, and by UpReader before it
                // decides whether to switch upstreams.
                if (++pktCount % 256 == 0) sweepPending();
            }
        } catch (Throwable e) {
            try { Log.w("JctAd", "vpn engine error: " + e); } catch (Throwable ignored) {}
        } finally {
            stopped = true;
            running = false;
            try { JctPrefs.setOn(this, false); } catch (Throwable ignored) {}
            try { if (tunFd != null) tunFd.close(); } catch (Throwable ignored) {}
            tunFd = null;
            tunOutput = null;
            try { if (upSocket != null) upSocket.close(); } catch (Throwable ignored) {}
            upSocket = null;
            // Wait for this round's UpReader to see stopped and end, before a new round resets it.
            try { if (udpReader != null) udpReader.join(); } catch (Throwable ignored) {}
            try { stopForeground(true); } catch (Throwable ignored) {}
            // 用最近一次 startId 结束服务；期间若有新的 onStartCommand 则不会停
            boolean stoppedSelf = true;
            // stopSelfResult returns false if a start command newer than lastStartId has arrived;
            // if the call throws, the default of true treats the service as stopped.
            try { stoppedSelf = stopSelfResult(lastStartId); } catch (Throwable ignored) {}
            if (stoppedSelf) {
                // 服务已结束：丢弃补开标记
                pendingRestart = false;
                // Cleared on both branches; in the second branch this happens before startEngine
                // replaces it.
                worker = null;
            } else {
                // 已有新的启动请求：清空 worker 引用，若有连点积压则补开
                worker = null;
                if (pendingRestart) {
                    pendingRestart = false;
                    startEngine();
                }
            }
        }
    }

    /** 清理超 8s 仍未收到回包的 DNS 转发请求，防表项堆积。 */
    private void sweepPending() {
        // Runs on the worker every 256 packets and on UpReader inside maybeSwitchUpstream, which
        // is why it takes pendLock.
        long now = System.currentTimeMillis();
        synchronized (pendLock) {
            Iterator<Map.Entry<Integer, Pend>> it = pending.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, Pend> entry = it.next();
                if (now - entry.getValue().ts > 8000) it.remove();
            }
        }
    }

    private void handlePacket(byte[] pkt, int len) {
        // 20 bytes is the minimum IPv4 header.
        if (len < 20) return;
        int first = pkt[0] & 0xFF;
        if ((first >> 4) != 4) return;           // 仅 IPv4
        // IHL counts 32-bit words; for example, a first byte of 0x45 gives version 4 and a 20-byte
        // header.
        int ihl = (first & 0x0F) * 4;
        // The packet must also hold the full 8-byte UDP header after the IP header.
        if (ihl < 20 || len < ihl + 8) return;
        if (pkt[9] != 17) return;                 // 仅 UDP
        // 只接管发往虚拟 DNS 的包
        if ((pkt[16] & 0xFF) != 10 || (pkt[17] & 0xFF) != 111
                || (pkt[18] & 0xFF) != 222 || (pkt[19] & 0xFF) != 2) return;
        // Ports are big-endian at offsets 0 (source) and 2 (destination) of the UDP header.
        int dstPort = ((pkt[ihl + 2] & 0xFF) << 8) | (pkt[ihl + 3] & 0xFF);
        if (dstPort != 53) return;
        int srcPort = ((pkt[ihl] & 0xFF) << 8) | (pkt[ihl + 1] & 0xFF);
        int dnsOff = ihl + 8;
        int dnsLen = len - dnsOff;
        if (dnsLen < 12) return;
        // QDCOUNT sits at offset 4 of the DNS header; queries with zero or several questions are
        // dropped without any reply.
        int qdcount = ((pkt[dnsOff + 4] & 0xFF) << 8) | (pkt[dnsOff + 5] & 0xFF);
        if (qdcount != 1) return;
        int[] posRef = new int[1];
        String domain = dnsName(pkt, dnsOff, dnsOff + 12, dnsOff + dnsLen, posRef);
        if (domain == null || posRef[0] < 0) return;
        int qtype = readU16(pkt, posRef[0]);
        // qEnd is the end of the question (name, 2-byte type, 2-byte class) relative to the DNS
        // header. Example: name bytes 1 'a' 1 'b' 0 start at 12, so posRef is dnsOff+17 and qEnd
        // is 21.
        int qEnd = (posRef[0] + 4) - dnsOff;
        // Rejects questions whose type and class would lie past the end of the data, including
        // names cut off by dnsName at the end of the data.
        if (qEnd < 0 || qEnd > dnsLen) return;

        if (JctRules.match(this, domain)) {
            // 广告/追踪域名 → 记录命中 + 刷新常驻通知 + 通知栏提示 + 回被屏蔽响应，不转发上游
            JctPrefs.addBlocked(this, domain);
            updateNotif(false);
            notifyHit(domain);
            byte[] resp = buildBlocked(pkt, dnsOff, qEnd, qtype);
            // The answer goes from VPN_DNS:53 back to the query's source address (bytes 12..15)
            // and source port.
            byte[] src = new byte[]{10, 111, (byte) 222, 2};
            byte[] dst = new byte[]{pkt[12], pkt[13], pkt[14], pkt[15]};
            byte[] out = wrapUdp(resp, resp.length, src, 53, dst, srcPort);
            if (out != null) writeTun(out);
            return;
        }

        int origId = readU16(pkt, dnsOff);
        Pend pend = new Pend();
        // The source address is packed into an int here and unpacked in UpReader to address the
        // reply.
        pend.ip = packIp(pkt, 12);
        pend.port = srcPort;
        pend.ts = System.currentTimeMillis();
        pend.origId = origId;
        byte[] data = new byte[dnsLen];
        System.arraycopy(pkt, dnsOff, data, 0, dnsLen);
        int id;
        synchronized (pendLock) {
            // The ID wraps from 0xFFFF back to 1, so 0 is never used, and IDs still waiting in
            // pending are skipped.
            do {
                nextId = (nextId >= 0xFFFF) ? 1 : nextId + 1;
                id = nextId;
            } while (pending.containsKey(id));
            pending.put(id, pend);
        }
        // Only the copy gets the new ID; the client's original ID stays in pend.origId.
        data[0] = (byte) ((id >> 8) & 0xFF);
        data[1] = (byte) (id & 0xFF);
        try {
            upSocket.send(new DatagramPacket(data, dnsLen));
            sendFail = 0;
        } catch (Throwable e) {
            sendFail++;
            // The switch happens exactly on the third consecutive failure. Setting lastSwitchAt
            // first keeps maybeSwitchUpstream from switching back for the next 15 s.
            if (sendFail == 3) {
                lastSwitchAt = System.currentTimeMillis();
                useUpstream(upstreamIdx == 1 ? 0 : 1);
            }
            // From the 21st consecutive failure on, stopped ends the tunnel loop and the round
            // shuts down.
            if (sendFail > 20) {
                // 连续发送失败过多：停止引擎
                try { stopSelf(); } catch (Throwable ignored) {}
                stopped = true;
            }
        }
    }

    private void useUpstream(int idx) {
        try {
            // The new socket is fully connected before it replaces upSocket. Closing the old
            // socket makes UpReader's pending receive throw, and its next iteration reads the new
            // upSocket. Entries forwarded on the old socket remain until sweepPending drops them.
            DatagramSocket next = new DatagramSocket();
            next.setSoTimeout(1200);
            next.connect(upstream(idx));
            try { protect(next); } catch (Throwable ignored) {}
            DatagramSocket old = upSocket;
            upSocket = next;
            upstreamIdx = idx;
            // Gives the new upstream a fresh 4 s window before it can be judged silent.
            lastRespAt = System.currentTimeMillis();
            Log.i("JctAd", "dns upstream -> " + next.getRemoteSocketAddress());
            if (old != null) try { old.close(); } catch (Throwable ignored) {}
        } catch (Throwable e) {
            Log.w("JctAd", "switch upstream failed: " + e);
        }
    }

    /** Upstream 0 or 1; the system properties jct.upstream1, jct.upstream2 and jct.upstream.port override it. */
    private static InetSocketAddress upstream(int idx) throws Exception {
        // Any idx other than 1 falls back to UPSTREAM1; getByName resolves the host string into
        // the address.
        String host = System.getProperty("jct.upstream" + (idx + 1), idx == 1 ? UPSTREAM2 : UPSTREAM1);
        return new InetSocketAddress(InetAddress.getByName(host), Integer.getInteger("jct.upstream.port", 53));
    }

    /** 距上次切换 ≥15s、有在途请求且 ≥4s 未收到回包时才切换上游，防慢响应误切。 */
    private void maybeSwitchUpstream() {
        // Called only from UpReader after a receive fails or times out. Example: last switch 20 s
        // ago, a query 3 s old still pending, last reply 5 s ago, so the call switches upstreams.
        long now = System.currentTimeMillis();
        if (now - lastSwitchAt < 15000) return;
        // Only queries younger than 8 s count as waiting for the upstream.
        sweepPending();
        boolean hasPending;
        synchronized (pendLock) { hasPending = !pending.isEmpty(); }
        if (!hasPending) return;
        if (now - lastRespAt < 4000) return;
        lastSwitchAt = now;
        useUpstream(upstreamIdx == 1 ? 0 : 1);
    }

    /** DNS 回包读线程：收上游回包按事务 ID 匹配回 pending 表，封 UDP 包写回 TUN。 */
    private class UpReader implements Runnable {
        @Override
        public void run() {
            // Reused for every reply; the ID is rewritten in place before wrapUdp copies the bytes
            // out.
            byte[] rb = new byte[4096];
            while (!stopped) {
                DatagramPacket dp = new DatagramPacket(rb, rb.length);
                try {
                    // Reads upSocket afresh on each iteration, so a socket swapped in by
                    // useUpstream takes effect on the next pass.
                    upSocket.receive(dp);
                } catch (Throwable e) {
                    if (stopped) break;
                    maybeSwitchUpstream();
                    continue;
                }
                try {
                    // Any reply counts as upstream activity, even one whose ID is no longer
                    // pending.
                    lastRespAt = System.currentTimeMillis();
                    int rlen = dp.getLength();
                    if (rlen < 12) continue;
                    int id = ((rb[0] & 0xFF) << 8) | (rb[1] & 0xFF);
                    Pend pend;
                    // Removal means each ID is answered at most once; duplicates and replies
                    // arriving after sweepPending are dropped.
                    synchronized (pendLock) { pend = pending.remove(id); }
                    if (pend == null) continue;
                    rb[0] = (byte) ((pend.origId >> 8) & 0xFF);
                    rb[1] = (byte) (pend.origId & 0xFF);
                    // 封装回包：原样回包给请求方（源 = VPN_DNS 10.111.222.2:53）。
                    byte[] src = new byte[]{10, 111, (byte) 222, 2};
                    byte[] dst = new byte[]{(byte) ((pend.ip >> 24) & 0xFF), (byte) ((pend.ip >> 16) & 0xFF),
                            (byte) ((pend.ip >> 8) & 0xFF), (byte) (pend.ip & 0xFF)};
                    byte[] out = wrapUdp(rb, rlen, src, 53, dst, pend.port);
                    if (out != null) writeTun(out);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /** 读 DNS 查询名（不支持压缩指针），小写化，'.' 分隔；out[0] 返回名字结束后的位置。 */
    private static String dnsName(byte[] p, int msgStart, int pos, int msgEnd, int[] out) {
        // out[0] stays -1 on every failure path, which handlePacket checks alongside the null
        // result.
        out[0] = -1;
        try {
            StringBuilder sb = new StringBuilder();
            int guard = 0;
            // guard caps the loop at 128 labels. If the data ends before a zero label, the partial
            // name is still returned with out[0] = msgEnd.
            while (pos < msgEnd && guard++ < 128) {
                int len = p[pos] & 0xFF;
                if (len == 0) { pos++; break; }
                // A length byte with either of the top two bits set is a pointer or reserved form
                // and is rejected.
                if ((len & 0xC0) != 0) return null; // 压缩指针，不支持（查询段极少用）
                if (pos + 1 + len > msgEnd) return null;
                if (sb.length() > 0) sb.append('.');
                for (int i = 0; i < len; i++) {
                    char c = (char) (p[pos + 1 + i] & 0xFF);
                    // Only ASCII A–Z is lowercased; bytes of 0x80 and above are kept as single
                    // chars with those values.
                    if (c >= 'A' && c <= 'Z') c = (char) (c + 32);
                    sb.append(c);
                }
                pos += 1 + len;
            }
            // The root name, made of only a zero label, yields an empty string and is rejected.
            if (sb.length() == 0) return null;
            out[0] = pos;
            return sb.toString();
        } catch (Throwable e) {
            out[0] = -1;
            return null;
        }
    }

    /** 构造屏蔽响应，沿用查询 ID 与问题段：A→0.0.0.0、AAAA→::、其它类型空答。 */
    private static byte[] buildBlocked(byte[] src, int qOff, int qEnd, int qtype) {
        // qEnd already includes the 12-byte header. The answer needs 12 fixed bytes (pointer,
        // type, class, TTL, length) plus at most 16 bytes of data.
        byte[] out = new byte[qEnd + 12 + 16];
        System.arraycopy(src, qOff, out, 0, qEnd);
        // Setting only the QR bit keeps the query's opcode and RD bits as sent.
        out[2] |= 0x80; // QR=1
        // 标志：RA=1，RCODE=0（NOERROR）
        out[3] = (byte) 0x80;
        boolean ans = (qtype == 1 || qtype == 28);
        // QDCOUNT stays 1 from the copied header; ANCOUNT is 1 only for A and AAAA, and the
        // authority and additional counts are zero.
        writeU16(out, 6, ans ? 1 : 0);
        writeU16(out, 8, 0);
        writeU16(out, 10, 0);
        int pos = qEnd;
        if (ans) {
            // 0xC00C is a compression pointer to offset 12, where the question name starts.
            out[pos++] = (byte) 0xC0;
            out[pos++] = 0x0C;            // 压缩指针指向 Question 名字
            writeU16(out, pos, qtype); pos += 2;
            writeU16(out, pos, 1); pos += 2;        // IN
            writeU32(out, pos, 30); pos += 4;       // ttl 30s
            // The address bytes are skipped rather than written; array initialization leaves them
            // zero.
            if (qtype == 1) { writeU16(out, pos, 4); pos += 2; pos += 4; }   // 0.0.0.0
            else { writeU16(out, pos, 16); pos += 2; pos += 16; }             // ::
        }
        // For other types pos is still qEnd, so the reply is header plus question only. An A
        // answer for qEnd 21 comes to 37 bytes.
        byte[] trimmed = new byte[pos];
        System.arraycopy(out, 0, trimmed, 0, pos);
        return trimmed;
    }

    /** IPv4 UDP 封包 + RFC768 伪首部校验和。 */
    private byte[] wrapUdp(byte[] payload, int plen, byte[] src, int sp, byte[] dst, int dp) {
        // 20-byte IPv4 header with no options, plus the 8-byte UDP header.
        int ipTotal = 20 + 8 + plen;
        if (ipTotal > 65535) return null;
        try {
            byte[] ip = new byte[ipTotal];
            ip[0] = 0x45;
            writeU16(ip, 2, ipTotal);
            // Identification, flags and fragment offset are all zero; TTL is 64 and the protocol
            // is 17 (UDP).
            writeU16(ip, 4, 0);
            writeU16(ip, 6, 0);
            ip[8] = 64;
            ip[9] = 17;
            System.arraycopy(src, 0, ip, 12, 4);
            System.arraycopy(dst, 0, ip, 16, 4);
            // The header checksum is computed while its own field is still zero.
            writeU16(ip, 10, checksum(ip, 0, 20, 0));
            int uOff = 20;
            writeU16(ip, uOff, sp);
            writeU16(ip, uOff + 2, dp);
            writeU16(ip, uOff + 4, 8 + plen);
            writeU16(ip, uOff + 6, 0);
            System.arraycopy(payload, 0, ip, uOff + 8, plen);
            // The pseudo-header adds the source and destination as two 16-bit words each, then the
            // protocol and the UDP length.
            int sum = checksum(ip, uOff, 8 + plen,
                    ((src[0] & 0xFF) << 8 | (src[1] & 0xFF)) + ((src[2] & 0xFF) << 8 | (src[3] & 0xFF))
                            + ((dst[0] & 0xFF) << 8 | (dst[1] & 0xFF)) + ((dst[2] & 0xFF) << 8 | (dst[3] & 0xFF))
                            + 17 + (8 + plen));
            // In UDP over IPv4 a zero checksum means none was sent, so a computed 0 goes out as
            // 0xFFFF.
            writeU16(ip, uOff + 6, sum == 0 ? 0xFFFF : sum);
            return ip;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Ones'-complement sum of big-endian 16-bit words, started from the pseudo-header total passed
     * as initial.
     */
    private static int checksum(byte[] b, int off, int len, long initial) {
        long sum = initial;
        int i = off;
        int end = off + len;
        while (i + 1 < end) {
            sum += ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
            i += 2;
        }
        // An odd final byte is padded with a zero low byte.
        if (i < end) sum += (b[i] & 0xFF) << 8;
        while ((sum >> 16) != 0) sum = (sum & 0xFFFF) + (sum >> 16);
        // Example: a sum of 0x1FFFE folds to 0xFFFF, and its complement is 0.
        return (int) (~sum & 0xFFFF);
    }

    private static int packIp(byte[] p, int off) {
        return ((p[off] & 0xFF) << 24) | ((p[off + 1] & 0xFF) << 16)
                | ((p[off + 2] & 0xFF) << 8) | (p[off + 3] & 0xFF);
    }

    private static int readU16(byte[] p, int off) {
        // Out-of-range reads return 0, so a cut-off question reads as type 0 and gets an empty
        // answer.
        if (off < 0 || off + 1 >= p.length) return 0;
        return ((p[off] & 0xFF) << 8) | (p[off + 1] & 0xFF);
    }

    private static void writeU16(byte[] p, int off, int value) {
        // Out-of-range writes are skipped without error, as they are in writeU32.
        if (off < 0 || off + 1 >= p.length) return;
        p[off] = (byte) ((value >> 8) & 0xFF);
        p[off + 1] = (byte) (value & 0xFF);
    }

    private static void writeU32(byte[] p, int off, long value) {
        if (off < 0 || off + 3 >= p.length) return;
        p[off] = (byte) ((value >> 24) & 0xFF);
        p[off + 1] = (byte) ((value >> 16) & 0xFF);
        p[off + 2] = (byte) ((value >> 8) & 0xFF);
        p[off + 3] = (byte) (value & 0xFF);
    }

    private void writeTun(byte[] pkt) {
        // tunOutput is nulled by the finally block, so replies that arrive during shutdown are
        // dropped.
        if (pkt == null || tunOutput == null) return;
        synchronized (writeLock) {
            try { tunOutput.write(pkt, 0, pkt.length); } catch (Throwable ignored) {}
        }
    }

    private Notification buildNotif() {
        Notification.Builder b;
        // From API 26 on, a notification must name a channel; startFg creates this channel.
        if (Build.VERSION.SDK_INT >= 26) b = new Notification.Builder(this, CHANNEL_ID);
        else b = new Notification.Builder(this);
        b.setSmallIcon(android.R.drawable.ic_lock_lock);
        b.setContentTitle("云途 · 广告拦截运行中");
        // The text shows JctPrefs.today, so each updateNotif call refreshes the count.
        b.setContentText("正在拦截广告与追踪域名（今日 " + JctPrefs.today(this) + " 次）");
        try {
            Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (i != null) {
                PendingIntent pi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                b.setContentIntent(pi);
            }
        } catch (Throwable ignored) {}
        b.setOngoing(true);
        return b.build();
    }

    private void startFg() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= 26) {
                // The channel is created before startForeground so that the foreground
                // notification has a channel to post to.
                NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "广告拦截", NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
            startForeground(NOTIF_ID, buildNotif());
        } catch (Throwable ignored) {}
    }

    private void updateNotif(boolean initial) {
        long now = System.currentTimeMillis();
        // Outside the initial post, refreshes are limited to one per 3 s, however many names are
        // blocked.
        if (!initial && now - lastNotif < 3000) return;
        lastNotif = now;
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.notify(NOTIF_ID, buildNotif());
        } catch (Throwable ignored) {}
    }

    /**
     * 命中某条广告/追踪域名时，立刻用独立通知条提示一次（可被点开）。
     * 每条域名独占一个通知 id，所以连续多个广告域名不会相互覆盖；
     * 通道静音避免引入提示音，且 try/catch 全包防止任何环境差异炸引擎。
     */
    private void notifyHit(String domain) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return;
            // If the user has turned off notifications for the app, nothing is posted.
            try { if (!nm.areNotificationsEnabled()) return; } catch (Throwable ignored) {}
            // The low-importance foreground channel and this separate default-importance channel
            // are kept apart.
            if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(HITS_CHANNEL_ID) == null) {
                NotificationChannel ch = new NotificationChannel(HITS_CHANNEL_ID, "广告拦截提示",
                        NotificationManager.IMPORTANCE_DEFAULT);
                ch.setShowBadge(false);
                ch.setSound(null, null);
                try { ch.enableVibration(false); } catch (Throwable ignored) {}
                nm.createNotificationChannel(ch);
            }
            // 同域名复用 id 替换而非刷屏；封顶 50 环绕防通知爆仓。
            int id;
            synchronized (hitIds) {
                Integer prev = hitIds.get(domain);
                if (prev != null) {
                    id = prev;
                } else {
                    // IDs cycle through 2001..2050. Example: hitSeq 1 gives 2002 and hitSeq 50
                    // gives 2001, so from the 51st new name on, a new name shares an ID with an
                    // older one and replaces its notification.
                    hitSeq++;
                    id = 2000 + (hitSeq % 50 + 1);
                    hitIds.put(domain, id);
                    // Once more than 200 names are stored the map is cleared, and earlier names
                    // then get new IDs.
                    if (hitIds.size() > 200) hitIds.clear();
                }
            }
            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= 26) b = new Notification.Builder(this, HITS_CHANNEL_ID);
            else b = new Notification.Builder(this);
            b.setSmallIcon(android.R.drawable.ic_dialog_alert);
            b.setContentTitle("云途 · 已拦截广告");
            b.setContentText("来源：" + domain + "（今日第 " + JctPrefs.today(this) + " 次）");
            b.setAutoCancel(true);
            try {
                Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
                if (i != null) {
                    PendingIntent pi = PendingIntent.getActivity(this, 0, i,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    b.setContentIntent(pi);
                }
            } catch (Throwable ignored) {}
            nm.notify(id, b.build());
        } catch (Throwable ignored) {}
    }
}
