/*
 * Tree node whose type (LEAF, DIR or PAPIERKORB) decides isLeaf and whether children are allowed.
 * A NodeInfo user object carries the name, id, owner, visible and doctype. Pbaum2String writes a
 * subtree depth-first as one ⊳-separated line per node, and String2Pbaum rebuilds a tree from such
 * text, including older ";"-separated lines. It sets plGui.wurzel to the root and plGui.muell to
 * the trash node.
 */
package gui;

import java.util.ListIterator;

import javax.swing.tree.DefaultMutableTreeNode;

public class Pnode extends DefaultMutableTreeNode {

	private static final long serialVersionUID = 1L;
	public static final int LEAF = 1;
	public static final int DIR = 2;
	public static final int PAPIERKORB = 3;
	public static final int TREE_MAXDEPTH = 256;


	private int type;

	public Pnode(int type, String name) {
		this(type, name, -1);
	}

	public Pnode(int type, String name, int id) {
		setUserObject(new NodeInfo(name, id));
		this.type = type;
		// LEAF nodes refuse children; DIR and PAPIERKORB nodes accept them.
		allowsChildren = (type != LEAF);
	}
	
	public Pnode(int type, String name, int id, int owner, int visible) {
		setUserObject(new NodeInfo(name, id, owner, visible));
		this.type = type;
		allowsChildren = (type != LEAF);
	}
	
	public Pnode(int type, String name, int id, int owner, int visible, int doctype) {
		setUserObject(new NodeInfo(name, id, owner, visible, doctype));
		this.type = type;
		allowsChildren = (type != LEAF);
	}


	/**
	 * Leafness comes from the type, not from the child count, so an empty directory is still not a
	 * leaf.
	 */
	public boolean isLeaf() {
		return (type == LEAF);
	}

	public boolean isDir() {
		return (type == DIR);
	}

	public boolean isPapierkorb() {
		return (type == PAPIERKORB);
	}

	public String toString() {
		NodeInfo info = (NodeInfo) getUserObject();
		return info.name;
	}

	public int toID() {
		NodeInfo info = (NodeInfo) getUserObject();
		return info.id;
	}
	
	public int owner() {
		NodeInfo info = (NodeInfo) getUserObject();
		return info.owner;
	}
	
	public int visible() {
		NodeInfo info = (NodeInfo) getUserObject();
		return info.visible;
	}
	
	public int doctype() {
		NodeInfo info = (NodeInfo) getUserObject();
		return info.doctype;
	}

	/**
	 * A NodeInfo replaces the user object. A String, such as an edited tree cell value, only
	 * renames the existing NodeInfo, and any other value is cast to int and stored as its id.
	 */
	public void setUserObject(Object obj) {
		if (obj instanceof NodeInfo) {
			super.setUserObject(obj);
		} else {
			NodeInfo oldObject = (NodeInfo) userObject;
			if (obj instanceof String) {
				oldObject.name = obj.toString();
			} else {
				oldObject.id = (int) obj;
			}
			super.setUserObject(oldObject);
		}
	}

	/**
	 * For example, a DIR root "Root" with id 0 and default values, holding a LEAF "a" with id 5,
	 * owner 2, visible 2 and doctype 1, gives "0⊳Root⊳2⊳0⊳0⊳1⊳1⊳" and then "1⊳a⊳1⊳5⊳2⊳2⊳1⊳".
	 */
	public String Pbaum2String() {
		StringBuffer sb = new StringBuffer();
		Pbaum2String(0, sb);
		return sb.toString();
	}

	private void Pbaum2String(int depth, StringBuffer sb) {
		// Only DIR and PAPIERKORB nodes write lines, so calling this on a leaf produces an empty
		// string.
		if (type == DIR || type == PAPIERKORB) {
			sb.append(depth + "\u22B3" + this.toString() + "\u22B3" + type
					+ "\u22B3" + this.toID() + "\u22B3" + this.owner() + "\u22B3" +
					this.visible() + "\u22B3" + this.doctype() + "\u22B3" + '\n');
			if (children != null) {
				ListIterator<Pnode> it = children.listIterator();
				while (it.hasNext()) {
					Pnode q = it.next();
					if (q.type == DIR || q.type == PAPIERKORB) {
						q.Pbaum2String(depth + 1, sb);
					} else {
						sb.append((depth + 1) + "\u22B3" + q.toString()
								+ "\u22B3" + q.type + "\u22B3" + q.toID() + "\u22B3" +
										q.owner() + "\u22B3" + q.visible() + "\u22B3" +
										q.doctype() + "\u22B3" + '\n');
					}
				}
			}
		}
	}

	/**
	 * Fields per line are level, name, type, id, an optional owner and visible pair, and an
	 * optional doctype. levelbase[level] keeps the latest directory seen at each depth, so every
	 * parent line must come before its children, which matches the depth-first order of
	 * Pbaum2String. The trailing separator yields no extra token, because split drops trailing
	 * empty strings.
	 */
	public static void String2Pbaum(String text, PlGui plGui) {
		Pnode[] levelbase = new Pnode[TREE_MAXDEPTH];
		String[] lines = text.split("\n");

		for (String s : lines) {

			int level=0;
			String name = "NIL";
			int ld=0, id=0, owner=0, visible=0, doctype=0;

			String[] tok = s.split(s.contains("\u22B3") ? "\u22B3" : ";");	// neue Version mit ⊳, alte mit ; (ein ; im Namen bleibt)
			
			try {
				level=Integer.parseInt(tok[0]);
				name=tok[1];
				ld=Integer.parseInt(tok[2]);
				id=Integer.parseInt(tok[3]);

				// A line with 4 or 5 tokens keeps owner and visible at 0, and a lone fifth token
				// is ignored.
				if(tok.length>=6) {							// owner, visible immer zusammen

					owner=Integer.parseInt(tok[4]);
					visible=Integer.parseInt(tok[5]);
					
					if(tok.length>=7)						// doctype
						doctype=Integer.parseInt(tok[6]);				
					
				}
			} catch (NumberFormatException e) {
				System.out.println("Falsches Format1: " + s);
				continue;
			} catch (ArrayIndexOutOfBoundsException e) {
				System.out.println("Falsches Format2: " + s);
				continue;
			}
			
			if((ld!=Pnode.DIR)&&(ld!=Pnode.PAPIERKORB)) {
				Pnode newnode = new Pnode(ld, name, id, owner, visible, doctype);

				// A non-directory line attaches to the latest directory one level up.
				levelbase[level - 1].add(newnode);
			}
			else {
				// Directories are built without the doctype token, so they always get TXT.
				Pnode newdir = new Pnode(ld, name, id, owner, visible);
				levelbase[level] = newdir;
			
				if(level>0)
					levelbase[level-1].add(newdir);
			
				// If several trash lines appear, the last one becomes plGui.muell.
				if(ld==Pnode.PAPIERKORB)
					plGui.muell = newdir;			
			}
		}

		// The root is the last level-0 directory read, or null if there is none.
		plGui.wurzel = levelbase[0];
	}

}
