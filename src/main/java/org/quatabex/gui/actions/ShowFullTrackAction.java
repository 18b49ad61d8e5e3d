/*
 * Checkbox action that switches the tracks panel to drawing full tracks. Its checked state comes
 * from the Tracks_DrawFullTrack preference, which defaults to true.
 */
package org.quatabex.gui.actions;

import java.awt.event.ActionEvent;

import org.quatabex.data.Settings;
import org.quatabex.gui.TracksPanel;

public class ShowFullTrackAction extends CheckboxAction
{	
	private static ShowFullTrackAction action = new ShowFullTrackAction();

	protected ShowFullTrackAction()
	{
		super("Show full tracks");
	}

	public static ShowFullTrackAction getAction()
	{
		return action;
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		TracksPanel.setDrawFullTracks(true);
	}

	@Override
	public boolean getSettingState()
	{
		return Settings.getPrefs().getBoolean("Tracks_DrawFullTrack", true);
	}
}
