package org.quatabex.gui;

import static org.quatabex.GuiTestSupport.find;
import static org.quatabex.GuiTestSupport.onEdt;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.quatabex.data.Settings;

/**
 * Helpers for the tests of the window parts: mouse and key events on the real components, their
 * painting, the data table, the popup menu shown, and a copy of the settings to put back after a
 * test.
 */
public class GuiPartsSupport {

	/** A press of button 3 is a popup trigger, as on Linux. */
	private static void mouse(Component c, int id, int x, int y, int modifiersEx, int button) {
		onEdt(() -> {
			c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiersEx, x, y, 1,
					id == MouseEvent.MOUSE_PRESSED && button == MouseEvent.BUTTON3, button));
			return null;
		});
	}

	public static void click(Component c, int x, int y) {
		mouse(c, MouseEvent.MOUSE_PRESSED, x, y, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
		mouse(c, MouseEvent.MOUSE_RELEASED, x, y, 0, MouseEvent.BUTTON1);
	}

	/** Drags with button 1 from (x1, y1) to (x2, y2), holding the modifier keys. */
	public static void drag(Component c, int x1, int y1, int x2, int y2, int keys) {
		mouse(c, MouseEvent.MOUSE_PRESSED, x1, y1, keys | InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
		mouse(c, MouseEvent.MOUSE_DRAGGED, x2, y2, keys | InputEvent.BUTTON1_DOWN_MASK, MouseEvent.NOBUTTON);
		mouse(c, MouseEvent.MOUSE_RELEASED, x2, y2, keys, MouseEvent.BUTTON1);
	}

	/** Turns the mouse wheel; a negative rotation zooms in. */
	public static void wheel(Component c, int x, int y, int rotation) {
		onEdt(() -> {
			c.dispatchEvent(new MouseWheelEvent(c, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, x, y, 0, false,
					MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, rotation));
			return null;
		});
	}

	/** Presses the key on the component without waiting, since it may open a modal dialog. */
	public static void key(Component c, int modifiersEx, int keyCode) {
		SwingUtilities.invokeLater(() -> c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED,
				System.currentTimeMillis(), modifiersEx, keyCode, KeyEvent.CHAR_UNDEFINED)));
	}

	/** @return the component as it paints itself */
	public static BufferedImage paint(JComponent c) {
		return onEdt(() -> {
			BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
			c.paint(image.getGraphics());
			return image;
		});
	}

	/** @return what the component prints to System.err while it paints; the track plot prints what it throws there */
	public static String paintingErrors(JComponent c) {
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream oldErr = System.err;
		System.setErr(new PrintStream(err, true));
		try {
			paint(c);
		} finally {
			System.setErr(oldErr);
		}
		return err.toString();
	}

	public static AlignedSpeedsTable dataTable() {
		return onEdt(() -> find(MainFrame.getMainFrame().getContentPane(), AlignedSpeedsTable.class, t -> true));
	}

	/** @return the popup menu the right click shows, or null */
	public static JPopupMenu rightClick(Component c, int x, int y) {
		mouse(c, MouseEvent.MOUSE_PRESSED, x, y, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3);
		mouse(c, MouseEvent.MOUSE_RELEASED, x, y, 0, MouseEvent.BUTTON3);
		return onEdt(() -> {
			var path = MenuSelectionManager.defaultManager().getSelectedPath();
			return path.length > 0 && path[0] instanceof JPopupMenu ? (JPopupMenu) path[0] : null;
		});
	}

	public static Map<String, String> saveSettings() throws BackingStoreException {
		Preferences prefs = Settings.getPrefs();
		Map<String, String> saved = new HashMap<>();
		for (String key : prefs.keys())
			saved.put(key, prefs.get(key, null));
		return saved;
	}

	public static void restoreSettings(Map<String, String> saved) throws BackingStoreException {
		Preferences prefs = Settings.getPrefs();
		for (String key : prefs.keys())
			if (!saved.containsKey(key))
				prefs.remove(key);
		saved.forEach(prefs::put);
	}
}
