/*
 * Shows a modal dialog that asks for a new password twice and, on Ok, sends it through
 * plGui.transport.changepw when both entries match. The constructor does not return until the
 * dialog is hidden, because a modal dialog's setVisible(true) blocks. While the dialog is open,
 * plGui.lastAction stays 0. It gets the current time only when the dialog closes after a
 * successful change or after Abbrechen.
 */
package gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import lorretia.error.WebError;

public class ChangePw implements ActionListener {
	JDialog changeDialog;
	JPasswordField pw1;
	JPasswordField pw2;
	PlGui plGui;

	ChangePw(PlGui plGui) {
		// lastAction stays 0 until the dialog is hidden, and a mismatch or failed change leaves it
		// at 0.
		plGui.lastAction = 0;
		this.plGui = plGui;
		JPanel pan = new JPanel();
		// With a null layout, every component is placed only by its setBounds call.
		pan.setLayout(null);
		changeDialog = new JDialog();
		changeDialog.setTitle("Kennwort ändern");
		changeDialog.setBounds(100, 100, 300, 200);
		changeDialog.setModal(true);
		JLabel text1 = new JLabel("Neues Kennwort");
		pw1 = new JPasswordField(30);
		JLabel text2 = new JLabel("Kennwort wiederholen");
		pw2 = new JPasswordField(30);
		JButton ok = new JButton("Ok");
		JButton cancel = new JButton("Abbrechen");

		text1.setBounds(20, 10, 200, 20);
		pan.add(text1);
		pw1.setBounds(20, 30, 260, 20);
		pan.add(pw1);
		text2.setBounds(20, 60, 200, 20);
		pan.add(text2);
		pw2.setBounds(20, 80, 260, 20);
		pan.add(pw2);
		ok.setBounds(25, 120, 120, 20);
		pan.add(ok);
		cancel.setBounds(155, 120, 120, 20);
		pan.add(cancel);
		
		ok.addActionListener(this);
		cancel.addActionListener(this);
		changeDialog.add(pan);
		// This call blocks until actionPerformed calls setVisible(false).
		changeDialog.setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The Ok and Abbrechen buttons share this listener, so any command other than "Ok" closes
		// the dialog.
		if (e.getActionCommand().equals("Ok")) {
			String p1 = new String(pw1.getPassword());
			String p2 = new String(pw2.getPassword());
			// A mismatch keeps the dialog open for another try. Two empty fields count as equal,
			// so an empty password is passed on to changepw.
			if (!(p1.equals(p2))) {
				System.out.println("Nicht gleich!");
				JOptionPane.showMessageDialog(changeDialog,
						"Kennwörter nicht gleich!", "Fehler",
						JOptionPane.ERROR_MESSAGE);
			} else {
				try {
					plGui.transport.changepw(p1);
				} catch (WebError we) {
					System.out.println("Böser Fehler: " + we.getMessage());
					we.printStackTrace();
					JOptionPane.showMessageDialog(changeDialog,
							"Kennwort nicht geändert: " + we.getMessage(), "Fehler",
							JOptionPane.ERROR_MESSAGE);
					// Returning here keeps the dialog open and leaves lastAction at 0.
					return;
				}
				System.out.println("Passwort geändert");
				JOptionPane.showMessageDialog(changeDialog, "Kennwort geändert");
				changeDialog.setVisible(false);
				plGui.lastAction = System.currentTimeMillis();
			}
		} else {
			changeDialog.setVisible(false);
			plGui.lastAction = System.currentTimeMillis();
		}

	}
}
