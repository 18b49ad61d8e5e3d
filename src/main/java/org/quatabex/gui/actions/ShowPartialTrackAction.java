/*
 * Counterpart of the full-track action: choosing it switches the tracks panel to partial tracks.
 * It reads as checked exactly when Tracks_DrawFullTrack is false, so the two actions never both
 * appear checked.
 */
package org.quatabex.gui.actions;

import java.awt.event.ActionEvent;

import org.quatabex.data.Settings;
import org.quatabex.gui.TracksPanel;

public class ShowPartialTrackAction extends CheckboxAction
{	
	private static ShowPartialTrackAction action = new ShowPartialTrackAction();

	protected ShowPartialTrackAction()
	{
		super("Show partial tracks");
	}

	public static ShowPartialTrackAction getAction()
	{
		return action;
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		TracksPanel.setDrawFullTracks(false);
	}
	
	@Override
	public boolean getSettingState()
	{
		return !Settings.getPrefs().getBoolean("Tracks_DrawFullTrack", true);
	}
}
