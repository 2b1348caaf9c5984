/*
 * Tests JctRules against the built-in list in JctRulesData and against a custom list stored
 * through JctPrefs.setRulesText. Rules are cached in static state, so each test begins with
 * invalidate, and stored text takes effect only after another invalidate. CUSTOM mixes comments,
 * CRLF and LF endings, hosts-file lines, odd case, trailing dots, a duplicate and lines that are
 * not domains.
 */
package com.quanoto.adblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The built-in list, a stored custom list, its line formats and the names never blocked. */
@RunWith(RobolectricTestRunner.class)
public class JctRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Covers a comment, a bare name, hosts-file lines separated by space and by tab, upper case
     * with a trailing dot, a duplicate, a URL, an IP literal and local names.
     */
    private static final String CUSTOM = "# my list\r\n"
            + "ads.example.org\r\n"
            + "0.0.0.0 tracker.example.net\r\n"
            + "127.0.0.1\tPixel.Example.COM.\r\n"
            + "ads.example.org\r\n"
            + "http://bad.example/path\r\n"
            + "10.0.0.1\n"
            + "localhost.localdomain\n"
            + "printer.local\n";

    @Before
    public void freshCache() {
        // The cache outlives a single test, so it is cleared before each one.
        JctRules.invalidate();
    }

    @Test
    public void builtInListBlocksDomainsAndSubdomains() {
        assertTrue(JctRules.match(app, "doubleclick.net"));
        // Matching ignores case and a trailing dot and covers subdomains, but a bare top-level
        // label does not match.
        assertTrue(JctRules.match(app, "x.y.DoubleClick.net."));
        assertFalse(JctRules.match(app, "example.com"));
        assertFalse(JctRules.match(app, "net"));
        // count agrees with countLines over the built-in text.
        assertEquals(JctRules.countLines(JctRulesData.LIST), JctRules.count(app));
    }

    @Test
    public void customTextReplacesBuiltInAfterInvalidate() {
        assertTrue(JctRules.match(app, "doubleclick.net"));
        JctPrefs.setRulesText(app, CUSTOM);
        // The stored text is not read until invalidate.
        assertTrue("cached until invalidate", JctRules.match(app, "doubleclick.net"));
        JctRules.invalidate();
        // A custom list replaces the built-in one rather than adding to it.
        assertFalse(JctRules.match(app, "doubleclick.net"));
        assertTrue(JctRules.match(app, "ads.example.org"));
        assertTrue(JctRules.match(app, "a.b.ads.example.org"));
        assertTrue(JctRules.match(app, "tracker.example.net"));
        // The tab-separated, upper-case, dot-ended entry matches a lower-case subdomain.
        assertTrue(JctRules.match(app, "cdn.pixel.example.com"));
        assertFalse(JctRules.match(app, "example.org"));
        // The URL line does not yield a rule for its host.
        assertFalse(JctRules.match(app, "bad.example"));
        assertEquals(6, JctRules.count(app));
    }

    @Test
    public void shortCustomTextLeavesBuiltInInForce() {
        // This one-entry custom text is not used: the built-in list stays in force and the custom
        // name does not match.
        JctPrefs.setRulesText(app, "ads.example.org\n");
        JctRules.invalidate();
        assertTrue(JctRules.match(app, "doubleclick.net"));
        assertFalse(JctRules.match(app, "ads.example.org"));
    }

    @Test
    public void ipLiteralsLocalhostAndLocalNamesNeverMatch() {
        JctPrefs.setRulesText(app, CUSTOM);
        JctRules.invalidate();
        // These names never match even when listed, and null returns false.
        assertFalse(JctRules.match(app, "10.0.0.1"));
        assertFalse(JctRules.match(app, "localhost.localdomain"));
        assertFalse(JctRules.match(app, "printer.local"));
        assertFalse(JctRules.match(app, "localhost"));
        assertFalse(JctRules.match(app, null));
    }

    @Test
    public void countLinesCountsEachDomainOnce() {
        assertEquals(6, JctRules.countLines(CUSTOM));
        // Comments, blank lines and single-label names such as abc and com count as zero.
        assertEquals(0, JctRules.countLines("# only a comment\n\nabc\ncom\n"));
    }
}
