/*
 * Mirrors a ListModel as a one-level tree, where each list element becomes a BlueTreeNode child of
 * an empty root at the same index. The constructor loads existing elements through the same insert
 * path used for later additions. It then registers a listener that keeps the children in step and
 * fires matching tree events; dispose removes that listener.
 */
package com.zenlavio.factfinder.ui.components.model;

import com.zenlavio.ms.server.Globals;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.tree.DefaultTreeModel;

public class ListModelToTreeModelAdapter extends DefaultTreeModel {

	private final ListModel listModel;
	private final BlueTreeNode blueRoot;
	private MyListListener myListListener;

	public ListModelToTreeModelAdapter(ListModel model) {
		super(new BlueTreeNode());
        // DefaultTreeModel holds the root as a TreeNode; the cast keeps a typed handle for child
        // access.
        blueRoot = (BlueTreeNode) root;
        this.listModel = model;
		myListListener = new MyListListener();
		if (model.getSize() > 0) {
			myListListener.intervalAdded(new ListDataEvent(model,
			                                               ListDataEvent.INTERVAL_ADDED,
			                                               0,
			                                               model.getSize() - 1));
		}
		listModel.addListDataListener(myListListener);
	}

	public void dispose() {
		listModel.removeListDataListener(myListListener);
	}

	private class MyListListener implements ListDataListener {

		public void contentsChanged(ListDataEvent e) {
            // Each index in the event range must already have a child node, or getChildAt throws.
            int[] changedIndices = new int[e.getIndex1() - e.getIndex0() + 1];
            int count = 0;
			for (int i = e.getIndex0(); i <= e.getIndex1(); i++) {
				BlueTreeNode node = (BlueTreeNode) blueRoot.getChildAt(i);
				node.setUserObject(listModel.getElementAt(i));
                changedIndices[count] = i;
                count++;
			}
			nodesChanged(blueRoot, changedIndices);
		}

		public void intervalAdded(ListDataEvent e) {
            int[] changedIndices = new int[e.getIndex1() - e.getIndex0() + 1];
            int count = 0;
			// Each element is cast to Comparable to build its node, and the loop stops at the
			// current list size.
			for (int i = e.getIndex0(); i <= e.getIndex1() && i < listModel.getSize(); i++) {
				BlueTreeNode n = new BlueTreeNode((Comparable) listModel.getElementAt(i));
				try {
					blueRoot.insert(n, i);
				}
				catch (RuntimeException x) {
					// On a failed insert, this logs the event, index, child count and list size,
					// then every tree child and every list element, before rethrowing.
					Globals.Log.error("More details about " + x + ": " + e + " " + i + " " + blueRoot.getChildCount() + " " + i + " " + listModel.getSize());
					Globals.Log.error("   LMtTM state: ");
					for (int j = 0; j < blueRoot.getChildCount(); j++) {
						Globals.Log.error("       " + j + " " + blueRoot.getChildAt(j));
					}
					Globals.Log.error("   source LM state: ");
					for (int j = 0; j < listModel.getSize(); j++) {
						Globals.Log.error("       " + j + " " + listModel.getElementAt(j));
					}
					throw x;
				}
                changedIndices[count] = i;
                count++;
			}
			nodesWereInserted(root, changedIndices);
		}

		public void intervalRemoved(ListDataEvent e) {
			int[] changedIndices = new int[e.getIndex1() - e.getIndex0() + 1];
            BlueTreeNode[] children = new BlueTreeNode[changedIndices.length];
            int count = 0;
			// Example: an event for 2..3 records children 2 and 3 first, then removes index 3
			// before index 2.
			for (int i = e.getIndex0(); i <= e.getIndex1() && i < blueRoot.getChildCount(); i++) {
				BlueTreeNode n = (BlueTreeNode) blueRoot.getChildAt(i);
                // nodesWereRemoved needs the removed nodes as well as their indices
                children[count] = n;
				changedIndices[count] = i;
                count++;
			}
			// Remove from the end so earlier indices stay valid
			for (int j = count - 1; j >= 0; j--) {
				blueRoot.remove(changedIndices[j]);
			}
			nodesWereRemoved(blueRoot, changedIndices, children);
		}

	}

}
