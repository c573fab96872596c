/*
 * Runs one server operation, chosen by the whatToDo code given to the constructor, on a
 * SwingWorker background thread so the GUI stays responsive. The background methods call
 * plGui.transport and send guiTask messages through publish. process then applies those messages
 * on the event dispatch thread to the text area, busy label, progress bar, login button, tree and
 * lock screen. A SwingWorker runs only once, so each operation needs a new instance. The static
 * lastDataSeq and lastTreeSeq are shared by all instances: reads record the sequence the server
 * reports, and stores send it back.
 */
package gui;

import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import lorretia.LorreTia;
import lorretia.error.WebError;

/**
 * Hilfsklasse, damit das GUI nicht einfriert Hat alle Funktionen, die irgendwie
 * mit Transport->Server zu tun haben
 * 
 */

public class TransportWorker extends SwingWorker<String, guiTask> {

  private PlGui plGui;
  private LorreTia transport;
  private JLabel busyLabel;
  private JTextArea textFeld;
  private Pnode getNode; // Knoten, dessen Daten geladen werden sollen
  private Pnode aktNode; // Knoten, dessen Daten gespeichert werden sollen
  /**
   * Root of the index tree; its Pbaum2String text is what gets stored under STOREID_TREE.
   */
  private Pnode wurzel;
  private JProgressBar bar;

  private JButton loginButton;

  private int whatToDo;

  /**
   * Operation codes for whatToDo.
   */
  static final int GET_DATA = 1;
  static final int SAVE_DATA = 2;
  static final int SAVE_AND_GET_DATA = 3;
  static final int GET_TREE = 4;
  static final int SAVE_TREE = 5;
  static final int INIT_CONN = 6;
  static final int CLEAR_TRASH = 7;
  static final int LOCK_SESSION = 8;
  /**
   * guiTask types handled in process; they are numbered separately from the operation codes above.
   */
  private static final int SET_TEXT = 1;
  private static final int SET_LABEL = 2;
  private static final int SET_BAR = 3;
  private static final int SET_LOGINENABLE = 4;
  private static final int PRINT_MESSAGE = 5;
  private static final int UPDATE_UI = 6;
  private static final int LOCK = 7;
  private static final int SET_CONNECTION_STATE = 8;
  private static final int UPDATE_PATH = 9;

  /**
   * Server error code that serverError looks for in a message.
   */
  static final int DBSTOREEXPIRED = 17;

  // Durch Aufrufe auf Server mitgesetzt
  private static int lastDataSeq = 0;
  private static int lastTreeSeq = 0;

  private ImageIcon busyIcon;

  public TransportWorker(int whatToDo, PlGui plGui, Pnode getNode, Pnode aktNode, JProgressBar bar, JButton loginButton) {
    this.whatToDo = whatToDo;
    this.plGui = plGui;
    this.getNode = getNode;
    this.aktNode = aktNode;
    this.transport = plGui.transport;
    this.busyLabel = plGui.busyLabel;
    this.textFeld = plGui.textFeld;
    this.wurzel = plGui.wurzel;
    this.loginButton = loginButton;
    this.bar = bar;
    busyIcon = MyRender.createImageIcon("/images/wait.gif");
  }

  @Override
  protected String doInBackground() throws Exception {
    // Only GET_TREE and INIT_CONN produce a result: the tree text (empty after an error) or
    // "true"/"false"; the other operations return null.
    String res = null;

    switch (whatToDo) {
    case GET_DATA: // 1
      publish(new guiTask(SET_LABEL, "Lade Daten"));
      getData();
      break;
    case SAVE_DATA: // 2
      if (aktNode != null) {
        publish(new guiTask(SET_LABEL, "Speichere Daten"));
        saveData(aktNode.toID()); // toID=-1 --> erstmalig speichern
      }
      break;
    // Saving comes first, so the text area's current content is read before the loaded text
    // replaces it.
    case SAVE_AND_GET_DATA: // 3
      if (aktNode != null) {
        publish(new guiTask(SET_LABEL, "Speichere Daten"));
        saveData(aktNode.toID()); // toID=-1 --> erstmalig speichern
      }
      publish(new guiTask(SET_LABEL, "Lade Daten"));
      getData();
      break;
    case GET_TREE: // 4
      publish(new guiTask(SET_LABEL, "Lade Index"));
      res = getTree();
      break;
    case SAVE_TREE: // 5
      publish(new guiTask(SET_LABEL, "Speichere Index"));
      saveTree();
      break;
    case INIT_CONN: // 6
      // Returns at once, so the busy label is not cleared; this operation reports through the
      // progress bar instead.
      return initConnection();
    case CLEAR_TRASH: // 7
      clearTrash();
      break;
    case LOCK_SESSION: // 8
      run_lock();
      break;
    default:
      ;
    }
    // An empty label also makes process remove the busy icon.
    publish(new guiTask(SET_LABEL, ""));
    return res;
  }

  @Override
  protected void process(List<guiTask> chunks) {
    // Runs on the event dispatch thread in publish order; unknown types are ignored.
    for (guiTask s : chunks) {
      switch (s.type) {
      case SET_TEXT:
        textFeld.setText(s.text);
        break;
      case SET_LABEL:
        busyLabel.setText(s.text);
        busyLabel.setIcon(s.text.equals("") == false ? busyIcon : null);
        break;
      case SET_BAR:
        bar.setValue(s.progress);
        bar.setString(s.text);
        break;
      case SET_LOGINENABLE:
        // Enables the button whatever text the task carries.
        loginButton.setEnabled(true);
        break;
      case PRINT_MESSAGE:
        plGui.messageArea.append(s.text);
        break;
      case UPDATE_UI:
        plGui.pbaum.updateUI();
        break;
      case LOCK:
        plGui.lockScreen();
        break;
      case SET_CONNECTION_STATE:
        plGui.updateConnectionStatus();
        break;
       case UPDATE_PATH:
        plGui.updatePath(getNode);
        break;

      } // switch
    } // loop
  }

  /**
   * A node ID of -1 means nothing is stored for the node yet, so the text area is cleared without
   * a server call; after a WebError the text and path stay as they were.
   */
  private void getData() {
    String s;
    if (getNode.toID() != -1) { // Es gibt Daten
      byte[] bytedata;
      try {
        bytedata = transport.getData(getNode.toID());
      } catch (WebError we) {
        serverError(we.toString());
        return;
      }
      // Remembered so the next saveData sends the sequence of the version just read.
      lastDataSeq = transport.getLastSeq();
      s = new String(bytedata, StandardCharsets.UTF_8);
    } else
      s = "";

    // Update the GUI on the event dispatching thread (published)
    publish(new guiTask(SET_TEXT, s));
    publish(new guiTask(UPDATE_PATH));

  }

  private String getTree() {
    byte[] bytedata;
    try {
      // 100: Speicher-ID des Index
      bytedata = transport.getData(plGui.STOREID_TREE);
    } catch (WebError we) {
      serverError(we.toString());
      return "";
    }
    lastTreeSeq = transport.getLastSeq();
    return new String(bytedata, StandardCharsets.UTF_8);
  }

  /**
   * Stores the text area under saveId. For -1, the record is stored with ID 0, the returned ID is
   * put into the node, and the index is saved so it points to that record. Example: after reading
   * a record with sequence 4, a save sends 4 and leaves the counter at 5.
   */
  private void saveData(int saveId) {
    byte[] bytedata = textFeld.getText().getBytes(StandardCharsets.UTF_8);
    int newid;
    try {
      newid = transport.storeData((saveId == -1) ? 0 : saveId, bytedata, lastDataSeq);
    } catch (WebError we) {
      serverError(we.toString());
      return;
    }
    if (saveId == -1) { // Speichere Index
      publish(new guiTask(SET_LABEL, "Speichere Index"));
      // The counter restarts at 1 for the new record.
      lastDataSeq = 1;
      aktNode.setUserObject(newid); // neue ID eintragen
      bytedata = wurzel.Pbaum2String().getBytes(StandardCharsets.UTF_8);
      try {
        transport.storeData(plGui.STOREID_TREE, bytedata, lastTreeSeq);
      } catch (WebError we) {
        serverError(we.toString());
      }
      lastTreeSeq++;
    } else {
      lastDataSeq++;
    }
  }

  // liefert, ob der Index gesichert ist
  private boolean saveTree() {
    byte[] bytedata = wurzel.Pbaum2String().getBytes(StandardCharsets.UTF_8);
    boolean saved = false;
    try {
      transport.storeData(plGui.STOREID_TREE, bytedata, lastTreeSeq);
      saved = true;
    } catch (WebError we) {
      serverError(we.toString());
    }
    lastTreeSeq++;
    return saved;
  }

  /**
   * Runs ping, RSA request, pre-key exchange and certificate check in that order, with the bar at
   * 5, 25, 50, 75 and finally 100. A failed check or any WebError sets the bar back to 0 and
   * returns "false"; only full success refreshes the connection state and enables the login
   * button.
   */
  private String initConnection() {
    try {
      publish(new guiTask(SET_BAR, "Ping Server", 5));
      if (transport.runPing() == false) {
        System.out.println("Server kann nicht erreicht werden");
        publish(new guiTask(SET_BAR, "Server nicht erreichbar", 0));
        return "false";
      }
      publish(new guiTask(SET_BAR, "Schlüsseltausch", 25));
      transport.runRequestRSA();
      publish(new guiTask(SET_BAR, "Verbindung absichern", 50));
      transport.runExchangePreKey();
      publish(new guiTask(SET_BAR, "Serverzertifikat testen", 75));
      if (transport.checkServerCertificate() == false) {
        System.out.println("Achtung: Server ist nicht korrekt");
        publish(new guiTask(SET_BAR, "Server nicht korrekt", 0));
        return "false";
      }
      publish(new guiTask(SET_BAR, "Verbindung abgesichert", 100));
      publish(new guiTask(SET_CONNECTION_STATE));

    } catch (WebError e) {
      System.out.println("Server Fehler: " + e.getMessage());
      serverError(e.getMessage());
      publish(new guiTask(SET_BAR, "Verbindung fehlgeschlagen", 0));
      return "false";
    }
    publish(new guiTask(SET_LOGINENABLE, "", 0));
    return "true";
  }

  private void clearTrash() {
    // Two passes over the subtree: this one counts leaves with an ID other than -1, and the next
    // fills an array of that size with their IDs. Inner nodes and leaves without an ID are only
    // dropped from the tree.
    int cnt = 0;
    Enumeration<Pnode> en = aktNode.depthFirstEnumeration();
    while (en.hasMoreElements()) {
      Pnode n = en.nextElement();
      if (n.isLeaf() && n.toID() != -1)
        cnt++;
    }
    int forDelete[] = new int [cnt];
    en = aktNode.depthFirstEnumeration();
    int j=0;
    while (en.hasMoreElements()) {
      Pnode n = en.nextElement();
      if (n.isLeaf() && n.toID() != -1 && j < cnt) { // Zaehlen u Loeschen muessen gleich sein
        forDelete[j++] = n.toID();
      }
    }
    // The index is saved without the removed children before any data is deleted, and nothing is
    // deleted if that save failed; a delete that fails only leaves a record the index no longer
    // points to.
    aktNode.removeAllChildren();
    publish(new guiTask(SET_LABEL, "Speichere Index"));
    boolean indexSaved = saveTree();
    for (int i=0; indexSaved && i < cnt; i++) {
      publish(new guiTask(SET_LABEL, "Lösche " + forDelete[i]));
      try {
        transport.deleteData(forDelete[i]);
      } catch (WebError we) {
        serverError(we.toString()+"\nID "+forDelete[i]+" kann nicht gelöscht werden");
      }
    }
    // The tree view is refreshed whether or not the deletes ran.
    publish(new guiTask(UPDATE_UI, ""));
  }

  /**
   * Checks once a second and ends only when the thread is interrupted. It locks when a timestamp
   * is set, the PIN differs from "00000000", autoLockTime is above 0 and more than that many
   * seconds have passed; with 60, a lastAction 61000 ms old locks. Zeroing lastAction makes it
   * lock only once, until something sets a new timestamp.
   */
  private void run_lock() {
    while (true) {
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        break;
      }
      long now = System.currentTimeMillis();
      if (plGui.lastAction > 0) {
        if (plGui.settings.unlockPIN.equals("00000000") == false) {
          if (now - plGui.lastAction > 1000 * plGui.settings.autoLockTime) {     
            if (plGui.settings.autoLockTime > 0) {
              plGui.lastAction = 0;
              publish(new guiTask(LOCK, ""));
            }
          }
        }
      }
    }
  }

  private void charsetError() {
    publish(new guiTask(PRINT_MESSAGE, "Zeichnkonvertierungsproblem: System kenn nicht UTF8\nVerwende System-Default\n"));
  }

  /**
   * The match includes the quote, so "Code = '17'" does not satisfy the check for '7'. An expired
   * session clears the selected URL and refreshes the connection state, a code 17 conflict is
   * shown as a dialog, and any other message goes to the message area.
   */
  private void serverError(String msg) {
    if (msg.contains("Code = '7'")) {
      publish(new guiTask(PRINT_MESSAGE, "Fehler: Sitzung ist nicht mehr gültig (abgelaufen)"));
      plGui.transport.setSelectedURL(null); // force to login
      publish(new guiTask(SET_CONNECTION_STATE));

    } else if (msg.contains("Code = '" + DBSTOREEXPIRED + "'")) { // Meldung im Event-Thread
      SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(plGui.frame,
          "Die Daten wurden in einer anderen Sitzung geändert!\nBitte laden Sie die Daten erneut und führen \n" + "die Änderung danach nochmals aus.", "Achtung",
          JOptionPane.INFORMATION_MESSAGE));
    } else {
      publish(new guiTask(PRINT_MESSAGE, "Server Fehler:\n" + msg + "\n"));
    }
  }
}
