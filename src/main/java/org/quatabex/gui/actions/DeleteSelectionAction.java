/*
 * Menu action that, once speed data is loaded, passes the selected row range from the main frame
 * to zeroRows, or shows an error dialog when nothing is selected. A single shared instance is
 * created statically and handed out by getAction.
 */
package org.quatabex.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.quatabex.GPS_Speedreader;
import org.quatabex.gui.MainFrame;

/**
 * AbstractAction which zeroes the selected trackpoints.
 */
public class DeleteSelectionAction extends AbstractAction
{
	private static DeleteSelectionAction action = new DeleteSelectionAction("Delete selection");
	
	DeleteSelectionAction(String name)
	{
		super(name);
	}
	
	public static DeleteSelectionAction getAction()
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
		
		deleteSelection();
	}
	
	protected void deleteSelection()
	{
		int firstSelectedRow = MainFrame.getMainFrame().firstSelectedRow();
		int lastSelectedRow = MainFrame.getMainFrame().lastSelectedRow();
		int numSelected = lastSelectedRow - firstSelectedRow + 1;
		
		// A negative first row means there is no selection, so the dialog is shown and no rows are
		// touched.
		if ((firstSelectedRow < 0) && (firstSelectedRow < 0))
		{
			String msg = "Nothing selected. \nPlease click on the graph or table to select something first.";
			GPS_Speedreader.showErrorDialog("Cannot Delete", msg);
			return;
		}

		// Both ends are inclusive. Unlike the delete actions, no filter update follows.
		MainFrame.getMainFrame().zeroRows(firstSelectedRow, lastSelectedRow);
	}
}
