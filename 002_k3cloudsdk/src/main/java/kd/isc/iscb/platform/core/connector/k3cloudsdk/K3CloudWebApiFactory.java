/*
 * Implements the platform connection factory for this Web API connector. Each operation builds a
 * fresh K3SkyWebApiContext from the connection's configuration and either hands it to a helper
 * (the metadata utilities, QueryCloudData, K3SkyWebApiAction, the attachment classes) or calls the
 * API itself. The context is released in a finally block or through try-with-resources. Query and
 * business-action failures pass through ConnectionWrapper.rewrite before being rethrown, while
 * test and callService wrap everything in IscBizException. Data-table actions, data handlers,
 * event binding and service metadata are rejected with UnsupportedOperationException.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk;

import com.kingdee.bos.webapi.entity.RepoError;
import com.kingdee.bos.webapi.entity.RepoResult;
import com.kingdee.bos.webapi.sdk.K3CloudApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.AttachUtil;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.attachment.K3SkyAttachmentInputStream;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.attachment.K3SkyAttachmentOutputStream;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.attachment.K3SkyAttachmentUtil;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.metadata.K3CloudEnumInfo;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.metadata.K3CloudMetaDataUtil;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.metadata.K3SkyEntityInfo;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.AbstractInputStream;
import kd.isc.iscb.util.io.AbstractOutputStream;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.Script;

/**
 * 星空连接器
 *
 */
public final class K3CloudWebApiFactory implements ConnectionFactory {
	
	@Override
	public ConnectionWrapper create(DynamicObject cfg) {
		// The wrapper keeps this factory, so later calls on the wrapper reach the methods below.
		return new K3SkyConnectionWrapper(this, cfg);
	}

	@Override
	public void test(ConnectionWrapper cn) {
		// The outer catch also wraps the IscBizException raised below, so callers see
		// IscBizException for every failure.
		try {
			try (K3SkyWebApiContext k3CloudWebApiContext = new K3SkyWebApiContext(cn.getConfig())) {
				K3CloudApi cloudApi = k3CloudWebApiContext.getApi();
				// Only the success flag, error code and error messages of the CheckAuthInfo result
				// are read.
				RepoResult result = cloudApi.CheckAuthInfo();
				if (!result.getResponseStatus().isIsSuccess()) {
					// All error messages are joined with no separator and shown together with the
					// status error code; a null error list leaves that part empty.
					StringBuilder err = new StringBuilder();
					ArrayList<RepoError> list = result.getResponseStatus().getErrors();
					if (list != null) {
						for (RepoError repoError : list) {
							err.append(repoError.getMessage());
						}
					}
					throw new IscBizException(String.format(ResManager.loadKDString("登录信息错误，请检查。错误码：%1$s,%2$s",
						"K3CloudWebApiFactory_5", "isc-iscb-connector-other",new Object[0]), result.getResponseStatus().getErrorCode(), err));
				}
			}
		} catch (Exception e) {
			throw new IscBizException(e);
		}
	}

	@Override
	public Map<String, MetaType> getMetaList(ConnectionWrapper cn) {
		// Created outside the try, so a failing constructor needs no remove; once the context is
		// built, remove runs whether or not the lookup succeeds.
		K3SkyWebApiContext k3CloudWebApiContext = new K3SkyWebApiContext(cn.getConfig());
		try{
			return K3CloudMetaDataUtil.getMetaList(k3CloudWebApiContext);
		}finally{
			k3CloudWebApiContext.remove();
		}
	}

	@Override
	public List<Map<String, Object>> getEntityInfo(ConnectionWrapper cn,
			String name) {
    	K3SkyWebApiContext k3CloudWebApiContext = new K3SkyWebApiContext(cn.getConfig());
    	try{
			return K3SkyEntityInfo.getEntityInfo(k3CloudWebApiContext, name);
		}finally{
			k3CloudWebApiContext.remove();
		}
	}

	@Override
	public Map<String, Object> getEnumInfo(ConnectionWrapper cn, String name) {
    	K3SkyWebApiContext k3CloudWebApiContext = new K3SkyWebApiContext(cn.getConfig());
    	try{
			return K3CloudEnumInfo.getEnumInfo(k3CloudWebApiContext, name);
		}finally{
			k3CloudWebApiContext.remove();
		}
	}

	@Override
	public Map<String, Object> getServiceInfo(ConnectionWrapper cn,
			String service_name) {
		throw new UnsupportedOperationException(ResManager.loadKDString("星空连接器不支持获取API元数据。","K3CloudWebApiFactory_0", "isc-iscb-connector-other",new Object[0]));
	}

	@Override
	public ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entity,
			Map<String, Object> requires, List<Map<String, Object>> filter, List<Map<String, String>> orderBy) {
		K3SkyWebApiContext ctx = new K3SkyWebApiContext(cn.getConfig());
		try{
			return QueryCloudData.get(ctx, entity, requires, filter, orderBy);
		}catch(Exception e){
    		// Exceptions are first passed, together with the connection, to
    		// ConnectionWrapper.rewrite and then rethrown as they are.
    		ConnectionWrapper.rewrite(e, cn);
    		throw e;
    	}finally{
			ctx.remove();
		}
	}



	@Override
	public kd.isc.iscb.util.connector.Response doBizAction(ConnectionWrapper cn, String entity,
			Map<String, Object> data, Map<String, List<String>> judgeFields, List<String> actions, String proxy_user) {
		try {
			// Delegates with an empty, immutable target-action parameter map; the overload below
			// owns the context.
			return doBizAction(cn, entity, data, judgeFields, actions, Collections.<String, Object>emptyMap(), proxy_user);
		}catch(Exception e){
    		ConnectionWrapper.rewrite(e, cn);
    		throw e;
    	}
	}
	
	@Override
	public kd.isc.iscb.util.connector.Response doBizAction(ConnectionWrapper cn, String entity,
			Map<String, Object> data, Map<String, List<String>> judgeFields, List<String> actions,
			Map<String, Object> targetActionParams, String proxy_user) {
		K3SkyWebApiContext ctx = new K3SkyWebApiContext(cn.getConfig());
		try {
			// Passes proxy_user and targetActionParams through unchanged; K3SkyWebApiAction does
			// the work.
			return K3SkyWebApiAction.doBizAction(ctx, entity, data, judgeFields, actions, targetActionParams, proxy_user);
    	}catch(Exception e){
    		ConnectionWrapper.rewrite(e, cn);
    		throw e;
    	}finally {
    		ctx.remove();
		}
	}

	@Override
	public Object callService(ConnectionWrapper cn, String service, Map<String, Object> params, String proxyUser) {
		K3SkyWebApiContext ctx = new K3SkyWebApiContext(cn.getConfig());
    	try{
    		// #data must hold the positional arguments for the call; without it the script is
    		// rejected, because this connection type does not serve http-style calls.
    		List<Object> list = (List<Object>)params.get("#data");
    		if (list == null) {
    			throw new IscBizException(ResManager.loadKDString("请修改调用星空API的脚本，SDK方式的连接类型不支持http函数调用。",
    					"K3CloudWebApiFactory_6", "isc-iscb-connector-other",new Object[0]));
    		}
    		
    		Object[] parameters = list.toArray();
    		String action;
    		// Names containing a dot are treated as full service names and lose any .common.kdsvc
    		// suffix, so a.b.Save.common.kdsvc becomes a.b.Save; bare names such as Save get
    		// CheckResult.pre_url in front.
    		if(service.contains(".")) {
    			action = service.replace(".common.kdsvc", "");
    		}else {
    			action = CheckResult.pre_url + service;
    		}
    		IscK3CloudApi api = ctx.getApi();
        	
    		// When D.x of #needCheckAuthInfo holds, CheckAuthInfo runs first; its result is not
    		// inspected, so only a thrown exception stops the call.
    		if (D.x(params.get("#needCheckAuthInfo"))) {//需要先校验权限方可进行操作
				api.CheckAuthInfo();
			}
    		
    		// The reply is parsed as JSON and returned under the single key result; no status
    		// check or retry through CheckResult happens on this path.
    		Object result = Script.parseJson(api.execute(action, parameters));
    		Map<String, Object> res = new HashMap<>(1);
    	    res.put("result", result);
    		return res;
    	}catch(Exception e){
    	    // Every failure, including the missing-#data error above, is wrapped again in
    	    // IscBizException.
    	    throw new IscBizException(e);
    	}finally {
    		ctx.remove();
		}
	}

	@Override
	public kd.isc.iscb.util.connector.Response doDataAction(ConnectionWrapper cn, Map<String, Object> data,
			Table mainTable, Map<String, Pair<Table, String>> entryTables, Map<String, List<String>> judgeFields,
			List<String> actions) {
		throw new UnsupportedOperationException(ResManager.loadKDString("星空连接器不支持数据表查询。","K3CloudWebApiFactory_1", "isc-iscb-connector-other",new Object[0]));
	}

	@Override
	public kd.isc.iscb.util.connector.Response callDataHandler(ConnectionWrapper cn, String targetDataHandler,
			Map<String, Object> data, Map<String, List<String>> judgeFields, String proxy_user) {
		throw new UnsupportedOperationException(ResManager.loadKDString("星空连接器不支持调用数据处理类。","K3CloudWebApiFactory_2", "isc-iscb-connector-other",new Object[0]));
	}

	@Override
	public void detachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long triggerId, String entity) {
		throw new UnsupportedOperationException(ResManager.loadKDString("星空连接器不支持解除事件绑定。","K3CloudWebApiFactory_3", "isc-iscb-connector-other",new Object[0]));
	}

	@Override
	public void attachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long triggerId, String entity,
			String[] events,Map<String, Object> requires) {
		throw new UnsupportedOperationException(ResManager.loadKDString("星空不支持事件触发，请使用 定时启动 增量集成，或星空单据二开主动调用集成云的启动方案/集成方案转API推送数据。","K3CloudWebApiFactory_4", "isc-iscb-connector-other",new Object[0]));
	}

	@Override
	public boolean supportsRemoteDeploy() {
		return false;
	}

	@Override
	public boolean hasMetaData(String metaFullname, String type, ConnectionWrapper cn) {
		// valueOf throws IllegalArgumentException for a type name that is not a MetaType constant;
		// only ENTITY and ENUM report metadata, matching getEntityInfo and getEnumInfo.
		MetaType metaType = MetaType.valueOf(type);
		switch (metaType) {
			case ENTITY:
				return true;
			case ENUM:
				return true;
			default:
				return false;
		}
	}

	@Override
	public AbstractInputStream getAttachmentReader(ConnectionWrapper cn, Map<String, Object> fileInfo) {
		K3SkyWebApiContext ctx = new K3SkyWebApiContext(cn.getConfig());
    	try {
            return new K3SkyAttachmentInputStream(ctx,fileInfo);
        }finally {
            ctx.remove();
        }
	}

	@Override
	public AbstractOutputStream getAttachmentWriter(ConnectionWrapper cn,Map<String, Object> fileInfo) {
		K3SkyWebApiContext ctx = new K3SkyWebApiContext(cn.getConfig());
    	try {
    		// The block size for the upload stream comes from AttachUtil.getBlockSize.
    		return new K3SkyAttachmentOutputStream(ctx,fileInfo, AttachUtil.getBlockSize());
    	}finally {
    		ctx.remove();
    	}
	}

	@Override
	public boolean supportsAttachment(ConnectionWrapper cn) {
		// Unconditionally true, so attachment copying is offered for every connection of this
		// type.
		return true;
	}

	@Override
	public boolean isAttachmentChanged(ConnectionWrapper cn, Map<String, Object> fileInfo, String md5Code) {
		K3SkyWebApiContext ctx = new K3SkyWebApiContext(cn.getConfig());
		try{
			// K3SkyAttachmentUtil compares the file against md5Code using this context, which is
			// removed afterwards.
			return K3SkyAttachmentUtil.isAttachmentChanged(ctx,fileInfo,md5Code);
		}finally{
			ctx.remove();
		}
	}
}
