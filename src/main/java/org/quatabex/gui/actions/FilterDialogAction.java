package org.quatabex.gui.actions;

import java.awt.event.ActionEvent;

import org.quatabex.gui.MainFrame;
import org.quatabex.gui.PreferencesDialog;

/** 
 * Configure the filtering
 */
public class FilterDialogAction extends PreferencesAction
{
	private static FilterDialogAction action = new FilterDialogAction("Filters...");
	
	private FilterDialogAction(String name)
	{
		super(name);
		// Filter settings leave the panels alone. The data is refreshed through updateFilterChange
		// once the dialog is confirmed.
		dialogChangesPanels = false;
	}
	
	public static FilterDialogAction getAction()
	{
		return action;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		// preferenceGroups is inherited from PreferencesAction and holds the settings this dialog
		// edits.
		PreferencesDialog dialog = new PreferencesDialog("Filter settings", preferenceGroups);
		dialog.setVisible(true);
		
		// If the user cancelled, don't change anything.
		if (dialog.wasCanceled())
		{
			return;
		}
		
		// The user did not cancel, but still might not have changed anything.
		// We will assume that the user did make a change, and will update
		// the data accordingly.
		MainFrame.updateFilterChange();
	}
}
