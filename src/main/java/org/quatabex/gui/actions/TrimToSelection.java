package org.quatabex.gui.actions;

import org.quatabex.GPS_Speedreader;
import org.quatabex.gui.MainFrame;

/**
 * AbstractAction which deletes the trackpoints before and after the selection.
 */
public class TrimToSelection extends DeleteFromStartAction
{
	/**
	 * Inherits the no-data guard in actionPerformed and the confirmation check for deleting too
	 * much.
	 */
	private static TrimToSelection action = new TrimToSelection();
	
	private TrimToSelection()
	{
		super("Trim to selection");
	}
	
	public static TrimToSelection getAction()
	{
		return action;
	}
	
	protected void trimRows()
	{
		int firstSelectedRow = MainFrame.getMainFrame().firstSelectedRow();
		if (firstSelectedRow < 0)
		{
			String msg = "Nothing selected. \nPlease click on the graph or table to select something first.";
			GPS_Speedreader.showErrorDialog("Cannot Delete", msg);
			return;
		}
		
		int lastSelectedRow = MainFrame.getMainFrame().lastSelectedRow();
		int numRows = MainFrame.getMainFrame().numRows();
		int deletedRows = numRows - (lastSelectedRow - firstSelectedRow + 1);
		if (cancelIfDeletingTooMuch(numRows, deletedRows))
			return;

		// deleteRows only takes a range that touches an end. The tail goes first, so the head's
		// row indices still hold for the second cut.
		if (lastSelectedRow < numRows - 1)
			MainFrame.getMainFrame().deleteRows(lastSelectedRow + 1, numRows - 1);
		if (firstSelectedRow > 0)
			MainFrame.getMainFrame().deleteRows(0, firstSelectedRow - 1);
		MainFrame.updateFilterChange();
	}
}
