/*
 * Checks that a progress dialog with maximum 10 and value 4 shows 4 in its progress bar after a
 * message update, with every dialog call made on the event thread.
 */
package org.quatabex.util;

import static org.junit.Assert.assertEquals;
import static org.quatabex.GuiTestSupport.*;

import javax.swing.JProgressBar;

import org.junit.Test;
import org.quatabex.gui.MainFrame;

public class ProgressDialogTest {

	@Test
	public void updateWithAMessageShowsTheNewValue() {
		MainFrame frame = startGui();
		ProgressDialog dialog = onEdt(() -> {
			ProgressDialog d = new ProgressDialog(frame, "Progress test");
			d.initialize(true);
			d.setMaximum(10);
			d.setValue(4);
			d.updateProgress("Step 4 of 10");
			return d;
		});
		try {
			assertEquals(4, (int) onEdt(() -> find(dialog, JProgressBar.class, b -> true).getValue()));
		} finally {
			// Closes the dialog even when the check fails.
			onEdt(() -> { dialog.terminate(); return null; });
		}
	}
}
