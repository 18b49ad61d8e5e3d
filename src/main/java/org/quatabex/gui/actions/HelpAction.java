/*
 * Menu action that opens the help page in the browser. It uses the HELP_URL preference when one is
 * stored and otherwise the built-in default address.
 */
package org.quatabex.gui.actions;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;

import org.quatabex.GPS_Speedreader;
import org.quatabex.data.Settings;
import org.quatabex.data.Util;

/**
 * Offer access to documentation on the web
 */
public class HelpAction 
extends AbstractAction
{
	private static final String HELP_URL_DEFAULT = "https://help-site.example/GPS/GPSSpeedreaderHelp.html";
	/**
	 * Read once, when the shared instance is built, so later changes to the preference are not
	 * seen by this action.
	 */
	private String helpUrl = Settings.getPrefs().get("HELP_URL", HELP_URL_DEFAULT);

	private static HelpAction action = new HelpAction();
	
	private HelpAction()
	{
		super("Help");
	}
	
	public static HelpAction getAction()
	{
		return action;
	}
	
	public void actionPerformed(ActionEvent ae)
	{
		try
		{
			Util.openInBrowser(helpUrl);
		} catch (IOException e)
		{
			GPS_Speedreader.message("Error trying to open help: " + e);
		}
	}
}
