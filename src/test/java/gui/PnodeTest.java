/*
 * Checks that Pbaum2String and Pnode.String2Pbaum invert each other, with String2Pbaum filling
 * plGui.wurzel and plGui.muell, and that an index in the older semicolon format still reads, with
 * a malformed line skipped.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PnodeTest {

	@Test
	void indexIsReadBackAsWritten() {
		Pnode root = new Pnode(Pnode.DIR, "root");
		Pnode trash = new Pnode(Pnode.PAPIERKORB, "Papierkorb");
		Pnode dir = new Pnode(Pnode.DIR, "Bank", 3, 1, NodeInfo.OWNER);
		root.add(trash);
		root.add(dir);
		trash.add(new Pnode(Pnode.LEAF, "alt", 104));
		dir.add(new Pnode(Pnode.LEAF, "Konto", 105, 1, NodeInfo.OWNER));
		dir.add(new Pnode(Pnode.DIR, "leer", 0));
		// text covers every node kind: the Papierkorb, a folder with children, an empty folder,
		// leaves and owner entries.
		String text = root.Pbaum2String();

		PlGui plGui = new PlGui();
		Pnode.String2Pbaum(text, plGui);
		assertEquals(text, plGui.wurzel.Pbaum2String());
		assertSame(plGui.wurzel.getChildAt(0), plGui.muell);
		assertTrue(plGui.muell.isPapierkorb());
		Pnode konto = (Pnode) plGui.wurzel.getChildAt(1).getChildAt(0);
		assertEquals(105, konto.toID());
		assertEquals(NodeInfo.OWNER, konto.visible());
	}

	@Test
	void oldFormatWithSemicolons() {
		PlGui plGui = new PlGui();
		// The first field of each line gives the depth: root at 0, Papierkorb and Konto at 1.
		// kaputt has too few fields and is dropped, which leaves two children.
		Pnode.String2Pbaum("0;root;2;-1\n1;Papierkorb;3;-1\nkaputt\n1;Konto;1;105", plGui);
		assertEquals(2, plGui.wurzel.getChildCount());
		Pnode konto = (Pnode) plGui.wurzel.getChildAt(1);
		assertTrue(konto.isLeaf());
		assertEquals("Konto", konto.toString());
		assertEquals(105, konto.toID());
		// The old format carries no owner, so owner() gives 0.
		assertEquals(0, konto.owner());
	}
}
