// Stand-in for the host platform's operation service (kd.bos): the data work of the standard
// operations on the rows, through kd.bos.orm.ORM. save stores them (modifytime = now); delete
// removes them (a form without a table, such as a parameter form, has no rows of its own to save); submit / audit / unaudit set status to B / C / A, enable / disable set enable to
// 1 / 0, where the entity has that field, in the saved rows only (unsaved edits stay unsaved; a row not saved is
// refused with the host's message); any other operation does nothing.
// Each succeeds for all rows; the result lists their ids and bill numbers (billno or number).
// The entity's operation service plug-ins (its definition's "opPlugins") are told before and after.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {
	/** The state operations: the field they set and its value. */
	private static final java.util.Map<String, String[]> STATES = new java.util.HashMap<>();
	static {
		STATES.put("submit", new String[] { "status", "B" });
		STATES.put("audit", new String[] { "status", "C" });
		STATES.put("unaudit", new String[] { "status", "A" });
		STATES.put("enable", new String[] { "enable", "1" });
		STATES.put("disable", new String[] { "enable", "0" });
	}

	public static OperationResult executeOperate(String operationKey, String entityId, DynamicObject[] dataEntities,
			OperateOption option) {
		OperationResult result = new OperationResult();
		if (dataEntities == null || dataEntities.length == 0) {
			return result;
		}
		String field = STATES.containsKey(operationKey) ? STATES.get(operationKey)[0] : null;
		field = field != null && EntityMetadataCache.getDataEntityType(entityId).getProperties().containsKey(field) ? field : null;
		DynamicObject[] saved = new DynamicObject[dataEntities.length];
		for (int i = 0; field != null && i < saved.length; i++) {
			Object pk = dataEntities[i].getPkValue();
			saved[i] = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, entityId, field);
			if (saved[i] == null) {
				result.setSuccess(false);
				result.setMessage("数据不存在，请先保存。");
				return result;
			}
		}
		java.util.List<kd.bos.entity.plugin.AbstractOperationServicePlugIn> plugins = new java.util.ArrayList<>();
		for (String name : EntityMetadataCache.getDataEntityType(entityId).getOpPlugins()) {
			try {
				plugins.add((kd.bos.entity.plugin.AbstractOperationServicePlugIn) Class.forName(name).getConstructor().newInstance());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("no operation plug-in " + name, e);
			}
		}
		for (kd.bos.entity.plugin.AbstractOperationServicePlugIn p : plugins) {
			p.beforeExecuteOperationTransaction(new kd.bos.entity.plugin.args.BeforeOperationArgs(operationKey, dataEntities));
		}
		if ("delete".equals(operationKey)) {
			Object[] pks = new Object[dataEntities.length];
			for (int i = 0; i < pks.length; i++) {
				pks[i] = dataEntities[i].getPkValue();
			}
			ORM.delete(EntityMetadataCache.getDataEntityType(entityId), pks);
		} else if ("save".equals(operationKey)) {
			if (EntityMetadataCache.getDataEntityType(entityId).getTable() != null) {
				ORM.save(dataEntities, true);
			}
		} else if (field != null) {
			for (int i = 0; i < saved.length; i++) {
				saved[i].set(field, STATES.get(operationKey)[1]);
				dataEntities[i].set(field, STATES.get(operationKey)[1]);
			}
			ORM.save(saved, true);
		}
		for (kd.bos.entity.plugin.AbstractOperationServicePlugIn p : plugins) {
			p.afterExecuteOperationTransaction(new kd.bos.entity.plugin.args.AfterOperationArgs(operationKey, dataEntities));
		}
		for (DynamicObject row : dataEntities) {
			Object pk = row.getPkValue();
			result.getSuccessPkIds().add(pk);
			String billNo = row.containsProperty("billno") ? row.getString("billno") : row.getString("number");
			result.getBillNos().put(pk, billNo);
		}
		return result;
	}
}
