package org.quatabex.gui.actions;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

/**
 * An action that can be turned on and off.
 */

public abstract class CheckboxAction extends AbstractAction {
	
	public CheckboxAction(String s) {
		super(s);
	}

	public abstract boolean getSettingState();
	
	/**
	 * Return a menu item with the right type (checkbox) and the right state.
	 */
	public JMenuItem checkboxMenuItemForPopup() {		
		// A new item is built on each call, so the check mark reflects the setting at the moment
		// the popup is built.
		JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(this);
		menuItem.setState(getSettingState());
		return menuItem;
	}


}
