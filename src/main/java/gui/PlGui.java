package gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.concurrent.ExecutionException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import lorretia.LorreTia;
import lorretia.error.WebError;

public class PlGui implements TreeSelectionListener, TreeModelListener,
ActionListener, WindowListener, FocusListener, DocumentListener, MouseListener,
TreeWillExpandListener {

  // aktuelle Versionsnummer und letzte Änderung
  private static final String plVersion = "Version Beta 0.8\n41.9.2018\n";
  private static final Color MARKING_COLOR = Color.cyan;

  public JTree pbaum; // der angezeigte Pbaum, also die Verzeichnisstruktur
  public Pnode wurzel; // die Wurzel des Baums
  public Pnode muell; // der "Müll"-Knoten unter der Wurzel
  public JFrame frame; // das Hauptfenster
  private JSplitPane splitPane;
  public JTextArea textFeld; // hier erscheint der Inhalt der Datei im rechten
                             // Panel

  private JLabel pathLabel;

  private JTextField fileSearchInput; // hier wird der Text der Dateisuche eingegeben

  private JTextField searchInput; // hier wird der Search-Text eingegeben

  private JPanel fileSearchPanel;

  private JButton fileSearchButton; // startet die Dateisuche

  private JScrollPane scrollPaneBaum; // Scrollpane für den TreeView

  private JScrollPane scrollPaneText; // Scrollpanel für die Textarea
  private boolean textHasChanged; // wurde der Text geändert ?
  private boolean textGotFocus; // hat das Text-Feld das Focus
  private Pnode currentNode; // der gerade im Textfeld angezeigt Knoten

  private JPanel menuPanel; // Panel für die obere Menüleiste mit Buttons
                            // für PW-Generator, Einstellungen, Sperre und Logoff
  private JPanel messagePane; // unteres Panel für die MessageTextArea
  public JTextArea messageArea; // eine TextArea auf der die Kommunikation am
                                // Server angezeigts wird
  public JLabel busyLabel; // zum Anzeigen der jeweiligen Arbeiten am Server z.B.
                           // SICHERN

  private JLabel plLogo; // Label für Logo-Graphik, die beim Klicken die
                         // Version anzeigt
  private JLabel lockedIn; // Label zur Anzeige des Verbindungstatus über den
                           // Transport-Layer

  private JButton toggleWrap; // on/off-Button für automatischen
                              // Zeilenumbruch

  public TransportWorker tw; // für Hintergrundaktivitäten wie Upload/Download

  public Settings settings; // Einstellungen

  public long lastAction; // Zeit der letzten Aktion - für Lockscreen genutzt

  public Boolean isLocked; // Bildschirmsperre aktiv ?

  private int unLockFailCnt; // Anzahl der fehlversuche
  public String userName; // der Loginname
  private boolean wasSearchAction = false; // ob zuletzt die Dateisuche
                                           // den Knoten ausgewählt hat
  public LorreTia transport; // Verbindungen für eine gleiche Sitzung

  public final int STOREID_TREE = 100;
  public final int STOREID_PARMCRYPT = 101;
  private String oldSearch = "";
  Preferences preferences;
  private int fileSearchIndex = -1;
  private String font = "monospaced";
  private int fontSize = 13;

  /**
   * Launch the application.
   */
  public static void main(String[] args) {
    // Starten über die AWT-EventQueue
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        try {
          PlGui window = new PlGui();
          new Login(window);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Create the application. - nur das Anlegen von Hilfsobjekte
   * initializeWindow() schaut dann nach der Zeichenorgie
   */
  public PlGui() {
    transport = new LorreTia(); // Anlegen des Transports = Webkommunikation für die
                              // gesamte Sitzung
    settings = new Settings(this); // Einlesen der Einstellungen in diesem Objekt
                                   // mit name settings
    currentNode = null;
    isLocked = false;

    // get old Font
    preferences = Preferences.systemNodeForPackage(Settings.class);
    // The default "monospaced" is used only when no font is stored under this system node.
    font = preferences.get("font", "monospaced");
    System.out.println("recieved " + preferences.get("font", "monospaced"));

    // alles zusammenklicken und starten
    initializeWindow();
  }

  /**
   * Initialize the frame.
   */
  private void initializeWindow() {
    // Status-Icons des Trees laden
    UIManager.put("Tree.expandedIcon", MyRender.createImageIcon("/images/treeMinus.gif"));
    UIManager.put("Tree.collapsedIcon", MyRender.createImageIcon("/images/treePlus.gif"));
    UIManager.put("Tree.closedIcon", MyRender.createImageIcon("/images/dirclose.gif"));
    UIManager.put("Tree.openIcon", MyRender.createImageIcon("/images/diropen.gif"));
    UIManager.put("Tree.leafIcon", MyRender.createImageIcon("/images/page_obj.gif"));
    UIManager.put("Button.defaultButtonFollowsFocus", Boolean.TRUE);

    Preferences userPrefs = Preferences.userNodeForPackage(getClass());
    // Stored window size, divider and font size from the last logoff; the numbers are the defaults
    // on first start.
    final int width = userPrefs.getInt("framewidth", 601);
    final int height = userPrefs.getInt("frameheight", 499);
    final int dividerloc = userPrefs.getInt("dividerloc", 200);
    fontSize = userPrefs.getInt("fontsize", 13);



    frame = new JFrame();
    frame.setSize(width, height);

    // Fenster mittig anzeigen
    frame.setLocationRelativeTo(null);

    frame.getContentPane().setLayout(new BorderLayout(0, 0));
    frame.setTitle("noteSafe.example");
    frame.addWindowListener(this);
    frame.setGlassPane(new LockScreen());

    // Programm-Icon laden
    frame.setIconImage(Toolkit.getDefaultToolkit().getImage(PlGui.class.getResource("/images/schloss_tt.gif")));

    // - Splitter zwischen Tree und Textpanel - alles was mit "links" bezeichnet ist
    // ist im SplitPane links, alles "rechts" steht rechts
    splitPane = new JSplitPane();
    splitPane.setDividerSize(5);
    splitPane.setDividerLocation(dividerloc);

    // - Scrollpanels für Tree und Textfeld
    scrollPaneBaum = new JScrollPane();
    scrollPaneText = new JScrollPane();

    // - Linke Seite: Eine Panel zur aufname der Buttons, der Suchfunktion und den
    // Tree
    JPanel linksContainer = new JPanel(new BorderLayout(0, 5));

    // - Rechte Seite
    JPanel rechtsContainer = new JPanel(new BorderLayout(0, 5));

    // jetzt wird das ganze Rechte Panel betrachtet d.h. die Textarea in derer die
    // Datei angezeigt wird

    // Die Textarea selbst
    textFeld = new JTextArea();
    textFeld.setFont(new Font(font, Font.PLAIN, fontSize));

    System.out.println("Font is: " + (font));

    // Hilfsvariablen zur Statusabfrage - werden von den Listenern bearbeitet
    textFeld.addFocusListener(this);
    textFeld.getDocument().addDocumentListener(this);
    textHasChanged = false;

    // define file search ( works like file explorer)
    fileSearchPanel = new JPanel();

    fileSearchInput = new JTextField();
    fileSearchButton = new JButton(">");

    fileSearchInput.addActionListener(e -> {
      updateLastAction();
      searchFile(fileSearchInput.getText());
    });
    fileSearchButton.addActionListener(e -> {
      updateLastAction();
      searchFile(fileSearchInput.getText());
    });

    fileSearchInput.addFocusListener(new FocusListener() {

      @Override
      public void focusGained(FocusEvent e) {
        fileSearchInput.selectAll();
      }

      @Override
      public void focusLost(FocusEvent e) {}
    });




    // Suchfunktion für innerhalb der Textarea
    // Aufbau des Panel für die Suchfunktion

    JPanel searchPane = new JPanel();

    pathLabel = new JLabel("");

    searchInput = new JTextField();
    JButton searchButton = new JButton(">");
    JButton searchbackButton = new JButton("<");

    searchInput.addActionListener(e -> {
      updateLastAction();
      searchElement(searchInput.getText(), "+");
    });
    searchButton.addActionListener(e -> {
      updateLastAction();
      searchElement(searchInput.getText(), "+");
    });
    searchbackButton.addActionListener(e -> {
      updateLastAction();
      searchElement(searchInput.getText(), "-");
    });
    // Highlight all occurrences of the searched word
    searchInput.getDocument().addDocumentListener(new DocumentListener() {

      @Override
      public void insertUpdate(DocumentEvent e) {
        highlightAll(searchInput.getText());

      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        highlightAll(searchInput.getText());
      }

      @Override
      public void changedUpdate(DocumentEvent e) {}
    });

    // Schrift vergrößern/verkleinern
    JButton fontBigger = new JButton("+");
    JButton fontSmaller = new JButton("-");
    fontBigger.addActionListener(e -> {
      updateLastAction();
      // No lower or upper bound: repeated "-" clicks can make the size zero or negative.
      textFeld.setFont(new Font(font, Font.PLAIN, ++fontSize));
    });

    fontSmaller.addActionListener(e -> {
      updateLastAction();
      textFeld.setFont(new Font(font, Font.PLAIN, --fontSize));
    });

    // Aufbau des Panels, das die Buttons unter dem Textfeld enthält
    JPanel controlPane = new JPanel();
    controlPane.setLayout(new GridLayout(1, 2));
    JButton saveButton = new JButton("Speichern");
    JButton reloadData = new JButton("Neu laden");
    JButton reloadTree = new JButton("Neu laden");
    toggleWrap = new JButton("Umbruch ein");

    reloadData.addActionListener(e -> {
      updateLastAction();
      zeigeInhalt(currentNode);
    });
    saveButton.addActionListener(e -> {
      updateLastAction();
      saveText(currentNode);
    });

    reloadTree.addActionListener(e -> {
      updateLastAction();
      initializePbaum();
    });
    toggleWrap.addActionListener(e -> {
      updateLastAction();
      toggleWrap();
    });

    // MenuPanel
    menuPanel = new JPanel(new BorderLayout());

    // Panel mit Buttons - ansonsten nicht notwendig
    JPanel buttonPanel = new JPanel();


    JButton pwgenButton = new JButton();
    JButton settingsButton = new JButton();
    JButton lockButton = new JButton();
    JButton logoutButton = new JButton();

    // Icons für Buttons laden
    pwgenButton.setIcon(MyRender.createImageIcon("/images/bt_pwgen.gif"));
    settingsButton.setIcon(MyRender.createImageIcon("/images/bt_settings.gif"));
    lockButton.setIcon(MyRender.createImageIcon("/images/bt_lockscreen.gif"));
    logoutButton.setIcon(MyRender.createImageIcon("/images/bt_logoff.gif"));

    pwgenButton.setBounds(0, 0, 16, 16);
    settingsButton.setBounds(20, 0, 16, 16);
    lockButton.setBounds(40, 0, 16, 16);
    logoutButton.setBounds(60, 0, 16, 16);

    // Buttons zusammenrühren
    buttonPanel.add(pwgenButton);
    buttonPanel.add(settingsButton);
    buttonPanel.add(lockButton);
    buttonPanel.add(logoutButton);

    // Buttons einheitlich: Hintergrundlos
    pwgenButton.setContentAreaFilled(false);
    settingsButton.setContentAreaFilled(false);
    lockButton.setContentAreaFilled(false);
    logoutButton.setContentAreaFilled(false);

    // Tooltip Hilfen für die Buttons
    pwgenButton.setToolTipText("Kennwörter generieren");
    settingsButton.setToolTipText("Einstellungen");
    lockButton.setToolTipText("Sitzung sperren");
    logoutButton.setToolTipText("Abmelden");

    // Clicker. als lambdas
    pwgenButton.addActionListener(e -> {
      updateLastAction();
      new PwGenerator(this);
    });
    settingsButton.addActionListener(e -> {
      updateLastAction();
      settings.change();
    });
    lockButton.addActionListener(e -> {
      updateLastAction();
      lockScreen();
    });
    logoutButton.addActionListener(e -> {
      updateLastAction();
      Beenden();
    });

    menuPanel.add(buttonPanel, BorderLayout.EAST);

    // Logo
    plLogo = new JLabel(MyRender.createImageIcon("/images/bt_logo.gif"));
    plLogo.addMouseListener(this);

    menuPanel.add(plLogo, BorderLayout.WEST);

    // Aufbau des Bottom-Panels für die Meldungstexte
    messagePane = new JPanel();
    messagePane.setLayout(new BorderLayout(0, 0));

    // Label mit dem Anzeig der Verbindung
    lockedIn = new JLabel(MyRender.createImageIcon("/images/ecl_locked.gif"));
    lockedIn.setMinimumSize(new Dimension(40, 20));
    lockedIn.setPreferredSize(new Dimension(40, 20));
    updateConnectionStatus();
    messagePane.add(lockedIn, BorderLayout.WEST);

    // TextArea für Servernachrichten
    messageArea = new JTextArea();
    messageArea.setRows(3);
    JScrollPane messageScrollPane = new JScrollPane();
    messagePane.add(messageScrollPane, BorderLayout.CENTER);
    messageScrollPane.setViewportView(messageArea);

    // Label für momentan laufende Server-Transaktionen
    busyLabel = new JLabel();
    busyLabel.setPreferredSize(new Dimension(140, 20));
    busyLabel.setMinimumSize(new Dimension(140, 20));
    messagePane.add(busyLabel, BorderLayout.EAST);

    // Jetzt wird alles im frame zusammengeklickt
    frame.getContentPane().add(splitPane, BorderLayout.CENTER);
    frame.getContentPane().add(messagePane, BorderLayout.SOUTH);
    frame.getContentPane().add(menuPanel, BorderLayout.NORTH);

    controlPane.add(saveButton);
    controlPane.add(reloadData);
    controlPane.add(toggleWrap);

    searchPane.setLayout(new GridBagLayout());
    fileSearchPanel.setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.fill = GridBagConstraints.BOTH;
    c.insets = new Insets(0, 5, 0, 5);
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.gridx = 0;
    searchPane.add(pathLabel, c);
    c.insets = new Insets(0, 0, 0, 0);
    c.weightx = 0.4;
    c.weighty = 1.0;
    c.gridx = 1;
    searchPane.add(searchInput, c);
    c.weightx = 0.0;
    c.weighty = 0.0;
    c.gridx = 3;
    searchPane.add(searchButton, c);
    c.weightx = 0.0;
    c.weighty = 0.0;
    c.gridx = 2;
    searchPane.add(searchbackButton, c);
    c.weightx = 0.0;
    c.weighty = 0.0;
    c.gridx = 4;
    searchPane.add(fontSmaller, c);
    c.weightx = 0.0;
    c.weighty = 0.0;
    c.gridx = 5;
    searchPane.add(fontBigger, c);

    c.weightx = 0.4;
    c.weighty = 0.0;
    c.gridx = 1;
    fileSearchPanel.add(fileSearchInput, c);
    c.weightx = 0.0;
    c.weighty = 0.0;
    c.gridx = 2;
    fileSearchPanel.add(fileSearchButton, c);

    // Jetzt wird alles im splitPane zusammengeklickt
    splitPane.setLeftComponent(linksContainer); // Linkes Panel für den
                                                // darunterliegenden Tree
    splitPane.setRightComponent(rechtsContainer); // Rechtes Panel

    linksContainer.add(scrollPaneBaum, BorderLayout.CENTER);
    linksContainer.add(reloadTree, BorderLayout.PAGE_END);

    linksContainer.add(fileSearchPanel, BorderLayout.NORTH);
    rechtsContainer.add(searchPane, BorderLayout.PAGE_START);
    rechtsContainer.add(scrollPaneText, BorderLayout.CENTER);
    rechtsContainer.add(controlPane, BorderLayout.PAGE_END);

    // Panel für Textarea
    scrollPaneText.setViewportView(textFeld);


    ActionListener searchAction = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        searchInput.requestFocusInWindow();
        searchInput.setText("");
      }
    };

    ActionListener saveAction = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        saveText(currentNode);
      }
    };
    // Strg+F springt in die Suche, Strg+S speichert
    frame.getRootPane().registerKeyboardAction(searchAction, KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
    frame.getRootPane().registerKeyboardAction(saveAction, KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
  }

  // Inaktivität messen
  private void updateLastAction() {
    lastAction = System.currentTimeMillis();
  }

  // Zeilenumbruch ein/ausschalten
  private void toggleWrap() {
    boolean wrapState = textFeld.getLineWrap();

    textFeld.setLineWrap(!wrapState);
    textFeld.setWrapStyleWord(!wrapState);
    toggleWrap.setText("Umbruch " + (wrapState ? "ein" : "aus"));
  }

  // Ruft Pnode(=Index) vom Server ab und schreibt ihn in den pbaum
  public void initializePbaum() {
    readTree();
    DefaultTreeModel treeModel = new DefaultTreeModel(wurzel);
    treeModel.addTreeModelListener(this);
    pbaum = new JTree(treeModel);
    pbaum.setAutoscrolls(true);
    pbaum.setEditable(true);
    pbaum.setCellRenderer(new MyRender());

    pbaum.setDragEnabled(true);
    pbaum.setDropMode(DropMode.USE_SELECTION);
    pbaum.addTreeWillExpandListener(this);
    scrollPaneBaum.setViewportView(pbaum);
    pbaum.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    pbaum.addTreeSelectionListener(this);


    // Mausklick rechte Maustaste vereinheitlichen
    pbaum.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        myMouseClicked(e);
      }
    });
    // Drag and Drop erledigt Pdrop
    Pdrop dropAdapter = new Pdrop(this);
    pbaum.setDropTarget(new DropTarget(pbaum, DnDConstants.ACTION_MOVE, dropAdapter));
    pbaum.addMouseListener(new MouseListener() {


      @Override
      public void mouseClicked(MouseEvent e) {
        fileSearchInput.setText("");

      }

      @Override
      public void mousePressed(MouseEvent e) {}

      @Override
      public void mouseReleased(MouseEvent e) {}

      @Override
      public void mouseEntered(MouseEvent e) {}

      @Override
      public void mouseExited(MouseEvent e) {}
    });
  }

  // Hilfsfunktion: liest eine Datei komplett als String ein
  public static String readFile(String file) {
    try {
      BufferedReader reader = new BufferedReader(new FileReader(file));
      String line = null;
      StringBuilder stringBuilder = new StringBuilder();
      String ls = System.getProperty("line.separator");
      while ((line = reader.readLine()) != null) {
        stringBuilder.append(line);
        stringBuilder.append(ls);
      }
      reader.close();
      return stringBuilder.toString();
    } catch (IOException e) {
      return "";
    }
  }

  /*
   * readTree() holt den Pbaum-Index vom Server und wandelt ihn in einen JTree mit Pnodes um
   */

  private void readTree() {
    String s;

    tw = new TransportWorker(TransportWorker.GET_TREE, this, null, null, null, null); // Index lesen
    tw.execute();

    try {
      // get() blocks the event thread until the index is loaded, because the tree is built from it
      // right after.
      s = tw.get();
    } catch (InterruptedException e) {
      messageArea.append("Fehler: Index lesen unterbrochen");
      return;
    } catch (ExecutionException e) {
      messageArea.append("Fehler: Index lesen abgebrochen");
      return;
    }
    if (s.startsWith("INITIAL")) {
      messageArea.append("Initiale Anmeldung\nLeerer Index wird aufgebaut\n");
      // Each line holds fields split by the ⊳ sign: root and recycle bin ("Papierkorb") as the two
      // starting entries for a new index.
      s = "0\u22b3root\u22b32\u22b3-1\n1\u22b3Papierkorb\u22b33\u22b3-1";
    }

    Pnode.String2Pbaum(s, this);
  }

  // Nach jeder Aktion, die den Index verändert wird er als Worker im Hintergrund
  // gesichert
  public void saveTree() {
    // Only one worker is held in tw at a time; the running one is awaited first so its result is
    // not lost by overwriting it.
    waitWorker(); // warte auf evtl. noch laufende Worker

    tw = new TransportWorker(TransportWorker.SAVE_TREE, this, null, null, null, null); // Index sichern
    tw.execute();
  }

  // sichert den Inhalt des Knotens im Hintergrund
  private void saveText(Pnode aktNode) {
    if (aktNode != null) {
      tw = new TransportWorker(TransportWorker.SAVE_DATA, this, null, aktNode, null, null); // Element sichern
      tw.execute();
      // The flag is reset as soon as the job starts, not when it succeeds; a failed upload leaves
      // no unsaved marker.
      textHasChanged = false;
    }
  }

  /*
   * zeigeInhalt(node) macht den PBaum-Knoten im Textfeld sichtbar. Falls der Text des vorher ausgewählten Knotens geändert wurde, wird dessen Inhalt gesichert.
   */
  private void zeigeInhalt(Pnode node) {
    // Nur die Blätter des Baums werden angezeigt bzw. bearbeitet
    if ((node != null) && node.isLeaf()) {
      // wenn der Text bearbeitet wurde, den alten Knoten sichern und den neuen laden
      if (textHasChanged) {
        // SAVE_AND_GET_DATA gets both nodes, the new node to open and the changed current node, so
        // unsaved text is kept when switching nodes.
        tw = new TransportWorker(TransportWorker.SAVE_AND_GET_DATA, this, node, currentNode, null, null);
        tw.execute();
      } else {
        // A leaf with ID -1 is an empty folder; it has no content to fetch, so only the path is
        // shown.
        if (node.toID() == -1) {// if a folder was clicked
          // Textfeld leeren und Verzeichnis im Path-Label anzeigen
          textFeld.setText("");
          updatePath(node);
        } else {
          // den geklickten Knoten öffnen
          tw = new TransportWorker(TransportWorker.GET_DATA, this, node, null, null, null);
          tw.execute();

        }

      }
      // Merken, daß der Inhalt noch nicht verändert wurde
      textHasChanged = false;
      textFeld.setFont(new Font(font, Font.PLAIN, fontSize));
    } else {


      // Alte Inhalte loeschen und stattdessen ... (node ist null, solange nichts ausgewählt ist)
      if (node != null && node.isRoot()) {
        // geänderten Text sichern und das Ende des Workers abwarten
        if (textHasChanged) {
          saveText(currentNode);
          // The save must finish before the field is cleared, since the worker reads the text of
          // currentNode.
          waitWorker();
        }

        textFeld.setText("");
        updatePath(node);
      }
      textFeld.setFont(new Font(font, Font.PLAIN, fontSize));

    }


  }

  // if from the file-search-function called, select the path-element which is
  // matching the search-value
  void updatePath(Pnode node) {
    String path = "";
    boolean first = true;
    // The first path element is the root and is left out, so a node root/Ordner/Datei shows as
    // "/Ordner/Datei".
    for (TreeNode tn : node.getPath()) {
      if (!first) {
        path += "/" + tn.toString();
      }
      first = false;
    }
    // Search inside the Pathlabel, if a file search was realised before or not
    String searchText = fileSearchInput.getText().toLowerCase();
    if (!searchText.equals("") && wasSearchAction) {

      // lastIndexOf marks the deepest occurrence, normally the file name itself; e.g. "/a/notes"
      // with "not" gives start=3, end=6.
      int start = path.toLowerCase().lastIndexOf(searchText);
      int end = start + searchText.length();

      pathLabel.setText("<html>" + path.substring(0, start) + "<span bgcolor=\"yellow\">" + path.substring(start, end) + "</span>" + path.substring(end) + "</html>");
      wasSearchAction = false;

    } else {

      pathLabel.setText(path);
    }

    // Every path display makes this node current, so later save and reload buttons act on it.
    currentNode = node; // save as current node

  }



  private void waitWorker() {
    if ((tw == null) || tw.isDone()) {
      return;
    }
    try {
      tw.get();
    } catch (InterruptedException e) {
      messageArea.append("Fehler: Serverkommunikation abgebrochen");
    } catch (ExecutionException e) {
      messageArea.append("Fehler: Serverkommunikation fehlgeschlagen");
    }
  }

  private void Beenden() {
    if (textHasChanged)// falls noch ungespeicherte Änderungen
      saveText(currentNode); // vor Ende sichern
    waitWorker(); // Sichern abwarten, sonst läuft das Logout in derselben Sitzung mit
    try {
      messageArea.append("Abmelden");
      transport.logoff();
    } catch (WebError we) {
      System.err.println("Fehler beim logout: " + we.getMessage());
    }

    Preferences userPrefs = Preferences.userNodeForPackage(getClass());

    // Fenstergröße, Schrift und Teiler sichern
    userPrefs.putInt("framewidth", frame.getWidth());
    userPrefs.putInt("frameheight", frame.getHeight());
    userPrefs.putInt("fontsize", fontSize);
    userPrefs.putInt("dividerloc", splitPane.getDividerLocation());
    // fontsize is stored twice; the second put has no further effect.
    userPrefs.putInt("fontsize", fontSize);
    System.exit(0);
  }

  /*
   * updateConnectionStatus() baut die Anzeige über den Verbindungsstatus neu auf.
   */

  void updateConnectionStatus() {
    String msg;
    if (transport.getConnectedUrl() != null) {
      msg = "<html>Benutzer: " + userName + "<br>Verbunden mit: " + transport.getConnectedUrl() + "<br>Verbindung abgesichert</html>";
      lockedIn.setIcon(MyRender.createImageIcon("/images/ecl_locked.gif"));
    } else {
      msg = "Nicht verbunden.";
      lockedIn.setIcon(MyRender.createImageIcon("/images/ecl_locked_not.gif"));
    }
    lockedIn.setToolTipText(msg);
  }

  /*
   * tnc ist der Sortiervergleich - Im Baum stehen Verzeichnisse vor Datein, der Papierkorb zuerst
   */
  public static Comparator tnc = new Comparator() {
    public int compare(Object ao, Object bo) {
      Pnode a = (Pnode) ao;
      Pnode b = (Pnode) bo;
      // Folders come before leaves; among folders "Papierkorb" comes first; the rest sort by name
      // ignoring case.
      if (a.isLeaf() && !b.isLeaf())
        return 1;
      if (!a.isLeaf() && b.isLeaf())
        return -1;
      String sa = a.toString();
      String sb = b.toString();
      if (sa.equals("Papierkorb"))
        return -1;
      if (sb.equals("Papierkorb"))
        return 1;
      return sa.compareToIgnoreCase(sb);
    }
  };
  /*
   * Sortiert die Kinder eines Knotens nach tnc
   */


  void sortTree(Pnode p) {
    int n = p.getChildCount();
    Pnode a;
    Pnode b;
    int i;
    int j;
    int min;

    /*
     * Sortieren mit Selectionsort
     */
    for (i = 0; i < (n - 1); i++) {
      min = i;
      for (j = i + 1; j < n; j++)
        if (tnc.compare(p.getChildAt(min), p.getChildAt(j)) > 0)
          min = j;
      if (i != min) {
        a = (Pnode) p.getChildAt(i);
        b = (Pnode) p.getChildAt(min);
        p.insert(b, i);
        p.insert(a, min);
      }
    }
    // updateUI redraws the whole tree after the children were rearranged behind the model's back.
    pbaum.updateUI();
  }

  // overlay to lock the window

  void lockScreen() {
    // The eight-zero PIN counts as not set; locking is refused until a real PIN is configured.
    if (settings.unlockPIN.equals("00000000")) {
      JOptionPane.showMessageDialog(frame, "Bitte konfigurieren sie zuerst die PIN zum Entsperren");
    } else {
      // lastAction = 0 marks the session as idle at once for the lock check.
      lastAction = 0;
      frame.getGlassPane().setVisible(true);
      isLocked = true;
      // The listener is added at the first lock only, so one click opens one unlock dialog.
      if (frame.getGlassPane().getMouseListeners().length == 0)
        frame.getGlassPane().addMouseListener(new MouseAdapter() {
          public void mouseClicked(MouseEvent e) {
            myUnlockClicked(e);
          }
        });
    }
  }

  private void unlockScreen() {
    String pw;
    boolean pwok = false;
    unLockFailCnt = 0;
    Unlock unlock;
    // The dialog repeats until the PIN matches; "KeineEingabe" means the dialog was cancelled and
    // the screen stays locked.
    while (!pwok) {
      unlock = new Unlock(frame);
      pw = unlock.password;
      if (pw.equals(settings.unlockPIN)) {
        frame.getGlassPane().setVisible(false);
        pwok = true;
      } else {
        if (pw.equals("KeineEingabe")) {
          return;
        } else {
          unLockFailCnt++;
          // After more than maxUnlockFail wrong entries the session is logged off and the program
          // ends with status 1.
          if (unLockFailCnt > settings.maxUnlockFail) {
            JOptionPane.showMessageDialog(frame, "Zuviele Fehlversuche" + "\nLogout\n");
            try {
              transport.logoff();
            } catch (WebError we) {
            }
            System.exit(1);
          } else {
            JOptionPane.showMessageDialog(frame, "Falsche Eingabe");
          }
        }
      }
    }
    updateLastAction();
    isLocked = false;
  }

  /**
   * User actions are ignored while a worker runs, so that the tree and text do not change under a
   * running upload or download.
   */
  private boolean actionAllowed() {
    return tw == null || tw.isDone();
  }

  /*
   * --- Mausereignisse verarbeiten
   */

  /*
   * Klick auf den Sperrbildschirm: Entsperren anbieten
   */
  protected void myUnlockClicked(MouseEvent e) {
    if (isLocked) {
      unlockScreen();
    }
  }

  protected void myMouseClicked(MouseEvent e) {
    updateLastAction();

    // Mouseclicked läuft nur nach Abschluß der Worker
    if (!actionAllowed()) {
      return;
    }

    if (e.getButton() == MouseEvent.BUTTON3) // nur wenn rechte Maustaste gedrückt
      // ist
    {
      TreePath tp = pbaum.getPathForLocation(e.getX(), e.getY());
      if (tp == null)
        /*
         * wenn nichts markiert ist (im Leerraum) tp=null (sonst nullpointer beim Popup-Erzeugen)
         */
        new Popup(frame, e, pbaum, null, this);
      else
        new Popup(frame, e, pbaum, tp, this);
    }

  }

  /*
   * --- Treeview-Ereignisse verarbeiten
   */

  /*
   * Markieren eines Tree-Eintrags zeigt dessen Inhalt an
   */
  @Override
  public void valueChanged(TreeSelectionEvent e) {
    // nur wenn keine Worker laufen
    if (!actionAllowed()) {
      return;
    }
    updateLastAction();

    Pnode NodeClicked = (Pnode) pbaum.getLastSelectedPathComponent();

    if (NodeClicked == null) {
      return;
    }
    textGotFocus = false;
    zeigeInhalt(NodeClicked);

  }

  /*
   * --- Eine TreeNodeChanged-Message wird versandt wenn Daten im Baum geändert wurden
   */

  @Override
  public void treeNodesChanged(TreeModelEvent e) {

    updateLastAction();
    // For a renamed node the event path names the parent; if there are no child indices the parent
    // itself is used.
    Pnode father = (Pnode) e.getTreePath().getLastPathComponent();
    Pnode son = father;
    int index = 0;


    try {
      index = e.getChildIndices()[0];
      son = (Pnode) father.getChildAt(index);
    }

    catch (NullPointerException e1) {
    }
    sortTree(father);

    textGotFocus = false;
    updatePath(son);
    // A leaf with ID -1 is saved as text; other changes save the whole index.
    if (son.toID() == -1)
      saveText(son);
    else
      saveTree();
  }

  /*
   * --- Eine TreeNodeInserted - Message wird versandt, wenn Daten im Baum hinzugefügt wurden
   */
  @Override
  public void treeNodesInserted(TreeModelEvent e) {
    updateLastAction();
    Pnode node;

    int index;
    node = (Pnode) (e.getTreePath().getLastPathComponent());
    try {
      index = e.getChildIndices()[0];
      node = (Pnode) (node.getChildAt(index));
    }

    catch (NullPointerException e1) {
    }
    textGotFocus = false;
    zeigeInhalt(node);
  }

  // nicht implementiert
  @Override
  public void treeNodesRemoved(TreeModelEvent e) {}

  @Override
  public void treeStructureChanged(TreeModelEvent e) {}

  /*
   * --- ActionEvents verarbeiten
   */
  // jeder ActionEvent aktualisiert Zeit der letzten aktion
  @Override
  public void actionPerformed(ActionEvent e) {

    if (!actionAllowed())
      return;
    updateLastAction();
  }

  private void searchFile(String searchText) {
    if(searchText.length() == 0){
      if (currentNode != null) // nur, wenn schon ein Knoten ausgewählt ist
        updatePath(currentNode);
      return;
    }
    searchText = searchText.toLowerCase();
    ArrayList<TreePath> allPaths = getAllPaths(wurzel);
    fileSearchIndex++;
    // Only the last matching index is kept, as the bound for cycling; when nothing matches it
    // stays 0 and the next search restarts at 0.
    int lastContainingIndex = 0;
    for (int i = 0; i < allPaths.size(); i++) {
      if (allPaths.get(i).toString().toLowerCase().contains(searchText)) {
        lastContainingIndex = i;
      }
    }

    // Once the index runs past the last matching path or the end of the list, the search restarts
    // at 0, so repeated searches cycle through all hits.
    if (fileSearchIndex >= allPaths.size() || fileSearchIndex > lastContainingIndex)
      fileSearchIndex = 0;
    while (fileSearchIndex < allPaths.size()) {
      TreePath path = allPaths.get(fileSearchIndex);
      Pnode node = (Pnode) path.getLastPathComponent();
      NodeInfo info = (NodeInfo) node.getUserObject();

      // Only the node's own name is matched here, while the bound above uses the whole path
      // string, so a hit in a folder name alone moves the bound but is never selected.
      if (info.name.toLowerCase().contains(searchText)) {
        pbaum.setExpandsSelectedPaths(true);
        pbaum.scrollPathToVisible(path);
        pbaum.setSelectionPath(path);

        // This makes the next updatePath call, fired by the selection, highlight the search text
        // in the path label once.
        wasSearchAction = true;
        return;
      }
      fileSearchIndex++;
    }
  }



  // Highlights found elements
  private void highlightAll(String searchText) {
    searchText = searchText.toLowerCase();
    String lowText = textFeld.getText().toLowerCase();
    textFeld.getHighlighter().removeAllHighlights();

    if (searchText.length() == 0) {
      return;
    }

    Highlighter.HighlightPainter painter = new DefaultHighlighter.DefaultHighlightPainter(MARKING_COLOR);
    int offset = lowText.indexOf(searchText);
    while (offset != -1) {
      try {
        textFeld.getHighlighter().addHighlight(offset, offset + searchText.length(), painter);
        // Searching from offset + 1 also finds overlapping matches, e.g. "aa" in "aaa" at 0 and 1.
        offset = lowText.indexOf(searchText, offset + 1);
      } catch (BadLocationException ble) {
        ble.printStackTrace();
      }
    }
  }

  // Search element to display in Searchbox
  private void searchElement(String searchText, String direction) {
    searchText = searchText.toLowerCase();
    String lowText = textFeld.getText().toLowerCase();

    if (searchText.length() == 0) {
      return;
    }

    int pos = this.textGotFocus ? textFeld.getCaretPosition() : -1;
    // With no focus pos is -1, so the search starts from index 0; if nothing matches after the
    // caret, "+" restarts at -1, so it wraps around to the top and finds a match at index 0.
    if (direction.equals("+") && lowText.indexOf(searchText, pos + 1) < 0) {
      pos = -1;
    }
    if (direction.equals("+")) {
      // Searching from pos + 1 skips the match the caret sits on now, so repeated "+" steps to the
      // next occurrence instead of finding the same one again.
      pos = lowText.indexOf(searchText, pos + 1);
    } else {
      // Searching backwards from pos - 1 skips the match at the caret; "-" does not wrap around,
      // so with no match before the caret it reports "Nicht gefunden".
      pos = lowText.lastIndexOf(searchText, pos - 1);
    }

    if (pos >= 0) {
      // Setting the caret, then moving focus to the text field and back to the search box, sets
      // textGotFocus through focusGained, so the next search continues from this caret.
      textFeld.setCaretPosition(pos);
      textFeld.requestFocus();
      searchInput.requestFocus();
    } else {
      messageArea.append("Nicht gefunden\n");
      textFeld.setCaretPosition(0);
      textFeld.requestFocus();
      searchInput.requestFocus();
    }
    oldSearch = searchText;
  } // end of searchElement

  /*
   * Window-Ereignisse verarbeiten
   */
  @Override
  public void windowActivated(WindowEvent e) {}

  @Override
  public void windowClosed(WindowEvent e) {}

  @Override
  public void windowClosing(WindowEvent e) {
    updateLastAction();
    Beenden();
  }

  @Override
  public void windowDeactivated(WindowEvent e) {}

  @Override
  public void windowDeiconified(WindowEvent e) {}

  @Override
  public void windowIconified(WindowEvent e) {}

  @Override
  public void windowOpened(WindowEvent e) {}

  /* ************************************************************************************************************** Focus-Ereignisse verarbeiten
   */

  @Override
  public void focusGained(FocusEvent arg0) {
    updateLastAction();
    textGotFocus = true;
  }

  @Override
  public void focusLost(FocusEvent arg0) {
    if (!actionAllowed())// nur wenn keine worker laufen
      return;
    updateLastAction();
  }

  /* *********************************************************************************************************** Document-Ereignisse verarbeiten
   */
  @Override
  public void changedUpdate(DocumentEvent arg0) {
    textHasChanged = true;
    updateLastAction();
  }

  @Override
  public void insertUpdate(DocumentEvent arg0) {
    updateLastAction();
    if (textGotFocus)
      textHasChanged = true;
  }

  @Override
  public void removeUpdate(DocumentEvent arg0) {
    updateLastAction();
    if (textGotFocus)
      textHasChanged = true;
  }

  class LockScreen extends JPanel {
    private ImageIcon lockIcon;

    public LockScreen() {
      lockIcon = MyRender.createImageIcon("/images/schloss_l.gif");
    }

    @Override
    protected void paintComponent(Graphics g) {
      g.setColor(new Color(255, 237, 161));
      g.fillRect(0, 0, getSize().width, getSize().height);
      // The icon is centred assuming an image of about 300x360 pixels.
      lockIcon.paintIcon(frame, g, (getSize().width / 2) - 150, (getSize().height / 2) - 180);
    }
  }

  /*
   * Logo-Klick-Ereignisse verarbeiten (MouseListener-Interface): zeigt die Version an
   */

  @Override
  public void mouseClicked(MouseEvent me) {
    System.out.println("hi");
    if (me.getSource() == plLogo) {
      JOptionPane.showMessageDialog(frame, "NoteSafe.example\n" + "Version " + plVersion, "Version", JOptionPane.INFORMATION_MESSAGE);
    }
  }// end of MouseClicked

  @Override
  public void mouseEntered(MouseEvent arg0) {}

  @Override
  public void mouseExited(MouseEvent arg0) {}

  @Override
  public void mousePressed(MouseEvent arg0) {}

  @Override
  public void mouseReleased(MouseEvent arg0) {}

  @Override
  public void treeWillCollapse(TreeExpansionEvent arg0) throws ExpandVetoException {
    // do nothing

  }

  @Override
  public void treeWillExpand(TreeExpansionEvent te) throws ExpandVetoException {

  }

  /**
   * Only leaves are collected, each with its path from the root; folders with children are never
   * search hits.
   */
  private ArrayList<TreePath> getAllPaths(TreeNode node) {
    ArrayList<TreePath> paths = new ArrayList<TreePath>();
    if (node.isLeaf()) {
      paths.add(new TreePath(((Pnode) node).getPath()));
    } else {
      for (int i = 0; i < node.getChildCount(); i++) {
        paths.addAll(getAllPaths(node.getChildAt(i)));
      }
    }
    return paths;
  }

} // end of class PlGui
