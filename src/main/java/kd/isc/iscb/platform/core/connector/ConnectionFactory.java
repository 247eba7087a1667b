package kd.isc.iscb.platform.core.connector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.AbstractInputStream;
import kd.isc.iscb.util.io.AbstractOutputStream;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;

/**
 * 连接器：一类连接（isc_connection_type 的 factory_class）的连接方式
 */
public interface ConnectionFactory {

	/** 按连接配置（isc_database_link）创建连接 */
	ConnectionWrapper create(DynamicObject cfg);

	/** 测试连接，不通时抛出带原因的异常 */
	void test(ConnectionWrapper cn);

	/** 是否支持远程部署连接器 */
	boolean supportsRemoteDeploy();

	/** 是否支持事件触发 */
	default boolean supportsEvent() {
		return false;
	}

	/** 在源系统上为方案绑定集成对象 entity 的事件，事件发生时推送到集成云的 iscHub */
	default void attachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long triggerId,
			String entity, String[] events, Map<String, Object> requires) {
		throw new IscBizException(ResManager.loadKDString("该连接类型不支持事件绑定。", "ConnectionFactory_2", "isc-iscb-platform-formplugin"));
	}

	/** 解除方案在源系统上的事件绑定 */
	default void detachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long triggerId,
			String entity) {
		throw new IscBizException(ResManager.loadKDString("该连接类型不支持事件绑定。", "ConnectionFactory_2", "isc-iscb-platform-formplugin"));
	}

	/** 连接上的集成对象：名称与种类 */
	default Map<String, MetaType> getMetaList(ConnectionWrapper cn) {
		throw unsupported();
	}

	/**
	 * 集成对象的信息：第一项是它自己，其后是它的分录等下级对象。每项有 full_name、name、title、type、table_name
	 * 与属性 props（name、label、data_type、data_schema、is_primary_key、required）
	 */
	default List<Map<String, Object>> getEntityInfo(ConnectionWrapper cn, String name) {
		throw unsupported();
	}

	/** 能否从连接同步这个集成对象 */
	default boolean hasMetaData(String fullName, String type, ConnectionWrapper cn) {
		return false;
	}

	/**
	 * 读取集成对象的数据：每行是所列属性的名称到值。默认经数据集成的读取（下一方法）：属性 a.b 读作下级属性，
	 * 分录（值为行的列表）的每行为一行，单行的子单据头取其一行
	 */
	@SuppressWarnings("unchecked")
	default List<Map<String, Object>> query(ConnectionWrapper cn, String fullName, List<String> props) {
		// Dotted names are split into nested requirements, so "entry.qty" asks the reader for qty
		// under entry.
		Map<String, Object> requires = new LinkedHashMap<String, Object>();
		for (String prop : props) {
			SQLUtil.addEntryProperty(requires, prop.split("\\."));
		}
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		ObjectReader<Map<String, Object>> reader = query(cn, fullName, requires, null, null);
		try {
			for (Map<String, Object> row = reader.read(); row != null; row = reader.read()) {
				// Chooses the one entry to expand: the last dotted prefix, in props order, whose
				// value is a list with more than one row.
				String entry = null;
				for (String prop : props) {
					int dot = prop.indexOf('.');
					// A list with one row is not expanded. Its row is read in place by the
					// first-element step below.
					if (dot > 0 && row.get(prop.substring(0, dot)) instanceof List && ((List<?>) row.get(prop.substring(0, dot))).size() > 1) {
						entry = prop.substring(0, dot);
					}
				}
				// With no expanded entry, the single null element gives exactly one output row per
				// source row. With one, each line gives a row, e.g. 3 lines give 3 rows that share
				// the header values.
				for (Object line : entry == null ? Collections.singletonList(null) : (List<?>) row.get(entry)) {
					Map<String, Object> flat = new HashMap<String, Object>();
					for (String prop : props) {
						Object value = row;
						for (String name : prop.split("\\.")) {
							// On the first segment, the expanded entry's name resolves to the
							// current line rather than the whole list. Other segments step into
							// maps, and anything else becomes null.
							value = value == row && name.equals(entry) ? line : value instanceof Map ? ((Map<String, Object>) value).get(name) : null;
							// A non-empty list is replaced by its first element, so other entries
							// and single-row sub-headers contribute their first row. Empty lists
							// stay as they are.
							value = value instanceof List && !((List<?>) value).isEmpty() ? ((List<?>) value).get(0) : value;
						}
						flat.put(prop, value);
					}
					rows.add(flat);
				}
			}
		} finally {
			// Closes the reader even if reading fails.
			DbUtil.close(reader);
		}
		return rows;
	}

	/**
	 * 读取集成对象的数据（数据集成的源）：requires 为要读取的属性（分录属性为下级 Map），filter 为过滤条件
	 * （filter_column、filter_compare、filter_value、filter_link、filter_left_bracket、filter_right_bracket），
	 * orderBy 为排序（sort_field、sort_mode）；每行是属性名到值，分录为行的列表
	 */
	default ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entity, Map<String, Object> requires,
			List<Map<String, Object>> filter, List<Map<String, String>> orderBy) {
		throw new IscBizException(ResManager.loadKDString("该连接类型不支持读取数据。", "ConnectionFactory_1", "isc-iscb-platform-formplugin"));
	}

	/**
	 * 写入集成对象的一行数据（数据集成的目标）：按候选键 judgeFields（$ 为主表的，分录的以分录名为键）找到已有数据，
	 * 按操作 actions（_SAVE、_INSERT、_UPDATE、_DELETE 或目标对象的操作）新增、修改或删除
	 */
	default Response doBizAction(ConnectionWrapper cn, String entity, Map<String, Object> data,
			Map<String, List<String>> judgeFields, List<String> actions, String proxy_user) {
		// Delegates with no action parameters, so a connector only needs to override the longer
		// overload.
		return doBizAction(cn, entity, data, judgeFields, actions, java.util.Collections.<String, Object>emptyMap(), proxy_user);
	}

	/** 写入一行数据，targetActionParams 为各操作的参数 */
	default Response doBizAction(ConnectionWrapper cn, String entity, Map<String, Object> data,
			Map<String, List<String>> judgeFields, List<String> actions, Map<String, Object> targetActionParams,
			String proxy_user) {
		throw new IscBizException(ResManager.loadKDString("该连接类型不支持写入数据。", "ConnectionFactory_3", "isc-iscb-platform-formplugin"));
	}

	/** 枚举的信息：full_name、name、title、type（ENUM）与枚举值 consts（index、name、label） */
	default Map<String, Object> getEnumInfo(ConnectionWrapper cn, String name) {
		throw unsupported();
	}

	/** 服务（API）的信息 */
	default Map<String, Object> getServiceInfo(ConnectionWrapper cn, String service_name) {
		throw unsupported();
	}

	/** 调用连接上的服务（如脚本中调用星空的 WebAPI），params 为服务的参数 */
	default Object callService(ConnectionWrapper cn, String service, Map<String, Object> params, String proxyUser) {
		throw new IscBizException(ResManager.loadKDString("该连接类型不支持调用服务。", "ConnectionFactory_10", "isc-iscb-platform-formplugin"));
	}

	/** 直接写入数据表：主表 mainTable 与分录表 entryTables（分录名到分录表与其外键） */
	default Response doDataAction(ConnectionWrapper cn, Map<String, Object> data, Table mainTable,
			Map<String, Pair<Table, String>> entryTables, Map<String, List<String>> judgeFields, List<String> actions) {
		throw new IscBizException(ResManager.loadKDString("该连接类型不支持直接写入数据表。", "ConnectionFactory_11", "isc-iscb-platform-formplugin"));
	}

	/** 经目标系统的数据处理类写入一行数据 */
	default Response callDataHandler(ConnectionWrapper cn, String targetDataHandler, Map<String, Object> data,
			Map<String, List<String>> judgeFields, String proxy_user) {
		throw new IscBizException(ResManager.loadKDString("该连接类型不支持调用数据处理类。", "ConnectionFactory_12", "isc-iscb-platform-formplugin"));
	}

	/** 能否读写附件 */
	default boolean supportsAttachment(ConnectionWrapper cn) {
		return false;
	}

	/** 读取附件（fileInfo 为源附件的信息，如 srcAttachId） */
	default AbstractInputStream getAttachmentReader(ConnectionWrapper cn, Map<String, Object> fileInfo) {
		throw new IscBizException(ResManager.loadKDString("该连接类型不支持读写附件。", "ConnectionFactory_13", "isc-iscb-platform-formplugin"));
	}

	/** 写入附件（fileInfo 为附件的 name、type），写完后流的 getAttachmentId() 为目标附件的标识 */
	default AbstractOutputStream getAttachmentWriter(ConnectionWrapper cn, Map<String, Object> fileInfo) {
		throw new IscBizException(ResManager.loadKDString("该连接类型不支持读写附件。", "ConnectionFactory_13", "isc-iscb-platform-formplugin"));
	}

	/** 目标附件（fileInfo 的 checkFileId）的 MD5 是否已不是 md5Code */
	default boolean isAttachmentChanged(ConnectionWrapper cn, Map<String, Object> fileInfo, String md5Code) {
		throw new IscBizException(ResManager.loadKDString("该连接类型不支持读写附件。", "ConnectionFactory_13", "isc-iscb-platform-formplugin"));
	}

	/**
	 * Returns the exception instead of throwing it, so callers write "throw unsupported()" and the
	 * compiler sees the method end.
	 */
	static IscBizException unsupported() {
		return new IscBizException(ResManager.loadKDString("该连接类型不支持读取元数据。", "ConnectionFactory_0", "isc-iscb-platform-formplugin"));
	}
}
