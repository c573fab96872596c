/*
 * Loads, edits and stores the GUI's lock, auto-logout and font settings. initialize reads two
 * server stores through plGui.transport: one holds the unlock PIN, lock time and failure limit,
 * and the other holds the session expiry. It fills the fields with those values or with defaults.
 * change builds a modal tabbed dialog from the fields, and actionPerformed handles its buttons: it
 * writes a changed record back through storeSettings, changes the password on the server, or saves
 * the font into local preferences. TransportWorker's auto-lock loop reads unlockPIN and
 * autoLockTime from this object.
 */
package gui;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.charset.StandardCharsets;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import lorretia.error.WebError;

public class Settings implements ActionListener {
  // dialog variables
  JDialog changeDialog;
  /**
   * Owner whose transport, message area, frame and lastAction timestamp the methods here use.
   */
  PlGui plGui;
  JPasswordField pw;
  JDialog settingsDialog;
  /**
   * Dialog inputs; change creates them anew on each call, so actionPerformed reads the ones from
   * the dialog opened last.
   */
  JTextField lockTimeField;
  JPasswordField unlockPinField;
  JTextField maxFailField;
  JTextField expireField;
  JPasswordField newPasswordField;
  JPasswordField repeatPasswordField;

  /**
   * Current values; TransportWorker.run_lock reads unlockPIN and autoLockTime (in seconds) every
   * second to decide whether to lock.
   */
  String unlockPIN;
  int autoLockTime;
  int maxUnlockFail;
  /**
   * Kept in hours here but stored on the server in whole seconds.
   */
  float sessionExpireHours;

  /**
   * Font preview; it is created once and placed again in each new dialog, so it keeps its text and
   * last font between openings.
   */
  JTextField testField = new JTextField();
  JComboBox<String> fontBox;

  /**
   * Selectors for storeSettings: PARAM_LOCK writes the lock record, and any other value writes the
   * expiry record.
   */
  private static final int PARAM_LOCK = 1;
  private static final int PARAM_EXPIRES = 2;

  /**
   * Set by initialize, which must therefore run before a font is saved.
   */
  Preferences preferences;

  /**
   * Only keeps the owner; no settings are loaded until initialize is called.
   */
  Settings(PlGui plGui) {
    this.plGui = plGui;
  }

  public void initialize() {
    preferences = Preferences.systemNodeForPackage(Settings.class);

    // Defaults that stay in place when the store cannot be read or lacks a key.
    unlockPIN = "00000000";
    autoLockTime = 0;
    maxUnlockFail = 3;

    boolean firstCall;
    byte data[];
    // A WebError while reading is treated as a first start: the defaults are kept, and nothing is
    // written back until the user saves.
    try {
      firstCall = false;
      // 101: Speicher-ID der Sperr-Einstellungen
      data = plGui.transport.getData(plGui.STOREID_PARMCRYPT);
    } catch (WebError we) {
      plGui.messageArea.append("Initialisiere Einstellungen\n");
      firstCall = true;
      data = null;
    }

    if (firstCall == false) {
      String s = new String(data, StandardCharsets.UTF_8);
      String lines[] = s.split("\n");
      for (String line : lines) {
        String tok[] = line.split("\u22b3");
        try {
          switch (tok[0]) {
          case "UNLOCKPIN":
            unlockPIN = tok[1];
            break;
          case "AUTOLOCKTIME":
            autoLockTime = Integer.parseInt(tok[1]);
            break;
          case "MAXUNLOCKFAIL":
            maxUnlockFail = Integer.parseInt(tok[1]);
            break;
          }
        } catch (NumberFormatException e) {
          System.out.println("Falsches Format1: " + line);
          plGui.messageArea.append("Settings: Falsches Format 1");
          continue;
        } catch (ArrayIndexOutOfBoundsException e) {
          System.out.println("Falsches Format2: " + line);
          plGui.messageArea.append("Settings: Falsches Format 2");
          continue;
        }
        // Runs after every line that parses, so once a record is loaded the lock time is at least
        // 10 seconds, even if it stored 0 or had no such key; only the first-start default stays
        // at 0.
        if (autoLockTime < 10)
          autoLockTime = 10;
      }
    }

      // Default of 12 hours, kept when the second store is unreadable or holds no valid entry.
      sessionExpireHours = 12;

      try {
        firstCall = false;
        // The expiry lives in a separate store from the lock record.
        data = plGui.transport.getData(plGui.transport.getSTOREID_PARMNOCRYPT());
      } catch (WebError we) {
        plGui.messageArea.append("Initialisiere Einstellungen (2)\n");
        firstCall = true;
        data = null;
      }

      if (firstCall == false) {
        String s = new String(data, StandardCharsets.UTF_8);
        String lines[] = s.split("\n");
        for (String line : lines) {
          String tok[] = line.split("\u22b3");
          try {
            if (tok[0].equals("SESSIONEXPIRES")) {
              // The stored value is in seconds and is turned into hours, e.g. 43200 gives 12.0 and
              // 5400 gives 1.5.
              sessionExpireHours = Integer.parseInt(tok[1]);
              sessionExpireHours /= 3600.0f;
            }
          } catch (NumberFormatException e) {
            System.out.println("Falsches Format3: " + s);
            plGui.messageArea.append("Settings: Falsches Format 3");
            continue;
          } catch (ArrayIndexOutOfBoundsException e) {
            System.out.println("Falsches Format4: " + s);
            plGui.messageArea.append("Settings: Falsches Format 4");
            continue;
          }
          // Floor of 0.1 hours, i.e. six minutes, applied after each parsed line just as the
          // lock-time floor is.
          if (sessionExpireHours < .1)
            sessionExpireHours = 0.1f;
        }
      }

  }

  /**
   * Serialises one of the two records in the same key-separator-value line format that initialize
   * parses, and writes it to the store initialize reads it from. A failure is shown in the message
   * area and in a dialog, while the in-memory values keep their new state.
   */
  private void storeSettings(int what) {

    String s;
    if (what == PARAM_LOCK) {
      s = "UNLOCKPIN\u22b3" + unlockPIN + "\nAUTOLOCKTIME\u22b3" + autoLockTime + "\nMAXUNLOCKFAIL\u22b3" + maxUnlockFail + "\n";
    } else {
      // Hours go back to whole seconds with the fraction truncated: 1.5 becomes 5400 and 2.25
      // becomes 8100.
      s = "SESSIONEXPIRES\u22b3" + (int) (sessionExpireHours * 3600) + "\n";
    }
    byte[] bytedata = s.getBytes(StandardCharsets.UTF_8);
    try {
      plGui.transport.storeData((what == PARAM_LOCK) ? plGui.STOREID_PARMCRYPT : plGui.transport.getSTOREID_PARMNOCRYPT(), bytedata, 0);
    } catch (WebError we) {
      plGui.messageArea.append("Fehler beim speichern der Einstellungen: " + we.toString());
      JOptionPane.showMessageDialog(settingsDialog, "Fehler beim Speichern der Einstllungen: " + we.toString());

    }
  }

  /**
   * Builds a new dialog from the current field values on each call and, because the dialog is
   * modal, does not return until it is closed.
   */
  public void change() {

    // Zero stops the auto-lock loop while the dialog is open; closing it, by a button or the window
    // control, sets a fresh timestamp.
    plGui.lastAction=0;
    settingsDialog = new JDialog();
    settingsDialog.setLocationRelativeTo(plGui.frame);
    settingsDialog.setTitle("Einstellungen");
    settingsDialog.setSize(400, 340);
    settingsDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    settingsDialog.setModal(true);

    JPanel panelLock = new JPanel();
    // None of the four panels uses a layout manager, so each component is placed by its setBounds
    // call.
    panelLock.setLayout(null);
    JPanel panelPasswd = new JPanel();
    panelPasswd.setLayout(null);
    JPanel panelExpire = new JPanel();
    panelExpire.setLayout(null);
    JPanel panelInterface = new JPanel();
    panelInterface.setLayout(null);

    // panelInterface
    String[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();

    JLabel fontLabel = new JLabel("Font");
    fontBox = new JComboBox<String>(fonts);
    JButton saveButton = new JButton("Speichern");
    fontLabel.setBounds(20, 20, 160, 20);
    fontBox.setBounds(50, 20, 160, 20);
    testField.setBounds(20, 44, settingsDialog.getWidth() - 60, 20);
    saveButton.setBounds(20, 240, 160, 20);

    testField.setText("The quick brown fox jumps over the lazy dog.");
    fontBox.setActionCommand("switchfont");
    // Each selection change shows the sample text in a plain 14-point font of the chosen family.
    fontBox.addItemListener(e -> {
      testField.setFont(Font.getFont((String) fontBox.getSelectedItem()));
      testField.setFont(new Font((String) fontBox.getSelectedItem(), Font.PLAIN, 14));
    });
    // Its command "savefont" stores the chosen font for the next start.
    saveButton.setActionCommand("savefont");
    saveButton.addActionListener(this);

    panelInterface.add(fontLabel);
    panelInterface.add(fontBox);
    panelInterface.add(testField);
    panelInterface.add(saveButton);

    // panelLock
    JLabel l1 = new JLabel("Sperren nach Sek.");
    JLabel l2 = new JLabel("PIN zum entsperren");
    JLabel l3 = new JLabel("Max.Fehlversuche");

    // The inputs start with the values initialize loaded, or with the values saved last.
    lockTimeField = new JTextField(Integer.toString(autoLockTime));
    unlockPinField = new JPasswordField(unlockPIN);
    maxFailField = new JTextField(Integer.toString(maxUnlockFail));
    JButton okLock = new JButton("Speichern");
    JButton cancelLock = new JButton("Abbrechen");
    okLock.setActionCommand("okLock");
    // The three cancel buttons share the command "cancel", which actionPerformed handles in its
    // final branch.
    cancelLock.setActionCommand("cancel");

    l1.setBounds(20, 20, 160, 20);
    panelLock.add(l1);
    l2.setBounds(20, 44, 160, 20);
    panelLock.add(l2);
    l3.setBounds(20, 68, 160, 20);
    panelLock.add(l3);
    lockTimeField.setBounds(200, 20, 180, 20);
    panelLock.add(lockTimeField);
    unlockPinField.setBounds(200, 44, 180, 20);
    panelLock.add(unlockPinField);
    maxFailField.setBounds(200, 68, 180, 20);
    panelLock.add(maxFailField);

    okLock.setBounds(50, 240, 120, 20);
    panelLock.add(okLock);
    cancelLock.setBounds(230, 240, 120, 20);
    panelLock.add(cancelLock);

    okLock.addActionListener(this);
    cancelLock.addActionListener(this);

    // panelExpire
    JLabel l4 = new JLabel("Auto-Logout");
    JLabel l5 = new JLabel("(Stunden)");
    // Shown in hours, e.g. 12.0 for the default.
    expireField = new JTextField(Float.toString(sessionExpireHours));

    JButton okExpire = new JButton("Speichern");
    JButton cancelExpire = new JButton("Abbrechen");
    okExpire.setActionCommand("okExpire");
    cancelExpire.setActionCommand("cancel");

    l4.setBounds(20, 20, 160, 20);
    l5.setBounds(20, 40, 160, 20);

    panelExpire.add(l4);
    panelExpire.add(l5);
    expireField.setBounds(200, 20, 180, 20);
    panelExpire.add(expireField);

    okExpire.setBounds(50, 240, 120, 20);
    panelExpire.add(okExpire);
    cancelExpire.setBounds(230, 240, 120, 20);
    panelExpire.add(cancelExpire);

    okExpire.addActionListener(this);
    cancelExpire.addActionListener(this);

    // panelPasswd
    JLabel text1 = new JLabel("Neues Kennwort");
    // Both password fields start empty each time the dialog opens.
    newPasswordField = new JPasswordField(30);
    JLabel text2 = new JLabel("Kennwort wiederholen");
    repeatPasswordField = new JPasswordField(30);

    JButton okPasswd = new JButton("Ändern");
    JButton cancelPasswd = new JButton("Abbrechen");
    okPasswd.setActionCommand("okPasswd");
    cancelPasswd.setActionCommand("cancel");

    text1.setBounds(20, 10, 200, 20);
    panelPasswd.add(text1);
    newPasswordField.setBounds(20, 30, 260, 20);
    panelPasswd.add(newPasswordField);

    text2.setBounds(20, 60, 200, 20);
    panelPasswd.add(text2);

    repeatPasswordField.setBounds(20, 80, 260, 20);
    panelPasswd.add(repeatPasswordField);

    okPasswd.setBounds(50, 240, 120, 20);
    panelPasswd.add(okPasswd);
    cancelPasswd.setBounds(230, 240, 120, 20);
    panelPasswd.add(cancelPasswd);

    okPasswd.addActionListener(this);
    cancelPasswd.addActionListener(this);

    JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
    tabbedPane.addTab("Sperren", panelLock);
    tabbedPane.addTab("AutoLogout", panelExpire);
    tabbedPane.addTab("Passwort ändern", panelPasswd);
    tabbedPane.addTab("Interface", panelInterface);
    settingsDialog.add(tabbedPane);

    settingsDialog.setVisible(true);
    plGui.lastAction = System.currentTimeMillis(); // der Dialog ist modal: hier ist er geschlossen
  }

  // Kennwort und lock-Settings
  @Override
  public void actionPerformed(ActionEvent e) {
    // Dispatches on the button's action command. The save and change branches close the dialog and
    // set a fresh lastAction only on success, so after bad input the dialog stays open for
    // correction.
    if (e.getActionCommand().equals("okLock")) {
      try {
        // Values are taken as typed, with no range check; the 10-second floor is applied only when
        // initialize reads them back.
        autoLockTime = Integer.parseInt(lockTimeField.getText());
        maxUnlockFail = Integer.parseInt(maxFailField.getText());

      } catch (NumberFormatException ne) {
        JOptionPane.showMessageDialog(settingsDialog, "Falsches Format: Zeit in Sekunden, und  Anzahl als Zahl.");
        return;
      }
      // A PIN left at "00000000" keeps run_lock in TransportWorker from ever locking.
      unlockPIN = new String(unlockPinField.getPassword());
      maxUnlockFail = Integer.parseInt(maxFailField.getText());
      storeSettings(PARAM_LOCK);
      settingsDialog.dispose();
      plGui.lastAction = System.currentTimeMillis();
    } else if (e.getActionCommand().equals("savefont")) {
      // Only the preference is written; the dialog stays open.
      preferences.put("font", (String) fontBox.getSelectedItem());
    }

    // Expire setting
    else if (e.getActionCommand().equals("okExpire")) {
      try {
        // Fractions are accepted after trimming, e.g. " 1.5 " gives 1.5 hours, which is stored as
        // 5400 seconds.
        sessionExpireHours = Float.parseFloat(expireField.getText().trim());
      } catch (NumberFormatException ne) {
        JOptionPane.showMessageDialog(settingsDialog, "Falsches Format: Zeit in Stunden angeben");
        return;
      }
      storeSettings(PARAM_EXPIRES);
      settingsDialog.dispose();
      plGui.lastAction = System.currentTimeMillis();
    }
    // Kennworte gleich?
    else if (e.getActionCommand().equals("okPasswd")) {
      // Two empty fields count as equal and are passed to changepw like any other value.
      String p1 = new String(newPasswordField.getPassword());
      String p2 = new String(repeatPasswordField.getPassword());

      // On a mismatch only a message is shown, and the dialog stays open.
      if (p1.equals(p2) == false) {
        System.out.println("Nicht gleich!");
        JOptionPane.showMessageDialog(settingsDialog, "Kennwörter nicht gleich!", "Fehler", 0);
      } else {

        try {

          // On a WebError the message is shown and the method returns, so the dialog stays open.
          plGui.transport.changepw(p1);

        } catch (WebError we) {
          System.out.println("Böser Fehler: " + we.getMessage());
          we.printStackTrace();
          JOptionPane.showMessageDialog(settingsDialog, "Kennwort nicht geändert: " + we.getMessage(), "Fehler", 0);
          return;
        }
        System.out.println("Passwort geändert");

        JOptionPane.showMessageDialog(settingsDialog, "Kennwort geändert");
        settingsDialog.dispose();
        plGui.lastAction = System.currentTimeMillis();

      }
    }

    // Cancel
    else {
      // Reached only by the cancel buttons, because every other command set on a button has its
      // own branch.
      plGui.lastAction = System.currentTimeMillis();
      settingsDialog.dispose();
    }

  }

}
