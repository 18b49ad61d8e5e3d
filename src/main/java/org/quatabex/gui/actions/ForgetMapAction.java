/*
 * Menu action that tells the shared background map manager to drop its current background map. A
 * single instance is created statically and reused through getAction.
 */
package org.quatabex.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.quatabex.util.BackgroundMapManager;

/**
 * Stop using the current background map.
 */
public class ForgetMapAction extends AbstractAction
{
	private static ForgetMapAction action = new ForgetMapAction("Forget map...");
	
	public ForgetMapAction(String name)
	{
		super(name);
	}
	
	public static ForgetMapAction getAction()
	{
		return action;
	}

	@Override
	public void actionPerformed(ActionEvent actionEvent)
	{
		BackgroundMapManager.getMapManager().deleteBackgroundMap();
	}
	
}
