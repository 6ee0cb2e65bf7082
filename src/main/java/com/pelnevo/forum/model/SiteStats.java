/*
 * Site statistics holder plus static helpers that turn counts into short text and credits into a
 * level. Both level methods use the same ten thresholds and must change together.
 */
package com.pelnevo.forum.model;

/** 论坛实时统计。 */
public class SiteStats {
    public int totalThreads;
    public int totalPosts;
    public int totalMembers;
    public int todayPosts;
    public int todayThreads;
    public int onlineMembers;
    public String newestMember = "";
    public String siteTitle = "";

    /** 格式化数字：1234 → 1.2k / 123456 → 12.3w */
    public static String formatCount(int n) {
        // String.format uses the default locale; 123456 gives 12.3w and 10000 gives 1.0w.
        if (n >= 10000) return String.format("%.1fw", n / 10000f);
        // 1234 gives 1.2k. Anything below 1000, negatives included, is printed as is.
        if (n >= 1000) return String.format("%.1fk", n / 1000f);
        return String.valueOf(n);
    }

    /** 根据积分返回等级描述。 */
    public static String levelByCredits(int credits) {
        // Checked from the top down, so the first threshold met wins; for example, 600 credits
        // gives Lv.4.
        if (credits >= 100000) return "Lv.10 论坛之星";
        if (credits >= 50000) return "Lv.9 资深玩家";
        if (credits >= 20000) return "Lv.8 社区守护者";
        if (credits >= 10000) return "Lv.7 活跃达人";
        if (credits >= 5000) return "Lv.6 贡献者";
        if (credits >= 2000) return "Lv.5 热心会员";
        if (credits >= 500) return "Lv.4 初级会员";
        if (credits >= 100) return "Lv.3 新手上路";
        if (credits >= 10) return "Lv.2 崭露头角";
        return "Lv.1 注册会员";
    }

    /** 等级数字。 */
    public static int levelNumber(int credits) {
        if (credits >= 100000) return 10;
        if (credits >= 50000) return 9;
        if (credits >= 20000) return 8;
        if (credits >= 10000) return 7;
        if (credits >= 5000) return 6;
        if (credits >= 2000) return 5;
        if (credits >= 500) return 4;
        if (credits >= 100) return 3;
        if (credits >= 10) return 2;
        return 1;
    }
}
