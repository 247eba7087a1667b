/*
 * Holds web API login identities in a process-wide map keyed by the current request's account id
 * and the connection record's id. getIdentifyInfo builds an entry from the config on first use:
 * server address, user, app id, secret and data center. Later calls for the same key return the
 * cached object even if the config has changed. remove drops the entry, so the next lookup
 * rebuilds it from the current config.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk;

import com.kingdee.bos.webapi.entity.IdentifyInfo;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Pair;

public class K3WebApiCache {
	private static final Log log = LogFactory.getLog(K3WebApiCache.class);

	private static final Map<Pair<String, Long>, IdentifyInfo> cache = new ReadLockFreeMap<>();
	
	/**
	 * 获取星空webapi账号信息
	 */
    public static IdentifyInfo getIdentifyInfo(DynamicObject cfg){
    	String accountId = RequestContext.get().getAccountId();
        Long connectionId = D.l(cfg.get("id"));
        Pair<String, Long> key = new Pair<>(accountId, connectionId);
        IdentifyInfo identify = cache.get(key);
        if(identify == null){
        	identify = new IdentifyInfo();
        	String http = cfg.getString("http_protocal");
            String ip = D.s(cfg.getString("server_ip"));
            String port = cfg.getString("server_port");
            String webApp = cfg.getString("web_app");
            if(ip != null) {
            	identify.setServerUrl(http + "://" + ip + ":" + port + webApp);
            }
        	identify.setUserName(cfg.getString("user"));
        	identify.setAppId(cfg.getString("appid"));
        	identify.setAppSecret(cfg.getString("appsecret_new"));
            identify.setdCID(cfg.getString("data_center"));
            identify.setlCID(2052);
            identify.setOrgNum(null);
        	cache.put(key, identify);
        }
        return identify;
    }

	/**
	 * Builds the same account-plus-id key as getIdentifyInfo, so it only evicts the entry when
	 * called within the same account's request context.
	 */
	public static void remove(DynamicObject cfg) {
    	String accountId = RequestContext.get().getAccountId();
        Long connectionId = D.l(cfg.get("id"));
        Pair<String, Long> key = new Pair<>(accountId, connectionId);
        cache.remove(key);
    }
}
