/*
 * Shows a modal PIN prompt centred on the given frame and records what the user typed in the
 * public password field. The constructor builds the dialog, then blocks in setVisible until the
 * dialog is disposed, so password already holds its final value when the constructor returns.
 * Pressing OK or Enter copies the field into password before closing. ESC or the window's close
 * button closes the dialog without copying, leaving password at its initial value.
 */
package gui;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.KeyStroke;

public class Unlock implements ActionListener
{
    private JPasswordField passwordField;
    private JDialog unlockDialog;

    /**
     * Only the OK action replaces this value, so callers can tell an aborted prompt by comparing
     * against it.
     */
    public String password = "KeineEingabe";

    Unlock(JFrame fatherFrame)
    {
        JButton unlockButton;
        JLabel label1;
        unlockDialog = new JDialog();

        passwordField = new JPasswordField("");
        label1 = new JLabel("Zum Entsperren, PIN eingeben");
        unlockButton = new JButton("OK");
        unlockButton.setActionCommand("doUnlock");
        unlockButton.addActionListener(this);

        // Positions are absolute pixel bounds because the content pane's layout is set to null
        // below.
        label1.setBounds(20, 20, 240, 20);
        passwordField.setBounds(250, 20, 100, 20);
        unlockButton.setBounds(160, 55, 60, 25);

        //Handler für ESC Taste definieren
        ActionListener escAction = new AbstractAction() {
            // Closes without reading the field, so password keeps its initial value.
            public void actionPerformed(ActionEvent e) {
                unlockDialog.dispose();
            }
        };

        //Main dialog window
        unlockDialog.setTitle("Sitzung gesperrt");
        unlockDialog.setIconImage(Toolkit.getDefaultToolkit().getImage(PlGui.class.getResource("/images/schloss_tt.gif")));
        unlockDialog.getContentPane().setLayout(null);
        unlockDialog.setSize(380, 140);
        unlockDialog.setLocationRelativeTo(fatherFrame);
        unlockDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        unlockDialog.getContentPane().add(passwordField);
        unlockDialog.getContentPane().add(unlockButton);
        unlockDialog.getContentPane().add(label1);
        unlockDialog.getRootPane().registerKeyboardAction(escAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Pressing Enter while the dialog has focus fires the OK button, which runs the same path
        // as a click.
        unlockDialog.getRootPane().setDefaultButton(unlockButton);
        passwordField.requestFocus();

        // setModal must come before setVisible, because a modal setVisible(true) blocks here until
        // dispose is called.
        unlockDialog.setModal(true);
        unlockDialog.setVisible(true);
    }

    public void actionPerformed(ActionEvent ev)
    {
        if(ev.getActionCommand().equals("doUnlock")) {
            // An empty field yields an empty string here, not the initial value.
            password = new String(passwordField.getPassword());
            unlockDialog.dispose();
        }
    }
}
