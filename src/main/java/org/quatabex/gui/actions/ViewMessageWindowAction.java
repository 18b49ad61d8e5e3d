package org.quatabex.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.quatabex.gui.MessageWindow;

/**
 * AbstractAction which shows the message window again after the user has closed (hidden) it.
 */
public class ViewMessageWindowAction extends AbstractAction
{
	private static ViewMessageWindowAction action = new ViewMessageWindowAction("Messages");
	
	private ViewMessageWindowAction(String name)
	{
		super(name);
	}
	
	public static ViewMessageWindowAction getAction()
	{
		return action;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		// Fetched here, not at class load: the window's constructor builds a menu bar that asks
		// for this action.
		MessageWindow.getMessageWindow().setVisible(true);
	}
}
