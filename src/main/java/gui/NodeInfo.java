/*
 * Holds the data behind one tree node: display name, numeric id, owner, visibility and document
 * type. Constructors with fewer arguments fill the rest with id -1, owner 0, visible EVERYONE and
 * doctype TXT.
 */
package gui;

public class NodeInfo {

	String name;
	int id;
	int owner, visible, doctype;

	// Zulässige Werte für owner, visible
	static final int EVERYONE = 1;
	static final int OWNER = 2;

	// doctype
	static final int TXT = 1;


	public NodeInfo(String name) {
		this.name = name;
		id = -1;
		owner = 0; // Standardwert
		visible = EVERYONE;
		doctype = TXT; // Standard
	}

	public NodeInfo(String name, int id) {
		this.name = name;
		this.id = id;
		owner = 0;
		visible = EVERYONE;
		doctype = TXT;
	}

	public NodeInfo(String name, int id, int owner, int visible) {
		this.name = name;
		this.id = id;
		this.owner = owner;
		this.visible = visible;
		doctype = TXT;
	}
	
	public NodeInfo(String name, int id, int owner, int visible, int doctype) {
		this.name = name;
		this.id = id;
		this.owner = owner;
		this.visible = visible;
		this.doctype = doctype;
	}
}
