/*
 * Checks the values JctPrefs keeps in the Robolectric application's preferences: the consent state
 * and hint, and the daily and total blocked counters with the last blocked name and time.
 */
package com.quanoto.adblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The read-outs that the app's screen uses. */
@RunWith(RobolectricTestRunner.class)
public class JctPrefsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void consentStateIsEmptyThenGrantedOrDenied() {
        // With nothing stored the state reads as empty, and setConsent turns it into "granted" or
        // "denied".
        assertEquals("", JctPrefs.consentState(app));
        JctPrefs.setConsent(app, true);
        assertEquals("granted", JctPrefs.consentState(app));
        JctPrefs.setConsent(app, false);
        assertEquals("denied", JctPrefs.consentState(app));
        // A hint stored as null reads back as empty.
        JctPrefs.setConsentHint(app, null);
        assertEquals("", JctPrefs.consentHint(app));
    }

    @Test
    public void todayStartsAtZeroOnANewDayWhileTotalKeepsCounting() {
        // Seeds the prefs file with an old date and both counts at 5, so today must reset while
        // total keeps 5.
        app.getSharedPreferences("jct_adblock", Context.MODE_PRIVATE).edit()
                .putString("date", "2000-01-01").putInt("today", 5).putInt("total", 5).apply();
        assertEquals(0, JctPrefs.today(app));
        assertEquals(5, JctPrefs.total(app));
        // Two blocks give today 0 + 2 = 2 and total 5 + 2 = 7, with the second name as last.
        JctPrefs.addBlocked(app, "ads.example.org");
        JctPrefs.addBlocked(app, "tracker.example.net");
        assertEquals(2, JctPrefs.today(app));
        assertEquals(7, JctPrefs.total(app));
        assertEquals("tracker.example.net", JctPrefs.last(app));
        // lastTime is a clock time as two-digit hours, minutes and seconds.
        assertTrue(JctPrefs.lastTime(app).matches("\\d\\d:\\d\\d:\\d\\d"));
    }
}
