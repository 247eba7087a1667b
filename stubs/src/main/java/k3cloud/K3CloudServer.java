// Stand-in for a Kingdee K3Cloud ERP server (another vendor system that cannot be had here), kept in memory,
// one per server address (http://host:port/k3cloud/), reached through the stand-in of its web-API SDK
// (com.kingdee.bos.webapi.sdk.K3CloudApi). What it holds is what its setup puts there: its data centres, the
// applications allowed to sign in (ID and secret), users, enums, forms (k3cloud.Form) and their first rows.
// A setup is a JSON text given by a test (K3CloudServer.create) or, for a run, the file (one setup or a list)
// the setting isc.k3cloud.file names, read when an address is first asked for:
//   {"url": "http://127.0.0.1:8090/k3cloud/", "datacenters": ["dc01"], "apps": [{"id": "isc", "secret": "s3"}],
//    "users": [{"id": 100008, "name": "demo"}], "enums": [{"id": "e1", "name": "..", "items": [{"value": "1", "caption": ".."}]}],
//    "forms": [{"id": "BD_Customer", "name": "客户", "modelType": 400, "pk": "FCUSTID",
//               "fields": [{"key": "FNumber", "type": "Text"}, {"key": "FName", "type": "MultiLangText"}]}],
//    "data": {"BD_Customer": [{"FNumber": "C001", "FName": "甲"}]}, "downloadBlock": 1048576}
// (a row of "data" may carry its files: "$attachments": [{"name": "图纸.txt", "text": ".."}]).
// Calls (DynamicFormService): ExecuteBillQuery (k3cloud.BillQuery), View, Save (insert, or update by key; entry
// rows by their key, others added, IsDeleteEntry drops the rows not sent), BatchSave, Submit (A/D to B), Audit
// (B to C), UnAudit (C to D), Delete (A/D), UploadFile (in parts), AttachmentDownLoad (in parts of downloadBlock
// bytes), QueryBusinessInfo (a form's metadata), with the system forms SEC_User (users), BOS_EnumBill (enum
// items), BOS_ObjectType (the forms) and BOS_Attachment. Sign-in checks the data centre, application and user;
// restart() loses the sessions, as a restarted server does. The runner starts the ERPs of the file (start()): an
// ERP of the file at a loopback address also answers GET <address>datacenters over HTTP on its port (its data
// centres, as K3CloudUtil asks), whether it is first reached that way or through the SDK.
package k3cloud;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.kingdee.bos.webapi.entity.IdentifyInfo;
import com.sun.net.httpserver.HttpServer;

public class K3CloudServer {
	private static final Map<String, K3CloudServer> SERVERS = new ConcurrentHashMap<String, K3CloudServer>();
	private static String loadedFile;
	/** the loopback ports on which the ERPs of the file answer over HTTP */
	private static final Set<Integer> PORTS = new HashSet<Integer>();
	private static final String FORM_SERVICE = "kingdee.bos.webapi.servicesstub.dynamicformservice.";
	private static final String LOST = "会话信息已丢失，请重新登录";

	private final String url;
	private final Set<String> dataCenters = new LinkedHashSet<String>();
	private final Map<String, String> apps = new HashMap<String, String>();
	private final List<Map<String, Object>> enums = new ArrayList<Map<String, Object>>();
	private final Map<String, Form> forms = new TreeMap<String, Form>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, List<Bill>> bills = new TreeMap<String, List<Bill>>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, File> files = new HashMap<String, File>();
	/** session -> its user's id */
	private final Map<String, Long> sessions = new ConcurrentHashMap<String, Long>();
	private final int downloadBlock;
	private long nextId = 100001;
	private int nextNumber;
	/** the user and language of the call being answered */
	private long user;
	private String lang = "zh_CN";

	private K3CloudServer(JSONObject setup) {
		url = key(setup.getString("url"));
		for (Object dc : list(setup.getJSONArray("datacenters"))) {
			dataCenters.add(dc instanceof Map ? ((Map<?, ?>) dc).get("id").toString() : dc.toString());
		}
		for (Object a : list(setup.getJSONArray("apps"))) {
			apps.put(((JSONObject) a).getString("id"), ((JSONObject) a).getString("secret"));
		}
		for (Object e : list(setup.getJSONArray("enums"))) {
			enums.add((JSONObject) e);
		}
		downloadBlock = setup.getIntValue("downloadBlock") > 0 ? setup.getIntValue("downloadBlock") : 1024 * 1024;
		system("{id: 'SEC_User', name: '用户', modelType: 400, pk: 'FUserID', fields: [{key: 'FName', name: '用户名称'}]}");
		system("{id: 'BOS_EnumBill', name: '枚举', pk: 'FEntryID', fields: [{key: 'FID'}, {key: 'FName'}, {key: 'FValue'}, {key: 'FCaption'}]}");
		system("{id: 'BOS_ObjectType', name: '业务对象', pk: 'FEntryID', fields: [{key: 'FID'}, {key: 'FName'},"
				+ " {key: 'FMODELTYPEID', type: 'Integer'}, {key: 'Fdevtype', type: 'Integer'}]}");
		system("{id: 'BOS_Attachment', name: '附件', pk: 'FID', fields: [{key: 'FFileId'}, {key: 'FAttachmentName'}, {key: 'FExtName'},"
				+ " {key: 'FAttachmentSize', type: 'Decimal'}, {key: 'FAttachmentDes'}, {key: 'FInterID'}, {key: 'FBillType'}, {key: 'FEntrykey'},"
				+ " {key: 'FEntryinterId'}, {key: 'FCreateTime', type: 'DateTime'}, {key: 'FModifyTime', type: 'DateTime'}]}");
		for (Object u : list(setup.getJSONArray("users"))) {
			JSONObject o = (JSONObject) u;
			Bill b = new Bill(o.getLongValue("id") != 0 ? o.getLongValue("id") : nextId++);
			b.values.put("FName", o.getString("name"));
			rows("SEC_User").add(b);
			nextId = Math.max(nextId, b.id + 1);
		}
		for (Object f : list(setup.getJSONArray("forms"))) {
			Form form = new Form((JSONObject) f, false);
			forms.put(form.id, form);
		}
		JSONObject data = setup.getJSONObject("data");
		if (data != null) {
			user = rows("SEC_User").isEmpty() ? 0 : rows("SEC_User").get(0).id;
			for (String formId : data.keySet()) {
				for (Object model : data.getJSONArray(formId)) {
					JSONObject args = new JSONObject();
					args.put("Model", model);
					Object id = save(form(formId), args, 0).get("Id");
					for (Object a : list(((JSONObject) model).getJSONArray("$attachments"))) {
						attach(formId, id, (JSONObject) a);
					}
				}
			}
		}
	}

	/** A file of a bill of the setup ({"name": "图纸.txt", "text": ".."}), kept as uploaded and bound to the bill. */
	private void attach(String formId, Object billId, JSONObject a) {
		File file = new File();
		file.name = a.getString("name");
		file.bytes = a.getString("text").getBytes(StandardCharsets.UTF_8);
		file.complete = true;
		String fileId = UUID.randomUUID().toString().replace("-", "");
		files.put(fileId, file);
		int dot = file.name.lastIndexOf('.');
		JSONObject model = new JSONObject();
		model.put("FFileId", fileId);
		model.put("FAttachmentName", file.name);
		model.put("FExtName", dot < 0 ? "" : file.name.substring(dot));
		model.put("FAttachmentSize", file.bytes.length / 1024.0);
		model.put("FInterID", billId);
		model.put("FBillType", formId);
		JSONObject args = new JSONObject();
		args.put("Model", model);
		save(form("BOS_Attachment"), args, 0);
	}

	private static List<Object> list(JSONArray a) {
		return a == null ? Collections.<Object>emptyList() : a;
	}

	private void system(String def) {
		Form f = new Form(JSON.parseObject(def), true);
		forms.put(f.id, f);
	}

	/** Sets up an ERP at the address its setup names (one there before is gone); returns it. */
	public static K3CloudServer create(String setup) {
		K3CloudServer server = new K3CloudServer(JSON.parseObject(setup, Feature.OrderedField));
		SERVERS.put(server.url, server);
		return server;
	}

	/** The ERP at that address, or null: none answers there. */
	public static K3CloudServer at(String url) {
		String file = System.getProperty("isc.k3cloud.file");
		synchronized (SERVERS) {
			if (file != null && !file.equals(loadedFile)) {
				loadedFile = file;
				try {
					String text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
					Object setups = JSON.parse(text, Feature.OrderedField);
					for (Object setup : setups instanceof List ? (List<?>) setups : Collections.singletonList(setups)) {
						serve(create(JSON.toJSONString(setup)).url);
					}
				} catch (IOException e) {
					throw new IllegalStateException("isc.k3cloud.file: " + e, e);
				}
			}
		}
		return url == null ? null : SERVERS.get(key(url));
	}

	/** Reads the setups of the file isc.k3cloud.file, if set: their ERPs answer from now on. */
	public static void start() {
		at(null);
	}

	/** Answers GET <app>/datacenters on the loopback port of the address: the data centres of the ERP at <app>. */
	private static void serve(String url) {
		URI uri = URI.create(url);
		if (!"127.0.0.1".equals(uri.getHost()) && !"localhost".equals(uri.getHost()) || !PORTS.add(uri.getPort())) {
			return;
		}
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
			http.createContext("/", ex -> {
				String path = ex.getRequestURI().getPath();
				K3CloudServer erp = path.endsWith("/datacenters") ? SERVERS.get(key(uri.getScheme() + "://" + uri.getAuthority()
						+ path.substring(0, path.length() - "datacenters".length()))) : null;
				byte[] body = (erp == null ? "no ERP at " + path : JSON.toJSONString(erp.dataCenters)).getBytes(StandardCharsets.UTF_8);
				ex.sendResponseHeaders(erp == null ? 404 : 200, body.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(body);
				}
			});
			http.start();
		} catch (IOException e) {
			throw new IllegalStateException("isc.k3cloud.file: " + url + ": " + e, e);
		}
	}

	/** The ERP at that address is no more. */
	public static void remove(String url) {
		SERVERS.remove(key(url));
	}

	/** The server restarts: the sessions given are lost. */
	public void restart() {
		sessions.clear();
	}

	private static String key(String url) {
		String s = url.trim();
		int scheme = s.indexOf("://");
		String rest = scheme < 0 ? s : s.substring(scheme + 3).replaceAll("/+", "/");
		while (rest.endsWith("/")) {
			rest = rest.substring(0, rest.length() - 1);
		}
		return (scheme < 0 ? "" : s.substring(0, scheme).toLowerCase(Locale.ROOT) + "://") + rest.toLowerCase(Locale.ROOT);
	}

	/** Signs in: {session, null}, or {null, why not}. */
	public synchronized String[] signIn(IdentifyInfo id) {
		if (!dataCenters.contains(String.valueOf(id.getdCID()))) {
			return new String[] { null, String.format("数据中心%s不存在。", id.getdCID()) };
		}
		String secret = apps.get(id.getAppId());
		if (secret == null || !secret.equals(id.getAppSecret())) {
			return new String[] { null, String.format("应用ID（%s）或应用密钥不正确，登录失败。", id.getAppId()) };
		}
		for (Bill u : rows("SEC_User")) {
			if (u.values.get("FName").equals(id.getUserName())) {
				String session = UUID.randomUUID().toString();
				sessions.put(session, u.id);
				return new String[] { session, null };
			}
		}
		return new String[] { null, String.format("用户%s不存在。", id.getUserName()) };
	}

	/**
	 * Answers a call of a service with its arguments (JSON texts or values) in the session (signing in when there
	 * is none): {the session, the reply}. A session the server does not know is answered as lost.
	 */
	public synchronized String[] call(IdentifyInfo id, String session, String service, Object[] params) throws Exception {
		String name = service.endsWith(".common.kdsvc") ? service.substring(0, service.length() - 13) : service;
		if (!name.toLowerCase(Locale.ROOT).startsWith(FORM_SERVICE)) {
			throw new IOException("HTTP 404: " + url + '/' + service + ".common.kdsvc");
		}
		String method = name.substring(FORM_SERVICE.length());
		List<Object> args = new ArrayList<Object>();
		for (Object p : params == null ? new Object[0] : params) {
			String text = p instanceof String ? (String) p : JSON.toJSONString(p);
			String t = text.trim();
			args.add(t.startsWith("{") || t.startsWith("[") ? JSON.parse(t) : text);
		}
		if (session != null && !sessions.containsKey(session)) {
			return new String[] { null, error(method, LOST) };
		}
		if (session == null) {
			String[] signIn = signIn(id);
			if (signIn[1] != null) {
				return new String[] { null, error(method, signIn[1]) };
			}
			session = signIn[0];
		}
		user = sessions.get(session);
		lang = Form.lang(id.getlCID());
		try {
			return new String[] { session, JSON.toJSONString(answer(method, args)) };
		} catch (ErpException e) {
			return new String[] { session, error(method, e.getMessage()) };
		}
	}

	private Object answer(String method, List<Object> args) {
		switch (method.toLowerCase(Locale.ROOT)) {
		case "executebillquery":
			return BillQuery.run(this, (Map<?, ?>) arg(args, 0), lang);
		case "view":
			return view(form(str(arg(args, 0))), (Map<?, ?>) arg(args, 1));
		case "save":
			Map<String, Object> saved = save(form(str(arg(args, 0))), (Map<?, ?>) arg(args, 1), 0);
			Map<String, Object> result = reply(Collections.singletonList(saved), new ArrayList<Object>());
			result.put("Id", saved.get("Id"));
			result.put("Number", saved.get("Number"));
			return wrap(result);
		case "batchsave":
			return batchSave(form(str(arg(args, 0))), (Map<?, ?>) arg(args, 1));
		case "submit":
		case "audit":
		case "unaudit":
		case "delete":
			return act(method.toLowerCase(Locale.ROOT), form(str(arg(args, 0))), (Map<?, ?>) arg(args, 1));
		case "uploadfile":
			return upload((Map<?, ?>) arg(args, 0));
		case "attachmentdownload":
			return download((Map<?, ?>) arg(args, 0));
		case "querybusinessinfo":
			Map<String, Object> info = new LinkedHashMap<String, Object>();
			info.put("ResponseStatus", null);
			info.put("NeedReturnData", form(str(((Map<?, ?>) arg(args, 0)).get("FormId"))).metadata(this));
			return Collections.singletonMap("Result", info);
		default:
			throw new ErpException(String.format("服务%s不存在。", method));
		}
	}

	private static Object arg(List<Object> args, int i) {
		if (args.size() <= i) {
			throw new ErpException("参数不完整。");
		}
		return args.get(i);
	}

	private static String str(Object o) {
		return o == null ? null : o.toString();
	}

	/** the reply of a failed call, as that call answers */
	private static String error(String method, String message) {
		Map<String, Object> e = new LinkedHashMap<String, Object>();
		e.put("FieldName", null);
		e.put("Message", message);
		e.put("DIndex", 0);
		Object reply = wrap(reply(Collections.emptyList(), Collections.singletonList(e)));
		return JSON.toJSONString("ExecuteBillQuery".equalsIgnoreCase(method)
				? Collections.singletonList(Collections.singletonList(reply)) : reply);
	}

	private static Map<String, Object> status(List<?> errors, List<?> successes) {
		Map<String, Object> s = new LinkedHashMap<String, Object>();
		s.put("ErrorCode", errors.isEmpty() ? 0 : 500);
		s.put("IsSuccess", errors.isEmpty());
		s.put("Errors", errors);
		s.put("SuccessEntitys", successes);
		s.put("SuccessMessages", Collections.emptyList());
		s.put("MsgCode", errors.isEmpty() ? 0 : 1);
		return s;
	}

	private static Map<String, Object> reply(List<?> successes, List<?> errors) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("ResponseStatus", status(errors, successes));
		return r;
	}

	private static Map<String, Object> wrap(Object result) {
		return Collections.singletonMap("Result", result);
	}

	private static Map<String, Object> entity(long id, Object number, int index) {
		Map<String, Object> e = new LinkedHashMap<String, Object>();
		e.put("Id", id);
		e.put("Number", number);
		e.put("DIndex", index);
		return e;
	}

	Form form(String id) {
		Form f = id == null ? null : forms.get(id);
		if (f == null) {
			throw new ErpException(String.format("元数据中标识为%s的业务对象不存在。", id));
		}
		return f;
	}

	private List<Bill> rows(String formId) {
		List<Bill> rows = bills.get(formId);
		if (rows == null) {
			rows = new ArrayList<Bill>();
			bills.put(formId, rows);
		}
		return rows;
	}

	/** The form's rows; those of the enum items and object types are made from the setup. */
	List<Bill> rows(Form form) {
		List<Bill> rows = new ArrayList<Bill>();
		if ("BOS_EnumBill".equalsIgnoreCase(form.id)) {
			for (Map<String, Object> e : enums) {
				for (Object item : (List<?>) e.get("items")) {
					Bill b = new Bill(rows.size() + 1);
					b.values.put("FID", e.get("id"));
					b.values.put("FName", e.get("name"));
					b.values.put("FValue", ((Map<?, ?>) item).get("value"));
					b.values.put("FCaption", ((Map<?, ?>) item).get("caption"));
					rows.add(b);
				}
			}
		} else if ("BOS_ObjectType".equalsIgnoreCase(form.id)) {
			for (Form f : forms.values()) {
				if (f.head.field("FDocumentStatus") != null) {
					Bill b = new Bill(rows.size() + 1);
					b.values.put("FID", f.id);
					b.values.put("FName", f.name);
					b.values.put("FMODELTYPEID", (long) f.modelType);
					b.values.put("Fdevtype", (long) f.devType);
					rows.add(b);
				}
			}
		} else {
			rows.addAll(rows(form.id));
		}
		return rows;
	}

	Bill find(Form form, long id) {
		for (Bill b : rows(form.id)) {
			if (b.id == id) {
				return b;
			}
		}
		return null;
	}

	/** the form a base data field of the row looks up: its own, or for a multi-class one, the one its control field names */
	Form lookup(Form.Field field, Row row) {
		String id = "ItemClass".equals(field.type) ? str(row.values.get(field.control)) : field.lookup;
		return id == null ? null : forms.get(id);
	}

	private Map<String, Object> view(Form form, Map<?, ?> args) {
		Bill bill = null;
		if (args.get("Id") != null && !"".equals(args.get("Id"))) {
			bill = find(form, Long.parseLong(args.get("Id").toString()));
		} else if (args.get("Number") != null && form.number != null) {
			bill = byNumber(form, args.get("Number").toString());
		}
		if (bill == null) {
			throw new ErpException(String.format("%1$s：单据不存在（%2$s）。", form.name, args));
		}
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("Id", bill.id);
		viewFields(form.head, bill, out);
		for (Form.Part p : form.entries) {
			List<Object> rows = new ArrayList<Object>();
			for (Row r : bill.rows(p.key)) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("Id", r.id);
				m.put("Seq", r.seq);
				viewFields(p, r, m);
				rows.add(m);
			}
			out.put(p.property, rows);
		}
		for (Form.Part p : form.subheads) {
			Row r = bill.subheads.get(p.key);
			List<Object> rows = new ArrayList<Object>();
			if (r != null) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("Id", r.id);
				viewFields(p, r, m);
				rows.add(m);
			}
			out.put(p.property, rows);
		}
		Map<String, Object> result = reply(Collections.emptyList(), Collections.emptyList());
		result.put("Result", out);
		return wrap(result);
	}

	private void viewFields(Form.Part part, Row row, Map<String, Object> out) {
		for (Form.Field f : part.fields) {
			Object v = row.values.get(f.key);
			if (f.isRef()) {
				Form lookup = lookup(f, row);
				Bill ref = v == null || lookup == null ? null : find(lookup, ((Number) v).longValue());
				out.put(f.property + "_Id", v == null ? 0 : v);
				out.put(f.property, ref == null ? null : refView(lookup, ref));
			} else if (f.isMultiLang()) {
				out.put(f.property, Form.langList(v));
			} else {
				out.put(f.property, f.queryValue(v, lang));
			}
		}
	}

	/** a looked-up row as a bill shows it: its id and its plain fields */
	private Map<String, Object> refView(Form form, Bill ref) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("Id", ref.id);
		m.put("msterID", ref.id);
		for (Form.Field f : form.head.fields) {
			if (!f.isRef() && !f.system) {
				Object v = ref.values.get(f.key);
				m.put(f.property, f.isMultiLang() ? Form.langList(v) : f.queryValue(v, lang));
			}
		}
		return m;
	}

	private Bill byNumber(Form form, String number) {
		for (Bill b : rows(form.id)) {
			if (number.equals(b.values.get(form.number.key))) {
				return b;
			}
		}
		return null;
	}

	/** Save: a new bill, or the bill of the model's key changed (not once submitted); {Id, Number, DIndex}. */
	private Map<String, Object> save(Form form, Map<?, ?> args, int index) {
		Object m = args.get("Model");
		if (!(m instanceof Map)) {
			throw new ErpException("Model不能为空。");
		}
		Map<?, ?> model = (Map<?, ?>) m;
		boolean deleteEntry = args.get("IsDeleteEntry") == null || Boolean.parseBoolean(args.get("IsDeleteEntry").toString());
		long id = key(get(model, form.head.pk));
		Bill old = id == 0 ? null : find(form, id);
		if (id != 0 && old == null) {
			throw new ErpException(String.format("%1$s：内码为%2$s的数据不存在或已被删除。", form.name, id));
		}
		String status = old == null ? null : str(old.values.get("FDocumentStatus"));
		if ("B".equals(status) || "C".equals(status)) {
			throw new ErpException(String.format("%1$s“%2$s”的状态为%3$s，不能修改。", form.name, number(form, old), statusName(status)));
		}
		Bill bill = old == null ? new Bill(0) : old.copy();
		apply(form.head, bill, model);
		for (Form.Part p : form.entries) {
			Object rows = get(model, p.key);
			if (rows != null) {
				entries(p, bill, rows instanceof List ? (List<?>) rows : Collections.singletonList(rows), deleteEntry);
			}
		}
		for (Form.Part p : form.subheads) {
			Object v = get(model, p.key);
			if (v instanceof List) {
				v = ((List<?>) v).isEmpty() ? null : ((List<?>) v).get(0);
			}
			if (v instanceof Map) {
				Row r = bill.subheads.get(p.key);
				if (r == null) {
					r = new Row(nextId++, 1);
					bill.subheads.put(p.key, r);
				}
				apply(p, r, (Map<?, ?>) v);
			}
		}
		if (form.number != null && str(bill.values.get(form.number.key)) == null) {
			bill.values.put(form.number.key, form.numberPrefix + String.format("%06d", ++nextNumber));
		}
		check(form, bill);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		if (old == null) {
			bill.id = nextId++;
			if (form.head.field("FDocumentStatus") != null) {
				bill.values.put("FDocumentStatus", "A");
				long creator = key(args.get("Creator"));
				bill.values.put("FCreatorId", creator != 0 ? creator : user);
				bill.values.put("FCreateDate", now);
			}
			rows(form.id).add(bill);
		} else {
			List<Bill> rows = rows(form.id);
			rows.set(rows.indexOf(old), bill);
		}
		if (form.head.field("FModifyDate") != null) {
			bill.values.put("FModifyDate", now);
		}
		return entity(bill.id, number(form, bill), index);
	}

	private static Object get(Map<?, ?> model, String key) {
		for (Map.Entry<?, ?> e : model.entrySet()) {
			if (key.equalsIgnoreCase(e.getKey().toString())) {
				return e.getValue();
			}
		}
		return null;
	}

	private static long key(Object v) {
		String s = v == null ? null : v.toString().trim();
		try {
			return s == null || s.isEmpty() ? 0 : new BigDecimal(s).longValue();
		} catch (NumberFormatException e) {
			throw new ErpException(String.format("内码“%s”不是数值。", v));
		}
	}

	private static Object number(Form form, Bill bill) {
		return form.number == null ? null : bill.values.get(form.number.key);
	}

	private static String statusName(String status) {
		for (int i = 0; i < Form.STATUS.length; i += 2) {
			if (Form.STATUS[i].equals(status)) {
				return Form.STATUS[i + 1];
			}
		}
		return status;
	}

	/** The model's fields into the row: plain ones first, then base data (a multi-class one needs its control field). */
	private void apply(Form.Part part, Row row, Map<?, ?> model) {
		for (int pass = 0; pass < 2; pass++) {
			for (Map.Entry<?, ?> e : model.entrySet()) {
				String key = e.getKey().toString();
				Form.Field f = part.field(key);
				if (key.startsWith("$") || key.startsWith("#") || f == null || f.system || f.isRef() != (pass == 1)) {
					continue;
				}
				Object v = f.isRef() ? resolve(f, row, e.getValue()) : f.store(e.getValue(), lang);
				if ("Combo".equals(f.type) && v != null && !items(f).containsKey(v.toString())) {
					throw new ErpException(String.format("字段“%1$s”的值“%2$s”不在其可选项中。", f.name, v));
				}
				row.values.put(f.key, v);
			}
		}
	}

	private Map<String, String> items(Form.Field f) {
		Map<String, String> items = new LinkedHashMap<String, String>(f.items);
		for (Map<String, Object> e : enums) {
			if (e.get("id").equals(f.enumId)) {
				for (Object item : (List<?>) e.get("items")) {
					items.put(str(((Map<?, ?>) item).get("value")), str(((Map<?, ?>) item).get("caption")));
				}
			}
		}
		return items;
	}

	/** A base data value: {FNumber: ..} or {its key field: id} (any field of the looked-up form), an id or a number. */
	private Long resolve(Form.Field f, Row row, Object v) {
		if (v == null || "".equals(v) || v instanceof Map && ((Map<?, ?>) v).isEmpty()) {
			return null;
		}
		Form lookup = lookup(f, row);
		if (lookup == null) {
			throw new ErpException(String.format("字段“%s”没有可引用的基础资料。", f.name));
		}
		if (!(v instanceof Map)) {
			Bill b = v.toString().matches("\\d+") ? find(lookup, key(v)) : null;
			b = b != null || lookup.number == null ? b : byNumber(lookup, v.toString());
			if (b != null) {
				return b.id;
			}
		}
		for (Bill b : v instanceof Map ? rows(lookup) : Collections.<Bill>emptyList()) {
			if (matches(lookup, b, (Map<?, ?>) v)) {
				return b.id;
			}
		}
		throw new ErpException(String.format("字段“%1$s”的值%2$s在%3$s中不存在。", f.name, JSON.toJSONString(v), lookup.name));
	}

	/** the row has the given values (a key that is no field of the form: the row's id) */
	private boolean matches(Form lookup, Bill b, Map<?, ?> v) {
		for (Map.Entry<?, ?> e : v.entrySet()) {
			Form.Field f = lookup.head.field(e.getKey().toString());
			Object given = e.getValue();
			Integer c = given == null ? null : f == null ? BillQuery.compare(b.id, given) : BillQuery.compare(f.queryValue(b.values.get(f.key), lang), given);
			if (c == null || c != 0) {
				return false;
			}
		}
		return true;
	}

	/** Entry rows: one with its key changes that row, others are added; with deleteEntry the rows not sent go. */
	private void entries(Form.Part part, Bill bill, List<?> models, boolean deleteEntry) {
		List<Row> old = bill.rows(part.key);
		List<Row> sent = new ArrayList<Row>();
		List<Row> added = new ArrayList<Row>();
		for (Object o : models) {
			Map<?, ?> m = (Map<?, ?>) o;
			long id = key(get(m, part.pk));
			Row row = null;
			for (Row r : old) {
				row = r.id == id ? r : row;
			}
			if (id != 0 && row == null) {
				throw new ErpException(String.format("单据体%1$s中内码为%2$s的行不存在。", part.name, id));
			}
			if (row == null) {
				row = new Row(nextId++, 0);
				added.add(row);
			}
			apply(part, row, m);
			sent.add(row);
		}
		List<Row> rows = deleteEntry ? sent : new ArrayList<Row>(old);
		if (!deleteEntry) {
			rows.addAll(added);
		}
		for (int i = 0; i < rows.size(); i++) {
			rows.get(i).seq = i + 1;
		}
		bill.entries.put(part.key, rows);
	}

	/** The fields that must be input have values; the number is not another bill's. */
	private void check(Form form, Bill bill) {
		for (Form.Field f : form.head.fields) {
			if (f.required && empty(bill.values.get(f.key))) {
				throw new ErpException(String.format("“%s”是必填项。", f.name));
			}
		}
		for (Form.Part p : form.entries) {
			for (Row r : bill.rows(p.key)) {
				for (Form.Field f : p.fields) {
					if (f.required && empty(r.values.get(f.key))) {
						throw new ErpException(String.format("%1$s第%2$d行“%3$s”是必填项。", p.name, r.seq, f.name));
					}
				}
			}
		}
		if (form.number != null) {
			Object no = bill.values.get(form.number.key);
			for (Bill b : rows(form.id)) {
				if (b.id != bill.id && no.equals(b.values.get(form.number.key))) {
					throw new ErpException(String.format("%1$s编号“%2$s”已经存在。", form.name, no));
				}
			}
		}
	}

	private boolean empty(Object v) {
		return v == null || "".equals(v) || v instanceof Map && Form.text(v, lang) == null;
	}

	private Object batchSave(Form form, Map<?, ?> args) {
		List<Object> successes = new ArrayList<Object>();
		List<Object> errors = new ArrayList<Object>();
		Object models = args.get("Model");
		int i = 0;
		for (Object model : models instanceof List ? (List<?>) models : Collections.singletonList(models)) {
			Map<String, Object> one = new LinkedHashMap<String, Object>();
			for (Map.Entry<?, ?> e : args.entrySet()) {
				one.put(e.getKey().toString(), e.getValue());
			}
			one.put("Model", model);
			try {
				successes.add(save(form, one, i));
			} catch (ErpException e) {
				Map<String, Object> err = new LinkedHashMap<String, Object>();
				err.put("FieldName", null);
				err.put("Message", e.getMessage());
				err.put("DIndex", i);
				errors.add(err);
			}
			i++;
		}
		return wrap(reply(successes, errors));
	}

	/** Submit, Audit, UnAudit or Delete of the bills of {Ids: "1,2"} or {Numbers: [..]}. */
	private Object act(String action, Form form, Map<?, ?> args) {
		List<Bill> targets = new ArrayList<Bill>();
		List<Object> errors = new ArrayList<Object>();
		Object ids = args.get("Ids");
		Object numbers = args.get("Numbers");
		for (Object one : split(ids != null && !"".equals(ids) ? ids : numbers)) {
			Bill b = ids != null && !"".equals(ids) ? find(form, key(one)) : form.number == null ? null : byNumber(form, one.toString());
			if (b == null) {
				errors.add(Collections.singletonMap("Message", String.format("%1$s：单据（%2$s）不存在。", form.name, one)));
			} else {
				targets.add(b);
			}
		}
		List<Object> successes = new ArrayList<Object>();
		for (Bill b : targets) {
			String status = str(b.values.get("FDocumentStatus"));
			String to = null;
			String what = null;
			if ("submit".equals(action)) {
				to = "A".equals(status) || "D".equals(status) || "Z".equals(status) ? "B" : null;
				what = "提交";
			} else if ("audit".equals(action)) {
				to = "B".equals(status) ? "C" : null;
				what = "审核";
			} else if ("unaudit".equals(action)) {
				to = "C".equals(status) ? "D" : null;
				what = "反审核";
			} else {
				to = "A".equals(status) || "D".equals(status) || "Z".equals(status) || status == null ? "" : null;
				what = "删除";
			}
			if (to == null) {
				errors.add(Collections.singletonMap("Message",
						String.format("%1$s“%2$s”的状态为%3$s，不能%4$s。", form.name, number(form, b), statusName(status), what)));
				continue;
			}
			if (to.isEmpty()) {
				rows(form.id).remove(b);
			} else {
				b.values.put("FDocumentStatus", to);
			}
			successes.add(entity(b.id, number(form, b), successes.size()));
		}
		return wrap(reply(successes, errors));
	}

	private static List<Object> split(Object v) {
		List<Object> list = new ArrayList<Object>();
		if (v instanceof List) {
			list.addAll((List<?>) v);
		} else if (v != null) {
			for (String s : v.toString().split(",")) {
				if (!s.trim().isEmpty()) {
					list.add(s.trim());
				}
			}
		}
		return list;
	}

	/** An uploaded file: its name, bytes, and whether its last part came. */
	private static class File {
		String name;
		byte[] bytes = new byte[0];
		boolean complete;
	}

	private Object upload(Map<?, ?> args) {
		String fileId = str(args.get("FileId"));
		File file;
		if (fileId == null || fileId.isEmpty()) {
			fileId = UUID.randomUUID().toString().replace("-", "");
			file = new File();
			file.name = str(args.get("FileName"));
			files.put(fileId, file);
		} else {
			file = files.get(fileId);
			if (file == null || file.complete) {
				throw new ErpException(String.format("文件%s不存在或已上传完成。", fileId));
			}
		}
		byte[] part = Base64.getDecoder().decode(str(args.get("SendByte")) == null ? "" : str(args.get("SendByte")));
		byte[] all = new byte[file.bytes.length + part.length];
		System.arraycopy(file.bytes, 0, all, 0, file.bytes.length);
		System.arraycopy(part, 0, all, file.bytes.length, part.length);
		file.bytes = all;
		file.complete = Boolean.parseBoolean(str(args.get("IsLast")));
		Map<String, Object> result = reply(Collections.emptyList(), Collections.emptyList());
		result.put("FileId", fileId);
		result.put("FileName", file.name);
		result.put("Message", "");
		return wrap(result);
	}

	private Object download(Map<?, ?> args) {
		String fileId = str(args.get("FileId"));
		File file = fileId == null ? null : files.get(fileId);
		if (file == null || !file.complete) {
			throw new ErpException(String.format("文件%s不存在。", fileId));
		}
		int start = args.get("StartIndex") == null ? 0 : Integer.parseInt(str(args.get("StartIndex")));
		int end = Math.min(file.bytes.length, start + downloadBlock);
		byte[] part = new byte[Math.max(0, end - start)];
		System.arraycopy(file.bytes, Math.min(start, file.bytes.length), part, 0, part.length);
		Map<String, Object> result = reply(Collections.emptyList(), Collections.emptyList());
		result.put("FileId", fileId);
		result.put("FileName", file.name);
		result.put("FileSize", file.bytes.length);
		result.put("FilePart", Base64.getEncoder().encodeToString(part));
		result.put("IsLast", end >= file.bytes.length);
		result.put("StartIndex", end);
		return wrap(result);
	}
}
