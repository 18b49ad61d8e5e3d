/*
 * Menu action that asks the shared background map manager to save its map data; getAction hands
 * out one static instance, though the public constructor allows others.
 */
package org.quatabex.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.quatabex.util.BackgroundMapManager;

public class SaveMapAction extends AbstractAction
{
	private static SaveMapAction action = new SaveMapAction("Save map");

	public SaveMapAction(String name)
	{
		super(name);
	}

	public static SaveMapAction getAction()
	{
		return action;
	}

	@Override
	public void actionPerformed(ActionEvent actionEvent)
	{
		BackgroundMapManager.getMapManager().saveBackgroundMapData();
	}
}
