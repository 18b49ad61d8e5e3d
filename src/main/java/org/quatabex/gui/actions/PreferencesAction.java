/*
 * Opens the preferences dialog and collects the settings it shows. Other code registers each
 * setting through the add methods. Each of these reads the stored preference or the given default,
 * wraps it in a OneSetting under a named group, and returns the value in use, so registering also
 * yields the current setting. When the dialog closes without being cancelled, the main frame is
 * told to refresh, and the column list is rebuilt if the expert-menu setting has flipped.
 */
package org.quatabex.gui.actions;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.quatabex.data.Settings;
import org.quatabex.data.Util;
import org.quatabex.gui.DataColumns;
import org.quatabex.gui.MainFrame;
import org.quatabex.gui.PreferencesDialog;
import org.quatabex.util.OneSetting;
import org.quatabex.util.PreferenceGroups;

public class PreferencesAction extends AbstractAction
{
	/**
	 * Holds every setting registered through the add methods; each dialog this action opens is
	 * built from it.
	 */
	PreferenceGroups preferenceGroups;
	private static PreferencesAction action = new PreferencesAction("Preferences...");
	
	/**
	 * Passed to MainFrame.updateSettingsChange after a confirmed dialog; it is protected so
	 * subclasses can change it.
	 */
	protected boolean dialogChangesPanels = true;

	/**
	 * Protected rather than private, so a subclass can build its own instance with a separate set
	 * of groups.
	 */
	protected PreferencesAction(String name)
	{
		super(name);
		preferenceGroups = new PreferenceGroups();
	}
	
	public static PreferencesAction getAction()
	{
		return action;
	}

	@Override
	public void actionPerformed(ActionEvent actionEvent)
	{
		// Captured before the dialog opens, so a change can be detected after it closes.
		boolean oldShowExpertMenuItems = Util.showExpertMenuItems();
		PreferencesDialog dialog = new PreferencesDialog("Preferences", preferenceGroups);
		dialog.setVisible(true);
		if (!dialog.wasCanceled())
		{
			MainFrame.updateSettingsChange(dialogChangesPanels);
			// If this setting changed, we need to re-initialise the columns list
			if (Util.showExpertMenuItems() != oldShowExpertMenuItems)
				DataColumns.initialize();
		}
	}
	
	/**
	 * The overloads without tooltipText pass null, which leaves the setting without a tooltip.
	 */
	public boolean addBoolean(String group, String settingsTag, String description,
			boolean defaultValue)
	{
		return addBoolean(group, settingsTag, description, defaultValue, null);
	}
	
	public boolean addBoolean(String group, String settingsTag, String description,
			boolean defaultValue, String tooltipText)
	{
		Boolean value = Settings.getPrefs().getBoolean(settingsTag, defaultValue);
		OneSetting oneSetting = new OneSetting(settingsTag, description, value);
		if (tooltipText != null)
			oneSetting.setTooltipText(tooltipText);
		
		preferenceGroups.add(group, oneSetting);
		// Returns the value held by the setting, which starts as the stored preference, or as
		// defaultValue when nothing is stored.
		return ((Boolean)oneSetting.getValue()).booleanValue();
	}

	public int addInt(String group, String settingsTag, String description,
			int defaultValue, int min, int max)
	{
		return addInt(group, settingsTag, description, defaultValue, min, max, null);
	}

	public int addInt(String group, String settingsTag, String description,
			int defaultValue, int min, int max, String tooltipText)
	{
		Integer value = Settings.getPrefs().getInt(settingsTag, defaultValue);
		// min and max are handed to OneSetting together with the stored value; the value itself is
		// passed unchanged.
		OneSetting oneSetting = new OneSetting(settingsTag, description, value, min, max);
		if (tooltipText != null)
			oneSetting.setTooltipText(tooltipText);
		
		preferenceGroups.add(group, oneSetting);
		
		return ((Integer)oneSetting.getValue()).intValue();
	}

	public double addDouble(String group, String settingsTag, String description,
			double defaultValue, double min, double max)
	{
		return addDouble(group, settingsTag, description, defaultValue, min, max, null);
	}

	public double addDouble(String group, String settingsTag, String description,
			double defaultValue, double min, double max, String tooltipText)
	{
		Double value = Settings.getPrefs().getDouble(settingsTag, defaultValue);
		OneSetting oneSetting = new OneSetting(settingsTag, description, value, min, max);
		if (tooltipText != null)
			oneSetting.setTooltipText(tooltipText);
		
		preferenceGroups.add(group, oneSetting);
		
		return ((Double)oneSetting.getValue()).doubleValue();
	}

	public String addString(String group, String settingsTag, String description,
			String defaultValue, String[] possibleValues)
	{
		return addString(group, settingsTag, description, defaultValue, possibleValues, null);
	}

	public String addString(String group, String settingsTag, String description,
			String defaultValue, String[] possibleValues, String tooltipText)
	{
		// Unlike the other add methods, this returns the stored string directly instead of reading
		// it back from the setting.
		String value = Settings.getPrefs().get(settingsTag, defaultValue);
		OneSetting oneSetting = new OneSetting(settingsTag, description, value, possibleValues);
		if (tooltipText != null)
			oneSetting.setTooltipText(tooltipText);
		
		preferenceGroups.add(group, oneSetting);
		return value;
	}

	/**
	 * Works like addBoolean, but marks the setting as a disabling default and takes no tooltip.
	 */
	public boolean addDisablingDefaultBoolean(String group, String settingsTag,
			String description, boolean defaultValue)
	{
		Boolean value = Settings.getPrefs().getBoolean(settingsTag, defaultValue);
		OneSetting oneSetting = new OneSetting(settingsTag, description, value);
		oneSetting.setIsDisablingDefault();
		preferenceGroups.add(group, oneSetting);
		return ((Boolean)oneSetting.getValue()).booleanValue();
	}
	
	public Color addColor(String group, String settingsTag, String description,
			Color defaultValue, String tooltipText)
	{
		// Colours are read through Settings.getColor rather than straight from the preferences.
		Color value = Settings.getColor(settingsTag, defaultValue);
		OneSetting oneSetting = new OneSetting(settingsTag, description, value);
		if (tooltipText != null)
			oneSetting.setTooltipText(tooltipText);
		preferenceGroups.add(group, oneSetting);
		return value;
	}
}
