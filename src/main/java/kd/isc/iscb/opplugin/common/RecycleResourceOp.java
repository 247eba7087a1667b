/*
 * Before a delete operation's transaction runs, reloads each entity being deleted by its primary
 * key. It then saves one isc_res_recycle record per entity, holding its type, id, number, name,
 * JSON content, the current user and the time. Any other operation key is ignored.
 */
package kd.isc.iscb.opplugin.common;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.util.misc.Json;

/**
 * 资源删除的操作插件：删除资源前，把资源的内容（含主键）记入回收站（isc_res_recycle），可从回收站还原
 */
public class RecycleResourceOp extends AbstractOperationServicePlugIn {

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		if (!"delete".equals(e.getOperationKey())) {
			return;
		}
		for (DynamicObject res : e.getDataEntities()) {
			String entity = res.getDataEntityType().getName();
			// The content comes from the record loaded by id, not from the operation's data
			// entity. An id that no longer loads is skipped and gets no recycle record.
			DynamicObject full = BusinessDataServiceHelper.loadSingle(res.getPkValue(), entity);
			if (full == null) {
				continue;
			}
			DynamicObject recycle = BusinessDataServiceHelper.newDynamicObject("isc_res_recycle");
			recycle.set("res_type", entity);
			recycle.set("resid", full.getPkValue());
			recycle.set("number", full.get("number"));
			recycle.set("name", full.get("name"));
			// FileResourceUtil.toContent turns the loaded record into the stored content, which is
			// then written as JSON text.
			recycle.set("res_content_tag", Json.toString(FileResourceUtil.toContent(full, false)));
			recycle.set("deleter", RequestContext.get().getCurrUserId());
			recycle.set("delete_time", new Date());
			// Each recycle record is saved by its own call, one save per deleted entity.
			SaveServiceHelper.save(new DynamicObject[] { recycle });
		}
	}
}
