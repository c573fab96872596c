/*
 * Context menu for the tree, built from the clicked node, or from plGui.wurzel when the click hit
 * no path, and shown at the mouse position. Items depend on the node: create items on non-leaf,
 * non-trash nodes; rename and delete on non-root, non-trash nodes; and "Papierkorb leeren" only on
 * the trash node. Actions change the tree through its DefaultTreeModel so the JTree is notified.
 * Delete moves nodes into plGui.muell and saves, and clearing the trash starts a CLEAR_TRASH
 * worker. Building the menu and every action update plGui.lastAction.
 */
package gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class Popup extends JPopupMenu implements ActionListener {
	private static final long serialVersionUID = 1L;

	JMenuItem miNewDir, miNewElement, miRename, miDelete, miClearTrash;

	Pnode clickedNode;
	JTree pbaum;
	TreePath tp;
	PlGui plGui;

	public Popup(JFrame parentComp, MouseEvent event, JTree pbaum,
			TreePath tp, PlGui plGui) {
		clickedNode = (tp == null) ? plGui.wurzel : (Pnode) tp
				.getLastPathComponent();
		this.pbaum = pbaum;
		this.tp = tp;
		this.plGui = plGui;
		plGui.lastAction = System.currentTimeMillis();

		// The root gets the create items but no rename or delete, and a leaf gets only rename and
		// delete.
		if (!clickedNode.isLeaf() && ! clickedNode.isPapierkorb()) {
			miNewDir = new JMenuItem("Neues Unterverzeichnis");
			miNewDir.addActionListener(this);
			this.add(miNewDir);
			miNewElement = new JMenuItem("Neues Element");
			miNewElement.addActionListener(this);
			this.add(miNewElement);
		}
		if (!clickedNode.isRoot() && ! clickedNode.isPapierkorb()) {
			miRename = new JMenuItem("Umbenennen");
			miRename.addActionListener(this);
			this.add(miRename);
			miDelete = new JMenuItem("Löschen");
			miDelete.addActionListener(this);
			this.add(miDelete);
		}
		if (clickedNode.isPapierkorb()) {
			miClearTrash = new JMenuItem("Papierkorb leeren");
			miClearTrash.addActionListener(this);
			this.add(miClearTrash);
		}

		this.show(event.getComponent(), event.getX(), event.getY());
	}

	public void actionPerformed(ActionEvent e) {

		plGui.lastAction = System.currentTimeMillis();
		
		if (e.getSource() == miNewDir) {
			// A new directory's id is the child count before adding; for example, 3 children give
			// id 3. It has visible 1 (EVERYONE) and the sub-user as owner.
			Pnode sohnNeu = new Pnode(Pnode.DIR, "Neues Verzeichnis", clickedNode.getChildCount(), plGui.transport.getSubUser(), 1);
			clickedNode.add(sohnNeu);
			DefaultTreeModel model = (DefaultTreeModel) pbaum.getModel();
			// add alone fires no model event. insertNodeInto first takes the node out again and
			// reinserts it: with n old children, index n-1+1-1 = n puts it back at the end and
			// notifies the tree.
			model.insertNodeInto(sohnNeu, clickedNode, clickedNode
					.getChildCount() - 1);
			TreePath ntp = new TreePath(sohnNeu.getPath());
			pbaum.scrollPathToVisible(ntp);
			// Editing starts at once, and the typed name reaches Pnode.setUserObject as a String.
			pbaum.startEditingAtPath(ntp);
		}
		if (e.getSource() == miNewElement) {
			// A new element gets id -1 and visible 2 (OWNER).
			Pnode sohnNeu = new Pnode(Pnode.LEAF, "Neues Element", -1, plGui.transport.getSubUser(), 2);
			clickedNode.add(sohnNeu);
			DefaultTreeModel model = (DefaultTreeModel) pbaum.getModel();
			model.insertNodeInto(sohnNeu, clickedNode, clickedNode
					.getChildCount() - 1);
			TreePath ntp = new TreePath(sohnNeu.getPath());
			pbaum.scrollPathToVisible(ntp);
			pbaum.startEditingAtPath(ntp);
		}

		if (e.getSource() == miRename) {

			pbaum.startEditingAtPath(tp);
		}

		if (e.getSource() == miDelete) {

			DefaultTreeModel model = (DefaultTreeModel) pbaum.getModel();
			// Delete does not discard the node: it moves to index 0 of the trash, and then the
			// tree is saved.
			model.removeNodeFromParent(clickedNode);
			model.insertNodeInto(clickedNode, plGui.muell, 0);
			plGui.saveTree();
		}
		if (e.getSource() == miClearTrash) {

			int reply = JOptionPane.showConfirmDialog(null,
					"Daten im Papierkorb endgültig löschen?", "Löschen",
					JOptionPane.YES_NO_OPTION);
			// Only an explicit Yes clears the trash with worker command CLEAR_TRASH; No or closing the box
			// cancels.
			if (reply != JOptionPane.YES_OPTION)
				return;
			// The trash node is passed as the worker's node argument, and plGui.tw is replaced by
			// this worker.
			plGui.tw = new TransportWorker(TransportWorker.CLEAR_TRASH, plGui, null, clickedNode, null, null);
			plGui.tw.execute();
		}
	}
}
