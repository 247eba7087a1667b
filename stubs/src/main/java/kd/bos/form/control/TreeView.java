// Stand-in for the host platform's tree control (kd.bos): its nodes, focus and listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;

public class TreeView extends Control {
	private final List<TreeNode> nodes = new ArrayList<>();
	private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();

	public void addNode(TreeNode node) {
		nodes.add(node);
		record("nodes", nodes);
	}

	public void addNodes(List<TreeNode> list) {
		for (TreeNode n : list) {
			addNode(n);
		}
	}

	public void deleteAllNodes() {
		nodes.clear();
	}

	public void addTreeNodeClickListener(TreeNodeClickListener listener) {
		treeNodeClickListeners.add(listener);
	}

	public List<TreeNodeClickListener> getTreeNodeClickListeners() {
		return treeNodeClickListeners;
	}

	public void focusNode(TreeNode node) {
		record("focus", node.getId());
	}

	public void expand(String id) {
		record("expanded", id);
	}

	public void setMulti(boolean multi) {
	}

	public void setRootVisible(boolean visible) {
	}
}
