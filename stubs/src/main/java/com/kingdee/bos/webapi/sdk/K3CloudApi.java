// Stand-in for the K3Cloud web-API SDK's client (com.kingdee.bos.webapi.sdk, the maker's SDK, not to be had
// here). It signs in to the ERP at its IdentifyInfo's server address with the data centre, application ID and
// secret and user, keeps the session the ERP gives (signing in again once the ERP has lost it), and sends each
// call to the ERP stand-in kept in memory for that address (k3cloud.K3CloudServer): JSON texts in, JSON texts out.
// The no-argument client reads kdwebapi.properties on the class path, as the SDK does.
package com.kingdee.bos.webapi.sdk;

import java.io.InputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.alibaba.fastjson.JSON;
import com.kingdee.bos.webapi.entity.IdentifyInfo;
import com.kingdee.bos.webapi.entity.RepoError;
import com.kingdee.bos.webapi.entity.RepoResult;
import com.kingdee.bos.webapi.entity.RepoStatus;

import k3cloud.K3CloudServer;

public class K3CloudApi {
	private static final String FORM_SERVICE = "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.";
	private final IdentifyInfo identify;
	/** the session the ERP gave at sign-in (its KDService-SessionId cookie) */
	private String session;

	public K3CloudApi() {
		this(fromProperties());
	}

	public K3CloudApi(IdentifyInfo identify) {
		this.identify = identify;
	}

	private static IdentifyInfo fromProperties() {
		IdentifyInfo info = new IdentifyInfo();
		try (InputStream in = K3CloudApi.class.getClassLoader().getResourceAsStream("kdwebapi.properties")) {
			if (in != null) {
				Properties p = new Properties();
				p.load(in);
				info.setServerUrl(p.getProperty("X-KDApi-ServerUrl"));
				info.setdCID(p.getProperty("X-KDApi-AcctID"));
				info.setUserName(p.getProperty("X-KDApi-UserName"));
				info.setAppId(p.getProperty("X-KDApi-AppID"));
				info.setAppSecret(p.getProperty("X-KDApi-AppSec"));
				info.setlCID(Integer.parseInt(p.getProperty("X-KDApi-LCID", "2052")));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return info;
	}

	/** Signs in: the status tells whether the ERP took the sign-in data. */
	public RepoResult CheckAuthInfo() throws Exception {
		String[] signIn = server().signIn(identify);
		ArrayList<RepoError> errors = new ArrayList<RepoError>();
		if (signIn[1] != null) {
			errors.add(new RepoError(signIn[1]));
			return new RepoResult(new RepoStatus(false, 500, errors));
		}
		session = signIn[0];
		return new RepoResult(new RepoStatus(true, 0, errors));
	}

	/** Calls a service of the ERP (its name without ".common.kdsvc"); the arguments are JSON texts or values. */
	public String execute(String serviceName, Object[] params) throws Exception {
		String[] reply = server().call(identify, session, serviceName, params);
		session = reply[0];
		return reply[1];
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<List<Object>> executeBillQuery(String data) throws Exception {
		return (List) JSON.parseArray(execute(FORM_SERVICE + "ExecuteBillQuery", new Object[] { data }));
	}

	public String view(String formId, String data) throws Exception {
		return execute(FORM_SERVICE + "View", new Object[] { formId, data });
	}

	public String save(String formId, String data) throws Exception {
		return execute(FORM_SERVICE + "Save", new Object[] { formId, data });
	}

	public String batchSave(String formId, String data) throws Exception {
		return execute(FORM_SERVICE + "BatchSave", new Object[] { formId, data });
	}

	public String attachmentDownLoad(String data) throws Exception {
		return execute(FORM_SERVICE + "AttachmentDownLoad", new Object[] { data });
	}

	public String queryBusinessInfo(String data) throws Exception {
		return execute(FORM_SERVICE + "QueryBusinessInfo", new Object[] { data });
	}

	private K3CloudServer server() throws ConnectException {
		K3CloudServer server = K3CloudServer.at(identify.getServerUrl());
		if (server == null) {
			throw new ConnectException("Connection refused: " + identify.getServerUrl());
		}
		return server;
	}
}
