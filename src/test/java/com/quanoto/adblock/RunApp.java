/*
 * Runs the whole app once under Robolectric as a manual demonstration driven by system properties,
 * printing results instead of asserting. It starts dnsmasq with the run.hosts entries and can
 * install the run.rules file as the custom list. It launches the launcher activity, answers the
 * consent dialog with OK and starts the service that the activity requested. Each run.queries
 * entry is sent through the tunnel and its decoded reply printed, then the counters, consent, rule
 * count and active notifications are printed before onRevoke stops the service. Rules are set and
 * invalidated before the service starts.
 */
package com.quanoto.adblock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.quanoto.adblock.stubs.Dnsmasq;
import com.quanoto.adblock.stubs.ShadowVpnBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramPacket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The start command's example (run.sh), not a test: runs the app in its host on the user's own queries.
 * Reads run.hosts (name=address,...), run.rules (a file) and run.queries (name[:type],...).
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    /**
     * Same client address the service test uses.
     */
    private static final byte[] CLIENT = {10, 111, (byte) 222, 1};

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Map<String, String> hosts = new LinkedHashMap<>();
        for (String pair : System.getProperty("run.hosts", "").split(",")) {
            if (pair.contains("=")) hosts.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        // The pom points both upstreams at dnsmasq's address and port.
        try (Dnsmasq dnsmasq = Dnsmasq.start(System.getProperty("jct.upstream2"), Integer.getInteger("jct.upstream.port"), hosts)) {
            // An empty run.rules keeps the built-in list.
            String rules = System.getProperty("run.rules", "");
            if (!rules.isEmpty()) {
                String text = new String(Files.readAllBytes(Paths.get(rules)), StandardCharsets.UTF_8);
                JctPrefs.setRulesText(app, text);
                // Drops the cached rules so the new text is read on next use.
                JctRules.invalidate();
                System.out.println("rules file: " + JctRules.countLines(text) + " domains");
            }

            // The home screen starts the launcher activity; the system's consent dialog is answered OK.
            ShadowVpnService.setPrepareResult(new Intent("com.android.vpndialogs.ConfirmDialog"));
            // The launcher class is looked up from the manifest's launcher intent rather than
            // named.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            @SuppressWarnings("unchecked")
            Class<Activity> activityClass = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
            // prepare returns the dialog intent, so the activity is expected to request it, and
            // RESULT_OK answers it as OK.
            ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
            shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, null);
            // The service class comes from the intent the activity started, and it is created and
            // then given startCommand(0, 1).
            Intent serviceIntent = shadowOf(activity).getNextStartedService();
            @SuppressWarnings("unchecked")
            Class<Service> serviceClass = (Class<Service>) Class.forName(serviceIntent.getComponent().getClassName());
            ServiceController<Service> controller = Robolectric.buildService(serviceClass, serviceIntent).create().startCommand(0, 1);
            // The worker sets running just before it stores isOn (and clears it just before), so wait for both.
            for (int i = 0; i < 500 && !(JctAdVpnService.isRunning() && JctPrefs.isOn(controller.get())); i++) Thread.sleep(10);

            // Query ids count up from 1 in run.queries order. The wait above is not checked, so a
            // slow start shows up as "no reply".
            int id = 1;
            for (String query : System.getProperty("run.queries", "").split(",")) {
                // Empty entries, such as the one an unset property yields, are skipped.
                if (query.isEmpty()) continue;
                String[] nameType = query.split(":");
                String type = nameType.length > 1 ? nameType[1] : "A";
                // The type defaults to A; A maps to 1 and AAAA to 28, and anything else must be a
                // number or parseInt throws.
                int qtype = type.equals("A") ? 1 : type.equals("AAAA") ? 28 : Integer.parseInt(type);
                byte[] packet = DnsPacket.query(CLIENT, 40000, 53, id++, nameType[0], qtype, 1);
                ShadowVpnBuilder.host().send(new DatagramPacket(packet, packet.length));
                // host() is read for each query, and a reply is awaited for up to 5 s, with null
                // printed as "no reply".
                DnsPacket.Reply reply = DnsPacket.receive(ShadowVpnBuilder.host(), 5000);
                System.out.println(query + " -> " + (reply == null ? "no reply" : reply));
            }

            // The service serves as the Context for reading prefs and rules.
            Service service = controller.get();
            System.out.println("isRunning=" + JctAdVpnService.isRunning() + " isOn=" + JctPrefs.isOn(service)
                    + " today=" + JctPrefs.today(service) + " total=" + JctPrefs.total(service)
                    + " last=" + JctPrefs.last(service) + " lastTime=" + JctPrefs.lastTime(service));
            System.out.println("consentState=" + JctPrefs.consentState(service) + " consentHint="
                    + JctPrefs.consentHint(service) + " rules=" + JctRules.count(service));
            NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            // Prints each active notification's id, title and text.
            for (StatusBarNotification sbn : nm.getActiveNotifications()) {
                Notification n = sbn.getNotification();
                System.out.println("notification " + sbn.getId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }

            // The system's VPN settings revoke the VPN.
            ((JctAdVpnService) service).onRevoke();
            // Polls until running and isOn both clear, up to about 5 s, then prints them; leaving
            // the try block closes dnsmasq.
            for (int i = 0; i < 500 && (JctAdVpnService.isRunning() || JctPrefs.isOn(service)); i++) Thread.sleep(10);
            System.out.println("after revoke: isRunning=" + JctAdVpnService.isRunning() + " isOn=" + JctPrefs.isOn(service));
        }
    }
}
