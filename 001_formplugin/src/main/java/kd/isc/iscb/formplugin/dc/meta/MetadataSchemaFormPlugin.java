/*
 * Helpers for the integration object form. One opens the object that a property refers to. The
 * other stores a JSON snapshot of an object as a new numbered history version. How the reference
 * is resolved depends on the property's data type: meta types hold an id, while others hold a
 * number that is looked up within the given data source.
 */
package kd.isc.iscb.formplugin.dc.meta;

import java.sql.Timestamp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 集成对象（isc_metadata_schema）界面：查看属性引用的集成对象，保存同步前后的历史版本
 */
public class MetadataSchemaFormPlugin extends AbstractFormPlugin {
	private static final String ISC_METADATA_SCHEMA = "isc_metadata_schema";

	/** 查看属性引用的集成对象：meta 类型的引用是集成对象的 id，其余按编码在同一数据源中查找 */
	public static void openRefMeta(AbstractFormPlugin form, Object dataSourceId, String dataSchema, String dataType) {
		if (StringUtil.isEmpty(dataSchema)) {
			form.getView().showTipNotification(ResManager.loadKDString("该属性没有引用集成对象。", "MetadataSchemaFormPlugin_0", "isc-iscb-platform-formplugin"));
			return;
		}
		Object id;
		// Any data type containing "meta" is treated as an id reference, and D.l turns the schema
		// text into that id.
		if (dataType != null && dataType.contains("meta")) {
			// Existence is checked so that a stale id gets the not-found tip instead of opening a
			// record that does not exist.
			id = QueryServiceHelper.exists(ISC_METADATA_SCHEMA, D.l(dataSchema)) ? D.l(dataSchema) : null;
		} else {
			DynamicObject ref = QueryServiceHelper.queryOne(ISC_METADATA_SCHEMA, "id",
					new QFilter[] { new QFilter("number", "=", dataSchema).and("group", "=", D.l(dataSourceId)) });
			id = ref == null ? null : ref.get("id");
		}
		if (id == null) {
			form.getView().showTipNotification(String.format(ResManager.loadKDString("编码为（%s）的集成对象未找到，请同步全部元数据或人工添加该集成对象！",
					"MetadataSchemaFormPlugin_1", "isc-iscb-platform-formplugin"), dataSchema));
			return;
		}
		FormOpener.showView(form, ISC_METADATA_SCHEMA, id);
	}

	/** 保存集成对象的一个历史版本（isc_res_history），版本号依次加一 */
	public static void saveHistories(DynamicObject meta) {
		// Only the newest version is loaded, sorted in descending order and limited to one row.
		DynamicObject[] last = BusinessDataServiceHelper.load("isc_res_history", "version",
				new QFilter[] { new QFilter("resid", "=", meta.getPkValue()).and("res_type", "=", ISC_METADATA_SCHEMA) }, "version desc", 1);
		DynamicObject history = BusinessDataServiceHelper.newDynamicObject("isc_res_history");
		history.set("resid", meta.getPkValue());
		history.set("res_type", ISC_METADATA_SCHEMA);
		// With no earlier history the version starts at 1; a latest version of 3 gives 4.
		history.set("version", last.length == 0 ? 1 : last[0].getInt("version") + 1);
		// Every snapshot saved here is tagged with the syncmetaschema operation key.
		history.set("operate_key", "syncmetaschema");
		// The whole object is converted to a map and serialized, so each version holds the full
		// object as JSON.
		history.set("res_content_tag", Json.toString(DynamicObjectUtil.object2Map(meta)));
		history.set("created_time", new Timestamp(System.currentTimeMillis()));
		SaveServiceHelper.save(new DynamicObject[] { history });
	}
}
