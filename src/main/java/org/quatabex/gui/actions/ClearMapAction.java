/*
 * Provides a shared "Clear map" action that asks the background map manager to clear its current
 * background image.
 */
package org.quatabex.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.quatabex.util.BackgroundMapManager;

public class ClearMapAction extends AbstractAction {
	
	/**
	 * Built once at class load and handed out by getAction.
	 */
	private static ClearMapAction	action = new ClearMapAction("Clear map");
	
	public ClearMapAction(String name) {
		super(name);
	}
	
	public static ClearMapAction getAction() {
		return action;
	}
	
	@Override
	public void actionPerformed(ActionEvent actionEvent) {
		BackgroundMapManager.getMapManager().clearBackgroundImage();
	}

}
