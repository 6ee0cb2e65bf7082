/*
 * Builds the gateway switches from the shared cloud configuration's "gateway" object. The
 * sub-flags are read only when "enable" is true, and domainPairs only when domain proxying is on,
 * so disabled parts stay false or null. Any exception is logged and the partly filled config is
 * returned instead of failing.
 */
package app.gateway;

import cloud.CloudConfig;
import logging.Log;

import org.json.JSONObject;

public class GatewayConfig {
    public boolean enabled;
    public boolean domainProxyEnabled;  //域名代理
    public boolean limitEnabled;        //限制策略
    public String domainPairs;          //域名对集合

    public static GatewayConfig load() {
        GatewayConfig config = new GatewayConfig();

        try {
            CloudConfig cloudConfig = CloudConfig.getInstance();
            JSONObject gateway = cloudConfig.optJSONObject("gateway", new JSONObject());

            if (gateway != null) {
                config.enabled = gateway.optBoolean("enable", false);

                if (config.enabled) {
                    config.domainProxyEnabled = gateway.optBoolean("domainpxy", false);
                    config.limitEnabled = gateway.optBoolean("limit", false);

                    if (config.domainProxyEnabled) {
                        config.domainPairs = gateway.optString("domainpairs", "");
                    }
                }
            }
        } catch (Exception e) {
            Log.error(e);
        }

        return config;
    }
}
