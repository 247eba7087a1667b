/*
 * Runs one data copy execution from start to end. run marks the execution record as running, and
 * prepare loads the latest schema, parameters, scripts and custom functions. Then either every
 * source row is copied or, on a retry, only the keys of failed logs. copyRow adds relation data to
 * each row, runs the scripts and the field mapping, writes one target record and buffers a log of
 * the outcome. finish counts the saved logs by state to set the record's state and counters, and a
 * successful run then starts the trigger's follow-up tasks.
 */
package kd.isc.iscb.platform.core.dc;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.IscScript;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.AggrFunctions;
import kd.isc.iscb.platform.core.dc.e.DataCopyDebugger;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.e.FlatObjectToMapOrList;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.dc.e.ValueConverter;
import kd.isc.iscb.platform.core.dc.e.v.ExprEvaluator;
import kd.isc.iscb.platform.core.job.JobContext;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.AbstractInputStream;
import kd.isc.iscb.util.io.AbstractOutputStream;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 数据集成的一次执行（重试时只执行上次失败的源数据行）：
 * 读取源数据 → 源数据处理脚本 → 字段映射（源属性或固定值，值转换规则，聚合函数）→ 映射脚本 → 目标数据处理脚本 → 按候选键写入目标；
 * 脚本可置 #_IGNORE_TAG = true 忽略当前行。每行一条执行日志，结束时按日志计数并写回执行记录
 */
class DataCopyExecutor {
	private static final Log LOG = LogFactory.getLog(DataCopyExecutor.class);
	private static final String LOG_ENTITY = "isc_data_copy_exec_log";
	private static final String IGNORE_TAG = "_IGNORE_TAG";
	/**
	 * Log batch size used when the trigger has no positive batch_size. The chosen size is also
	 * stored on the execution record.
	 */
	private static final int BATCH_SIZE = 100;

	private final long executionId;
	/**
	 * True copies every source row; false retries only the rows whose logs failed last time.
	 */
	private final boolean full;
	private final JobContext job;
	private final ValueConverter converter = new ValueConverter();
	/**
	 * Row logs waiting to be saved. They are flushed each time batchSize entries are pending, and
	 * once more in finish.
	 */
	private final List<DynamicObject> logs = new ArrayList<DynamicObject>();
	/**
	 * Exposed to scripts as $this. Holds number, execution and schema, plus the per-row ignore
	 * flag that copyRow clears before each row.
	 */
	private final Map<String, Object> self = new HashMap<String, Object>();
	/**
	 * Keys of the processed rows, without duplicates and in read order. Written to source_data at
	 * the end, cut to 255 characters.
	 */
	private final Set<String> keysRead = new LinkedHashSet<String>();
	/** 关系映射读取关系数据表所用的连接（按数据源） */
	private final Map<Long, ConnectionWrapper> relationCns = new HashMap<Long, ConnectionWrapper>();
	private DynamicObject execution;
	private DynamicObject schema;
	private DynamicObject trigger;
	private DynamicObject srcMeta;
	private DynamicObject tarMeta;
	private String number;
	private Map<String, Object> params;
	private Script readerScript;
	private Script mappingScript;
	private Script targetScript;
	private final Map<String, Object> functions = new HashMap<String, Object>();
	/**
	 * Names of the source object's primary key properties, used by getKey and keyFilter.
	 */
	private List<String> srcKeys;
	private String proxyUser;
	/**
	 * Milliseconds spent reading, converting and writing. finish takes prepare_time as whatever
	 * time is left over.
	 */
	private long readTime;
	private long convertTime;
	private long loadTime;
	/**
	 * Sums of DbUtil.getObjectSize over the rows read and the target data written.
	 */
	private long readBytes;
	private long loadBytes;
	/**
	 * Once set, the flag stays true, so a cancel seen once stops the copy loop for good.
	 */
	private boolean cancelled;
	/**
	 * Log flush size for this run.
	 */
	private int batchSize;

	DataCopyExecutor(long executionId, boolean full, JobContext job) {
		this.executionId = executionId;
		this.full = full;
		this.job = job;
	}

	/**
	 * The order of steps matters. begin saves the running state first. Old logs are deleted before
	 * copying, so finish does not count them twice. Follow-up tasks start only after finish has
	 * saved the final state. A runtime failure is recorded by finish and rethrown, and the cancel
	 * signal is unregistered in every case.
	 */
	void run() {
		long begin = System.currentTimeMillis();
		execution = BusinessDataServiceHelper.loadSingle(executionId, DataCopyTask.EXECUTION);
		if (execution == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("执行记录（%s）不存在。", "DataCopyExecutor_0",
					"isc-iscb-platform-formplugin"), executionId));
		}
		number = execution.getString("number");
		trigger = execution.getDynamicObject("data_copy_trigger");
		// A missing trigger, or a batch size of zero or less, falls back to 100.
		int size = trigger == null ? 0 : D.i(DataCopyTask.get(trigger, "batch_size"));
		batchSize = size > 0 ? size : BATCH_SIZE;
		String signal = String.valueOf(executionId);
		SignalManager.registerTask(signal);
		try {
			begin(begin);
			prepare();
			// null means copy every row. getFailedKeys also returns null when there are no failed
			// logs or one of them lacks a source key, so such a retry reruns all rows.
			Set<String> retryKeys = full ? null : getFailedKeys();
			deleteLogs(retryKeys);
			copy(retryKeys);
			finish(begin, null);
			startNextTasks();
		} catch (RuntimeException e) {
			LOG.error("data copy " + number + " failed", e);
			finish(begin, e);
			throw e;
		} finally {
			SignalManager.unregisterTask(signal);
		}
	}

	/** 执行记录置为执行中 */
	private void begin(long begin) {
		// Clears end_time, source_data and error_tag left by any earlier run and adds this run to
		// execute_count, so a retried record shows one more execution.
		execution.set("state", "R");
		execution.set("start_time", new Timestamp(begin));
		execution.set("end_time", null);
		execution.set("host", Instance.getInstanceId());
		execution.set("thread_count", 1);
		execution.set("batch_size", batchSize);
		execution.set("execute_count", D.i(execution.get("execute_count")) + 1);
		execution.set("source_data", null);
		execution.set("error_tag", null);
		SaveServiceHelper.save(new DynamicObject[] { execution });
	}

	private void prepare() {
		// A zero schema id stops the run before anything is read.
		long schemaId = execution.getLong("data_copy_schama_id");
		if (schemaId == 0L) {
			throw new IscBizException(String.format(ResManager.loadKDString("执行记录%s没有集成方案。", "DataCopyExecutor_1",
					"isc-iscb-platform-formplugin"), number));
		}
		// 执行用保存的最新方案
		DataCopySchema.remove(schemaId);
		schema = DataCopySchema.get(schemaId);
		srcMeta = MetaDataSchema.get(schema.getLong("source_schema_id"));
		tarMeta = MetaDataSchema.get(schema.getLong("target_schema_id"));
		params = new HashMap<String, Object>();
		// Parameters are evaluated in entry order, and each #{...} value gets the map built so
		// far, so it can use only parameters from earlier rows. Other values are kept as text.
		for (DynamicObject p : execution.getDynamicObjectCollection("params_entryentity")) {
			String value = p.getString("params_value");
			params.put(p.getString("params_name"), value != null && value.contains("#{")
					? ExprEvaluator.calc(value, null, null, params) : value);
		}
		boolean debug = DataCopyDebugger.isDebug(number);
		readerScript = compile(schema.getString("reader_script"), debug);
		mappingScript = compile(schema.getString("mapping_script"), debug);
		targetScript = compile(schema.getString("target_script"), debug);
		proxyUser = trigger == null ? null : str(DataCopyTask.get(trigger, "exe_job_user"));
		// A row is registered only if its category is isc_custom_function and it has a function
		// and a non-blank number. A repeated number replaces the earlier function.
		for (DynamicObject f : schema.getDynamicObjectCollection("function_entryentity")) {
			DynamicObject fn = f.getDynamicObject("custom_function");
			if (fn != null && "isc_custom_function".equals(str(f.get("res_category"))) && str(f.get("function_number")) != null) {
				functions.put(f.getString("function_number"), new CustomFunction(f.getString("function_number"), fn.getString("script")));
			}
		}
		self.put("number", number);
		self.put("execution", executionId);
		self.put("schema", schema.getString("number"));
		srcKeys = new ArrayList<String>();
		// srcKeys stays empty when the source object has no primary key; getKey then falls back to
		// candidate key mappings.
		for (DynamicObject p : srcMeta.getDynamicObjectCollection("prop_entryentity")) {
			if (p.getBoolean("is_primary_key")) {
				srcKeys.add(p.getString("prop_name"));
			}
		}
	}

	/** 方案脚本：#_IGNORE_TAG 为 $this 的成员；调试执行时在第一条语句处设断点 */
	private Script compile(String script, boolean debug) {
		// A blank script compiles to null, which eval skips.
		if (StringUtil.isEmpty(script) || script.trim().isEmpty()) {
			return null;
		}
		// A textual replace turns #_IGNORE_TAG into $this._IGNORE_TAG, so setting it in any script
		// sets the flag in self, where isIgnored reads it.
		Script s = IscScript.compile(script.replace("#" + IGNORE_TAG, "$this." + IGNORE_TAG));
		if (debug) {
			int lines = s.getProgram().getScriptReader().lineCount();
			for (int line = 1; line <= lines && !s.getProgram().attachBreakpoint(line); line++) {
				continue;
			}
		}
		return s;
	}

	// ------------------------------------------------------------------ 读取与逐行复制

	private void copy(Set<String> retryKeys) {
		// An empty retry set means there is nothing to redo, so no connection is opened.
		if (retryKeys != null && retryKeys.isEmpty()) {
			return;
		}
		// Systems recorded on the execution override the schema's data source and target when they
		// are non-zero.
		long source = D.l(execution.get("real_source_system"));
		long target = D.l(execution.get("real_target_system"));
		// The license flag is pushed here and popped in the outer finally, which runs after both
		// connections have been closed.
		ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense("isc_data_copy", D.l(schema.getPkValue())));
		try (ConnectionWrapper src = open(source != 0L ? source : schema.getLong("data_source_id"));
				ConnectionWrapper tar = open(target != 0L ? target : schema.getLong("data_target_id"))) {
			long t = System.currentTimeMillis();
			// A retry with exactly one primary key asks the source for just those keys with in.
			// Otherwise the normal filter is used and rows are matched against retryKeys after
			// reading, because a composite key such as '1,A' cannot be sent as one column value.
			ObjectReader<Map<String, Object>> reader = src.getFactory().query(src, srcMeta.getString("full_name"),
					getRequires(), retryKeys != null && srcKeys.size() == 1 ? keyFilter(retryKeys) : getFilter(),
					getOrderBy());
			readTime += System.currentTimeMillis() - t;
			// 查询完成：源数据（读到的源数据键）不再为空，执行不再算作在查询源数据
			execution.set("source_data", "[]");
			SaveServiceHelper.save(new DynamicObject[] { execution });
			try {
				// Cancellation is checked before each row, so a row already started is finished
				// and the remaining rows get no log.
				for (Map<String, Object> row = read(reader); row != null; row = read(reader)) {
					if (isCancelled()) {
						break;
					}
					String key = getKey(row);
					// During a retry, rows outside the set are read but neither copied nor logged.
					if (retryKeys == null || retryKeys.contains(key)) {
						keysRead.add(key);
						copyRow(row, key, src, tar);
					}
				}
			} finally {
				reader.close();
				// Relation connections opened by readRelations during the loop are closed here,
				// after the reader.
				for (ConnectionWrapper cn : relationCns.values()) {
					cn.close();
				}
			}
		} finally {
			ConnectionManager.popResLicense();
		}
	}

	/**
	 * Throws when the data source record does not exist. After checkConnection passes, the
	 * connection is taken by the record's dblink_id.
	 */
	private ConnectionWrapper open(long dataSourceId) {
		DynamicObject ds = BusinessDataServiceHelper.loadSingle(dataSourceId, "isc_data_source");
		if (ds == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("集成系统（%s）不存在。", "DataCopyExecutor_2",
					"isc-iscb-platform-formplugin"), dataSourceId));
		}
		ConnectionManager.checkConnection(ds);
		return ConnectionManager.getConnection(ds.getLong("dblink_id"));
	}

	/**
	 * Time is counted for every read, including the final one that returns null and ends the loop.
	 */
	private Map<String, Object> read(ObjectReader<Map<String, Object>> reader) {
		long t = System.currentTimeMillis();
		Map<String, Object> row = reader.read();
		readTime += System.currentTimeMillis() - t;
		readBytes += DbUtil.getObjectSize(row);
		return row;
	}

	private boolean isCancelled() {
		// Either the job's own cancel or a signal registered under the execution id cancels the
		// run.
		if (!cancelled && (job != null && job.isCancelled() || SignalManager.isCancelled(String.valueOf(executionId)))) {
			cancelled = true;
		}
		return cancelled;
	}

	/**
	 * Steps for one row. Relations are read first so every script sees the alias values, and the
	 * reader script sees only src. Files are copied before mapping so mappings can use
	 * tarAttachId. The mapping script sees both src and tar, and the target script sees tar alone.
	 * Any runtime exception here is logged as F for this row and the loop goes on.
	 */
	private void copyRow(Map<String, Object> src, String key, ConnectionWrapper srcCn, ConnectionWrapper tar) {
		long t = System.currentTimeMillis();
		Map<String, Object> tarData = null;
		try {
			// The flag is per row; without clearing it, one ignored row would make every later row
			// ignored.
			self.remove(IGNORE_TAG);
			readRelations(src);
			eval(readerScript, src, null);
			if (isIgnored()) {
				log(key, src, null, "I", null, ResManager.loadKDString("源数据处理脚本设置了忽略标记。", "DataCopyExecutor_3",
						"isc-iscb-platform-formplugin"));
				return;
			}
			copyFiles(src, key, srcCn, tar);
			tarData = refsAsMaps(FlatObjectToMapOrList.toMap(map(src, key)), tarMeta);
			eval(mappingScript, src, tarData);
			eval(targetScript, null, tarData);
			// convertTime covers relation reads, scripts, file copying and mapping, up to the
			// write.
			convertTime += System.currentTimeMillis() - t;
			if (isIgnored()) {
				log(key, src, tarData, "I", null, ResManager.loadKDString("脚本设置了忽略标记。", "DataCopyExecutor_4",
						"isc-iscb-platform-formplugin"));
				return;
			}
			t = System.currentTimeMillis();
			// The target call gets a shallow copy, and $reason is read from that copy. The log
			// keeps the top-level entries of tarData as the scripts left them.
			Map<String, Object> data = new LinkedHashMap<String, Object>(tarData);
			Response r = tar.getFactory().doBizAction(tar, tarMeta.getString("full_name"), data, getJudgeFields(), getActions(),
					getActionParams(), proxyUser);
			loadTime += System.currentTimeMillis() - t;
			loadBytes += DbUtil.getObjectSize(tarData);
			// A NOP response is logged as ignored. Any other response is logged as success, with
			// target_id 'TYPE:id'.
			boolean nop = r.getType() == SaveDataType.NOP;
			log(key, src, tarData, nop ? "I" : "S", r.getType() + ":" + str(r.getId()), str(data.get("$reason")));
		} catch (RuntimeException e) {
			log(key, src, tarData, "F", null, StringUtil.getCascadeMessage(e));
		}
	}

	/**
	 * 关系映射（主数据表为源对象）：经关系数据表所属数据源读取其关联字段等于源数据行关联字段值的数据，
	 * 以别名放入源数据行：引用表为一行（没有时为 null），分录表为各行的列表
	 */
	private void readRelations(Map<String, Object> row) {
		// Skips relations that have no alias, whose master table is not this schema's source
		// object, or that have no data table.
		for (DynamicObject rel : schema.getDynamicObjectCollection("relation_mapping")) {
			String alias = str(rel.get("relation_alias"));
			if (alias == null || rel.getLong("master_table_id") != D.l(srcMeta.getPkValue()) || rel.getLong("data_table_id") == 0L) {
				continue;
			}
			DynamicObject table = MetaDataSchema.get(rel.getLong("data_table_id"));
			Object value = getValue(row, str(rel.get("master_ref_field")));
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			// A null linking value queries nothing, so the alias gets null or an empty list.
			if (value != null) {
				// The data table's group_id is used as the data source id. One connection per data
				// source is opened on first need and reused for all later rows.
				long ds = table.getLong("group_id");
				if (!relationCns.containsKey(ds)) {
					relationCns.put(ds, open(ds));
				}
				ConnectionWrapper cn = relationCns.get(ds);
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("filter_column", rel.getString("master_field"));
				item.put("filter_compare", "=");
				item.put("filter_value", value);
				ObjectReader<Map<String, Object>> reader = cn.getFactory().query(cn, table.getString("full_name"), mainProps(table),
						Collections.singletonList(item), new ArrayList<Map<String, String>>());
				try {
					for (Map<String, Object> r = read(reader); r != null; r = read(reader)) {
						rows.add(r);
					}
				} finally {
					reader.close();
				}
			}
			// ref_table keeps only the first row read, since no sort order is given. Any other
			// relation type keeps all rows as a list.
			row.put(alias, "ref_table".equals(str(rel.get("relation_type"))) ? (rows.isEmpty() ? null : rows.get(0)) : rows);
		}
	}

	/** 复制附件：源数据 $file_list 的各附件从源系统读出、写入目标系统，目标附件的标识记为其 tarAttachId（字段映射取用），逐个记入附件日志 */
	@SuppressWarnings("unchecked")
	private void copyFiles(Map<String, Object> row, String key, ConnectionWrapper src, ConnectionWrapper tar) {
		// Runs only when the schema allows file copy and the row carries $file_list as a List.
		if (!schema.getBoolean("supports_file_copy") || !(row.get("$file_list") instanceof List)) {
			return;
		}
		for (Map<String, Object> file : (List<Map<String, Object>>) row.get("$file_list")) {
			try {
				copyFile(file, src, tar);
				logFile(key, file, "S", null);
			} catch (RuntimeException e) {
				logFile(key, file, "F", StringUtil.getCascadeMessage(e));
				throw e;
			}
		}
	}

	/**
	 * Copies in 8 KB chunks. On failure, both streams are marked as failed before the writer is
	 * closed, and the target id is read only after a successful close. An IOException is rethrown
	 * unchecked through D.e.
	 */
	private static void copyFile(Map<String, Object> file, ConnectionWrapper src, ConnectionWrapper tar) {
		try (AbstractInputStream in = src.getFactory().getAttachmentReader(src, file)) {
			AbstractOutputStream out = tar.getFactory().getAttachmentWriter(tar, file);
			try {
				byte[] buf = new byte[8192];
				for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
					out.write(buf, 0, n);
				}
			} catch (IOException | RuntimeException e) {
				in.markError();
				out.markError();
				throw e;
			} finally {
				out.close();
			}
			file.put("tarAttachId", out.getAttachmentId());
		} catch (IOException e) {
			throw D.e(e);
		}
	}

	/**
	 * File logs are saved one at a time as they happen, not buffered like row logs. The file name
	 * is name.type when a type is present.
	 */
	private void logFile(String key, Map<String, Object> file, String state, String message) {
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_attachment_log");
		log.set("task", executionId);
		log.set("source_id", StringUtil.trim(key, 255));
		log.set("file_name", file.get("type") == null ? str(file.get("name")) : file.get("name") + "." + file.get("type"));
		log.set("src_attach_id", str(file.get("srcAttachId")));
		log.set("tar_attach_id", str(file.get("tarAttachId")));
		log.set("state", state);
		log.set("message_tag", message);
		log.set("created_time", new Timestamp(System.currentTimeMillis()));
		SaveServiceHelper.save(new DynamicObject[] { log });
	}

	/** 目标的引用属性（a.b 的 a 是引用）取一个 Map，而不是分录的行；分录与子单据头的行按其集成对象的属性同样处理 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> refsAsMaps(Map<String, Object> data, DynamicObject meta) {
		// A REF value that is a one-element list becomes that element; for example, {customer:
		// [{number: C1}]} becomes {customer: {number: C1}}. Empty or longer lists stay lists.
		for (DynamicObject p : meta.getDynamicObjectCollection("prop_entryentity")) {
			Object v = data.get(p.getString("prop_name"));
			if ("REF".equals(p.getString("data_type")) && v instanceof List && ((List<?>) v).size() == 1) {
				data.put(p.getString("prop_name"), ((List<?>) v).get(0));
			} else if (("ENTRIES".equals(p.getString("data_type")) || "SubHeadEntity".equals(p.getString("data_type"))) && v instanceof List) {
				// Entry and sub-head rows are handled using the target object with the same
				// data_schema in the target's group. If no such object is found, the rows are left
				// as they are.
				DynamicObject sub = MetaDataSchema.getOne(Collections.singletonList(tarMeta.getDynamicObject("group").getLong("id")),
						p.getString("data_schema"), new String[] { "ENTITY" });
				for (Object row : sub == null ? Collections.emptyList() : (List<?>) v) {
					refsAsMaps((Map<String, Object>) row, sub);
				}
			}
		}
		return data;
	}

	private boolean isIgnored() {
		return D.x(self.get(IGNORE_TAG));
	}

	private void eval(Script script, Map<String, Object> src, Map<String, Object> tar) {
		if (script == null) {
			return;
		}
		// A new context is built for each call. Custom functions go in first, so params, $this,
		// $src, $tar and $schema replace any function with the same name. src and tar are bound
		// only when given, and _tars wraps tar in a one-element list.
		Map<String, Object> ctx = new HashMap<String, Object>(functions);
		ctx.put("params", params);
		ctx.put("$this", self);
		ctx.put("$src", describe(srcMeta));
		ctx.put("$tar", describe(tarMeta));
		ctx.put("$schema", describe(schema));
		if (src != null) {
			ctx.put("src", src);
		}
		if (tar != null) {
			ctx.put("tar", tar);
			ctx.put("_tars", Collections.singletonList(tar));
		}
		script.eval(ctx);
	}

	private static Map<String, Object> describe(DynamicObject obj) {
		// Scripts get only these summary fields, not the whole record.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", obj.getPkValue());
		map.put("number", obj.get("number"));
		map.put("name", obj.get("name"));
		if (obj.containsProperty("full_name")) {
			map.put("full_name", obj.get("full_name"));
		}
		return map;
	}

	// ------------------------------------------------------------------ 字段映射

	/** 按字段映射得到扁平的目标数据（分录字段为 分录.字段） */
	private Map<String, Object> map(Map<String, Object> src, String key) {
		Map<String, Object> tar = new LinkedHashMap<String, Object>();
		for (DynamicObject m : schema.getDynamicObjectCollection("mapping_entries")) {
			String tarColumn = str(m.get("mapping_tar_column"));
			String srcColumn = str(m.get("mapping_src_column"));
			String fixed = str(m.get("fixed_value"));
			// Skips rows without a target column, or with neither a source column nor a fixed
			// value. A source column wins over a fixed value.
			if (tarColumn == null || srcColumn == null && fixed == null) {
				continue;
			}
			// tar here is the map filled so far, so a fixed expression sees only targets mapped by
			// earlier rows.
			Object value = srcColumn != null ? getValue(src, srcColumn) : getFixedValue(fixed, src, tar, key);
			// The value passes through the conversion rule first and the aggregate function
			// second. A later row with the same target column overwrites the earlier value.
			long rule = m.getLong("value_conver_rule_id");
			if (rule != 0L) {
				value = converter.convert(rule, value, src);
			}
			String aggr = str(m.get("aggr_fn"));
			if (aggr != null) {
				value = AggrFunctions.apply(aggr, value);
			}
			tar.put(tarColumn, value);
		}
		return tar;
	}

	/** 源属性的值：a.b 为分录 a 各行的 b 的值的列表 */
	private static Object getValue(Map<String, Object> src, String path) {
		// An exact key is tried first, so flat keys that contain dots resolve directly.
		if (src.containsKey(path)) {
			return src.get(path);
		}
		int dot = path.indexOf('.');
		if (dot < 0) {
			return null;
		}
		Object head = src.get(path.substring(0, dot));
		String rest = path.substring(dot + 1);
		// A Map is descended into. A collection gathers the rest of the path from each row and
		// flattens nested lists; for example, {items: [{qty: 1}, {qty: 2}]} with items.qty gives
		// [1, 2]. Rows that are not Maps add null.
		if (head instanceof Map) {
			return getValue(cast(head), rest);
		} else if (head instanceof Collection) {
			List<Object> values = new ArrayList<Object>();
			for (Object row : (Collection<?>) head) {
				Object v = row instanceof Map ? getValue(cast(row), rest) : null;
				if (v instanceof Collection) {
					values.addAll((Collection<?>) v);
				} else {
					values.add(v);
				}
			}
			return values;
		}
		return null;
	}

	private Object getFixedValue(String fixed, Map<String, Object> src, Map<String, Object> tar, String key) {
		// Identifier fields give the row key itself for SRC_ID and the MD5 of the key for any
		// other identifier field.
		if (DataCopyParam.isIdentifierField(fixed)) {
			return DataCopyParam.SRC_ID.equalsIgnoreCase(fixed.trim()) ? key : md5(key);
		}
		return fixed.contains("#{") ? ExprEvaluator.calc(fixed, src, tar, params) : fixed;
	}

	private static String md5(String s) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			// Treats the digest as a positive number and zero-pads it to 32 lowercase hex digits.
			return String.format("%032x", new BigInteger(1, md5));
		} catch (NoSuchAlgorithmException e) {
			throw D.e(e);
		}
	}

	/** 源数据行的键：主键的值（多个时以逗号连接），没有主键时为候选键对应的源属性的值 */
	private String getKey(Map<String, Object> row) {
		// For example, primary keys id and org with values 7 and A give the key '7,A'. This key is
		// stored as source_id in the logs, and retries match on it.
		List<String> columns = srcKeys;
		if (columns.isEmpty()) {
			columns = new ArrayList<String>();
			for (DynamicObject m : schema.getDynamicObjectCollection("mapping_entries")) {
				if (m.getBoolean("candidate_key") && str(m.get("mapping_src_column")) != null) {
					columns.add(m.getString("mapping_src_column"));
				}
			}
		}
		List<Object> values = new ArrayList<Object>();
		for (String c : columns) {
			values.add(getValue(row, c));
		}
		return StringUtil.join(values, ",");
	}

	// ------------------------------------------------------------------ 读取条件

	/** 源数据要读取的属性：源对象主表的属性（脚本可用），与字段映射用到的分录、引用的下级属性（关系映射的别名另行读取） */
	private Map<String, Object> getRequires() {
		// Source columns whose first segment is a relation alias are left out, because
		// readRelations fills those in after the row is read.
		Map<String, Object> requires = mainProps(srcMeta);
		Set<String> aliases = new HashSet<String>();
		for (DynamicObject rel : schema.getDynamicObjectCollection("relation_mapping")) {
			aliases.add(str(rel.get("relation_alias")));
		}
		for (DynamicObject m : schema.getDynamicObjectCollection("mapping_entries")) {
			String column = str(m.get("mapping_src_column"));
			if (column != null && !aliases.contains(column.split("\\.")[0])) {
				SQLUtil.addEntryProperty(requires, column.split("\\."));
			}
		}
		if (schema.getBoolean("supports_file_copy")) {
			requires.put("$supports_file_copy", Boolean.TRUE);
		}
		return requires;
	}

	/** 集成对象主表的属性 */
	private static Map<String, Object> mainProps(DynamicObject meta) {
		Map<String, Object> props = new LinkedHashMap<String, Object>();
		for (DynamicObject p : meta.getDynamicObjectCollection("prop_entryentity")) {
			// ENTRIES properties and properties without a name are left out.
			if (!"ENTRIES".equals(p.getString("data_type")) && str(p.get("prop_name")) != null) {
				props.put(p.getString("prop_name"), Boolean.TRUE);
			}
		}
		return props;
	}

	/**
	 * 读取条件：方案的过滤条件、启动方案的过滤条件、时间戳（启动方案的时间戳字段不早于上次成功执行的开始时间）、
	 * 执行带来的过滤条件（按候选键手工执行、事件）同时满足
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> getFilter() {
		// Groups are added in this order: schema filters, trigger filters, the timestamp
		// condition, then the filter items stored in the execution's source_data_tag.
		List<List<Map<String, Object>>> groups = new ArrayList<List<Map<String, Object>>>();
		groups.add(toFilter(schema.getDynamicObjectCollection("filter_entries")));
		if (trigger != null && trigger.containsProperty("filter_entries")) {
			groups.add(toFilter(trigger.getDynamicObjectCollection("filter_entries")));
		}
		String timestamp = trigger == null ? null : str(DataCopyTask.get(trigger, "timestamp_field"));
		Timestamp last = timestamp == null ? null : getLastSuccessTime();
		// With no timestamp field, or no earlier successful run, there is no time condition, so
		// the first run reads everything.
		if (last != null) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("filter_column", timestamp);
			item.put("filter_compare", ">=");
			item.put("filter_value", last);
			groups.add(new ArrayList<Map<String, Object>>(Collections.singletonList(item)));
		}
		Object tag = Json.toObject(str(execution.get("source_data_tag")));
		Object items = tag instanceof Map ? ((Map<String, Object>) tag).get(DataCopyTask.FILTER_ITEMS) : null;
		if (items instanceof List) {
			groups.add(new ArrayList<Map<String, Object>>((List<Map<String, Object>>) items));
		}
		List<Map<String, Object>> filter = new ArrayList<Map<String, Object>>();
		// Each group is wrapped in brackets only when more than one group has items, and groups
		// are joined by AND on their first item. For example, schema filter 'a = 1 OR b = 2' plus
		// a timestamp gives (a = 1 OR b = 2) AND (ts >= last).
		int count = 0;
		for (List<Map<String, Object>> g : groups) {
			count += g.isEmpty() ? 0 : 1;
		}
		for (List<Map<String, Object>> g : groups) {
			if (g.isEmpty()) {
				continue;
			}
			if (count > 1) {
				bracket(g);
			}
			if (!filter.isEmpty()) {
				// When the group was bracketed, its first item is the copy made by bracket, so the
				// AND is set on that copy.
				g.get(0).put("filter_link", "AND");
			}
			filter.addAll(g);
		}
		return filter;
	}

	/** 过滤条件分录：值取固定值（可为 #{...} 或 <%...%> 表达式）或参数字段的值，参数值为 * 的条件不用 */
	private List<Map<String, Object>> toFilter(Collection<DynamicObject> entries) {
		List<Map<String, Object>> filter = new ArrayList<Map<String, Object>>();
		// carried holds the left brackets of skipped rows until the next kept row takes them.
		String carried = "";
		for (DynamicObject f : entries) {
			String column = str(f.get("filter_column"));
			if (column == null) {
				continue;
			}
			String left = carried + text(f.get("filter_left_bracket"));
			String right = text(f.get("filter_right_bracket"));
			String var = str(f.get("filter_value_var"));
			String fixed = str(f.get("filter_value_fixed"));
			// A parameter field wins over a fixed value. A fixed value containing #{ or <% is
			// evaluated with params; otherwise it is kept as text.
			Object value = var != null ? params.get(var)
					: fixed != null && (fixed.contains("#{") || fixed.contains("<%")) ? ExprEvaluator.calc(fixed, null, null, params) : fixed;
			if ("*".equals(str(value))) {
				// 参数为 * 时不过滤：括号留给相邻的条件
				int n = Math.min(left.length(), right.length());
				carried = left.substring(n);
				right = right.substring(n);
				if (!filter.isEmpty() && !right.isEmpty()) {
					Map<String, Object> last = filter.get(filter.size() - 1);
					last.put("filter_right_bracket", text(last.get("filter_right_bracket")) + right);
				}
				continue;
			}
			carried = "";
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("filter_column", column);
			// The comparison defaults to =, and blank brackets are stored as null.
			item.put("filter_compare", str(f.get("filter_compare")) == null ? "=" : f.getString("filter_compare"));
			item.put("filter_value", value);
			item.put("filter_link", str(f.get("filter_link")));
			item.put("filter_left_bracket", left.isEmpty() ? null : left);
			item.put("filter_right_bracket", right.isEmpty() ? null : right);
			filter.add(item);
		}
		return filter;
	}

	/** 启动方案上次成功（或部分成功）执行的开始时间 */
	private Timestamp getLastSuccessTime() {
		// Only the newest S or P run of the same trigger, other than this execution, counts. If
		// there is none, the result is null.
		DynamicObject[] last = BusinessDataServiceHelper.load(DataCopyTask.EXECUTION, "id,start_time", new QFilter[] {
				new QFilter("data_copy_trigger", "=", trigger.getPkValue()), new QFilter("state", "in", Arrays.asList("S", "P")),
				new QFilter("id", "<>", executionId) }, "start_time desc", 1);
		return last.length == 0 ? null : D.t(last[0].get("start_time"));
	}

	/** 一组条件加上外层括号 */
	private static void bracket(List<Map<String, Object>> filter) {
		// The first and last items are copied before being changed, so the maps in the source list
		// are not altered. With a single item, both brackets end up on one copy, giving (a = 1).
		Map<String, Object> first = new HashMap<String, Object>(filter.get(0));
		first.put("filter_left_bracket", "(" + text(first.get("filter_left_bracket")));
		filter.set(0, first);
		Map<String, Object> last = new HashMap<String, Object>(filter.get(filter.size() - 1));
		last.put("filter_right_bracket", text(last.get("filter_right_bracket")) + ")");
		filter.set(filter.size() - 1, last);
	}

	/** 重试：按主键读取失败的行 */
	private List<Map<String, Object>> keyFilter(Set<String> keys) {
		// Used only when there is exactly one primary key, so each retry key is that key's value
		// in text form.
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("filter_column", srcKeys.get(0));
		item.put("filter_compare", "in");
		item.put("filter_value", new ArrayList<Object>(keys));
		return Collections.singletonList(item);
	}

	private List<Map<String, String>> getOrderBy() {
		List<Map<String, String>> orderBy = new ArrayList<Map<String, String>>();
		for (DynamicObject s : schema.getDynamicObjectCollection("sort_entries")) {
			if (str(s.get("sort_field")) != null) {
				Map<String, String> item = new HashMap<String, String>();
				item.put("sort_field", s.getString("sort_field"));
				// The sort mode defaults to asc.
				item.put("sort_mode", str(s.get("sort_mode")) == null ? "asc" : s.getString("sort_mode"));
				orderBy.add(item);
			}
		}
		return orderBy;
	}

	// ------------------------------------------------------------------ 写入

	/** 候选键：$ 为主表的，分录的以分录名为键 */
	private Map<String, List<String>> getJudgeFields() {
		Map<String, List<String>> judge = new LinkedHashMap<String, List<String>>();
		// $ is always present, even if empty. A target column is split at its last dot: billno
		// goes under $, and items.material goes under items as material.
		judge.put("$", new ArrayList<String>());
		for (DynamicObject m : schema.getDynamicObjectCollection("mapping_entries")) {
			String column = str(m.get("mapping_tar_column"));
			if (column != null && m.getBoolean("candidate_key")) {
				int dot = column.lastIndexOf('.');
				String entry = dot < 0 ? "$" : column.substring(0, dot);
				if (!judge.containsKey(entry)) {
					judge.put(entry, new ArrayList<String>());
				}
				judge.get(entry).add(dot < 0 ? column : column.substring(dot + 1));
			}
		}
		return judge;
	}

	/** 目标对象的操作，没有配置时为保存（_SAVE） */
	private List<String> getActions() {
		List<String> actions = new ArrayList<String>();
		for (DynamicObject a : schema.getDynamicObjectCollection("target_actions")) {
			if (str(a.get("tar_action_number")) != null) {
				actions.add(a.getString("tar_action_number"));
			}
		}
		return actions.isEmpty() ? new ArrayList<String>(Arrays.asList("_SAVE")) : actions;
	}

	private Map<String, Object> getActionParams() {
		Map<String, Object> map = new HashMap<String, Object>();
		for (DynamicObject a : schema.getDynamicObjectCollection("target_actions")) {
			String p = str(a.get("tar_action_params"));
			if (p != null && str(a.get("tar_action_number")) != null) {
				// Parameters are keyed by action number; a later row with the same number replaces
				// the earlier one.
				map.put(a.getString("tar_action_number"), p);
			}
		}
		return map;
	}

	// ------------------------------------------------------------------ 日志与结果

	private void log(String key, Map<String, Object> src, Map<String, Object> tar, String state, String targetId, String message) {
		// Logs are buffered and saved batchSize at a time, and finish saves whatever remains.
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
		log.set("data_copy_execution", executionId);
		log.set("data_copy_schema", schema.getPkValue());
		log.set("data_copy_trigger", execution.get("data_copy_trigger_id"));
		log.set("number", number);
		log.set("state", state);
		// The key is cut to 255 characters; this is the value that getFailedKeys later reads back
		// from source_id.
		log.set("source_id", StringUtil.trim(key, 255));
		log.set("target_id", StringUtil.trim(targetId, 255));
		log.set("message_tag", message);
		log.set("source_data_tag", src == null ? null : Json.toString(src));
		log.set("target_data_tag", tar == null ? null : Json.toString(tar));
		log.set("created_time", new Timestamp(System.currentTimeMillis()));
		logs.add(log);
		if (logs.size() >= batchSize) {
			flushLogs();
		}
	}

	private void flushLogs() {
		if (!logs.isEmpty()) {
			SaveServiceHelper.save(logs.toArray(new DynamicObject[logs.size()]));
			logs.clear();
		}
	}

	/** 上次执行失败的行的键 */
	private Set<String> getFailedKeys() {
		// Returns null, meaning rerun everything, when there are no failed logs or any failed log
		// has no source key.
		DynamicObject[] failed = BusinessDataServiceHelper.load(LOG_ENTITY, "id,source_id", new QFilter[] {
				new QFilter("data_copy_execution", "=", executionId), new QFilter("state", "=", "F") });
		if (failed.length == 0) {
			return null;
		}
		Set<String> keys = new LinkedHashSet<String>();
		for (DynamicObject log : failed) {
			if (log.getString("source_id") == null) {
				return null;
			}
			keys.add(log.getString("source_id"));
		}
		return keys;
	}

	/** 全部执行时清除上次的日志，重试时清除要重试的行的失败日志 */
	private void deleteLogs(Set<String> retryKeys) {
		// On a retry only F logs are deleted, so earlier success and ignore logs remain and finish
		// counts them again.
		QFilter filter = new QFilter("data_copy_execution", "=", executionId);
		if (retryKeys != null) {
			filter.and(new QFilter("state", "=", "F"));
		}
		DynamicObject[] old = BusinessDataServiceHelper.load(LOG_ENTITY, "id", new QFilter[] { filter });
		Object[] ids = new Object[old.length];
		for (int i = 0; i < old.length; i++) {
			ids[i] = old[i].getPkValue();
		}
		DeleteServiceHelper.delete(LOG_ENTITY, ids);
	}

	/** 执行成功（或部分成功）后启动启动方案的后置方案 */
	private void startNextTasks() {
		String state = execution.getString("state");
		// Runs only when the trigger record has next_tasks and this run ended as S or P; cancelled
		// or failed runs start nothing.
		if (trigger == null || !trigger.containsProperty("next_tasks") || !"S".equals(state) && !"P".equals(state)) {
			return;
		}
		for (DynamicObject next : trigger.getDynamicObjectCollection("next_tasks")) {
			long id = D.l(DataCopyTask.get(next, "next_task_id"));
			if (id != 0L) {
				// Each follow-up gets its own copy of this run's evaluated params, and is created
				// and started like any other execution.
				DataCopyTask.start(DataCopyTask.create(id, new HashMap<String, Object>(params)));
			}
		}
	}

	/** 结束：按日志计数，写回状态、计数与耗时；出错时记下错误 */
	private void finish(long begin, Throwable error) {
		// If saving the logs fails, the failure is logged and becomes the run's error when there
		// was none, so the state turns to F.
		try {
			flushLogs();
		} catch (RuntimeException e) {
			LOG.error("data copy " + number + ": logs not saved", e);
			error = error == null ? e : error;
		}
		Map<String, Integer> counts = countLogs();
		int success = D.i(counts.get("S"));
		int failed = D.i(counts.get("F"));
		int ignored = D.i(counts.get("I"));
		String state = error != null ? "F" : cancelled ? "T" : failed == 0 ? "S" : success + ignored > 0 ? "P" : "F";
		long end = System.currentTimeMillis();
		execution.set("state", state);
		execution.set("end_time", new Timestamp(end));
		execution.set("total_count", success + failed + ignored);
		execution.set("success_count", success);
		execution.set("failed_count", failed);
		execution.set("ignored_count", ignored);
		// prepare_time is the part of the elapsed time not covered by the three measured phases,
		// and is never below zero.
		execution.set("prepare_time", Math.max(0, end - begin - readTime - convertTime - loadTime));
		execution.set("read_time", readTime);
		execution.set("convert_time", convertTime);
		execution.set("load_time", loadTime);
		execution.set("exec_time", end - begin);
		execution.set("read_bytes", readBytes);
		execution.set("load_bytes", loadBytes);
		execution.set("source_data", StringUtil.trim(Json.toString(new ArrayList<String>(keysRead)), 255));
		execution.set("error_tag", error == null ? null : StringUtil.toString(error));
		SaveServiceHelper.save(new DynamicObject[] { execution });
	}

	private Map<String, Integer> countLogs() {
		// Counts by state directly from the log table in one grouped query, and closes the
		// connection in finally.
		Connection cn = TX.getConnection("ISCB", true);
		try {
			Map<String, Integer> counts = new HashMap<String, Integer>();
			for (DataRow row : DbUtil.executeList(cn, "select fstate, count(*) n from t_isc_data_copy_exec_log"
					+ " where fdata_copy_execution = ? group by fstate", Collections.singletonList(executionId),
					Collections.singletonList(Types.BIGINT))) {
				counts.put(str(row.get("fstate")), D.i(row.get("n")));
			}
			return counts;
		} finally {
			DbUtil.close(cn);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T cast(Object o) {
		return (T) o;
	}

	/** 方案的依赖函数：以其编码在方案的脚本中调用，函数的脚本以实参列表 args 求值 */
	private static class CustomFunction implements NativeFunction {
		private final String name;
		private final Script script;

		CustomFunction(String name, String script) {
			this.name = name;
			// Compiled once, when prepare registers the function.
			this.script = IscScript.compile(script);
		}

		@Override
		public String name() {
			return name;
		}

		@Override
		public Object call(ScriptContext ctx, Object[] args) {
			// The script sees only args; for example, calling the function with 1 and 2 gives args
			// = [1, 2]. params, src and tar are not visible to it.
			return script.eval(Collections.<String, Object>singletonMap("args", Arrays.asList(args)));
		}
	}

	/** 文本，空白时为 null（界面上未填的字段是空文本） */
	private static String str(Object v) {
		String s = D.s(v);
		return s == null || s.trim().isEmpty() ? null : s;
	}

	private static String text(Object v) {
		// Blank gives empty text, and anything else is trimmed, so bracket strings can be joined
		// directly.
		String s = str(v);
		return s == null ? "" : s.trim();
	}
}
