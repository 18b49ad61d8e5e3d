package org.quatabex.gui;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;

/** Collections of static utility functions for use by the GUI. 
 */
public class GuiUtils {
	
	/** Place the component c on the given visible Window, at a position in
	 * the center. Important for new dialogs that otherwise end up in the upper left
	 * corner. For use when the dialog is not shown yet.
	 * @param c
	 * @param parentWindow
	 */
	public static void centerOnWindow( Component c, Window parentWindow) {
		// The component needs its final size, for example after pack(). Otherwise its corner, not
		// its center, lands at the window center.
		Rectangle compRect = c.getBounds();
		Rectangle windowRect = parentWindow.getBounds();
		
		// Example: a 1000 px window at x=100 with a 400 px dialog gives x=400. Only the left edge
		// (0) and the top (40) are clamped.
		int xPos = windowRect.x + (windowRect.width-compRect.width)/2;
		xPos = Math.max(0, xPos);   // Keep on screen
		int yPos = windowRect.y + (windowRect.height-compRect.height)/2;
		yPos = Math.max(40, yPos);
		
		
		c.setLocation( xPos, yPos);
	}


}
