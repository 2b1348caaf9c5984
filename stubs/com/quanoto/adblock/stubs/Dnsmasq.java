package com.quanoto.adblock.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * Stand-in for the upstream resolvers (223.5.5.5, 119.29.29.29), which can't be reached from here:
 * Debian's dnsmasq (package dnsmasq-base) on a loopback address and port, answering only from a hosts
 * file written for the run, with no upstream of its own. Point the service's upstream setting
 * (jct.upstream1, jct.upstream2, jct.upstream.port) at it.
 */
public final class Dnsmasq implements AutoCloseable {
    private final Process process;
    private final File dir;

    private Dnsmasq(Process process, File dir) {
        this.process = process;
        this.dir = dir;
    }

    /** Starts dnsmasq on address:port serving the given name → address entries; returns once it has read them. */
    public static Dnsmasq start(String address, int port, Map<String, String> names) throws IOException, InterruptedException {
        File dir = Files.createTempDirectory("dnsmasq").toFile();
        // dnsmasq reads the hosts file after it has dropped root for nobody.
        dir.setReadable(true, false);
        dir.setExecutable(true, false);
        File hosts = new File(dir, "hosts");
        File log = new File(dir, "log");
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : names.entrySet()) sb.append(e.getValue()).append(' ').append(e.getKey()).append('\n');
        Files.write(hosts.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        hosts.setReadable(true, false);
        String exe = new File("/usr/sbin/dnsmasq").exists() ? "/usr/sbin/dnsmasq" : "dnsmasq";
        Process p = new ProcessBuilder(exe, "--keep-in-foreground", "--log-facility=-", "--conf-file=/dev/null",
                "--no-resolv", "--no-hosts", "--addn-hosts=" + hosts, "--listen-address=" + address,
                "--bind-interfaces", "--port=" + port, "--pid-file=")
                .redirectErrorStream(true).redirectOutput(log).start();
        Dnsmasq d = new Dnsmasq(p, dir);
        String out = "";
        for (int i = 0; i < 100 && p.isAlive(); i++) {
            out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            if (out.contains("read " + hosts + " ")) return d;
            Thread.sleep(50);
        }
        d.close();
        throw new IOException("dnsmasq did not start on " + address + ":" + port + ": " + out);
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
        for (File f : dir.listFiles()) f.delete();
        dir.delete();
    }
}
