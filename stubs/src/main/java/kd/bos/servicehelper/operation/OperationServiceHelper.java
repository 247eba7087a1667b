// Stand-in for the host platform's operation service (kd.bos): the data work of the standard
// operations on the rows, through kd.bos.orm.ORM. save stores them (modifytime = now); delete
// removes them (a form without a table, such as a parameter form, has no rows of its own to save); submit / audit / unaudit set status to B / C / A, enable / disable set enable to
// 1 / 0, where the entity has that field, and store them; any other operation does nothing.
// Each succeeds for all rows; the result lists their ids and bill numbers (billno or number).
// The entity's operation service plug-ins (its definition's "opPlugins") are told before and after.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;

public class OperationServiceHelper {
	public static OperationResult executeOperate(String operationKey, String entityId, DynamicObject[] dataEntities,
			OperateOption option) {
		OperationResult result = new OperationResult();
		if (dataEntities == null || dataEntities.length == 0) {
			return result;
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
		} else {
			String field = null;
			String value = null;
			switch (operationKey) {
			case "submit":
				field = "status";
				value = "B";
				break;
			case "audit":
				field = "status";
				value = "C";
				break;
			case "unaudit":
				field = "status";
				value = "A";
				break;
			case "enable":
				field = "enable";
				value = "1";
				break;
			case "disable":
				field = "enable";
				value = "0";
				break;
			default:
				break;
			}
			MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
			if (field != null && type.getProperties().containsKey(field)) {
				for (DynamicObject row : dataEntities) {
					row.set(field, value);
				}
				ORM.save(dataEntities, true);
			}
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
