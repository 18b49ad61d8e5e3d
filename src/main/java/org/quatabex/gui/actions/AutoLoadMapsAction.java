/*
 * Provides a checkbox action that flips the stored preference for loading background maps
 * automatically, and shows the best background map as soon as the option is turned on.
 */
package org.quatabex.gui.actions;

import java.awt.event.ActionEvent;

import org.quatabex.data.Settings;
import org.quatabex.util.BackgroundMapManager;

public class AutoLoadMapsAction extends CheckboxAction {
	
	private static AutoLoadMapsAction	action = 
			new AutoLoadMapsAction("Load defined maps automatically");
	
	public static final String	AUTO_LOAD_MAPS = "Tracks_AutoLoadMaps";

	public AutoLoadMapsAction(String name) {
		super(name);
	}
	
	@Override
	public boolean getSettingState() {
		// Defaults to true when the preference has never been stored.
		return Settings.getPrefs().getBoolean(AUTO_LOAD_MAPS, true);
	}

	public static AutoLoadMapsAction getAction() {
		return action;
	}
	
	@Override
	public void actionPerformed(ActionEvent actionEvent) {
		// The new value is the inverse of the stored setting, not of the menu item's own checkbox
		// state.
		boolean autoLoadMaps = !getSettingState();
		BackgroundMapManager.getMapManager().setAutoLoadMaps(autoLoadMaps);
		if(autoLoadMaps) {
			BackgroundMapManager.getMapManager().showBestBackgroundMap();		// refresh after change
		}
	}

}
