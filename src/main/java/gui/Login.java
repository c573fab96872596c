/*
 * Runs the login dialog. It loads proxy host, port and use flag from user preferences, applies
 * them to plGui.transport, and then starts a background connection check (TransportWorker
 * INIT_CONN) that gets the progress bar and the login button. On Login, the dialog waits for that
 * worker's result, and only when it is "true" are the credentials checked with transport.login.
 * Success sets up the main window state, hides this dialog and replaces tw with a LOCK_SESSION
 * worker. The proxy dialog edits the three proxy values, saves them, reapplies them and reruns the
 * connection check, so the field tw always holds the most recently started worker.
 */
package gui;

import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.ExecutionException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.TitledBorder;

import lorretia.error.WebError;

public class Login implements ActionListener {
	private JDialog login;
	private JPasswordField txtPW;
	private JTextField txtUser;
	private PlGui plGui;
	private JDialog proxy;
	private JTextField txtProxy;
	private JTextField txtPort;
	JButton cmdLogin, cmdClose, cmdProxy;
	Preferences userPrefs;
	JLabel lblProxy;
	JLabel lblUser;
	JLabel lblPW;
	JCheckBox proxyCheck;
	JProgressBar bar;
	String myProxy, myPort;
	Boolean useProxy;

	TransportWorker tw;

	Login(PlGui plgui) {
		plGui = plgui;
		// The look and feel is set before any component is created, so every component here uses
		// it. A failure is only printed, and the default look stays.
		try {
			UIManager
					.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException | InstantiationException
				| IllegalAccessException | UnsupportedLookAndFeelException e) {
			e.printStackTrace();
		}

		// Preferences are keyed by this class's package. On first use the defaults apply:
		// "noProxy", port "80" and no proxy.
		userPrefs = Preferences.userNodeForPackage(this.getClass());
		myProxy = userPrefs.get("proxy", "noProxy");
		myPort = userPrefs.get("port", "80");
		useProxy = userPrefs.getBoolean("useproxy", false);
		// The transport gets its proxy settings before ConnectionCheck starts the first worker.
		plgui.transport.setProxy(myProxy, myPort, useProxy);

		login = new JDialog();
		txtPW = new JPasswordField("");
		txtUser = new JTextField("");
		bar = new JProgressBar(0, 100);
		bar.setBounds(20, 300, 260, 20);
		bar.setStringPainted(true);
		bar.setString("");
		// login.add goes to the content pane, which gets a null layout below, so the bar keeps the
		// bounds set above.
		login.add(bar);
		login.setTitle("keysafe.example");
		login.getContentPane().setLayout(null);
		login.setSize(310, 360);
		login.setLocationRelativeTo(null);
		login.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		login.setIconImage(Toolkit.getDefaultToolkit().getImage(
				PlGui.class.getResource("/images/schloss_tt.gif")));

		lblUser = new JLabel("Benutzer:");
		lblUser.setBounds(20, 20, 160, 20);
		login.getContentPane().add(lblUser);
		txtUser.setBounds(20, 40, 260, 20);
		login.getContentPane().add(txtUser);
		lblPW = new JLabel("Kennwort:");
		lblPW.setBounds(20, 60, 160, 20);
		login.getContentPane().add(lblPW);
		txtPW.setBounds(20, 80, 260, 20);
		login.getContentPane().add(txtPW);

		cmdLogin = new JButton("Login");
		cmdLogin.setBounds(20, 120, 120, 20);
		cmdLogin.addActionListener(this);
		login.getContentPane().add(cmdLogin);
		// Login starts disabled, and cmdLogin is handed to the connection-check worker together
		// with the bar.
		cmdLogin.setEnabled(false);
		cmdClose = new JButton("Beenden");
		cmdClose.setBounds(160, 120, 120, 20);
		cmdClose.addActionListener(this);
		login.getContentPane().add(cmdClose);

		JPanel proxyPane = new JPanel();
		proxyPane.setLayout(null);
		proxyPane.setBounds(20, 180, 260, 100);
		TitledBorder leftBorder = BorderFactory
				.createTitledBorder("Proxy Einstellung");
		leftBorder.setTitleJustification(TitledBorder.LEFT);
		proxyPane.setBorder(leftBorder);

		// The label shows host:port only when the proxy is enabled; for example, host "p" and port
		// "8080" give "p:8080", and otherwise the label reads "direct".
		lblProxy = new JLabel(useProxy ? myProxy + ":" + myPort : "direct");
		lblProxy.setBounds(20, 20, 250, 20);
		proxyPane.add(lblProxy);
		cmdProxy = new JButton("Ändern");
		cmdProxy.setBounds(20, 60, 120, 20);
		cmdProxy.addActionListener(this);
		proxyPane.add(cmdProxy);
		login.add(proxyPane);

		// Pressing Enter in the dialog triggers Login.
		login.getRootPane().setDefaultButton(cmdLogin);
		login.setVisible(true);

		ConnectionCheck();
	}

	/**
	 * Starts a TransportWorker with command INIT_CONN, given bar and cmdLogin. Login later reads its
	 * result through tw.get().
	 */
	private void ConnectionCheck() {
		// Each call replaces tw, so after Set Proxy a Login click waits on the newest check, not
		// the first one.
		tw = new TransportWorker(TransportWorker.INIT_CONN, plGui, null, null, bar, cmdLogin);
		tw.execute();
	}

	/**
	 * Builds a new proxy dialog on every call, prefilled with the current myProxy, myPort and
	 * useProxy. Closing the window does nothing, so only Set Proxy or Abbrechen hides it.
	 */
	private void GetProxy() {
		proxy = new JDialog();
		txtProxy = new JTextField("");
		txtPort = new JTextField("");
		proxy.getContentPane().setLayout(null);
		proxy.setBounds(150, 150, 300, 220);
		proxy.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		// This local label hides the field lblProxy, which remains the main dialog's label that
		// Set Proxy updates.
		JLabel lblProxy = new JLabel("Proxy:");
		lblProxy.setBounds(20, 20, 160, 20);
		proxy.getContentPane().add(lblProxy);
		txtProxy.setBounds(20, 40, 260, 20);
		txtProxy.setText(myProxy);
		proxy.getContentPane().add(txtProxy);

		JLabel lblPort = new JLabel("Port:");
		lblPort.setBounds(20, 60, 160, 20);
		proxy.getContentPane().add(lblPort);
		txtPort.setBounds(20, 80, 260, 20);
		txtPort.setText(myPort);
		proxy.getContentPane().add(txtPort);
		proxyCheck = new JCheckBox("Proxy verwenden", useProxy);
		proxyCheck.setBounds(20, 110, 260, 20);
		proxy.getContentPane().add(proxyCheck);

		JButton cmdSetProxy = new JButton("Set Proxy");
		cmdSetProxy.setBounds(20, 150, 120, 20);
		cmdSetProxy.addActionListener(this);
		proxy.getContentPane().add(cmdSetProxy);
		JButton cmdCancel = new JButton("Abbrechen");
		cmdCancel.setBounds(160, 150, 120, 20);
		cmdCancel.addActionListener(this);
		proxy.getContentPane().add(cmdCancel);

		proxy.setVisible(true);
	}

	private void setParamProxy(String proxyHost, String proxyPort,
			Boolean useProxySetting) {

		// The values are written only to preferences, so they take effect in this session only
		// through the separate transport.setProxy call.
		userPrefs.put("proxy", proxyHost); // stored in user preferences
		userPrefs.put("port", proxyPort);
		userPrefs.putBoolean("useproxy", useProxySetting);
	}

	/**
	 * Turns the char array into a String and returns false when transport.login returns false or
	 * throws WebError. On success it appends the last login time to messageArea, plus the last
	 * failed login and the failure count when that count is above 0.
	 */
	private boolean PwCorrect(String User, char[] pw) {
		try {
			String pws = new String(pw);
			if (plGui.transport.login(User, pws) == false)
				return false;
		} catch (WebError e) {
			System.out.println("Böser Fehler: " + e.getMessage());
			e.printStackTrace();
			return false;
		}
		
		plGui.messageArea.append("Letzte Anmeldung: "
				+ plGui.transport.getLastLogin() + "\n");
		if (plGui.transport.getFailCnt() > 0) {
			plGui.messageArea.append("Letzte fehlgeschlagene Anmeldung: "
					+ plGui.transport.getLastFail() + "\n");
			plGui.messageArea.append("Anzahl Fehlversuche: "
					+ plGui.transport.getFailCnt() + "\n");
		}

		return true;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Commands are matched by button text, so renaming a button changes its command.
		// "Abbrechen" and "Set Proxy" come only from the proxy dialog.
		if (e.getActionCommand().equals("Beenden")) {
			System.exit(0);
		} else if (e.getActionCommand().equals("Login")) {
			try {
				// tw.get() blocks the event thread until the current worker finishes, and the
				// login goes ahead only when its result equals "true".
				if (tw.get().equals("true")) {
					if (PwCorrect(txtUser.getText(), txtPW.getPassword())) {
						// The tree and settings are initialized before the main frame is shown and
						// this dialog is hidden.
						plGui.initializePbaum();
						plGui.settings.initialize();
						plGui.frame.setVisible(true);
						plGui.lastAction = System.currentTimeMillis();
						plGui.userName = txtUser.getText();
						plGui.updateConnectionStatus();
						login.setVisible(false);
						// After login, tw is replaced by a worker with command LOCK_SESSION, so a later
						// tw.get() waits on that worker instead.
						tw = new TransportWorker(TransportWorker.LOCK_SESSION, plGui, null, null, null,
								null);
						tw.execute();
					} else {
						JOptionPane.showMessageDialog(login,
								"Falsche Eingabe");
					}
				} else {
					JOptionPane.showMessageDialog(login,
							"Verbindung zum Server nicht ok");
					bar.setString("Verbindung fehlgeschlagen");
				}
			} catch (HeadlessException e1) {
				JOptionPane.showMessageDialog(login,
						"Verbindung zum Server unterbrochen (1)");
			} catch (InterruptedException e1) {
				JOptionPane.showMessageDialog(login,
						"Verbindung zum Server unterbrochen (2)");
			} catch (ExecutionException e1) {
				JOptionPane.showMessageDialog(login,
						"Verbindung zum Server unterbrochen (3)");
			}
		} else if (e.getActionCommand().equals("Ändern")) {
			GetProxy();
		} else if (e.getActionCommand().equals("Abbrechen")) {
			// Abbrechen hides the proxy dialog without applying or saving anything.
			proxy.setVisible(false);
		} else if (e.getActionCommand().equals("Set Proxy")) {
			// The port stays as the raw text from the field and is not checked. The new values go
			// to the transport and preferences before the label update and the fresh connection
			// check.
			myProxy = txtProxy.getText();
			myPort = txtPort.getText();
			useProxy = proxyCheck.isSelected();
			plGui.transport.setProxy(myProxy, myPort, useProxy);
			setParamProxy(myProxy, myPort, useProxy);
			lblProxy.setText(useProxy ? myProxy + ":" + myPort : "direct");
			ConnectionCheck();
			proxy.setVisible(false);
		}

	}
}
