package kd.isc.iscb.platform.core.connector.k3cloudsdk;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.AbstractRemoteContextProxy;

public class K3SkyWebApiContext extends AbstractRemoteContextProxy implements AutoCloseable{

    private IscK3CloudApi api;
	
	private static final ThreadLocal<IscK3CloudApi> WEB_CONTEXT = new ThreadLocal<>();

	private static final ThreadLocal<Object> WEB_CONTEXT_CFG = new ThreadLocal<>();

	private IscK3CloudApi previousApi;

	private Object previousCfgId;

	private boolean owner;
	
    protected K3SkyWebApiContext(DynamicObject cfg) {
		super(cfg);
		api = WEB_CONTEXT.get();
		Object cfgId = cfg.getPkValue();
		if(api == null || !java.util.Objects.equals(cfgId, WEB_CONTEXT_CFG.get())) {
			previousApi = api;
			previousCfgId = WEB_CONTEXT_CFG.get();
			api = new IscK3CloudApi(K3WebApiCache.getIdentifyInfo(cfg));
			WEB_CONTEXT.set(api);
			WEB_CONTEXT_CFG.set(cfgId);
			owner = true;
		}
	}
    
    public IscK3CloudApi getApi() {
    	return api;
    }
    
	@Override
	public String getRemoteURL() {
		return null;
	}
	
	public DynamicObject getCfg() {
		return this.cfg;
	}
	
	public void remove() {
		WEB_CONTEXT.remove();
	}

	@Override
	public void close() throws Exception {
		if (!owner) {
			return;
		}
		if (previousApi == null) {
			WEB_CONTEXT.remove();
			WEB_CONTEXT_CFG.remove();
		} else {
			WEB_CONTEXT.set(previousApi);
			WEB_CONTEXT_CFG.set(previousCfgId);
		}
	}
}
