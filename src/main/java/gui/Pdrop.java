package gui;

import java.awt.Point;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;

import javax.swing.tree.TreePath;

/**
 * Drop handler for pbaum; it moves the selected node under the closest node at the drop point.
 */
public class Pdrop extends DropTargetAdapter {
	
	PlGui plGui;
	
	Pdrop(PlGui plGui) {
		this.plGui = plGui;
	}

	@Override
	public void drop(DropTargetDropEvent dtde) {
		// The moved node is the current selection, not read from the drag data, so a drop with no
		// selection fails at the next line.
		TreePath selectionPath = plGui.pbaum.getSelectionPath();
		TreePath sourcePath = selectionPath.getParentPath();
		Pnode selectedNode = (Pnode) selectionPath.getLastPathComponent();

		Point dropLocation = dtde.getLocation();
		TreePath targetPath = plGui.pbaum.getClosestPathForLocation(
				dropLocation.x, dropLocation.y);

		if (isDropAllowed(sourcePath, targetPath, selectedNode)) {
			Pnode targetParentNode = (Pnode) targetPath.getLastPathComponent();
			Pnode sourceParentNode = (Pnode) sourcePath.getLastPathComponent();

			// The node moves in the data first, then the parent is sorted, the path updated and
			// the tree saved, before the UI refresh.
			sourceParentNode.remove(selectedNode);
			targetParentNode.add(selectedNode);
			
			plGui.sortTree(targetParentNode);
			plGui.updatePath(selectedNode);
			plGui.saveTree();
			
			dtde.dropComplete(true);
			plGui.pbaum.updateUI();
		} else {
			dtde.rejectDrop();
			dtde.dropComplete(false);
		}
	}
	private boolean isDropAllowed(TreePath sourcePath, TreePath targetPath, 
			Pnode selectedNode) {
		Pnode targetNode = (Pnode) targetPath.getLastPathComponent();
		// A drop is refused when the target is the current parent, a leaf, or the node itself or one
		// of its descendants, or when the node has no parent path.
		return ((!targetPath.equals(sourcePath)) && (!targetNode.isLeaf()) && 
				(!selectedNode.isNodeDescendant(targetNode)) && (sourcePath != null));
	}
}
