// Stand-in for the host platform's model of a tree list (kd.bos): the tree of groups (the rows of the
// entity the list's group field refers to, under one root), the node in focus and the tree's query
// parameters ("order": the groups' order).
package kd.bos.mvc.list;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TreeListModel {
	public static final String ROOT = "root";
	private final String groupEntity;
	private final Map<String, Object> queryParas = new HashMap<>();
	private final TreeNode root = new TreeNode("", ROOT, "全部");
	private Object currentNodeId = ROOT;

	public TreeListModel(String groupEntity) {
		this.groupEntity = groupEntity;
	}

	public Map<String, Object> getQueryParas() {
		return queryParas;
	}

	public TreeNode getRoot() {
		return root;
	}

	public Object getCurrentNodeId() {
		return currentNodeId;
	}

	public void setCurrentNodeId(Object currentNodeId) {
		this.currentNodeId = currentNodeId;
	}

	/** The groups, read again, as the root's children. */
	public TreeNode loadTree() {
		root.setChildren(new java.util.ArrayList<>());
		for (DynamicObject g : BusinessDataServiceHelper.load(groupEntity, "id,name", null, (String) queryParas.get("order"))) {
			root.addChild(new TreeNode(ROOT, String.valueOf(g.getPkValue()), g.getString("name")));
		}
		return root;
	}
}
