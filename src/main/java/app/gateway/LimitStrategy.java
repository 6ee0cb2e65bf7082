/*
 * Keeps one host+path's limit rules as the raw header strings and parses them into second-of-day
 * windows, an expiry timestamp and a minimum interval. It persists the raw strings with their
 * update time as JSON. update records new rules with the current time and saves them. load
 * restores them and recomputes the expiry from the stored time, so reloading never extends
 * validity. LocalGateway asks getRemainingMillis, getBucketWaitMillis and getIntervalWaitMillis on
 * each request and records passes through setLastPassTime.
 */
package app.gateway;

import util.LocationFormatter;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import core.Clock;
import logging.Log;

import org.json.JSONObject;

/**
 * 限制策略
 */
public class LimitStrategy {

    public String mUrlKey;  //域名+path
    public String mTimeRangeLimit; //允许的时间段
    public String mExpiredHours; //服务失效的小时

    public String mLimitIntervalSecond;   //单位间隔的秒
    /**
     * This is derived by parseConfig from mLimitIntervalSecond. A value of 0 switches the interval
     * check off.
     */
    public int mLimitIntervalMillis;
    public long mUpdateTimeMillis;   //策略设置的时间，本地
    public long mExpirationTimeMillis;   //策略失效时间，本地
    /**
     * Each entry is {start, end} in seconds of the UTC+8 day, with both ends inclusive. An empty
     * list means no window restriction.
     */
    public final List<int[]> mValidTimeBuckets = new CopyOnWriteArrayList<>();  //秒为单位

    public final SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);//简单的时间格式化类

    /**
     * This value is neither reset nor persisted. A freshly constructed or reloaded strategy starts
     * at 0, so its first request passes the interval check.
     */
    public long mLastPassTime = 0;//上次通过的时间

    public LimitStrategy(String urlKey) {
        mUrlKey = urlKey;
        reset();
    }

    /**
     * Clears the rules and the derived values but leaves mLastPassTime unchanged, so a rule
     * refresh does not reopen the interval.
     */
    public void reset() {
        mTimeRangeLimit = "";
        mExpiredHours = "";
        mLimitIntervalSecond = "";
        mUpdateTimeMillis = 0;
        mExpirationTimeMillis = 0;
        mLimitIntervalMillis = 0;
        mValidTimeBuckets.clear();
    }

    /**
     * Only clears this object and its persisted entry; removing it from the gateway's map is left
     * to the caller.
     */
    public void destroy(){
        Log.info("LimitStrategy", mUrlKey + " strategy destory");
        reset();
        //删除缓存
        GatewayPrefs.remove("GATEWAY_STRATEGY_" + mUrlKey);
    }

    public final String formatTime(int timeSecond) {
        // Uses no zero padding: 45296 gives "12:34:56" and 3661 gives "1:1:1".
        return (timeSecond / 3600) + ":" + (timeSecond % 3600) / 60 + ":" + timeSecond % 60;
    }


    //获取默认格式为：yyyy-MM-dd HH:mm:ss.SSS
    public String formatDate(long time) {
        return mSimpleDateFormat.format(time);
    }

    //剩余有效时间，0 表示已失效
    public long getRemainingMillis() {
        long now = Clock.getInstance().getTime();
        // An expiry of 0 (never parsed, out of range or unparsable) always gives 0, so such a
        // strategy counts as expired.
        return Math.max(mExpirationTimeMillis - now, 0);
    }

    //距离下次允许通过还需等待的毫秒数
    public long getIntervalWaitMillis(long now) {
        //剩余等待时间 = 间隔毫秒 - (当前时间 - 上次通过时间)
        long nextAllowedTime = mLimitIntervalMillis - (now - mLastPassTime);
        // For example, with a 5000 ms interval and the last pass 2000 ms ago, the wait is 3000.
        // Before any pass, mLastPassTime is 0 and the difference is negative, which gives 0.
        if (mLimitIntervalMillis <= 0 || nextAllowedTime <= 0) {
            return 0;
        }
        return nextAllowedTime;
    }

    /**
     * 检查时间是否在允许的时间段内
     *
     * @return 0: 表示在时间段内，无需等待
     * >0: 表示需要等待的毫秒数
     */
    public long getBucketWaitMillis(long now) {
        if (!mValidTimeBuckets.isEmpty()) {
            // 将 UTC 时间戳转换为东八区的时间戳， 一天时间中的秒数
            int defaultTimeZoneSecondOfDay = (int) (((now / 1000) + 8 * 3600) % (24 * 3600));
            // Seconds of the day at UTC+8: now = 0 gives 28800 (08:00). The wait runs to the nearest
            // bucket start, today's or, once it has passed, tomorrow's; intercept caps it at the
            // remaining validity.
            int minWaitSeconds = 24 * 3600;  // 初始化为最大值

            // 检查所有时间段
            for (int[] range : mValidTimeBuckets) {
                if (range == null || range.length != 2) {
                    continue;
                }

                //处于允许时间段内
                if (range[0] <= defaultTimeZoneSecondOfDay && defaultTimeZoneSecondOfDay <=range[1] ) {
                    return 0;
                }

                // At 36000 (10:00), a bucket starting at 43200 gives 7200 s; one starting at 28800
                // has passed and next starts tomorrow, 79200 s away.
                int waitSeconds = range[0] - defaultTimeZoneSecondOfDay;
                if (waitSeconds <= 0) waitSeconds += 24 * 3600;
                if (waitSeconds > 0 && waitSeconds < minWaitSeconds) {
                    minWaitSeconds = waitSeconds;
                }
            }
            // The minimum is at most 86400 s, so the product, at most 86,400,000, fits in an int.
            return minWaitSeconds * 1000;
        }
        return 0;
    }


    /**
     * Rebuilds the three derived values from the raw strings. Each part fails on its own: a bad
     * value leaves that part disabled without affecting the others.
     */
    public final void parseConfig() {
        //解析允许的时间段
        mValidTimeBuckets.clear();
        if (!LocationFormatter.isEmpty(mTimeRangeLimit)) {
            try {
                // The format is start-duration pairs joined by "_". For example,
                // "28800-3600_72000-1800" gives [28800,32400] and [72000,73800]. A malformed
                // segment throws and abandons the rest, keeping only the windows already added.
                String[] timeBucketValues = mTimeRangeLimit.split("_");
                for (String timeBucket : timeBucketValues) {
                    String[] time = timeBucket.split("-");  //开始秒-持续秒
                    int startTime = Integer.parseInt(time[0]); //时间段开始，一天中的秒
                    int endTime = startTime + Integer.parseInt(time[1]);  //时间段结束，一天中的秒
                    //区间信息没问题
                    if (startTime >= 0 && endTime >= startTime && endTime <= 24 * 3600) {
                        mValidTimeBuckets.add(new int[]{startTime, endTime});
                    }
                }
            } catch (Exception e) {
                Log.error(e);
            }
        }

        //解析过期时间
        // Built in a local and stored once, so a concurrent reader never sees 0 mid-update.
        long expirationTimeMillis = 0;
        if (!LocationFormatter.isEmpty(mExpiredHours)) {
            try {
                long hour = Long.parseLong(mExpiredHours);
                // Only 1 to 720 hours count. "24" with an update time T gives T + 86,400,000.
                // Anything else leaves the expiry at 0, so the strategy is treated as expired at
                // once.
                if (hour > 0 && hour <= 24 * 30) {
                    expirationTimeMillis = mUpdateTimeMillis + hour * 3600 * 1000;  //服务时效时间戳，本地
                }
            } catch (Exception e) {
                Log.error(e);
            }
        }
        mExpirationTimeMillis = expirationTimeMillis;

        //解析限制间隔
        mLimitIntervalMillis = 0;
        if (!LocationFormatter.isEmpty(mLimitIntervalSecond)) {
            try {
                int second = Integer.parseInt(mLimitIntervalSecond);
                // Only 1 to 86400 seconds count: "5" gives 5000 ms. Out-of-range or unparsable
                // values leave the interval at 0, which means no interval limit.
                if (second > 0 && second <= 24 * 3600) {
                    mLimitIntervalMillis = second * 1000;
                }
            } catch (Exception e) {
                Log.error(e);
            }
        }
    }

    //设置上次通过时间
    public void setLastPassTime(long passTime) {
        mLastPassTime = passTime;
    }

    /**
     * 从缓存加载策略
     */
    public void load() {
        //重置策略
        reset();
        //从缓存获取上次保存的策略数据
        String stringJSON = GatewayPrefs.getString("GATEWAY_STRATEGY_" + mUrlKey, "");
        // With no stored entry or bad JSON, the strategy stays in its reset state with an expiry
        // of 0, and loadStrategies then deletes it.
        if (!LocationFormatter.isEmpty(stringJSON)) {
            try {
                JSONObject jsonObject = new JSONObject(stringJSON);
                mTimeRangeLimit = jsonObject.optString("LIMIT-T", ""); //时间的拼接
                mExpiredHours = jsonObject.optString("LIMIT-E", "");
                mLimitIntervalSecond = jsonObject.optString("LIMIT-I", "");
                // The stored update time, not the current time, is the base for the expiry, so
                // time spent while the app was not running still counts.
                mUpdateTimeMillis = jsonObject.optLong("UPDATE-TIME", 0);  //缓存的毫秒时间戳
                //解析配置
                parseConfig();
            } catch (Exception e) {
                Log.error(e);
            }
        }
    }

    /**
     * 先修改数据，再解析，再保存缓存。
     *
     * @param limitTime 时间限制，按照北京时间，格式：开始秒-持续秒，多段用 _ 连接。
     * @param expired   失效时间，按照小时 1(h)-720(h) 其他数校验失败。从本次更新时间起算。
     * @param interval  限制间隔的时间，按照秒 1(s)-86400(s) 其他数校验失败
     */
    public void update(String limitTime, String expired, String interval) {
        // Each server response restarts the validity window from now. save stores the raw strings
        // even when parseConfig rejected them.
        mTimeRangeLimit = limitTime;
        mExpiredHours = expired;
        mLimitIntervalSecond = interval;
        mUpdateTimeMillis = Clock.getInstance().getTime();
        //解析配置
        parseConfig();
        //保存数据
        save();
        if (Clock.isDebug) {
            Log.debug("LimitStrategy", mUrlKey + " update:\n" + this.toString());
        }
    }

    /**
     * 保存策略到缓存
     */
    public void save() {
        // The keys must match the ones load reads, or a stored strategy reloads as empty.
        try {
            // 构建JSON格式字符串用于序列化存储
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("LIMIT-T", mTimeRangeLimit);
            jsonObject.put("LIMIT-E", mExpiredHours);
            jsonObject.put("LIMIT-I", mLimitIntervalSecond);
            jsonObject.put("UPDATE-TIME", mUpdateTimeMillis);
            //存储JSON格式字符串
            GatewayPrefs.putString("GATEWAY_STRATEGY_" + mUrlKey, jsonObject.toString());
        } catch (Exception e) {
            Log.error(e);
        }
    }

    @Override
    public String toString() {
        StringBuilder outLog = new StringBuilder();
        // Calls getRemainingMillis, so the "valid" line reflects the clock at the moment of
        // logging.
        outLog.append("mUrlKey:").append(mUrlKey).append("\n")  //域名拼接
                .append("valid:").append(getRemainingMillis() > 0).append("\n")  //计算剩余时间
                .append("mUpdateTimeMillis:").append(formatDate(mUpdateTimeMillis)).append("\n")
                .append("mExpirationTimeMillis:").append(formatDate(mExpirationTimeMillis)).append("\n")
                .append("mLimitIntervalMillis:").append(mLimitIntervalMillis).append("\n")
                .append("mLastPassTime:").append(mLastPassTime).append("\n")
                .append("mValidTimeBuckets:");
        //添加时间段
        for (int[] timeBucket : mValidTimeBuckets) {
            outLog.append("[").append(formatTime(timeBucket[0]))
                    .append(",").append(formatTime(timeBucket[1]))
                    .append("] ");
        }
        outLog.append("\n");
        return outLog.toString();
    }
}
