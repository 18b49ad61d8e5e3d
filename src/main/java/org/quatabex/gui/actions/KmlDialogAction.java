package org.quatabex.gui.actions;

import java.awt.event.ActionEvent;

import org.quatabex.gui.PreferencesDialog;

/** 
 * Configure KML export
 */
public class KmlDialogAction extends PreferencesAction
{
	private static KmlDialogAction action = new KmlDialogAction("KML Export Settings...");
	
	private KmlDialogAction(String name)
	{
		super(name);
		
		// The KML settings don't change the panels, so they need no update.
		dialogChangesPanels = false;
	}
	
	public static KmlDialogAction getAction()
	{
		return action;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		showDialog();
	}
	
	/**
	 * Returns true when the user confirmed the dialog, so a caller can stop when the user cancels.
	 * The menu action ignores the result.
	 */
	public boolean showDialog()
	{
		PreferencesDialog dialog = new PreferencesDialog("KML Export Settings", preferenceGroups);
		dialog.setVisible(true);
		
		return ! dialog.wasCanceled();
	}
}
