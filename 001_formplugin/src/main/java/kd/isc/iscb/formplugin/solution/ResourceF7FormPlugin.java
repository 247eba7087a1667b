/*
 * A resource picker where choosing a resource entity type in the left tree switches the middle
 * bill list to that entity, and pressing OK returns the selected rows to the parent form, each
 * tagged with its entity. The page cache holds an "initialized" flag, so the tree is built only
 * once. It also maps each selected row's pk to the entity it was picked under: listRowClick fills
 * this and setReturnData reads it. Removals in the right-hand selected list clear or restore the
 * list selection. The search box adds a number/name filter and refreshes the list.
 */
package kd.isc.iscb.formplugin.solution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.util.dt.D;

/**
 * 资源选择F7：左侧按资源类别切换列表，右侧显示已选资源。
 */
public class ResourceF7FormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, ListRowClickListener, F7SelectedListRemoveListener, SearchEnterListener {
	/** 左上角树的控件key名 **/
	private static final String KEY_TREE = "treeviewap"; 
	/** 中间列表控件key名 **/
	private static final String KEY_LIST = "billlistap"; 
	/** 右侧已选择列表控件key名 **/
	private static final String KEY_SELECTED_LIST = "f7selectedlistap"; 
	
	/**
	 * The list starts on isc_data_copy, to match the tree focus set in initTree.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		BillList billList = (BillList) getControl(KEY_LIST);
		billList.setBillFormId("isc_data_copy");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		TreeView treeView = (TreeView) getView().getControl(KEY_TREE);
		treeView.addTreeNodeClickListener(this); //树中元素的点击事件
		BillList list = (BillList) getControl(KEY_LIST);
		list.addListRowClickListener(this);
		list.setSelectedAll(false);
		F7SelectedList f7 = (F7SelectedList) getControl(KEY_SELECTED_LIST);
		// Both remove-all and single-remove events are handled by RemoveClick.
		f7.addF7SelectedListRemoveAllListener(this);
		f7.addF7SelectedListRemoveListener(this);
		addClickListeners("btnok");
		Search search = (Search) getControl("searchap");
		search.addEnterListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// The flag lives in the page cache across postbacks, so later binds neither rebuild the
		// tree nor reset its focus.
		if (!D.x(getPageCache().get("initialized"))) {
			initTree();
		}
	}
	
	/** 初始化左上角树控件 **/
	private void initTree() {
		TreeView treeView = ((TreeView) getView().getControl(KEY_TREE));
		treeView.deleteAllNodes();
		treeView.setMulti(false);

		TreeNode root = new TreeNode("", "ROOT", 
				ResManager.loadKDString("资源类别", "ResourceF7FormPlugin_0", "isc-iscb-platform-formplugin"));
		root.setExpend(true);
		List<TreeNode> nodes = getChildrenNodes();
		root.setChildren(nodes);
		treeView.addNode(root);
		// The root is hidden and its children show as top level, but the id "ROOT" is still
		// checked in treeNodeClick and listRowClick.
		treeView.setRootVisible(false);
		treeView.expand("ROOT");
		// Index 1 is isc_data_copy (index 0 is isc_connection_type), the same entity set in
		// beforeBindData; reordering the list must keep the two in step.
		treeView.focusNode(nodes.get(1));
		getPageCache().put("initialized", "true");
	}	
	
	/** 得到左上角树控件的二级节点 **/
	private List<TreeNode> getChildrenNodes() {
		List<TreeNode> nodes = new ArrayList<>(24);

		List<String> list = Arrays.asList("isc_connection_type",       // 连接器
				"isc_data_copy", "isc_data_copy_trigger", "isc_service_flow",
				"isc_data_source",
				"isc_value_conver_rule", "isc_metadata_schema", "isc_custom_function",

				"isc_apic_by_meta_schema", 
				"isc_apic_by_dc_schema", "isc_apic_by_dc_trigger",
				"isc_apic_by_vc", "isc_apic_by_sf", 
				"isc_apic_webapi",
				"isc_apic_for_external_api",
				"isc_apic_script", "isc_apic_mservice",

				"isc_mq_subscriber",                           // 消息订阅器
				"isc_mq_publisher",                            // 消息推送器
				"isc_mq_bill_data_pub",                        // 单据事件推送器
				"isc_mq_bill_data_sub",                        // 事件订阅处理负载
				"isc_call_api_by_evt",                         // 事件调度接口
				"isc_call_api_by_timer",                       // 定时调度接口
				"isc_call_api_by_mq",                          // 消息调度接口
				
				"isc_data_comp"
				);

		for (String entity : list) {
			// Each node id is the entity number, which treeNodeClick uses directly as the bill
			// form id; the label is that entity's display name in the current locale.
			nodes.add(new TreeNode("ROOT", entity, 
					EntityMetadataCache.getDataEntityType(entity).getDisplayName().getLocaleValue()));
		}
		return nodes;
	}	
	
	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		String nodeId = evt.getNodeId().toString();
		BillList billList = (BillList) getControl(KEY_LIST);
		// Non-root node ids are entity numbers, so they switch the list directly.
		if (!("ROOT".equals(nodeId))) {
			billList.changeBillFormId(nodeId);
		} else {
			getView().showTipNotification(ResManager.loadKDString("不能选择根节点，已自动切换到第一个子节点", "ResourceF7FormPlugin_1", "isc-iscb-platform-formplugin"));
			String newNode = "isc_data_copy";
			billList.changeBillFormId(newNode);
			// 重新设置节点焦点为第一个子节点为焦点
			TreeView treeView = (TreeView) getView().getControl(KEY_TREE);
			// The node is rebuilt with the same parent and id as the existing isc_data_copy node,
			// so focusNode moves the focus there to match the list.
			TreeNode node = new TreeNode("ROOT", newNode, ResManager.loadKDString("服务流程", "ResourceF7FormPlugin_2", "isc-iscb-platform-formplugin"));
			node.setCheckable(false);
			treeView.focusNode(node);
		}
	}	
	
	/** 选中行事件  **/
	@Override
	public void listRowClick(ListRowClickEvent evt) {
		BillList list = (BillList) getControl(KEY_LIST);		
		ListSelectedRowCollection rows = list.getSelectedRows();

		TreeView treeView = (TreeView) getView().getControl(KEY_TREE);
		String nodeId = treeView.getTreeState().getFocusNodeId();
		// Rows are tagged with the entity of the focused tree node, which falls back to
		// isc_data_copy when the focus is on the root.
		String entity = "ROOT".equals(nodeId) ? "isc_data_copy" : nodeId;
		
		// Every selected row is visited, but a pk already in the cache keeps its first entity: pk
		// 100 picked under isc_data_copy stays mapped to it even if rows are later clicked under
		// isc_service_flow.
		for (ListSelectedRow row : rows) {
			String pk = D.s(row.getPrimaryKeyValue());
			String type = getPageCache().get(pk);
			if (D.s(type) == null) {
				getPageCache().put(pk, entity);
			}
		}
	}

    /** 从已选择列表删除  **/
	public void RemoveClick(F7SelectedListRemoveEvent event) {
		Object param = event.getParam();
		BillList list = (BillList) getControl(KEY_LIST);
		if (D.s(param) == null) { //全删返回null
			list.clearSelection();
		} else { //前端仅传单个删除回来
			list.restoreSelection(param.toString());
		}		
	}
	
	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if ("btnok".equals(key)) {
			BillList list = (BillList) getControl(KEY_LIST);
			ListSelectedRowCollection rows = list.getSelectedRows();
			// More than 10000 rows only shows a tip; nothing is returned and the form stays open.
			if (rows.size() > 10000) {
				getView().showTipNotification(ResManager.loadKDString("选择行数不能大于10000。", "ResourceF7FormPlugin_3", "isc-iscb-platform-formplugin"));
			} else {
				setReturnData(rows);
			}
		}
	}
	
	/** 设置返回结果集  **/
	private void setReturnData(ListSelectedRowCollection rows) { 
		for (ListSelectedRow row : rows) {
			//从pageCache获取单据的实体编号
			String entity = getPageCache().get(D.s(row.getPrimaryKeyValue()));
			row.setFormID(entity);
		}
		
        getView().returnDataToParent(rows);
        // The form closes only after the rows have been handed to the parent.
        getView().invokeOperation("close"); //关闭当前窗口
	}	

	/** 右上角搜索框事件  **/		
	@Override 
	public void search(SearchEnterEvent evt) {
		String text = D.s(evt.getText());
		BillList list = (BillList)getControl(KEY_LIST);
		// Text such as "abc" adds a filter matching number or name like "%abc%".
		if (text != null) {//输入过滤条件
			final QFilter filter = new QFilter("number", "like", "%" + text + "%")
					.or(new QFilter("name", "like", "%" + text + "%"));
			list.addSetFilterListener(event -> event.getQFilters().add(filter));
			list.refresh();
		} else {
			// Without text, the list is just refreshed and no filter is added.
			list.refresh();
		}
	}
}
