/*
 * Two tests of preference dialogs. The first opens Preferences with Ctrl+comma and cancels it. It
 * then opens the KML export settings and checks that a colour swatch button takes the colour
 * picked in its chooser, and that OK stores that colour. The second builds its own
 * PreferenceGroups with a "use defaults" setting followed by a colour and a check box. It expects
 * that clicking "use defaults" puts the later settings back to the values they were created with.
 * Dialogs that may be modal are opened with invokeLater and then found with waitForWindow, so the
 * test thread is never blocked by them.
 */
package org.quatabex.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.quatabex.GuiTestSupport.*;
import static org.quatabex.gui.GuiPartsSupport.*;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.quatabex.data.Settings;
import org.quatabex.gui.actions.KmlDialogAction;
import org.quatabex.util.ColorFillIcon;
import org.quatabex.util.OneSetting;
import org.quatabex.util.PreferenceGroups;

public class PreferencesDialogTest {

	@Test
	public void ctrlCommaOpensPreferencesAndAColourButtonTakesTheChosenColour() throws Exception {
		// press waits for the dialog the shortcut opened, so the Cancel only succeeds if
		// Ctrl+comma really opened Preferences.
		key(startGui().getRootPane(), InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_COMMA);
		press("Preferences", "Cancel");

		// The colour buttons are in the KML export settings, the other preferences dialog
		Map<String, String> saved = saveSettings();
		try {
			perform(KmlDialogAction.getAction());
			Window settings = waitForWindow("KML Export Settings");
			JButton swatch = onEdt(() -> find(settings, JButton.class, b -> b.getIcon() instanceof ColorFillIcon));
			// doClick opens the chooser dialog, so it is queued on the event thread and the test
			// thread stays free to drive the chooser.
			SwingUtilities.invokeLater(swatch::doClick);
			Window chooser = waitForWindow("Choose Highlight Color");
			Color chosen = new Color(10, 20, 30);
			onEdt(() -> {
				find(chooser, JColorChooser.class, c -> true).setColor(chosen);
				return null;
			});
			press("Choose Highlight Color", "OK");
			// The swatch's icon must already carry the chosen colour after the chooser's OK,
			// before the settings dialog itself is confirmed.
			assertEquals(chosen, ((ColorFillIcon) swatch.getIcon()).getColor());
			press("KML Export Settings", "OK");
			// Only the settings dialog's OK stores the colour under HighlightColor1. The saved
			// settings are put back in finally.
			assertEquals(chosen, Settings.getColor("HighlightColor1", Color.BLACK));
		} finally {
			restoreSettings(saved);
		}
	}

	@Test
	public void useDefaultsResetsAColourAndTheSettingsAfterIt() throws Exception {
		startGui();
		PreferenceGroups groups = new PreferenceGroups();
		OneSetting useDefaults = new OneSetting("TestUseDefaults", "Use defaults", false);
		// The test expects a click on this setting's check box to reset every setting added to the
		// group after it.
		useDefaults.setIsDisablingDefault();
		groups.add("Test", useDefaults);
		groups.add("Test", new OneSetting("TestColour", "Colour", Color.RED));
		groups.add("Test", new OneSetting("TestShow", "Show", true));
		// setVisible on a dialog can block until it closes, so the dialog is created and shown
		// from a queued event-thread task.
		SwingUtilities.invokeLater(() -> new PreferencesDialog("Test settings", groups).setVisible(true));
		Window dialog = waitForWindow("Test settings");
		JButton swatch = onEdt(() -> find(dialog, JButton.class, b -> b.getIcon() instanceof ColorFillIcon));
		JCheckBox show = onEdt(() -> find(dialog, JCheckBox.class, c -> "Show".equals(c.getText())));
		// The colour and check box are changed before "Use defaults" is clicked, all in one task,
		// so the reset has non-default values to undo.
		onEdt(() -> {
			((ColorFillIcon) swatch.getIcon()).setColor(Color.BLUE);
			show.setSelected(false);
			find(dialog, JCheckBox.class, c -> "Use defaults".equals(c.getText())).doClick();
			return null;
		});
		press("Test settings", "Cancel");
		// Red and selected are the values the two settings were created with. The test expects
		// them to still be shown after Cancel.
		assertEquals(Color.RED, ((ColorFillIcon) swatch.getIcon()).getColor());
		assertTrue(show.isSelected());
	}
}
