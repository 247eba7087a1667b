/*
 * Maintains a list of resources that hold a tenant license, stored as isc_lic_resource rows.
 * Toolbar operations open multi-select pickers for several resource kinds. The picker's close
 * callback turns the chosen rows into new license records, skipping any already listed and
 * rejecting the whole batch if it would exceed the tenant's license total. A sync operation pushes
 * license state and clears the cache, and clicking a row's link opens the licensed resource rather
 * than the license record.
 */
package kd.isc.iscb.formplugin.tools;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.license.IscResourceLicenseUtil;
import kd.isc.iscb.platform.core.license.n.LicenseCache;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.ReflectionUtil;

public class IscResourceLicenseListPlugin extends AbstractListPlugin {

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);

		if ("add_service_flow".equals(args.getOperateKey())) {
			FormOpener.showF7(this, "isc_service_flow", "isc_service_flow", true);

		} else if ("add_metadata_schema".equals(args.getOperateKey())) {
			FormOpener.showF7(this, "isc_metadata_schema", "isc_metadata_schema", true, true);

		} else if ("add_data_flow".equals(args.getOperateKey())) {
			// Data flows are picked from the generic iscx_resource entity, limited to rows whose
			// type is DataWeaver.DataFlow.
			QFilter[] filter = { new QFilter("type", "=", "DataWeaver.DataFlow") };
			FormOpener.showF7(this, "iscx_resource", filter, "iscx_resource.data_flow", true);

		} else if ("add_data_copy".equals(args.getOperateKey())) {
			FormOpener.showF7(this, "isc_data_copy", "isc_data_copy", true);

		} else if ("add_apic_script".equals(args.getOperateKey())) {
			FormOpener.showF7(this, "isc_apic_script", "isc_apic_script", true, true);

		} else if ("add_apic_webapi".equals(args.getOperateKey())) {
			FormOpener.showF7(this, "isc_apic_webapi", "isc_apic_webapi", true, true);
			
		} else if ("add_external_api".equals(args.getOperateKey())) {
			FormOpener.showF7(this, "isc_apic_for_external_api", "isc_apic_for_external_api", true);

		} else if ("sync_env".equals(args.getOperateKey())) {
			// Syncing comes before clearing the cache so later reads rebuild from the synced
			// state, then the list is refreshed to show it.
			IscResourceLicenseUtil.syncLicenseState();
			IscResourceLicenseUtil.clearCache();
			this.getView().invokeOperation("refresh");
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);

		Object returns = e.getReturnData();
		// Only a returned row collection is handled; any other return data, such as a picker
		// closed without a selection, is ignored.
		if (returns instanceof ListSelectedRowCollection) {
			ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returns;
			// The action id doubles as the license type stored on each record.
			String type = e.getActionId();
			int dotIndex = type.indexOf('.');
			// Only the part before the first dot names the entity to query:
			// "iscx_resource.data_flow" gives "iscx_resource", while "isc_data_copy" has no dot
			// and is used whole.
			String entity = dotIndex < 0 ? type : type.substring(0, dotIndex);
			// Whether the entity has a group property decides both the query columns and whether
			// data_source is filled.
			boolean hasGroup = EntityMetadataCache.getDataEntityType(entity).getProperties().containsKey("group");
			DynamicObjectCollection resources = queryResources(selectedRows, entity, hasGroup);

			List<DynamicObject> list = new ArrayList<DynamicObject>();
			for (DynamicObject res : resources) {
				append(list, type, hasGroup, res);
			}

			// Empty means every found resource already has a license row for this type.
			if (list.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("本次选择的资源都已在方案许可列表中。",
						"IscResourceLicenseListPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
				return;
			}
			int resourceLicenseCount = LicenseCache.getTenant().getResourceLicenseCount();
			// The count covers every license row of every type. Example: 8 existing rows, 3 new
			// ones and a total of 10 give 11 > 10, so nothing is saved.
			if (licensedResourceCount() + list.size() > resourceLicenseCount) {
				this.getView()
						.showTipNotification(String.format(ResManager.loadKDString(
								"拟已分配方案许可的资源数超过了方案许可总数（%s），请删除部分资源后再添加。",
								"IscResourceLicenseListPlugin_1", "isc-iscb-platform-formplugin", new Object[0]), resourceLicenseCount));
				return;
			}
			SaveServiceHelper.save(list.toArray(new DynamicObject[list.size()]));
			this.getView().invokeOperation("refresh");
			this.getView().showSuccessNotification(ResManager.loadKDString(
					"保存成功，方案许可名单确定后，请点击“同步许可”使之生效。", "IscResourceLicenseListPlugin_2",
					"isc-iscb-platform-formplugin", new Object[0]), 5000);
		}
	}

	private int licensedResourceCount() {
		String sql = "SELECT COUNT(*) AS C FROM t_isc_lic_resource";
		// The connection is released in finally even when the query throws.
		Connection connection = TX.getConnection("ISCB", true);
		try {
			return D.i(DbUtil.executeScalar(connection, sql));
		} finally {
			DbUtil.close(connection, true);
		}
	}

	private void append(List<DynamicObject> list, String type, boolean hasGroup, DynamicObject res) {
		Object id = res.get("id");
		// Duplicates are matched on the type and resource id pair, so the same id under a
		// different type is still added.
		QFilter[] filter = { new QFilter("type", "=", type).and(new QFilter("resourceid", "=", id)) };
		if (QueryServiceHelper.exists("isc_lic_resource", filter)) {
			return;
		}

		DynamicObject item = BusinessDataServiceHelper.newDynamicObject("isc_lic_resource");
		item.set("type", type);
		item.set("number", D.s(res.get("number")));
		item.set("name", D.s(res.get("name")));
		// The creation time comes from the server clock at the moment the record is built.
		item.set("created_time", new Timestamp(System.currentTimeMillis()));
		item.set("resourceid", id);
		item.set("creator_id", RequestContext.get().getCurrUserId());

		if (hasGroup) {
			item.set("data_source", res.get("group"));
		}

		list.add(item);
	}

	private DynamicObjectCollection queryResources(ListSelectedRowCollection selectedRows, String entity,
			boolean hasGroup) {
		// Only the selected primary keys are queried, so resources deleted since selection simply
		// yield no row.
		QFilter[] filter = { new QFilter("id", "in", selectedRows.getPrimaryKeyValues()) };
		String properties = "id,number,name";
		if (hasGroup) {
			properties += ",group";
		}
		DynamicObjectCollection resources = QueryServiceHelper.query(entity, properties, filter);
		return resources;
	}

	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Default link handling is cancelled so the click opens the licensed resource instead of
		// the license record.
		args.setCancel(true);
		Object src = args.getHyperLinkClickEvent().getSource();
		if (!(src instanceof BillList)) {
			return;
		}
		BillList bl = (BillList) src;
		ListSelectedRow row = bl.getCurrentSelectedRowInfo();
		if (row == null) {
			return;
		}
		Object id = row.getPrimaryKeyValue();
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "isc_lic_resource");
		String type = obj.getString("type");
		// resourceid is the key of the resource itself, not of the license row.
		long pk = D.l(obj.get("resourceid"));
		// Types without this prefix are passed as the form id to open the resource directly.
		if (type.startsWith("iscx_resource.")) {
			showIscxResourceDetailsView(pk);
		} else {
			FormOpener.showView(this, type, pk);
		}
	}

	private void showIscxResourceDetailsView(long pk) {
		try {
			// The viewer is looked up by reflection at run time and invoked as a static method
			// with a null target. Any failure, such as a missing class or method or an error
			// thrown inside it, falls back to the generic iscx_resource view.
			Method m = ReflectionUtil.getClass("kd.isc.iscx.formplugin.res.ResourceEditorUtil")
					.getMethod("openResourceViewer1", long.class, AbstractFormPlugin.class);
			m.invoke(null, pk, this);
		} catch (Exception e) {
			FormOpener.showView(this, "iscx_resource", pk);
		}
	}
}
