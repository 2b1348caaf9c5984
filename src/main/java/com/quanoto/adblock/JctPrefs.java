/*
 * Stores the ad blocker's on/off switch, its blocked-request counters, the last blocked host and
 * time, the privacy-consent state and a user rules text in app-private SharedPreferences. Every
 * accessor catches Throwable and falls back to false, 0 or an empty string. The daily count is
 * tied to a yyyy-MM-dd string: addBlocked rewrites that date, and today() reports zero whenever
 * the stored date differs from the current one.
 */
package com.quanoto.adblock;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

/** 开关 + 今日已拦截计数（SharedPreferences）+ 自定义规则 */
final class JctPrefs {
    /**
     * Preference file for the switch, counters and consent; the rules text is kept in the separate
     * file named by F_RULES.
     */
    private static final String NAME = "jct_adblock";
    private static final String F_RULES = "jct_adblock_rules";

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    static boolean isOn(Context c) {
        try { return sp(c).getBoolean("on", false); } catch (Throwable t) { return false; }
    }
    static void setOn(Context c, boolean on) {
        try { sp(c).edit().putBoolean("on", on).apply(); } catch (Throwable t) {}
    }

    static int today(Context c) {
        try {
            SharedPreferences p = sp(c);
            String today = todayStr();
            // Nothing is reset here, so a stale count just reads as 0: a stored date from an
            // earlier day with today=7 yields 0 until the next addBlocked.
            if (!today.equals(p.getString("date", ""))) return 0;
            return p.getInt("today", 0);
        } catch (Throwable t) { return 0; }
    }
    static int total(Context c) {
        try { return sp(c).getInt("total", 0); } catch (Throwable t) { return 0; }
    }
    static String last(Context c) {
        try { return sp(c).getString("last", ""); } catch (Throwable t) { return ""; }
    }
    static String lastTime(Context c) {
        try { return sp(c).getString("lastTime", ""); } catch (Throwable t) { return ""; }
    }

    static void addBlocked(Context c, String host) {
        try {
            SharedPreferences p = sp(c);
            String today = todayStr();
            int td = p.getInt("today", 0);
            // A new day restarts the daily count, so the write below stores 1 instead of carrying
            // the old value, while total keeps growing across days.
            if (!today.equals(p.getString("date", ""))) td = 0;
            p.edit().putString("date", today)
                    .putInt("today", td + 1)
                    .putInt("total", p.getInt("total", 0) + 1)
                    .putString("last", host)
                    .putString("lastTime", new SimpleDateFormat("HH:mm:ss").format(new Date()))
                    .apply();
        } catch (Throwable t) {}
    }

    /**
     * JctRules.get reads this and uses its built-in list instead when the text is shorter than 50
     * characters.
     */
    static String rulesText(Context c) {
        try { return c.getSharedPreferences(F_RULES, Context.MODE_PRIVATE).getString("rules", ""); }
        catch (Throwable t) { return ""; }
    }
    /**
     * JctRules' cache is not cleared here, so new text takes effect only after
     * JctRules.invalidate() or once its 60-second cache window ends.
     */
    static void setRulesText(Context c, String text) {
        try { c.getSharedPreferences(F_RULES, Context.MODE_PRIVATE).edit().putString("rules", text).apply(); }
        catch (Throwable t) {}
    }

    /**
     * SimpleDateFormat uses the default time zone, so the day boundary follows local time.
     */
    static String todayStr() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    // ===== 隐私同意 =====
    static void setConsent(Context c, boolean agreed) {
        // consentSet is written alongside so consentState can tell an explicit refusal from no
        // answer at all.
        try { sp(c).edit().putBoolean("consent", agreed).putBoolean("consentSet", true).apply(); } catch (Throwable t) {}
    }
    /** 同意状态：空串(未设置) / granted(已同意) / denied(已拒绝) */
    static String consentState(Context c) {
        try {
            SharedPreferences p = sp(c);
            // Empty is returned only while setConsent has never been called.
            if (!p.getBoolean("consentSet", false)) return "";
            return p.getBoolean("consent", false) ? "granted" : "denied";
        } catch (Throwable t) { return ""; }
    }
    /** 记录最近一次同意相关提示文本 */
    static void setConsentHint(Context c, String hint) {
        try { sp(c).edit().putString("consentHint", hint == null ? "" : hint).apply(); } catch (Throwable t) {}
    }
    static String consentHint(Context c) {
        try { return sp(c).getString("consentHint", ""); } catch (Throwable t) { return ""; }
    }
}
