package org.quatabex.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.quatabex.GPS_Speedreader;
import org.quatabex.gui.MainFrame;

/**
 * AbstractAction which zeroes the speeds of all filtered trackpoints.
 */
public class ZeroFilteredSpeeds extends AbstractAction
{
	private static ZeroFilteredSpeeds action = new ZeroFilteredSpeeds("Zero filtered speeds");
	
	private ZeroFilteredSpeeds(String name)
	{
		super(name);
	}
	
	public static ZeroFilteredSpeeds getAction()
	{
		return action;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		// If we have no data yet, do nothing.
		MainFrame mainFrame = MainFrame.getMainFrame();
		if (mainFrame.getAlignedSpeeds() == null)
		{
			return;
		}
		
		int zeroed = mainFrame.zeroFilteredSpeeds();
		GPS_Speedreader.statusMessage("Zeroed " + zeroed + " filtered points");
	}
}
