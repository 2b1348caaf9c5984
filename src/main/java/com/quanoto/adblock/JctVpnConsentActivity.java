/*
 * Shows the system VPN permission prompt with no visible UI and stores the outcome through
 * JctPrefs. onCreate calls VpnService.prepare: a null intent means permission is already held, so
 * consent is saved and the service started at once; otherwise the system dialog is launched and
 * onActivityResult records the user's choice.
 */
package com.quanoto.adblock;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.util.Log;

/**
 * 系统 VPN 授权透明 Activity：弹系统授权框，收到结果就 finish。
 *
 * 授权结果：RESULT_OK → 写入 consent=on 并拉起 JctAdVpnService；
 *          其他 → 写 consent=off + consent_hint，提示用户重试或到系统设置手动授权。
 */
public class JctVpnConsentActivity extends Activity {

    /**
     * Request code checked in onActivityResult to pick out the prepare dialog's result.
     */
    private static final int REQ = 1001;

    @Override protected void onCreate(Bundle b) {
        // 透明 Activity，不设置界面，直接 prepare。
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        // The translucent theme is set before super.onCreate so it is in place when the activity
        // initializes.
        super.onCreate(b);
        try {
            Intent i = VpnService.prepare(this);
            if (i == null) {
                JctPrefs.setConsent(this, true);
                // An empty hint clears any earlier failure message.
                JctPrefs.setConsentHint(this, "");
                startVpn(); finish();
            } else {
                startActivityForResult(i, REQ);
            }
        } catch (Throwable t) {
            Log.w("JctAd", "consent activity error: " + t);
            // 弹窗打不开时，提示用户到系统设置手动授权
            try { JctPrefs.setConsentHint(this,
                "授权弹窗打不开（" + t.getClass().getSimpleName() + "）：请到 系统设置 → VPN 里手动允许「示例应用」");
                } catch (Throwable ignore) {}
            finish();
        }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == REQ) {
            try {
                if (res == RESULT_OK) {
                    JctPrefs.setConsent(this, true);
                    JctPrefs.setConsentHint(this, "");
                    startVpn();
                } else {
                    JctPrefs.setConsent(this, false);
                    JctPrefs.setConsentHint(this, "系统弹窗被取消了：再点一次开关会重新弹窗；或到 系统设置 → VPN 里手动允许「示例应用」");
                }
            } catch (Throwable ignore) {}
        }
        // Runs for every request code, so the activity closes after any result.
        finish();
    }

    private void startVpn() {
        // A start failure is only logged; the consent already written stays on.
        try { startService(new Intent(this, JctAdVpnService.class)); } catch (Throwable t) {
            Log.w("JctAd", "start vpn svc from consent: " + t);
        }
    }
}
