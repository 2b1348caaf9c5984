/*
 * Runs JctAdVpnService under Robolectric and talks to it as apps would, writing query packets into
 * the host end of the tunnel that ShadowVpnBuilder sets up and decoding replies with DnsPacket.
 * setUp starts dnsmasq on the second upstream's address with two example names, then creates the
 * service. Each test then calls start, which sends a start command, waits until the worker reports
 * both running and on, and only then takes the host socket. tearDown destroys the service, joins
 * any jct-ad-vpn threads, stops dnsmasq and restores jct.upstream1, which one test changes.
 */
package com.quanoto.adblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.quanoto.adblock.stubs.Dnsmasq;
import com.quanoto.adblock.stubs.ShadowVpnBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The engine under Robolectric, with the tunnel stand-in and dnsmasq as its upstream. */
@RunWith(RobolectricTestRunner.class)
public class JctAdVpnServiceTest {
    /**
     * Source address of the queries; replies are expected back at this address.
     */
    private static final byte[] CLIENT = {10, 111, (byte) 222, 1};
    /**
     * Notification id of the ongoing notification that the tests read back.
     */
    private static final int ONGOING = 7401;

    private Dnsmasq dnsmasq;
    private ServiceController<JctAdVpnService> controller;
    private JctAdVpnService service;
    private DatagramSocket tun;
    private long startedAt;
    private final String firstUpstream = System.getProperty("jct.upstream1");

    @Before
    public void setUp() throws Exception {
        // The hosts map gives forwarded names known answers that the assertions compare against.
        dnsmasq = Dnsmasq.start(System.getProperty("jct.upstream2"), Integer.getInteger("jct.upstream.port"),
                Map.of("www.example.org", "192.0.2.10", "mail.example.org", "192.0.2.20"));
        controller = Robolectric.buildService(JctAdVpnService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        // Each worker gets up to 5 s to end before dnsmasq is closed.
        for (Thread t : workers()) t.join(5000);
        dnsmasq.close();
        System.setProperty("jct.upstream1", firstUpstream);
    }

    private void start(int startId) throws Exception {
        controller.startCommand(0, startId);
        // The worker sets running just before it stores isOn, so wait for both.
        for (int i = 0; i < 500 && !(JctAdVpnService.isRunning() && JctPrefs.isOn(service)); i++) Thread.sleep(10);
        // The loop above polls up to 500 × 10 ms, about 5 s, and this assertion fails if the
        // worker never reported running.
        assertTrue(JctAdVpnService.isRunning());
        startedAt = System.currentTimeMillis();
        // Read after the wait because each establish() replaces this static socket, so an earlier
        // read could return a previous tunnel's end.
        tun = ShadowVpnBuilder.host();
    }

    private static List<Thread> workers() {
        List<Thread> out = new ArrayList<>();
        // Threads are found by name across the whole JVM, so a leftover worker from an earlier
        // start is counted too.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("jct-ad-vpn") && t.isAlive()) out.add(t);
        return out;
    }

    private DnsPacket.Reply ask(byte[] client, int port, int id, String name, int type) throws Exception {
        // Always destination port 53 and one question; the IP destination is always VPN_DNS.
        byte[] q = DnsPacket.query(client, port, 53, id, name, type, 1);
        tun.send(new DatagramPacket(q, q.length));
        // Waits 3 s; a null result fails in assertReply with "no reply".
        return DnsPacket.receive(tun, 3000);
    }

    /** A reply from the virtual DNS address, with valid IP and UDP checksums, as expected. */
    private static void assertReply(DnsPacket.Reply r, String expected) {
        assertNotNull("no reply", r);
        // Compares the whole toString, so source, destination, both ports, id, rcode and answers
        // must all match.
        assertEquals("from 10.111.222.2:53 to " + expected, r.toString());
        assertTrue(r.checksumsOk);
    }

    private String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void adNamesGetABlockedReplyAndAreCounted() throws Exception {
        start(1);
        assertReply(ask(CLIENT, 40000, 1234, "ads.doubleclick.net", 1), "10.111.222.1:40000 id=1234 rcode=0 answers=[0.0.0.0]");
        assertReply(ask(CLIENT, 40000, 1235, "ads.doubleclick.net", 28), "10.111.222.1:40000 id=1235 rcode=0 answers=[0:0:0:0:0:0:0:0]");
        assertReply(ask(CLIENT, 40000, 1236, "ads.doubleclick.net", 16), "10.111.222.1:40000 id=1236 rcode=0 answers=[]");

        // The ongoing notification is refreshed at most every 3 s.
        Thread.sleep(Math.max(0, startedAt + 3200 - System.currentTimeMillis()));
        // The sleep before this line pushes the fourth blocked query past 3.2 s after start,
        // beyond the refresh interval, so the ongoing text shows today's count of 4.
        ask(CLIENT, 40000, 1237, "pagead2.googlesyndication.com", 1);
        // All four queries count as blocked, including the type-16 one.
        assertEquals(4, JctPrefs.today(service));
        assertEquals(4, JctPrefs.total(service));
        assertEquals("pagead2.googlesyndication.com", JctPrefs.last(service));
        assertFalse(JctPrefs.lastTime(service).isEmpty());

        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(text(shadowOf(nm).getNotification(ONGOING)).contains("今日 4 次"));
        List<String> hits = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if ("jct_adblock_hits".equals(n.getChannelId())) hits.add(text(n));
        }
        // Three queries for the first name and one for the second give two hit notifications, one
        // per distinct domain.
        assertEquals("one notification per domain", 2, hits.size());
        assertTrue(hits.toString(), hits.toString().contains("来源：ads.doubleclick.net"));
        // Tapping the ongoing notification opens the consent activity.
        Intent opens = shadowOf(shadowOf(nm).getNotification(ONGOING).contentIntent).getSavedIntent();
        assertEquals(JctVpnConsentActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void otherNamesAreForwardedAndAnsweredUnderTheClientsId() throws Exception {
        start(1);
        // A forwarded name gets dnsmasq's hosts entry, returned under the client's own id.
        assertReply(ask(CLIENT, 40001, 101, "www.example.org", 1), "10.111.222.1:40001 id=101 rcode=0 answers=[192.0.2.10]");

        // Two clients using the same ID each get their own reply.
        byte[] other = {10, 111, (byte) 222, 3};
        // Both queries use id 202 but differ in source address and port, and each reply is
        // expected back at its own source with its own answer.
        byte[] q1 = DnsPacket.query(CLIENT, 40002, 53, 202, "www.example.org", 1, 1);
        byte[] q2 = DnsPacket.query(other, 40003, 53, 202, "mail.example.org", 1, 1);
        tun.send(new DatagramPacket(q1, q1.length));
        tun.send(new DatagramPacket(q2, q2.length));
        Set<String> got = new HashSet<>();
        // The replies are gathered into a set because their order is not fixed.
        for (int i = 0; i < 2; i++) got.add(DnsPacket.receive(tun, 3000).toString());
        assertEquals(Set.of("from 10.111.222.2:53 to 10.111.222.1:40002 id=202 rcode=0 answers=[192.0.2.10]",
                "from 10.111.222.2:53 to 10.111.222.3:40003 id=202 rcode=0 answers=[192.0.2.20]"), got);
    }

    @Test
    public void malformedOrForeignPacketsGetNoReply() throws Exception {
        start(1);
        // Four packets that each should get no reply: two questions in one message, a blocked name
        // sent to port 5353, a TCP protocol number, and a foreign destination.
        byte[] twoQuestions = DnsPacket.query(CLIENT, 40004, 53, 0x0303, "www.example.org", 1, 2);
        byte[] blockedToOtherPort = DnsPacket.query(CLIENT, 40004, 5353, 0x0305, "ads.doubleclick.net", 1, 1);
        byte[] tcp = DnsPacket.query(CLIENT, 40004, 53, 0x0306, "www.example.org", 1, 1);
        // Byte 9 is the IP protocol field; 6 is TCP.
        tcp[9] = 6;
        byte[] otherHost = DnsPacket.query(CLIENT, 40004, 53, 0x0307, "www.example.org", 1, 1);
        // Byte 19 is the last byte of the destination address, so the packet goes to 10.111.222.9.
        otherHost[19] = 9;
        for (byte[] p : List.of(twoQuestions, blockedToOtherPort, tcp, otherHost)) {
            tun.send(new DatagramPacket(p, p.length));
        }
        // One 1 s wait covers all four packets, and a total of 0 shows that even the blocked name
        // sent to the other port was not counted.
        assertNull(DnsPacket.receive(tun, 1000));
        assertEquals(0, JctPrefs.total(service));
    }

    @Test
    public void whenTheFirstUpstreamFailsNamesResolveThroughTheSecond() throws Exception {
        // Set before start so the worker picks it up; the later assertions expect answers through
        // the second upstream.
        System.setProperty("jct.upstream1", "127.0.0.2");
        start(1);
        DnsPacket.Reply r = null;
        // Tries up to 12 times, 1 s each, with fresh ids, because early queries may go unanswered
        // while the first upstream is tried.
        for (int i = 0; i < 12 && r == null; i++) {
            byte[] q = DnsPacket.query(CLIENT, 40005, 53, 0x0400 + i, "www.example.org", 1, 1);
            tun.send(new DatagramPacket(q, q.length));
            r = DnsPacket.receive(tun, 1000);
        }
        assertNotNull("no reply after failover", r);
        assertEquals(List.of("192.0.2.10"), r.answers);
    }

    @Test
    public void startRunsOneWorkerAndRevokeTearsItDown() throws Exception {
        start(1);
        assertTrue(JctPrefs.isOn(service));
        // A second start command must leave exactly one worker.
        controller.startCommand(0, 2);
        assertEquals(1, workers().size());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // onRevoke is what Android calls when VPN permission is withdrawn. Afterwards the worker
        // ends, running and isOn clear, the tunnel closes and the ongoing notification is gone.
        service.onRevoke();
        for (Thread t : workers()) t.join(5000);
        assertTrue(workers().isEmpty());
        assertFalse(JctAdVpnService.isRunning());
        assertFalse(JctPrefs.isOn(service));
        assertFalse(ShadowVpnBuilder.tunnelOpen());
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(ONGOING));

        // Restarting after a revoke gets a new tunnel and forwarding works again; destroy then
        // brings the same teardown as revoke.
        start(3);
        assertEquals(List.of("192.0.2.10"), ask(CLIENT, 40006, 0x0500, "www.example.org", 1).answers);
        controller.destroy();
        for (Thread t : workers()) t.join(5000);
        assertFalse(JctAdVpnService.isRunning());
        assertFalse(JctPrefs.isOn(service));
        assertFalse(ShadowVpnBuilder.tunnelOpen());
    }
}
