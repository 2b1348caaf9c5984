/*
 * Builds the set of blocked domain names and answers whether a host falls under it. get() picks
 * the stored rules text from JctPrefs, or the built-in list when that text is under 50 characters.
 * It runs the text through parse() and keeps the result in a static cache for 60 seconds, and
 * invalidate() drops that cache early. match() normalises a host, skips local names and
 * dotted-digit addresses, and then looks up the host and each parent suffix in the set.
 * countLines() runs parse() on a throwaway set so it can size a text without touching the cache.
 */
package com.quanoto.adblock;

import android.content.Context;

import java.util.HashSet;

/**
 * 规则库：加载、合并、判定域名是否拦截。
 * 支持 hosts 格式（"0.0.0.0 域名"）与纯域名两种，自动忽略注释与非法行。
 */
final class JctRules {
    /**
     * Shared parsed rule set; it and cacheAt are written only inside the synchronized get and
     * invalidate methods, under the class lock.
     */
    private static HashSet<String> cache = null;
    /**
     * Wall-clock milliseconds when cache was filled; 0 together with a null cache means nothing is
     * loaded.
     */
    private static long cacheAt = 0;

    /** 内置初始规则库（离线可用） */
    private static final String BUILTIN_RULES =
        "# AdSkip 内置初始规则库（离线可用）\n" +
        "# 说明：一行一个域名；适用于该域名及其所有子域名。\n" +
        "# 完整规则请在本应用内点击“更新拦截规则”联网下载（含数十万条）。\n" +
        "# 格式参考 hosts / 纯域名两种写法，均被支持。\n\n" +
        "# ---------- Google / DoubleClick 广告 ----------\n" +
        "doubleclick.net\ngooglesyndication.com\ngoogleadservices.com\ngoogle-analytics.com\n" +
        "googletagmanager.com\ngoogletagservices.com\nadmob.com\n2mdn.net\nadsafeprotected.com\n" +
        "app-measurement.com\nadservice.google.com\nads.google.com\npagead2.googlesyndication.com\n" +
        "pubads.g.doubleclick.net\nstatic.doubleclick.net\nstats.g.doubleclick.net\nimasdk.googleapis.com\n\n" +
        "# ---------- 国际广告网络 / 变现 SDK ----------\n" +
        "adcolony.com\napplovin.com\napplovin.io\nunityads.unity3d.com\nvungle.com\nchartboost.com\n" +
        "inmobi.com\nmopub.com\ntapjoy.com\nironsrc.com\nsupersonicads.com\nstartapp.com\nstartappexchange.com\n" +
        "mintegral.com\nmintegral.io\nmoloco.com\nfyber.com\nadikteev.com\nliftoff.io\nsmaato.net\n" +
        "adform.net\nadnxs.com\nadsrvr.org\ncasalemedia.com\ncriteo.com\ncriteo.net\ntaboola.com\n" +
        "outbrain.com\nsmartadserver.com\npubmatic.com\nrubiconproject.com\nopenx.net\nsharethrough.com\n" +
        "teads.tv\naditic.net\nadtech.de\nadvertising.com\namazon-adsystem.com\nmopub.com\nmobfox.com\n" +
        "inmobi.cn\nsmaato.com\nyieldmo.com\nbidswitch.net\nspotxchange.com\nspotx.tv\nspringserve.com\n" +
        "rhythmone.com\nloopme.me\nsizmek.com\nflashtalking.com\ninnovid.com\nextremereach.com\n" +
        "gumgum.com\nundertone.com\nzedo.com\nadroll.com\nquantserve.com\nquantcast.com\nscorecardresearch.com\n" +
        "exelator.com\nbluekai.com\ndemdex.net\neveresttech.net\nomtrdc.net\nkrxd.net\nrlcdn.com\n" +
        "mathtag.com\nturn.com\ntapad.com\nagkn.com\ncrwdcntrl.net\naddthis.com\nsharethis.com\n" +
        "disqus.com\nonesignal.com\npushwoosh.com\nairship.com\nurbanairship.com\nleanplum.com\n" +
        "braze.com\nappboy.com\n\n" +
        "# ---------- 移动归因 / 追踪分析 ----------\n" +
        "appsflyer.com\nadjust.com\nadjust.io\nbranch.io\nkochava.com\nsingular.net\ntenjin.com\n" +
        "attributionreports.com\namplitude.com\nmixpanel.com\nflurry.com\nsegment.io\nsegment.com\n" +
        "localytics.com\ncountly.com\nnewrelic.com\nbugsnag.com\nsentry.io\numeng.com\numengcloud.com\n" +
        "cnzz.com\nmmstat.com\ntongji.baidu.com\nhm.baidu.com\nstatsig.com\noptimizely.com\nvwo.com\n" +
        "hotjar.com\ncrazyegg.com\nmouseflow.com\nfullstory.com\nclarity.ms\n\n" +
        "# ---------- Facebook / Meta 广告与追踪 ----------\n" +
        "an.facebook.com\nconnect.facebook.net\npixel.facebook.com\nadn.fbcdn.net\nads.fbcdn.net\nbusiness.facebook.com\n\n" +
        "# ---------- 国内广告联盟 / 媒体 ----------\n" +
        "gdt.qq.com\ne.qq.com\nad.qq.com\npgdt.gtimg.cn\nv.gdt.qq.com\npos.baidu.com\ncpro.baidu.com\n" +
        "mobads.baidu.com\ncbjs.baidu.com\nunion.baidu.com\ntanx.com\nalimama.com\natanx.alicdn.com\n" +
        "yun.taobao.com\nadash.m.taobao.com\ncupid.iqiyi.com\nad.iqiyi.com\nt7z.cupid.iqiyi.com\n" +
        "atm.youku.com\nvalf.atm.youku.com\nad.video.qq.com\nvv.video.qq.com\nad.toutiao.com\n" +
        "ads.toutiao.com\npangolin-sdk.bytedance.com\npstatp.com\nsnssdk.com\nad.weibo.com\n" +
        "sax.sina.com.cn\nad.sohu.com\nads.sohu.com\nn.163.com\nad.163.com\ncpro.163.com\n" +
        "kuaishouad.com\nad.kuaishou.com\nadash.m.kuaishou.com\nzhihu-web-analytics.zhihu.com\nad.zhihu.com\n" +
        "ad.xiaomi.com\nadv.xiaomi.com\ntracking.miui.com\nad.mi.com\nad.intl.xiaomi.com\n" +
        "ad.samsungadhub.com\nads.huawei.com\nhwad.hicloud.com\nad.oppo.com\nads.oppo.com\n" +
        "ad.oppomobile.com\nad.vivo.com.cn\nads.vivo.com.cn\nad.meizu.com\nadservice.alibaba.com\n" +
        "adash.taobao.com\nwireless.aicai.com\nmobile.pangu.com\ngo.10086.cn\nad.cn.miaozhen.com\n" +
        "miaozhen.com\nadmaster.com.cn\nadsame.com\nallyes.com\nhdtmedia.com\nmediav.com\nwrating.com\n" +
        "irs01.com\nirs01.net\nadchina.com\nadview.cn\nyoumi.net\ndomob.cn\nwaps.cn\nadwo.com\n" +
        "appjiagu.com\ntalkingdata.com\ntendcloud.com\nbugly.qq.com\n\n" +
        "# ---------- 弹窗 / 恶意 / 推广 ----------\n" +
        "popads.net\npopcash.net\npropellerads.com\npropellerpops.com\nonclickads.net\nonclckds.com\n" +
        "exoclick.com\njuicyads.com\ntrafficjunky.net\nadsterra.com\nhilltopads.net\nadcash.com\n" +
        "clickadu.com\nadf.ly\nshorte.st\nlinkbucks.com\nmgid.com\nrevcontent.com\nbidvertiser.com\n" +
        "infolinks.com\nadengage.com\nyieldmanager.com\nservedbyadbutler.com\nbuysellads.com\n" +
        "adbutler.com\ncdn.fastclick.net\n\n" +
        "# ---------- v3.3.44 新增批次（2026-10-03）：广告交易/投放/归因 域名 ----------\n" +
        "# 程序化广告交易与投放\n" +
        "casalemedia.com\nrubiconproject.com\npubmatic.com\nopenx.net\nappnexus.com\nadnxs.com\n" +
        "criteo.com\ncriteo.net\ntaboola.com\noutbrain.com\nmgid.com\nrevcontent.com\nzedo.com\n" +
        "adroll.com\nsmartadserver.com\nyieldmo.com\nsharethrough.com\nadcolony.com\napplovin.com\n" +
        "chartboost.com\nvungle.com\nironsrc.com\nmintegral.com\npangolin-sdk-toutiao.com\npangle.io\n" +
        "gdt.qq.com\ne.qq.com\npos.baidu.com\ncb.baidu.com\ncpro.baidu.com\natanx.alicdn.com\n" +
        "alimama.com\ntanx.com\nmmstat.com\nsimba.taobao.com\nadash.m.taobao.com\nju.taobao.com\n" +
        "click.taobao.com\nad.360yield.com\nadvertising.com\nadsrvr.org\nbidswitch.net\ndemdex.net\n" +
        "omtrdc.net\n2mdn.net\nadservice.google.com\npagead2.googlesyndication.com\n" +
        "securepubads.g.doubleclick.net\nstats.g.doubleclick.net\ngoogleads.g.doubleclick.net\n" +
        "# 归因/追踪（广告向）\n" +
        "scorecardresearch.com\nquantserve.com\nquantcount.com\nmoatads.com\nadsafeprotected.com\n" +
        "doubleverify.com\nbranch.io\napp.link\nadjust.com\nappsflyer.com\nkochava.com\ntenjin.io\n" +
        "singular.net\n" +
        "# 国内广告联盟/统计（广告向）\n" +
        "adview.cn\nadview.com\ndomob.cn\ndomob.com.cn\nwinadx.com\nadcome.cn\nmiadx.com\nadwo.com\n" +
        "vpon.com\ninmobi.com\ninmobi.cn\nchartboost.cn\nmobvista.com\nmobisage.cn\nyoumi.net\n" +
        "adimg.net\na.smtcdns.net\nsax.sina.com.cn\nad.sina.com.cn\nderler.sina.com.cn\n" +
        "adimg.sina.com.cn\npandora.sina.com.cn\nadshow.58.com\nad.58.com\nsax.58.com\n" +
        "tuan.58.com\nad.12306.com\nadvertising.12306.com\ndup.baidu.com\nunion.baidu.com\n" +
        "adm.baidu.com\nad.zhihu.com\nadzhihu.com\nads.zhihu.com\nad.iqiyi.com\nunion.iqiyi.com\n" +
        "ad.m.iqiyi.com\nad.youku.com\nad.m.youku.com\natm.youku.com\nad.duomi.com\nad.video.qq.com\n" +
        "ad.qq.com\nadsview.qq.com\nad.10jqka.com.cn\nad.wenku.baidu.com\nad.weibo.com\nad.weibo.cn\n" +
        "adx.weibo.com\n";

    /** 加载规则集合（带 60s 缓存；存储的规则过短时用内置初始库，保证开箱可用） */
    static synchronized HashSet<String> get(Context c) {
        long now = System.currentTimeMillis();
        // A request within 60,000 ms gets the same set object back: a set loaded at t=1,000 is
        // reused at t=59,999, and the text is reparsed at t=61,000.
        if (cache != null && (now - cacheAt) < 60_000) return cache;
        HashSet<String> set = new HashSet<>();
        // 优先用本地存储的规则；为空或不足 50 字符时退回内置初始库
        String custom = JctPrefs.rulesText(c);
        // A null or short stored text counts as missing, so with no saved rules the built-in list
        // is used; the two sources are never merged.
        String text = (custom != null && custom.length() >= 50) ? custom : BUILTIN_RULES;
        // Repeated domains, and the built-in list has some, collapse in the HashSet, so the size
        // counts distinct names rather than lines.
        parse(text, set);
        // Cache and timestamp are assigned only after parsing finishes, so an exception during
        // parsing leaves the previous cache in place.
        cache = set;
        cacheAt = now;
        return cache;
    }

    /** 清缓存，下次判定重新加载 */
    static synchronized void invalidate() {
        // cacheAt is reset as well as cache, so the next get() reparses no matter how much time
        // has passed.
        cache = null;
        cacheAt = 0;
    }

    /** 已加载规则总数 */
    static int count(Context c) { return get(c).size(); }

    /** 解析一段规则文本追加进 set，返回 set 的总条数 */
    static int parse(String text, HashSet<String> set) {
        // Carriage returns are removed first so that CRLF line endings don't leave a stray
        // character on each domain.
        String[] lines = text.replace("\r", "").split("\n");
        for (String line0 : lines) {
            String line = line0.trim();
            // Blank lines and whole-line comments are dropped before any column handling.
            if (line.isEmpty() || line.charAt(0) == '#') continue;
            // A trailing "# comment" after the domain is cut off before the last column is taken.
            int hash = line.indexOf('#');
            if (hash >= 0) line = line.substring(0, hash).trim();
            // hosts 格式："0.0.0.0 域名" 或 "127.0.0.1 域名"：取最后一列
            int sp = Math.max(line.lastIndexOf(' '), line.lastIndexOf('\t'));
            if (sp >= 0) line = line.substring(sp + 1).trim();
            line = line.toLowerCase();
            while (line.endsWith(".")) line = line.substring(0, line.length() - 1);
            if (line.length() < 4) continue;
            if (line.indexOf('.') < 0) continue;
            if (line.indexOf(' ') >= 0 || line.indexOf('\t') >= 0) continue;
            // Entries that hold a slash or backslash, such as a pasted URL, are rejected rather
            // than trimmed.
            if (line.indexOf('/') >= 0 || line.indexOf('\\') >= 0) continue;
            set.add(line);
        }
        // The caller's set may already hold entries, so this is the running total, not the number
        // of names this text added.
        return set.size();
    }

    /** 域名是否需要拦截：命中本身或任意父域名即拦截 */
    static boolean match(Context c, String host) {
        if (host == null) return false;
        // Normalised the same way parse treats rules (trim, lowercase, strip trailing dots) so
        // that lookups compare like with like.
        host = host.trim().toLowerCase();
        while (host.endsWith(".")) host = host.substring(0, host.length() - 1);
        // These are the same limits parse applies, so a shorter or dotless host could never equal
        // a stored rule.
        if (host.length() < 4 || host.indexOf('.') < 0) return false;
        // Local-network names are never blocked, even when a rule lists a matching suffix.
        if (host.equals("localhost") || host.endsWith(".local") || host.endsWith(".localdomain")) return false;
        // 纯 IP 不判定
        boolean onlyDigit = true;
        for (int i = 0; i < host.length(); i++) {
            char ch = host.charAt(i);
            if (ch != '.' && !(ch >= '0' && ch <= '9')) { onlyDigit = false; break; }
        }
        if (onlyDigit) return false;

        // get may reparse here once the 60-second window has lapsed, so the first match after
        // expiry pays for a full parse.
        HashSet<String> set = get(c);
        if (set.contains(host)) return true;
        // Suffix walk example: "x.ads.example.com" is tested whole above, then "ads.example.com",
        // "example.com" and "com", stopping at the first hit. Only whole labels are tried, so
        // "badexample.com" never matches a rule for "example.com".
        int dot = host.indexOf('.');
        while (dot >= 0) {
            // Stops before testing an empty suffix if a dot ends the string.
            if (dot + 1 >= host.length()) break;
            if (set.contains(host.substring(dot + 1))) return true;
            dot = host.indexOf('.', dot + 1);
        }
        return false;
    }

    /** 统计一段规则文本解析出的有效域名数（不写入缓存） */
    static int countLines(String text) {
        // A fresh set on each call means the count covers only this text, with duplicates counted
        // once; the cache and the stored rules are left unchanged.
        HashSet<String> set = new HashSet<>();
        parse(text, set);
        return set.size();
    }
}
