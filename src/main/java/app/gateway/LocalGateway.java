/*
 * Applies the gateway configuration to outgoing requests. intercept can rewrite a mapped host and,
 * when limiting is on, checks the host+path strategy. It returns a GatewayDecision telling the
 * caller how long to wait, or null to proceed. applyServerLimit creates, updates or removes
 * strategies from the LIMIT-T/E/I response headers. loadStrategies restores unexpired strategies
 * from prefs. updateConfig must run first: until it does, every flag is false and intercept
 * returns null without changing the request.
 */
package app.gateway;

import net.codec.HttpRequest;
import net.codec.HttpResponse;

import util.LocationFormatter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import core.Clock;
import logging.Log;

/**
 * 拦截网络请求，本地处理
 */
public class LocalGateway {

    public boolean mDomainProxyFlag = false;  //是否代理转换
    public boolean mLimitStrategyFlag = false; //是否限制
    public boolean mEnableFlag = false;   //对接服务的标志
    /**
     * This flag is set once and never cleared, so later updateConfig calls do not reload
     * strategies from prefs.
     */
    public boolean mHasInitLocalLimitStrategy = false; //初始化就绪的标志
    //保存待转换的域名
    public final Map<String, String> mReplacedHost = new ConcurrentHashMap<>();
    //按域名+path保存的限制策略
    public final Map<String, LimitStrategy> mUpdatedLimitStrategy = new ConcurrentHashMap<>();

    /**
     * @param request 转换的请求
     * @return 需要限制时返回限制结果，否则返回 null
     */
    public GatewayDecision intercept(HttpRequest request) {
        //如果本地网关未开启，则不处理
        if (!mEnableFlag || request == null) {
            return null;
        }

        //域名代理功能
        if (mDomainProxyFlag) {
            //获取原始URL的域名
            String originHost = GatewayPrefs.getHost(request.url);
            if (!LocationFormatter.isEmpty(originHost)) {
                //获取替换域名
                String replaceHost = mReplacedHost.get(originHost);
                if (!LocationFormatter.isEmpty(replaceHost)) {
                    String originUrl = request.url;
                    //根据替换域名替换原始URL的域名
                    request.url = originUrl.replaceFirst(Pattern.quote(originHost), Matcher.quoteReplacement(replaceHost));
                    if (Clock.isDebug) {
                        Log.debug("LocalGateway", "原始URL：" + originUrl + "替换为:" + request.url);
                    }
                }
            }
        }

        // 限制功能
        if (mLimitStrategyFlag) {
            //本地添加标志头部
            request.headers.put("LIMIT-S","TI");
            //获取是否有对应组策略
            String urlMapKey = GatewayPrefs.getHostPath(request.url);
            // The key is computed from the already rewritten URL, so strategies are filed under
            // the replacement host, matching applyServerLimit, which sees the same request.
            if (!LocationFormatter.isEmpty(urlMapKey)) {
                LimitStrategy limitStrategy = mUpdatedLimitStrategy.get(urlMapKey);

                // An expired strategy takes the else branch and is purged lazily on the first
                // request after expiry; that request then proceeds.
                if (limitStrategy != null && limitStrategy.getRemainingMillis() > 0) {
                    final long now = Clock.getInstance().getTime();  //获取真实毫秒时间戳

                    // 时间段检查
                    long waitTimeBucket = limitStrategy.getBucketWaitMillis(now);
                    // A window refusal does not record a pass. The wait is capped at the remaining
                    // validity: a window opening in 7200 s with 600 s of validity left gives
                    // 600000 ms.
                    if (waitTimeBucket > 0) {
                        GatewayDecision gatewayDecision = new GatewayDecision(GatewayDecision.TYPE_TIME_L);
                        gatewayDecision.waitMillis = Math.min(waitTimeBucket, limitStrategy.getRemainingMillis());
                        return gatewayDecision;
                    }

                    // 间隔时间控制
                    // Checked and advanced under the strategy's lock, so two requests cannot both pass.
                    synchronized (limitStrategy) {
                        long waitTimeInterval = limitStrategy.getIntervalWaitMillis(now);
                        if (waitTimeInterval > 0) {
                            GatewayDecision gatewayDecision = new GatewayDecision(GatewayDecision.TYPE_TIME_I);
                            gatewayDecision.waitMillis = Math.min(waitTimeInterval, limitStrategy.getRemainingMillis());
                            return gatewayDecision;
                        }

                        // 通过验证，记录最后通过时间
                        limitStrategy.setLastPassTime(now);
                    }
                } else {
                    // A null strategy means no rules apply to this host+path, so the request is
                    // not limited.
                    if( limitStrategy != null){
                        Log.info("LocalGateway", "strategy delete as timeout of "+limitStrategy.mUrlKey);
                        //删除缓存
                        limitStrategy.destroy();
                        mUpdatedLimitStrategy.remove(urlMapKey);
                    }

                }
            }
        }

        return null;
    }

    /**
     * 处理服务端响应的限制头部信息
     */
    public void applyServerLimit(HttpResponse response, HttpRequest request) {
        // Server headers are applied only while limiting is active, so responses received during
        // disabled periods leave the stored strategies unchanged.
        if (!mEnableFlag || request == null || response == null || !mLimitStrategyFlag) {
            return;
        }
        try {
            //获取服务端返回的头部限制信息
            String limitTime = response.getHeader("LIMIT-T");
            String expiredTime = response.getHeader("LIMIT-E");
            String limitInterval = response.getHeader("LIMIT-I");
            //获取域名+path。
            String urlMapKey = GatewayPrefs.getHostPath(request.url);
            // 如果时间段和间隔都缺少，则删除对应策略
            if (LocationFormatter.isEmpty(limitTime) && LocationFormatter.isEmpty(limitInterval)) {
                LimitStrategy removedStrategy = mUpdatedLimitStrategy.remove(urlMapKey);
                if (removedStrategy != null) {
                    Log.info("LocalGateway", "strategy delete as server of "+removedStrategy.mUrlKey);
                    //删除缓存
                    removedStrategy.destroy();
                }
                return;
            }
            //创建策略对象或者从映射集合中获取
            LimitStrategy limitStrategy = mUpdatedLimitStrategy.get(urlMapKey);
            // An existing strategy is reused, so its mLastPassTime carries over when the server
            // refreshes the rules.
            if (limitStrategy == null) {
                limitStrategy = new LimitStrategy(urlMapKey);
                mUpdatedLimitStrategy.put(urlMapKey, limitStrategy);
            }
            //更新并保存策略
            limitStrategy.update(limitTime, expiredTime, limitInterval);
        } catch (Exception e) {
            Log.error(e);
        }
    }

    /**
     * 加载限制策略，过期的删除，未过期的保存到 mUpdatedLimitStrategy。
     */
    public final void loadStrategies() {
        // This runs at most once per instance, even if it throws part-way.
        if (mHasInitLocalLimitStrategy) {
            return;
        }
        mHasInitLocalLimitStrategy = true;
        try {
            mUpdatedLimitStrategy.clear();

            for (String originKey : GatewayPrefs.getKeys()) {
                if (!LocationFormatter.isEmpty(originKey) && originKey.startsWith("GATEWAY_STRATEGY_")) {
                    // Stripping the prefix recovers the host+path key under which intercept looks
                    // the strategy up.
                    String urlKey = originKey.replace("GATEWAY_STRATEGY_", "");
                    //创建策略，从缓存中获取数据并处理
                    LimitStrategy limitStrategy = new LimitStrategy(urlKey);
                    limitStrategy.load();//解析缓存
                    if (Clock.isDebug) {
                        Log.debug("LocalGateway", "init limit strategy:" + limitStrategy.toString());
                    }
                    // Expired or unparsable entries are deleted from prefs at start-up instead of
                    // being kept in memory.
                    if (limitStrategy.getRemainingMillis() > 0) {
                        mUpdatedLimitStrategy.put(urlKey, limitStrategy);
                    } else {
                        Log.info("LocalGateway", "limit strategy delete when init of "+urlKey);
                        //删除缓存
                        limitStrategy.destroy();
                    }
                }
            }
        } catch (Exception e) {
            Log.error(e);
        }
    }

    public boolean isEnabled() {
        return mEnableFlag;
    }

    /**
     * Replaces the flags and the host map on every call. The map is cleared first, so pairs
     * dropped from the config stop applying.
     */
    public void updateConfig(GatewayConfig config) {
        //更新三个开关的标志
        mEnableFlag = config.enabled;
        // Both sub-features require the master switch, even if their own flag is set.
        mDomainProxyFlag = config.domainProxyEnabled && config.enabled;
        mLimitStrategyFlag = config.limitEnabled && config.enabled;

        //清除待转换的域名
        mReplacedHost.clear();
        //域名代理开启且有域名对时解析
        if (config.domainProxyEnabled && !LocationFormatter.isEmpty(config.domainPairs)) {
            try {
                //按照 & 拆分
                String[] domainPairValues = config.domainPairs.split("&");
                for (String domainPair : domainPairValues) {
                    //按照_拆分
                    String[] replacedPair = domainPair.split("_");
                    //控制域名不转换
                    if (replacedPair.length > 1 && !"control.aps.amap.com".equals(replacedPair[0])) {
                        mReplacedHost.put(replacedPair[0], replacedPair[1]);
                    }
                }
            } catch (Exception e) {
                Log.error(e);
            }
        }
        // Strategies are loaded only when limiting is active; otherwise stored entries stay in
        // prefs untouched.
        if (mLimitStrategyFlag) {
            loadStrategies();
        }
        Log.info("LocalGateway", "update enable:" + mEnableFlag + "，domain:" + mDomainProxyFlag + "，limit:" + mLimitStrategyFlag);
    }
}
