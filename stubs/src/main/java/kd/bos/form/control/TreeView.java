// Stand-in for the host platform's tree control (kd.bos): its nodes, focus and listeners. A node
// added with the id of a node the tree has as its parent goes under that node. A node whose children
// are an empty list is not loaded yet: expanding it asks the tree's query listeners for its children.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
	private final List<TreeNode> nodes = new ArrayList<>();
	private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();
	private final List<TreeNodeQueryListener> treeNodeQueryListeners = new ArrayList<>();

	public void addNode(TreeNode node) {
		TreeNode parent = node.getParentid() == null ? null : findNode(node.getParentid());
		if (parent != null) {
			parent.addChild(node);
		} else {
			nodes.add(node);
		}
		record("nodes", nodes);
	}

	public void addNodes(List<TreeNode> list) {
		for (TreeNode n : list) {
			addNode(n);
		}
	}

	/** The node of this id among the nodes and their children (the host's client knows the node clicked). */
	public TreeNode findNode(String id) {
		return findNode(nodes, id);
	}

	private static TreeNode findNode(List<TreeNode> list, String id) {
		for (TreeNode n : list == null ? new ArrayList<TreeNode>() : list) {
			TreeNode found = id.equals(n.getId()) ? n : findNode(n.getChildren(), id);
			if (found != null) {
				return found;
			}
		}
		return null;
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

	public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
		treeNodeQueryListeners.add(listener);
	}

	public void focusNode(TreeNode node) {
		record("focus", node.getId());
	}

	/** The state of the tree on the user's side: the node in focus. */
	public TreeState getTreeState() {
		return new TreeState((String) getState().get("focus"));
	}

	public static class TreeState {
		private final String focusNodeId;

		public TreeState(String focusNodeId) {
			this.focusNodeId = focusNodeId;
		}

		public String getFocusNodeId() {
			return focusNodeId;
		}

		/** The node that has the focus ({id}), null when none has. */
		public java.util.Map<String, Object> getFocusNode() {
			return focusNodeId == null ? null : java.util.Collections.<String, Object>singletonMap("id", focusNodeId);
		}
	}

	/** The node is expanded; one whose children are not loaded yet asks the query listeners for them. */
	public void expand(String id) {
		record("expanded", id);
		TreeNode node = findNode(id);
		if (node != null && node.getChildren() != null && node.getChildren().isEmpty()) {
			for (TreeNodeQueryListener l : new ArrayList<>(treeNodeQueryListeners)) {
				l.queryTreeNodeChildren(new kd.bos.form.control.events.TreeNodeEvent(this, node.getParentid(), id));
			}
		}
	}

	/**
	 * Empty in this stub, so nothing changes; the platform's tree turns selecting several nodes on
	 * or off.
	 */
	public void setMulti(boolean multi) {
	}

	/**
	 * Empty in this stub; the platform's tree shows or hides its root node.
	 */
	public void setRootVisible(boolean visible) {
	}
}
