package org.quatabex.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.quatabex.GPS_Speedreader;
import org.quatabex.gui.MainFrame;

/**
 * AbstractAction which deletes the trackpoints before the selection.
 */
public class DeleteFromStartAction extends AbstractAction
{
	/**
	 * Single shared instance handed out by getAction. The constructor is package-private so that
	 * DeleteToEndAction can subclass it.
	 */
	private static DeleteFromStartAction action = new DeleteFromStartAction("Delete from start");
	
	DeleteFromStartAction(String name)
	{
		super(name);
	}
	
	public static DeleteFromStartAction getAction()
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
		
		trimRows();
	}
	
	/**
	 * Check whether we are trying to delete too much, and if so, show the user a dialog giving
	 * them a chance to back out.
	 * 
	 * @param totalPoints - the number of rows in the table
	 * @param deletedPoints - the number of rows that will be deleted if the operation goes ahead 
	 * @return - whether the deletion should be cancelled 
	 */
	protected boolean cancelIfDeletingTooMuch(int totalPoints, int deletedPoints)
	{
		// if deleting more than 50%, confirm with the user
		boolean cancel = false;
		// Integer division: with 7 rows, 7 / 2 is 3, so deleting 4 or more rows asks first.
		if (deletedPoints > totalPoints / 2)
		{
			String title = "Really Delete?";
			String msg = "Do you want to delete most of this track?";
			String[] buttons = {"Delete", "Cancel"};
			// Index 1 is "Cancel", so the default button backs out. Only result 0 ("Delete") lets
			// the deletion go ahead.
			int defaultButton = 1;
			int result = GPS_Speedreader.showWarningDialog(title, msg, buttons, defaultButton);
			if (result != 0)
			{
				// user pressed cancel, so don't go ahead with the delete
				cancel = true;
			}
		}
		return cancel;
	}
	
	protected void trimRows()
	{
		int firstSelectedRow = MainFrame.getMainFrame().firstSelectedRow();
		// If row 0 is selected, there is nothing before it to delete.
		if (firstSelectedRow <= 0)
		{
			String msg;
			if (firstSelectedRow < 0)
				msg = "Nothing selected. \nPlease click on the graph or table to select something first.";
			else	// first row is selected
				msg = "The first row is selected.";
			GPS_Speedreader.showErrorDialog("Cannot Delete", msg);
			return;
		}
		
		int numRows = MainFrame.getMainFrame().numRows();
		if (cancelIfDeletingTooMuch(numRows, firstSelectedRow))
			return;

		// The selected row is kept. A selection starting at row 5 deletes rows 0 to 4, which is
		// five rows, the same count passed to the check above.
		MainFrame.getMainFrame().deleteRows(0, firstSelectedRow - 1);
		MainFrame.updateFilterChange();
	}
}
