/*
 * Keeps one API client per thread and ties it to the primary key of the connection config that
 * built it. The constructor reuses the thread's client only for the same config; otherwise it
 * builds a new client from the cached identity and stores both the client and the key.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.AbstractRemoteContextProxy;

public class K3SkyWebApiContext extends AbstractRemoteContextProxy implements AutoCloseable{

    private IscK3CloudApi api;
	
	private static final ThreadLocal<IscK3CloudApi> WEB_CONTEXT = new ThreadLocal<>();

	private static final ThreadLocal<Object> WEB_CONTEXT_CFG = new ThreadLocal<>();
	
    protected K3SkyWebApiContext(DynamicObject cfg) {
		super(cfg);
		api = WEB_CONTEXT.get();
		// Switching to another connection on the same thread replaces the thread's client instead
		// of reusing it.
		if(api == null || !Objects.equals(cfg.getPkValue(), WEB_CONTEXT_CFG.get())) {
			api = new IscK3CloudApi(K3WebApiCache.getIdentifyInfo(cfg));
			WEB_CONTEXT.set(api);
			WEB_CONTEXT_CFG.set(cfg.getPkValue());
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
		// Only the client is cleared, not the stored key, but a null client alone makes the next
		// constructor build a fresh one.
		WEB_CONTEXT.remove();
	}

	@Override
	public void close() throws Exception {
		WEB_CONTEXT.remove();
	}
}
