/*
 * Builds a popup menu with preferences, then open, then the GPSTC post and KML export actions,
 * separated into groups.
 */
package org.quatabex.gui.actions;

import javax.swing.JPopupMenu;

public class DefaultPopupMenu extends JPopupMenu {
	
	public DefaultPopupMenu() {
        add(PreferencesAction.getAction());
        addSeparator();
        add(OpenAction.getAction());
        addSeparator();
        add(PostToGPSTCAction.getAction());
        add(ExportKMLAction.getAction());
	}

}
