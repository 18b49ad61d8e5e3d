/*
 * Toggles the drawing of alpha proximity circles on the tracks panel and refreshes the main frame.
 * After each toggle the action's name is swapped so its label offers the opposite step: "Hide"
 * while the circles are shown and "Show" while they are hidden.
 */
package org.quatabex.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.quatabex.gui.MainFrame;
import org.quatabex.gui.TracksPanel;

public class ShowAlphaCirclesAction extends AbstractAction
{
	private static final String SHOW_CIRCLES = "Show alpha proximity circles";
	private static final String HIDE_CIRCLES = "Hide alpha proximity circles";

	private static ShowAlphaCirclesAction action = new ShowAlphaCirclesAction();
	
	protected ShowAlphaCirclesAction()
	{
		super(SHOW_CIRCLES);
	}

	public static ShowAlphaCirclesAction getAction()
	{
		return action;
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		boolean showAlphaCircles = !TracksPanel.isDrawAlphaCircles();
		TracksPanel.setDrawAlphaCircles(showAlphaCircles);
		MainFrame.updateSettingsChange();
		
		if (showAlphaCircles)
			putValue(Action.NAME, HIDE_CIRCLES);
		else
			putValue(Action.NAME, SHOW_CIRCLES);
	}

}
