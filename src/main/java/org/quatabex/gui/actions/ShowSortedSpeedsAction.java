/*
 * Menu action that shows the shared sorted-speeds window; the private constructor limits it to the
 * single instance that getAction returns.
 */
package org.quatabex.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.quatabex.gui.SortedSpeedsWindow;

public class ShowSortedSpeedsAction extends AbstractAction
{
	private static ShowSortedSpeedsAction action = new ShowSortedSpeedsAction("Show sorted speeds");

	private ShowSortedSpeedsAction(String name)
	{
		super(name);
	}

	public static ShowSortedSpeedsAction getAction()
	{
		return action;
	}

	@Override
	public void actionPerformed(ActionEvent actionEvent)
	{
		SortedSpeedsWindow.getSortedSpeedsWindow().show();
	}
}
