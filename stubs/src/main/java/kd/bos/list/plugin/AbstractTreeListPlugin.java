// Stand-in for the host platform's tree list plug-in base (kd.bos): a list with a tree of groups
// on its left; the tree's callbacks, empty, and its model.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
	public void initializeTree(EventObject e) {
	}

	public void treeNodeClick(TreeNodeEvent e) {
	}

	public TreeListModel getTreeModel() {
		return ((ListView) getView()).getTreeModel();
	}
}
