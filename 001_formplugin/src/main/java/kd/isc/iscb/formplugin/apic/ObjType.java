/*
 * Maps each kind of integration object to the operations it can expose as an API, and builds the
 * combo items for choosing one. The per-constant list is copied before the submit, audit and
 * unaudit items are added for entities with a status property, so the shared list itself never
 * changes.
 */
package kd.isc.iscb.formplugin.apic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;

/**
 * 集成对象的种类（与 MetaType 同名）及其可作为 API 的操作
 */
public enum ObjType {
	TABLE(OPERATION.QUERY, OPERATION.SQL_EXECUTE_R, OPERATION.SAVE, OPERATION.DELETE), VIEW(OPERATION.QUERY, OPERATION.SQL_EXECUTE_R),
	ENTITY(OPERATION.QUERY, OPERATION.SAVE, OPERATION.DELETE), ENUM(OPERATION.QUERY), STRUCT(OPERATION.QUERY), SERVICE(OPERATION.EXECUTE),
	/**
	 * ELEMENT offers no operations, so its combo list is empty and its default operation is null.
	 */
	QUERY(OPERATION.EXECUTE), ELEMENT(), EVT_RSC(OPERATION.TRIGGER);

	private final List<OPERATION> operations;

	ObjType(OPERATION... operations) {
		// Arrays.asList gives a fixed-size view, which is why getComboList copies it before adding
		// items.
		this.operations = Arrays.asList(operations);
	}

	/** 集成对象可选的操作；有单据状态（billstatus、status）的实体还可提交、审核、反审核 */
	public List<ComboItem> getComboList(DynamicObject meta) {
		List<OPERATION> ops = new ArrayList<>(operations);
		if (this == ENTITY && hasProperty(meta, "billstatus", "status")) {
			ops.addAll(Arrays.asList(OPERATION.SUBMIT, OPERATION.AUDIT, OPERATION.UNAUDIT));
		}
		List<ComboItem> items = new ArrayList<>(ops.size());
		for (OPERATION op : ops) {
			items.add(new ComboItem(new LocaleString(op.getDesc()), op.name()));
		}
		return items;
	}

	/** 默认的操作：第一个，没有可选的操作时为 null */
	public Object getDefaultOperation(List<ComboItem> items) {
		return items.isEmpty() ? null : items.get(0).getValue();
	}

	private static boolean hasProperty(DynamicObject meta, String... names) {
		for (DynamicObject prop : meta.getDynamicObjectCollection("prop_entryentity")) {
			// Matches any one of the given names; for example, an entity that has status but no
			// billstatus still qualifies.
			if (Arrays.asList(names).contains(prop.getString("prop_name"))) {
				return true;
			}
		}
		return false;
	}
}
