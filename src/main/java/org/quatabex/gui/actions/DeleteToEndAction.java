/*
 * Removes every row after the last selected one. It reuses the parent's data-loaded check in
 * actionPerformed and its confirmation when more than half the rows would go, replacing only
 * trimRows.
 */
package org.quatabex.gui.actions;

import org.quatabex.GPS_Speedreader;
import org.quatabex.gui.MainFrame;

/**
 * AbstractAction which deletes the trackpoints after the selection.
 */
public class DeleteToEndAction extends DeleteFromStartAction
{
	private static DeleteToEndAction action = new DeleteToEndAction();
	
	private DeleteToEndAction()
	{
		super("Delete to end");
	}
	
	public static DeleteToEndAction getAction()
	{
		return action;
	}
	
	protected void trimRows()
	{
		// Which rows are selected?
		if (MainFrame.getMainFrame().firstSelectedRow() < 0)
		{
			GPS_Speedreader.showErrorDialog("Cannot Delete", "Nothing selected");
			return;
		}
		
		int lastSelectedRow = MainFrame.getMainFrame().lastSelectedRow();
		
		int numRows = MainFrame.getMainFrame().numRows();
		// Rows after the last selected one, e.g. 10 rows with row 6 last selected gives 3 rows, 7
		// to 9. That is not over half, so no confirmation is asked.
		int deletedRows = numRows - lastSelectedRow - 1;
		if (cancelIfDeletingTooMuch(numRows, deletedRows))
			return;

		MainFrame.getMainFrame().deleteRows(lastSelectedRow + 1, numRows - 1);
		MainFrame.updateFilterChange();
	}
}
