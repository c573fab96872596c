/*
 * GUI tests that drive PlGui on the Swing event thread against a PlStubServer, which is started
 * once for the class and whose certificate modulus is passed in through the lorretia.serverKeyRSAN
 * property. Each test that logs in uses its own account, so records written by one test don't show
 * up in another. login repeats the connection check, password login and loading of tree and
 * settings, and logging in to the same account a second time acts as the next session. Helpers
 * find buttons by action command and text fields by searching the component tree. waitWorker,
 * clearTrash, optionPane and openSettings poll until background work or a dialog has come through.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lorretia.error.WebError;
import stubs.PlStubServer;

/**
 * Die Jobs des Fensters gegen den Stand-in Server (braucht ein Display, z.B. Xvfb).
 */
class PlGuiTest {

	/**
	 * Started on port 0, so the system picks a free port; login reads it back through getPort.
	 */
	static PlStubServer server;

	@BeforeAll
	static void startServer() {
		// Entries are name:password, one account for each of the seven tests that log in.
		server = new PlStubServer(0, Arrays.asList("erna:eins", "fritz:zwei", "gerd:drei", "hans:vier", "ida:fuenf", "jan:sechs", "kai:sieben")).start();
		// Lets the client's certificate check accept this server's freshly made key.
		System.setProperty("lorretia.serverKeyRSAN", server.getCertN());
	}

	@AfterAll
	static void stopServer() {
		server.stop();
		// Cleared again so that later test classes see the default.
		System.clearProperty("lorretia.serverKeyRSAN");
	}

	@Test
	void newAccountGetsRootAndPapierkorb() throws Exception {
		PlGui plGui = login("erna", "eins");
		assertEquals("root", plGui.wurzel.toString());
		assertEquals(1, plGui.wurzel.getChildCount());
		assertSame(plGui.wurzel.getChildAt(0), plGui.muell);
		assertTrue(plGui.muell.isPapierkorb());

		// noch nichts ausgewählt: Element neu laden und Enter in der leeren Dateisuche tun nichts
		onEdt(() -> {
			// Neu laden is looked up inside the parent of the Speichern button. The file search is
			// the first text field in the container around the pbaum scroll pane.
			button(button(plGui.frame, "Speichern").getParent(), "Neu laden").doClick();
			textField(SwingUtilities.getAncestorOfClass(JScrollPane.class, plGui.pbaum).getParent()).postActionEvent();
		});
		assertEquals("", plGui.textFeld.getText());
	}

	@Test
	void newElementIsSavedAndLoadedAgain() throws Exception {
		PlGui plGui = login("fritz", "zwei");
		Popup popup = popup(plGui, plGui.wurzel);
		onEdt(() -> {
			popup.miNewElement.doClick();
			popup.setVisible(false);
			// Ends any in-place name edit before the content is typed, so the node keeps the name
			// Neues Element that the index check below expects.
			plGui.pbaum.cancelEditing();
			plGui.textFeld.setText("Kontonummer 42");
			button(plGui.frame, "Speichern").doClick();
		});
		// Saving runs in the background, and waitWorker returns only after its published steps
		// have been processed.
		waitWorker(plGui);
		// Index 1, because the Papierkorb stays at index 0.
		Pnode element = (Pnode) plGui.wurzel.getChildAt(1);
		assertNotEquals(-1, element.toID());
		String index = new String(plGui.transport.getData(plGui.STOREID_TREE), StandardCharsets.UTF_8);
		assertTrue(index.contains("\u22b3Neues Element\u22b31\u22b3" + element.toID() + "\u22b3"), index);

		// nächste Sitzung: das Element aus dem Index öffnen
		PlGui next = login("fritz", "zwei");
		// The second login reads the index again, so this node is rebuilt from the saved text
		// rather than being the node created above.
		Pnode loaded = (Pnode) next.wurzel.getChildAt(1);
		// Selecting the leaf is all it takes to load its record in the background, which
		// waitWorker then waits for.
		onEdt(() -> next.pbaum.setSelectionPath(new TreePath(loaded.getPath())));
		waitWorker(next);
		assertEquals("Kontonummer 42", next.textFeld.getText());
	}

	@Test
	void fileSearchOpensFolderAndSelectsElement() throws Exception {
		PlGui plGui = login("ida", "fuenf");
		// Index 0 asks for a new record, and storeData returns its id.
		int id = plGui.transport.storeData(0, "Passwort 123".getBytes(), 0);
		onEdt(() -> {
			Pnode privat = new Pnode(Pnode.DIR, "Privat", 0);
			privat.add(new Pnode(Pnode.LEAF, "Mailkonto", id));
			plGui.wurzel.add(privat);
			plGui.saveTree();
		});
		waitWorker(plGui);

		PlGui next = login("ida", "fuenf");
		Pnode privat = (Pnode) next.wurzel.getChildAt(1);
		TreePath folder = new TreePath(privat.getPath());
		// A new session starts with the folder collapsed, so the expansion checked below comes
		// from the search.
		assertFalse(next.pbaum.isExpanded(folder));
		onEdt(() -> {
			JTextField fileSearch = textField(SwingUtilities.getAncestorOfClass(JScrollPane.class, next.pbaum).getParent());
			// Lower-case mail has to find Mailkonto, so the search ignores case.
			fileSearch.setText("mail");
			fileSearch.postActionEvent();
		});
		waitWorker(next);
		// One Enter selects the leaf, expands its folder and loads its record.
		assertEquals(new TreePath(((Pnode) privat.getChildAt(0)).getPath()), next.pbaum.getSelectionPath());
		assertTrue(next.pbaum.isExpanded(folder));
		assertEquals("Passwort 123", next.textFeld.getText());
	}

	@Test
	void dropMovesElementButNoFolderIntoItsOwnSubfolder() throws Exception {
		PlGui plGui = login("kai", "sieben");
		Pnode alpha = new Pnode(Pnode.DIR, "Alpha", 0);
		Pnode beta = new Pnode(Pnode.DIR, "Beta", 0);
		Pnode konto = new Pnode(Pnode.LEAF, "Konto", -1);
		onEdt(() -> {
			alpha.add(beta);
			plGui.wurzel.add(alpha);
			plGui.wurzel.add(konto);
			((DefaultTreeModel) plGui.pbaum.getModel()).reload();
			// Alpha is expanded so that beta is shown; otherwise getPathBounds in drop would give
			// null for it.
			plGui.pbaum.expandPath(new TreePath(alpha.getPath()));
		});
		drop(plGui, konto, beta);
		waitWorker(plGui);
		assertSame(beta, konto.getParent());
		String index = new String(plGui.transport.getData(plGui.STOREID_TREE), StandardCharsets.UTF_8);
		// Konto now sits at depth 3 (root 0, Alpha 1, Beta 2), and the index writes the depth
		// before the name.
		assertTrue(index.contains("3\u22b3Konto\u22b3"), index);

		// Dropping alpha onto its own child beta must leave both parents unchanged. These checks
		// follow the drop directly, with no waitWorker.
		drop(plGui, alpha, beta);
		assertSame(plGui.wurzel, alpha.getParent());
		assertSame(alpha, beta.getParent());
	}

	@Test
	void searchWithCaretAtEndFindsWordBefore() throws Exception {
		// Needs no login, because only the text search in textFeld is exercised.
		PlGui plGui = newPlGui();
		// Caret positions are copied out of the event thread into this array and asserted outside
		// it.
		int[] caret = new int[2];
		onEdt(() -> {
			plGui.textFeld.setText("Konto 4711\nKennwort: sonne\nPIN 1234\nTAN-Liste 7");
			// The search field is the first text field in the container that holds the < button.
			JTextField search = textField(button(plGui.frame, "<").getParent());
			search.setText("kennwort");
			plGui.textFeld.setCaretPosition(plGui.textFeld.getText().length());
			plGui.focusGained(new FocusEvent(plGui.textFeld, FocusEvent.FOCUS_GAINED));
			button(search.getParent(), "<").doClick();
			caret[0] = plGui.textFeld.getCaretPosition();
			// Enter im Suchfeld sucht vorwärts ab dem Textende, also wieder von oben
			search.setText("konto");
			plGui.textFeld.setCaretPosition(plGui.textFeld.getText().length());
			search.postActionEvent();
			caret[1] = plGui.textFeld.getCaretPosition();
		});
		// Kennwort starts at 11: Konto 4711 is 10 characters, plus one line break.
		assertEquals(11, caret[0]);
		assertEquals(0, caret[1]);
		// Neither search may report Nicht gefunden in messageArea.
		assertFalse(plGui.messageArea.getText().contains("Nicht gefunden"));
	}

	@Test
	void clearTrashDeletesItsRecords() throws Exception {
		PlGui plGui = login("gerd", "drei");
		int id1 = plGui.transport.storeData(0, "alt".getBytes(), 0);
		// One record lies directly in the Papierkorb and one inside a folder there, so clearing
		// has to reach nested leaves too.
		int id2 = plGui.transport.storeData(0, "älter".getBytes(), 0);
		onEdt(() -> {
			Pnode dir = new Pnode(Pnode.DIR, "Ordner", 0);
			dir.add(new Pnode(Pnode.LEAF, "älter", id2));
			plGui.muell.add(new Pnode(Pnode.LEAF, "alt", id1));
			plGui.muell.add(dir);
			plGui.saveTree();
		});
		waitWorker(plGui);

		// der Index wurde in einer anderen Sitzung geändert: er lässt sich nicht sichern, also wird nichts gelöscht
		plGui.transport.storeData(plGui.STOREID_TREE, plGui.transport.getData(plGui.STOREID_TREE), plGui.transport.getLastSeq());
		clearTrash(plGui);
		// The refused save shows a dialog, which is answered with OK.
		JOptionPane stale = optionPane();
		onEdt(() -> stale.setValue(JOptionPane.OK_OPTION));
		assertEquals("alt", new String(plGui.transport.getData(id1), StandardCharsets.UTF_8));
		assertEquals("älter", new String(plGui.transport.getData(id2), StandardCharsets.UTF_8));

		// nach dem Neuladen
		onEdt(plGui::initializePbaum);
		clearTrash(plGui);
		assertEquals(0, plGui.muell.getChildCount());
		// Clearing deletes the records themselves, the nested one included, so getData on their
		// ids throws WebError.
		assertThrows(WebError.class, () -> plGui.transport.getData(id1));
		assertThrows(WebError.class, () -> plGui.transport.getData(id2));
		String index = new String(plGui.transport.getData(plGui.STOREID_TREE), StandardCharsets.UTF_8);
		// älter does not contain alt, so this check only matches the name of the deleted leaf.
		assertFalse(index.contains("alt"), index);
		assertFalse(index.contains("Ordner"), index);
	}

	@Test
	void settingsAreReadBackAtNextLogin() throws Exception {
		PlGui plGui = login("hans", "vier");
		Settings settings = plGui.settings;
		openSettings(settings);
		onEdt(() -> {
			// Lock time 60, PIN 4711 and 5 failed tries; all three are checked again after the
			// next login.
			settings.lockTimeField.setText("60");
			settings.unlockPinField.setText("4711");
			settings.maxFailField.setText("5");
			button(settings.settingsDialog, "okLock").doClick();
		});
		openSettings(settings);
		onEdt(() -> {
			// Entered as the text 2.5 and read back as 2.5f.
			settings.expireField.setText("2.5");
			button(settings.settingsDialog, "okExpire").doClick();
		});
		openSettings(settings);
		onEdt(() -> {
			settings.fontBox.setSelectedItem("Serif");
			button(settings.settingsDialog, "savefont").doClick();
			// The font has to persist even though the dialog is then left with cancel.
			button(settings.settingsDialog, "cancel").doClick();
		});
		// auch das Schließen über das Fenster startet die Sperrzeit neu
		openSettings(settings);
		// The empty onEdt after the close lets any work the close queued run before lastAction is
		// checked.
		onEdt(() -> settings.settingsDialog.dispatchEvent(new WindowEvent(settings.settingsDialog, WindowEvent.WINDOW_CLOSING)));
		onEdt(() -> {});
		assertNotEquals(0, plGui.lastAction);

		// Every setting is read by a new PlGui after login, not taken from the instance that set
		// it.
		PlGui next = login("hans", "vier");
		assertEquals("4711", next.settings.unlockPIN);
		assertEquals(60, next.settings.autoLockTime);
		assertEquals(5, next.settings.maxUnlockFail);
		assertEquals(2.5f, next.settings.sessionExpireHours);
		assertEquals("Serif", next.textFeld.getFont().getName());
	}

	@Test
	void autoLogoutIsReadBackWithoutLockSettings() throws Exception {
		PlGui plGui = login("jan", "sechs");
		Settings settings = plGui.settings;
		// A new account starts with 12 hours.
		assertEquals(12f, settings.sessionExpireHours);
		openSettings(settings);
		onEdt(() -> {
			settings.expireField.setText("0.5");
			button(settings.settingsDialog, "okExpire").doClick();
		});
		// Setting only the expiry writes no STOREID_PARMCRYPT record, and reading it throws
		// WebError.
		assertThrows(WebError.class, () -> plGui.transport.getData(plGui.STOREID_PARMCRYPT));

		// The next login still reads 0.5 hours without that record.
		assertEquals(0.5f, login("jan", "sechs").settings.sessionExpireHours);
	}

	@Test
	void passwordGeneratorKeepsMustAndNoGroups() throws Exception {
		PlGui plGui = newPlGui();
		// An array so that the generator created on the event thread can be reached from the test
		// thread.
		PwGenerator[] gen = new PwGenerator[1];
		onEdt(() -> {
			gen[0] = new PwGenerator(plGui);
			// After these clicks the checks below expect at least one digit 1-9 and one capital
			// letter, and nothing except digits 1-9, capitals and the listed special characters.
			for (String group : new String[] { "numA", "smallC", "capsA", "specialB", "umlC", "dangC" })
				button(gen[0].pwDialog, group).doClick();
			// kurz: eine Muss-Gruppe darf das einzige Zeichen der anderen nicht ersetzen
			for (Component k : gen[0].pwDialog.getContentPane().getComponents())
				if (k instanceof JSlider)
					((JSlider) k).setValue(3);
		});
		// 200 runs, because the output is random and a rare wrong result could otherwise slip
		// through.
		for (int i = 0; i < 200; i++) {
			onEdt(() -> button(gen[0].pwDialog, "gen").doClick());
			String pw = gen[0].pwOutput.getText();
			assertEquals(3, pw.length());
			assertTrue(pw.matches(".*[1-9].*"), pw);
			assertTrue(pw.matches(".*[A-Z].*"), pw);
			// 0 is not in the allowed set; only 1-9 count as digits here.
			assertTrue(pw.matches("[1-9A-Z+\\-.,*#'_:;<>|?=)(/&%$!]*"), pw);
		}
	}

	@Test
	void treeOrderPapierkorbThenFoldersThenNames() throws Exception {
		PlGui plGui = newPlGui();
		plGui.pbaum = new JTree();
		Pnode p = new Pnode(Pnode.DIR, "root");
		for (Pnode n : new Pnode[] { new Pnode(Pnode.LEAF, "b"), new Pnode(Pnode.DIR, "Zeta"), new Pnode(Pnode.LEAF, "A"),
				new Pnode(Pnode.PAPIERKORB, "Papierkorb"), new Pnode(Pnode.DIR, "alpha") })
			p.add(n);
		onEdt(() -> plGui.sortTree(p));
		StringBuilder order = new StringBuilder();
		for (int i = 0; i < p.getChildCount(); i++)
			order.append(p.getChildAt(i)).append(' ');
		// Papierkorb comes first, then folders, then leaves, each group sorted by name ignoring
		// case: alpha before Zeta, A before b.
		assertEquals("Papierkorb alpha Zeta A b ", order.toString());
	}

	// ---------------------------------------------------------------- Hilfen

	interface EdtAction {
		void run() throws Exception;
	}

	/**
	 * Runs action on the event thread and waits. An exception is carried out through failure[0]
	 * and rethrown as it was, instead of arriving wrapped in InvocationTargetException. Calling
	 * this from the event thread itself makes invokeAndWait throw an Error.
	 */
	static void onEdt(EdtAction action) throws Exception {
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				action.run();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null)
			throw failure[0];
	}

	/**
	 * The PlGui is built on the event thread, as Swing requires.
	 */
	static PlGui newPlGui() throws Exception {
		PlGui[] plGui = new PlGui[1];
		onEdt(() -> plGui[0] = new PlGui());
		return plGui[0];
	}

	/** meldet sich an wie Login: Verbindung prüfen (Worker INIT_CONN), Kennwort, Index und Einstellungen laden */
	static PlGui login(String user, String password) throws Exception {
		PlGui plGui = newPlGui();
		// The client reaches the test server through its proxy setting.
		plGui.transport.setProxy("localhost", String.valueOf(server.getPort()), true);
		// Runs the INIT_CONN worker here and blocks on get; the result has to be the string true.
		TransportWorker check = new TransportWorker(TransportWorker.INIT_CONN, plGui, null, null, new JProgressBar(), new JButton());
		check.execute();
		assertEquals("true", check.get());
		assertTrue(plGui.transport.login(user, password));
		onEdt(() -> {
			// Index and settings are loaded on the event thread, and then the window is shown, as
			// after a real login.
			plGui.initializePbaum();
			plGui.settings.initialize();
			plGui.frame.setVisible(true);
		});
		return plGui;
	}

	static void waitWorker(PlGui plGui) throws Exception {
		// get waits only for the background part; done and process run later on the event thread.
		plGui.tw.get();
		// SwingWorker liefert veröffentlichte Schritte über einen Timer (1/30 s) an process
		Thread.sleep(100);
		// The empty onEdt runs after everything already queued on the event thread, so those calls
		// have run before the checks.
		onEdt(() -> {});
	}

	static Popup popup(PlGui plGui, Pnode node) throws Exception {
		Popup[] popup = new Popup[1];
		// A right click (BUTTON3, popup trigger true) at 5,5 on pbaum, for the given node's path.
		onEdt(() -> popup[0] = new Popup(plGui.frame,
				new MouseEvent(plGui.pbaum, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3),
				plGui.pbaum, new TreePath(node.getPath()), plGui));
		return popup[0];
	}

	/** Papierkorb leeren über sein Popup, die Frage mit Ja beantworten und den Worker abwarten */
	static void clearTrash(PlGui plGui) throws Exception {
		Popup popup = popup(plGui, plGui.muell);
		// Remembers the current plGui.tw so the loop below can tell when the clear action has
		// replaced it.
		TransportWorker saveWorker = plGui.tw;
		// invokeLater instead of onEdt, because the click opens a modal question that would block
		// invokeAndWait until it is answered.
		SwingUtilities.invokeLater(() -> popup.miClearTrash.doClick());
		JOptionPane yes = optionPane();
		onEdt(() -> yes.setValue(JOptionPane.YES_OPTION));
		// Polls until plGui.tw is a different object, then waits on that new one.
		while (plGui.tw == saveWorker)
			Thread.sleep(50);
		waitWorker(plGui);
	}

	/** wartet auf ein sichtbares JOptionPane */
	static JOptionPane optionPane() throws Exception {
		// Polls every 50 ms with no limit and returns the JOptionPane from the first showing
		// JDialog whose first content component is one.
		while (true) {
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponentCount() > 0
						&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane)
					return (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
		}
	}

	/** zieht node im pbaum auf target, wie Drag and Drop: verschoben wird der ausgewählte Knoten */
	static void drop(PlGui plGui, Pnode node, Pnode target) throws Exception {
		onEdt(() -> {
			plGui.pbaum.setSelectionPath(new TreePath(node.getPath()));
			// The drop point is the top-left corner of the target's row. A target under a
			// collapsed folder has null bounds, so this line throws.
			Rectangle r = plGui.pbaum.getPathBounds(new TreePath(target.getPath()));
			DropTarget dropTarget = plGui.pbaum.getDropTarget();
			// Calls the tree's DropTarget directly, with ACTION_MOVE as both drop and source
			// action and no real drag.
			dropTarget.drop(new DropTargetDropEvent(dropTarget.getDropTargetContext(), r.getLocation(), DnDConstants.ACTION_MOVE,
					DnDConstants.ACTION_MOVE));
		});
	}

	/** der Einstellungs-Dialog ist modal: im EDT öffnen und warten, bis er sichtbar ist */
	static void openSettings(Settings settings) throws Exception {
		JDialog old = settings.settingsDialog;
		// invokeLater, because change opens the modal dialog and would block an onEdt call until
		// the dialog closes.
		SwingUtilities.invokeLater(settings::change);
		// Waits until change has put a new dialog into settingsDialog and that dialog is showing.
		while (settings.settingsDialog == old || !settings.settingsDialog.isShowing())
			Thread.sleep(50);
	}

	/**
	 * Depth-first search: returns the first JTextField in component order anywhere below c, or
	 * null if there is none.
	 */
	static JTextField textField(Container c) {
		for (Component k : c.getComponents()) {
			if (k instanceof JTextField)
				return (JTextField) k;
			if (k instanceof Container) {
				JTextField f = textField((Container) k);
				if (f != null)
					return f;
			}
		}
		return null;
	}

	/**
	 * The same depth-first search, matched by action command. For a button without one set, the
	 * command is its text, so both Speichern and commands such as okLock are found.
	 */
	static AbstractButton button(Container c, String command) {
		for (Component k : c.getComponents()) {
			if (k instanceof AbstractButton && command.equals(((AbstractButton) k).getActionCommand()))
				return (AbstractButton) k;
			if (k instanceof Container) {
				AbstractButton b = button((Container) k, command);
				if (b != null)
					return b;
			}
		}
		return null;
	}
}
