package kd.isc.iscb.platform.core.connector.k3cloudsdk;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.AbstractRemoteContextProxy;

public class K3SkyWebApiContext extends AbstractRemoteContextProxy implements AutoCloseable{

    private IscK3CloudApi api;
	
	private static final ThreadLocal<IscK3CloudApi> WEB_CONTEXT = new ThreadLocal<>();
	
    protected K3SkyWebApiContext(DynamicObject cfg) {
		super(cfg);
		api = WEB_CONTEXT.get();
		if(api == null) {
			api = new IscK3CloudApi(K3WebApiCache.getIdentifyInfo(cfg));
			WEB_CONTEXT.set(api);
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
		WEB_CONTEXT.remove();
	}
}
