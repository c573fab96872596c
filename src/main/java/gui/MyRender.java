package gui;

import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Zeichnet die Knoten des pbaum; die Icons kommen aus dem UIManager (siehe PlGui).
 * Lädt außerdem alle Bilder des Programms aus dem Klassenpfad.
 */
public class MyRender extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = 1L;

	/**
	 * Lädt ein Bild aus dem Klassenpfad, z.B. "/images/wait.gif"; null, wenn es fehlt.
	 */
	public static ImageIcon createImageIcon(String path) {
		// A leading slash resolves the path from the classpath root; without it, it is resolved
		// relative to the package gui.
		URL imgURL = MyRender.class.getResource(path);
		if (imgURL == null) {
			System.err.println("Bild nicht gefunden: " + path);
			return null;
		}
		return new ImageIcon(imgURL);
	}
}
