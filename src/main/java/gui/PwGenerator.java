/*
 * Shows a Swing dialog that builds random passwords from six character groups. Each group is set
 * to must, can or no, and a slider sets the length from 0 to 40. The constructor reads the saved
 * length and group choices from user preferences, lays out the controls and registers this object
 * as listener on every button and the slider. Each event updates the matching field, stores it in
 * the preferences and refills the output field from genZufall. genZufall draws each character with
 * SecureRandom from the pooled groups, then calls addMust per must group, which uses the shared
 * mustPos bit set so groups do not overwrite each other's characters.
 */
package gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.SecureRandom;
import java.util.BitSet;
import java.util.Random;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PwGenerator implements ActionListener, ChangeListener {

	JDialog pwDialog;
	PlGui plGui;
	JTextField pwOutput;
	JLabel lenOutput;
	int pwLenNum;
	/**
	 * Node for this class's package; it holds PWLEN and the WANT... keys that the constructor
	 * reads and the event handlers write, so choices carry over to the next dialog.
	 */
	Preferences userPrefs;

	/**
	 * Three levels per character group, stored as these ints in the preferences: MUST forces at
	 * least one character of the group, CAN only adds the group to the pool, NO keeps it out of
	 * the pool.
	 */
	final static int MUST = 1;
	final static int CAN = 2;
	final static int NO = 3;

	/**
	 * Each holds MUST, CAN or NO for one group; genZufall reads all six on every generation.
	 */
	private int wantNum;
	private int wantSmall;
	private int wantCaps;
	private int wantSpecial;
	private int wantUml;
	private int wantDangerous;

	// Stellen, an denen eine Muss-Gruppe schon ihr Zeichen hat; addMust ersetzt dort nichts
	private BitSet mustPos = new BitSet();

	// Parameter: Aufrufendes PlGui
	public PwGenerator(PlGui plGui) {

		this.plGui = plGui;
		userPrefs = Preferences.userNodeForPackage(this.getClass());	// Gespeicherte Einstellungen lesen
		pwLenNum = userPrefs.getInt("PWLEN",10);
		// Without stored values, digits, small letters, capitals and special characters may
		// appear, while umlauts and look-alike characters stay out.
		wantNum = userPrefs.getInt("WANTNUM", CAN);
		wantSmall = userPrefs.getInt("WANTSMALL", CAN);
		wantCaps = userPrefs.getInt("WANTCAPS", CAN);
		wantSpecial = userPrefs.getInt("WANTSPECIAL", CAN);
		wantUml = userPrefs.getInt("WANTUML", NO);
		wantDangerous = userPrefs.getInt("WANTDANGEROUS", NO);

		JPanel pan = new JPanel();
		pan.setLayout(null);

		pwDialog = new JDialog();

		pwDialog.setTitle("Passwort generieren");
		pwDialog.setSize(400, 400);
		pwDialog.setLocationRelativeTo(plGui.frame);
		// Closing through the window frame disposes the dialog, while the Fertig button only hides
		// it.
		pwDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		JLabel pwLabel		= new JLabel("Zufallspasswort");
		pwLabel.setBounds(20, 20, 160, 20);

		pwOutput			= new JTextField("");
		pwOutput.setBounds(20, 44, 360, 20);

		JLabel numbersLabel		= new JLabel("Ziffern 012..");
		JLabel smallLabel		= new JLabel("Klein   abc...");
		JLabel capsLabel		= new JLabel("Groß    ABC..");
		JLabel specialLabel		= new JLabel("Sonder  +!-...");
		JLabel umlLabel			= new JLabel("Umlaut  äöß...");
		JLabel dangLabel		= new JLabel("Ähnlich 0Ool1iI");

		JLabel mussLabel		= new JLabel("muss");
		JLabel kannLabel		= new JLabel("kann");
		JLabel neinLabel		= new JLabel("nein");

		mussLabel.setBounds(160, 80, 50, 20);
		kannLabel.setBounds(210, 80, 50, 20);
		neinLabel.setBounds(260, 80, 50, 20);

		JRadioButton numbersButtonA = new JRadioButton(""); // muss
		JRadioButton numbersButtonB = new JRadioButton("");	// kann
		JRadioButton numbersButtonC = new JRadioButton("");	// nein

		// The suffix A, B or C of each command is what actionPerformed maps to MUST, CAN and NO,
		// matching the muss, kann and nein columns.
		numbersButtonA.setActionCommand("numA");
		numbersButtonB.setActionCommand("numB");
		numbersButtonC.setActionCommand("numC");

		// Vorbelegung mit Wert aus den Merkern: 
		if(wantNum == MUST) 				{numbersButtonA.setSelected(true);}
		else if(wantNum == CAN ) 			{numbersButtonB.setSelected(true);}
		else if(wantNum == NO ) 			{numbersButtonC.setSelected(true);}

		// A stored value other than 1, 2 or 3 leaves all three buttons of a row unselected until
		// the user clicks one; the group then allows only one selection.
		ButtonGroup numbersGroup = new ButtonGroup();

		numbersGroup.add(numbersButtonA);
		numbersGroup.add(numbersButtonB);
		numbersGroup.add(numbersButtonC);

		numbersLabel.setBounds(	 20, 110, 100, 20);
		numbersButtonA.setBounds(170, 110,  20, 20);
		numbersButtonB.setBounds(220, 110,  20, 20);
		numbersButtonC.setBounds(270, 110,  20, 20);

		JRadioButton smallButtonA = new JRadioButton("");
		JRadioButton smallButtonB = new JRadioButton("");
		JRadioButton smallButtonC = new JRadioButton("");

		smallButtonA.setActionCommand("smallA");
		smallButtonB.setActionCommand("smallB");
		smallButtonC.setActionCommand("smallC");

		// Vorbelegung mit Wert aus den Merkern: 
		if(wantSmall == MUST) 				{smallButtonA.setSelected(true);}
		else if(wantSmall == CAN) 			{smallButtonB.setSelected(true);}
		else if(wantSmall == NO) 			{smallButtonC.setSelected(true);}

		ButtonGroup smallGroup = new ButtonGroup();

		smallGroup.add(smallButtonA);
		smallGroup.add(smallButtonB);
		smallGroup.add(smallButtonC);

		smallLabel.setBounds(20, 	130, 120, 20);
		smallButtonA.setBounds(170, 130,  20, 20);
		smallButtonB.setBounds(220, 130,  20, 20);
		smallButtonC.setBounds(270, 130,  20, 20);

		JRadioButton capsButtonA = new JRadioButton("");
		JRadioButton capsButtonB = new JRadioButton("");
		JRadioButton capsButtonC = new JRadioButton("");

		capsButtonA.setActionCommand("capsA");
		capsButtonB.setActionCommand("capsB");
		capsButtonC.setActionCommand("capsC");

		if(wantCaps == MUST) 				{capsButtonA.setSelected(true);}
		else if(wantCaps == CAN) 			{capsButtonB.setSelected(true);}
		else if(wantCaps == NO) 			{capsButtonC.setSelected(true);}

		ButtonGroup capsGroup = new ButtonGroup();

		capsGroup.add(capsButtonA);
		capsGroup.add(capsButtonB);
		capsGroup.add(capsButtonC);

		capsLabel.setBounds(20, 	150, 120, 20);
		capsButtonA.setBounds(170, 	150,  20, 20);
		capsButtonB.setBounds(220, 	150,  20, 20);
		capsButtonC.setBounds(270, 	150,  20, 20);

		JRadioButton specialButtonA = new JRadioButton("");
		JRadioButton specialButtonB = new JRadioButton("");
		JRadioButton specialButtonC = new JRadioButton("");

		specialButtonA.setActionCommand("specialA");
		specialButtonB.setActionCommand("specialB");
		specialButtonC.setActionCommand("specialC");

		if(wantSpecial == MUST) 			{specialButtonA.setSelected(true);}
		else if(wantSpecial == CAN) 		{specialButtonB.setSelected(true);}
		else if(wantSpecial == NO) 			{specialButtonC.setSelected(true);}

		ButtonGroup specialGroup = new ButtonGroup();

		specialGroup.add(specialButtonA);
		specialGroup.add(specialButtonB);
		specialGroup.add(specialButtonC);

		specialLabel.setBounds(20, 	170, 120, 20);
		specialButtonA.setBounds(170,170,  20, 20);
		specialButtonB.setBounds(220,170,  20, 20);
		specialButtonC.setBounds(270,170,  20, 20);

		JRadioButton umlButtonA = new JRadioButton("");
		JRadioButton umlButtonB = new JRadioButton("");
		JRadioButton umlButtonC = new JRadioButton("");

		umlButtonA.setActionCommand("umlA");
		umlButtonB.setActionCommand("umlB");
		umlButtonC.setActionCommand("umlC");

		if(wantUml == MUST)	 				{umlButtonA.setSelected(true);}
		else if(wantUml == CAN) 			{umlButtonB.setSelected(true);}
		else if(wantUml == NO) 				{umlButtonC.setSelected(true);}

		ButtonGroup umlGroup = new ButtonGroup();

		umlGroup.add(umlButtonA);
		umlGroup.add(umlButtonB);
		umlGroup.add(umlButtonC);

		umlLabel.setBounds(20, 190, 120, 20);
		umlButtonA.setBounds(170, 190,  20, 20);
		umlButtonB.setBounds(220, 190,  20, 20);
		umlButtonC.setBounds(270, 190,  20, 20);

		JRadioButton dangButtonA = new JRadioButton("");
		JRadioButton dangButtonB = new JRadioButton("");
		JRadioButton dangButtonC = new JRadioButton("");

		dangButtonA.setActionCommand("dangA");
		dangButtonB.setActionCommand("dangB");
		dangButtonC.setActionCommand("dangC");

		if(wantDangerous == MUST)		 	{dangButtonA.setSelected(true);}
		else if(wantDangerous == CAN)		{dangButtonB.setSelected(true);}
		else if(wantDangerous == NO)		{dangButtonC.setSelected(true);}

		ButtonGroup dangGroup = new ButtonGroup();

		dangGroup.add(dangButtonA);
		dangGroup.add(dangButtonB);
		dangGroup.add(dangButtonC);

		dangLabel.setBounds(20, 210, 120, 20);
		dangButtonA.setBounds(170, 210,  20, 20);
		dangButtonB.setBounds(220, 210,  20, 20);
		dangButtonC.setBounds(270, 210,  20, 20);

		JButton genButton	= new JButton("Erzeugen");
		JButton doneButton	= new JButton("Fertig");

		genButton.setActionCommand("gen");
		doneButton.setActionCommand("done");

		// Pressing Enter in the dialog triggers Erzeugen.
		pwDialog.getRootPane().setDefaultButton(genButton);

		genButton.setBounds(	 50, 340, 120, 20);
		pwDialog.add(genButton);
		doneButton.setBounds(	230, 340, 120, 20);
		pwDialog.add(doneButton);

		// Range 0 to 40, starting at the stored length; at 0 genZufall returns an empty string.
		JSlider pwLenSlider = new JSlider(JSlider.HORIZONTAL, 0, 40, pwLenNum);
		pwLenSlider.addChangeListener(this);
		pwLenSlider.setMajorTickSpacing(10);
		pwLenSlider.setMinorTickSpacing(1);
		pwLenSlider.setPaintTicks(true);
		pwLenSlider.setPaintLabels(true);
		pwLenSlider.setBounds(20, 260, 360, 60);

		JLabel lenLabel = new JLabel("Länge");
		lenLabel.setBounds(20, 240, 60, 20);
		lenOutput = new JLabel();
		lenOutput.setText(Integer.toString(pwLenNum));
		lenOutput.setBounds(140, 240, 20, 20);

		pwDialog.add(pwLenSlider);

		pwDialog.add(pwLabel);
		pwDialog.add(pwOutput);
		pwDialog.add(pwLenSlider);
		pwDialog.add(lenLabel);
		pwDialog.add(lenOutput);
		pwDialog.add(mussLabel);
		pwDialog.add(kannLabel);
		pwDialog.add(neinLabel);
		pwDialog.add(numbersLabel);
		pwDialog.add(smallLabel);
		pwDialog.add(capsLabel);
		pwDialog.add(specialLabel);
		pwDialog.add(umlLabel);
		pwDialog.add(dangLabel);
		pwDialog.add(numbersButtonA);
		pwDialog.add(numbersButtonB);
		pwDialog.add(numbersButtonC);
		pwDialog.add(smallButtonA);
		pwDialog.add(smallButtonB);
		pwDialog.add(smallButtonC);
		pwDialog.add(capsButtonA);
		pwDialog.add(capsButtonB);
		pwDialog.add(capsButtonC);
		pwDialog.add(specialButtonA);
		pwDialog.add(specialButtonB);
		pwDialog.add(specialButtonC);
		pwDialog.add(umlButtonA);
		pwDialog.add(umlButtonB);
		pwDialog.add(umlButtonC);
		pwDialog.add(dangButtonA);
		pwDialog.add(dangButtonB);
		pwDialog.add(dangButtonC);

		genButton.addActionListener(this);
		doneButton.addActionListener(this);
		pwLenSlider.addChangeListener(this);

		numbersButtonA.addActionListener(this);
		numbersButtonB.addActionListener(this);
		numbersButtonC.addActionListener(this);
		smallButtonA.addActionListener(this);
		smallButtonB.addActionListener(this);
		smallButtonC.addActionListener(this);
		capsButtonA.addActionListener(this);
		capsButtonB.addActionListener(this);
		capsButtonC.addActionListener(this);
		specialButtonA.addActionListener(this);
		specialButtonB.addActionListener(this);
		specialButtonC.addActionListener(this);
		umlButtonA.addActionListener(this);
		umlButtonB.addActionListener(this);
		umlButtonC.addActionListener(this);
		dangButtonA.addActionListener(this);
		dangButtonB.addActionListener(this);
		dangButtonC.addActionListener(this);

		pwDialog.add(pan);
		// The dialog is created modeless, so the constructor returns at once and all later input
		// arrives as events on the event thread.
		pwDialog.setVisible(true);
	}

	@Override
	// Reaktion auf Aktionen im pwDialog
	public void actionPerformed(ActionEvent e) {

		// Every event stores the current time in plGui.lastAction.
		plGui.lastAction = System.currentTimeMillis();
		// ------------------------------------------------------------------ Button "Erzeugen"
		if(e.getActionCommand().equals("gen")) {
			// Nothing to do here: like every other command, gen falls through to the last line of
			// this method, which sets a new password.
			;
		}

		// ------------------------------------------------------------------ Button "Fertig"
		if(e.getActionCommand().equals("done")) {
			// This only hides the dialog; the last line still runs and writes a new password into
			// the hidden field.
			pwDialog.setVisible(false);
		}

		// ------------------------------------------------------------------ RadioButtons
		if(e.getActionCommand().equals("numA"))			{wantNum = MUST; userPrefs.putInt("WANTNUM", MUST);}
		if(e.getActionCommand().equals("numB"))			{wantNum = CAN;  userPrefs.putInt("WANTNUM", CAN);}
		if(e.getActionCommand().equals("numC"))			{wantNum = NO;   userPrefs.putInt("WANTNUM", NO);}

		// The keys match those read in the constructor, so a radio choice is the preset the next
		// time the dialog opens.
		if(e.getActionCommand().equals("smallA"))		{wantSmall = MUST; userPrefs.putInt("WANTSMALL", MUST);}
		if(e.getActionCommand().equals("smallB"))		{wantSmall = CAN; userPrefs.putInt("WANTSMALL", CAN);}
		if(e.getActionCommand().equals("smallC"))		{wantSmall = NO; userPrefs.putInt("WANTSMALL", NO);}

		if(e.getActionCommand().equals("capsA"))		{wantCaps = MUST; userPrefs.putInt("WANTCAPS", MUST);}
		if(e.getActionCommand().equals("capsB"))		{wantCaps = CAN; userPrefs.putInt("WANTCAPS", CAN);}
		if(e.getActionCommand().equals("capsC"))		{wantCaps = NO; userPrefs.putInt("WANTCAPS", NO);}

		if(e.getActionCommand().equals("specialA"))		{wantSpecial = MUST; userPrefs.putInt("WANTSPECIAL", MUST);}
		if(e.getActionCommand().equals("specialB"))		{wantSpecial = CAN; userPrefs.putInt("WANTSPECIAL", CAN);}
		if(e.getActionCommand().equals("specialC"))		{wantSpecial = NO; userPrefs.putInt("WANTSPECIAL", NO);}

		if(e.getActionCommand().equals("umlA"))			{wantUml = MUST; userPrefs.putInt("WANTUML", MUST);}
		if(e.getActionCommand().equals("umlB"))			{wantUml = CAN; userPrefs.putInt("WANTUML", CAN);}
		if(e.getActionCommand().equals("umlC"))			{wantUml = NO; userPrefs.putInt("WANTUML", NO);}

		if(e.getActionCommand().equals("dangA"))		{wantDangerous = MUST; userPrefs.putInt("WANTDANGEROUS", MUST);}
		if(e.getActionCommand().equals("dangB"))		{wantDangerous = CAN; userPrefs.putInt("WANTDANGEROUS", CAN);}
		if(e.getActionCommand().equals("dangC"))		{wantDangerous = NO; userPrefs.putInt("WANTDANGEROUS", NO);}

		// Runs for every command and after the field update above, so a radio click at once yields
		// a password built with the new setting.
		pwOutput.setText(genZufall());
	}

	@Override
	public void stateChanged(ChangeEvent ce) {

		plGui.lastAction = System.currentTimeMillis();

		// Only the slider registers this listener, so the cast holds; the value is stored on every
		// change event, including each step while dragging.
		pwLenNum = ((JSlider) ce.getSource()).getValue();
		userPrefs.putInt("PWLEN", pwLenNum);
		lenOutput.setText(Integer.toString(pwLenNum)); // Zahl direkt neben dem Schieberegler

		pwOutput.setText(genZufall()); // Feld mit dem errechneten zufälligen Passwort
	}

	/**
	 * Builds a password of pwLenNum characters: a uniform draw from the pool of all groups not set
	 * to NO, then one addMust pass per MUST group in the fixed order digits, small, caps, special,
	 * umlauts, look-alikes.
	 */
	private String genZufall() {

		// Vorhandene Zeichen in den verschiedenen Klassen: 

		String charNum 			= "23456789";
		// The letter sets leave out i, l, o and I, O, and the digit set leaves out 0 and 1. Those
		// characters appear only in charDang, so they show up only when that group is not NO.
		String charSmall 		= "abcdefghjkmnpqrstuvwxyz";
		String charCaps 		= "ABCDEFGHJKLMNPQRSTUVWXYZ";
		String charSpecial		= "+-.,*#'_:;<>|?=)(/&%$!";
		String charUml 			= "äöüÄÖÜß";
		// The six sets share no character, which addMust relies on: a position already claimed for
		// one group never holds a character of another group.
		String charDang 		= "O0ol1iI";

		// Pool size with the default settings (four groups not NO): 8 + 23 + 24 + 22 = 77
		// characters.
		String zeichenvorrat =
				(wantNum 		== NO ? "" : charNum)
				+ (wantSmall 		== NO ? "" : charSmall)
				+ (wantCaps 		== NO ? "" : charCaps)
				+ (wantSpecial 		== NO ? "" : charSpecial)
				+ (wantUml 			== NO ? "" : charUml)
				+ (wantDangerous 	== NO ? "" : charDang);


				// Vorsichtsmaßnahme . . .
				if(zeichenvorrat.length() == 0) {
					// An empty pool would make nextInt(0) throw; with all groups set to NO there
					// is no MUST group either, so a length of 10 gives ten question marks.
					zeichenvorrat = "?";
				}

				Random r = new SecureRandom();
				StringBuffer sb = new StringBuffer();

				// Each position is drawn independently and uniformly, e.g. with the 77-character
				// default pool each character has chance 1 in 77.
				for(int i = 0; i < pwLenNum; i++) {
					sb.append(zeichenvorrat.charAt(r.nextInt(zeichenvorrat.length())));
				}

				// Gefuehl sagt, das sollte effektiver gehen . . .
				mustPos.clear();
				// mustPos was cleared just above so claims from the previous password do not block
				// positions; all addMust calls must follow that clear.
				if(wantNum == MUST) {
					// addMust edits the buffer in place and returns the same object, so this
					// assignment keeps sb pointing at one buffer throughout.
					sb = addMust(sb, charNum);
				}
				if(wantSmall == MUST) {
					sb = addMust(sb, charSmall);
				}
				if(wantCaps == MUST) {
					sb = addMust(sb, charCaps);
				}
				if(wantSpecial == MUST) {
					sb = addMust(sb, charSpecial);
				}
				if(wantUml == MUST) {
					sb = addMust(sb, charUml);
				}
				if(wantDangerous == MUST) {
					sb = addMust(sb, charDang);
				}
				return sb.toString();	
	}

	/**
	 * Addiert zur Laufzeit die Forderung des Users hinzu, dass bestimmte Zeichensätze "muss" vorhanden sein.
	 * In der bereits erstellten Zeichenkette wird genau ein Zeichen durch ein zufälliges ersetzt,
	 * nicht an einer Stelle, die schon eine andere Muss-Gruppe erfüllt (mustPos). 
	 * Es wird erkannt, wenn ein beliebiges Zeichen der zu erfüllenden Zeichengruppe bereits vorhanden ist
	 * Mehrere Zeichen aus der Gruppe | SMALL | CAPS | NUM | spec | .. | sind unnötig!
	 * 
	 * @param pw, char CSequence das noch fehlende Zeichen wird zufällig ersetzt!
	 * @param useChars, String: Zeichen, aus denen zufällig gewählt wird
	 * @return pw
	 */
	StringBuffer addMust(StringBuffer pw, String useChars) {

		// Scans left to right; the first position that already holds any character of the group
		// satisfies it, and the buffer is returned unchanged.
		for(int i = 0; i < pw.length(); i++) {
			// Wenn der useChars gefunden wurde, Abbruch und Return!
			if(useChars.indexOf(pw.charAt(i)) != -1) {
				// Claiming this position keeps later groups from replacing the character that
				// satisfies this group, e.g. for digits and "ab7xY" index 2 is claimed.
				mustPos.set(i);
				return pw;
			}
		}
		// Leeres Passwort: keine Stelle zum Ersetzen
		if(pw.length() == 0) {
			// Needed because nextInt(0) below would throw for a zero-length password.
			return pw;
		}
		Random r = new SecureRandom();

		// Welche Stelle soll ersetzt werden:
		int pos = r.nextInt(pw.length()); 
		// keine Stelle einer anderen Muss-Gruppe, solange es noch freie gibt
		while(mustPos.get(pos) && mustPos.cardinality() < pw.length())
			pos = r.nextInt(pw.length());
		// The loop above draws again while the position is claimed and free ones remain; once all
		// are claimed, e.g. length 2 with a third MUST group missing, the first draw is kept and
		// replaces an earlier group's character.
		mustPos.set(pos);

		// Aus welcher Stelle der "useChars" soll verwendet werden:
		int ucpos = r.nextInt(useChars.length()); 
		// Exactly one character is replaced, e.g. ucpos 3 in the digit set gives "5" written at
		// pos.
		pw.replace(pos, pos + 1, useChars.substring(ucpos, ucpos + 1));

		// The group now has at least one character at a claimed position, unless it had to take an
		// already claimed one.
		return pw;
	}
}
