package org.quatabex.gui.actions;

import javax.swing.JPopupMenu;

/**
 * Right-click menu of the track plot: the track and map items of the View menu, in the same
 * order. The check marks are read from the settings each time a menu is built.
 */
public class TracksPopupMenu extends JPopupMenu {

	public TracksPopupMenu() {
		add(ShowFullTrackAction.getAction().checkboxMenuItemForPopup());
		add(ShowPartialTrackAction.getAction().checkboxMenuItemForPopup());
		addSeparator();
		add(ShowAlphaCirclesAction.getAction());
		addSeparator();
		add(DefineMapAction.getAction());
		add(SaveMapAction.getAction());
		add(ClearMapAction.getAction());
		add(ForgetMapAction.getAction());
		addSeparator();
		add(SelectMapAction.getAction());
		add(AutoLoadMapsAction.getAction().checkboxMenuItemForPopup());
	}

}
