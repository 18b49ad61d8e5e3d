/*
 * Menu action that has the shared background map manager pick a background image; getAction serves
 * one static instance, though the public constructor permits more.
 */
package org.quatabex.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.quatabex.util.BackgroundMapManager;

public class SelectMapAction extends AbstractAction
{
	private static SelectMapAction action = new SelectMapAction("Select map...");

	public SelectMapAction(String name)
	{
		super(name);
	}

	public static SelectMapAction getAction()
	{
		return action;
	}

	@Override
	public void actionPerformed(ActionEvent actionEvent)
	{
		BackgroundMapManager.getMapManager().selectBackgroundImage();
	}
}
