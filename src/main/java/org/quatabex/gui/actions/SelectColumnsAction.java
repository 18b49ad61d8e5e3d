/*
 * Opens the column selection dialog and, unless it was cancelled, applies the chosen column names
 * to the visible columns before telling the main frame to refresh. The update comes first so the
 * refresh sees the new columns.
 */
package org.quatabex.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.quatabex.gui.DataColumns;
import org.quatabex.gui.MainFrame;
import org.quatabex.gui.SelectColumnsDialog;

public class SelectColumnsAction extends AbstractAction
{
	private static SelectColumnsAction action = new SelectColumnsAction("Columns...");

	private SelectColumnsAction(String name)
	{
		super(name);
	}

	public static SelectColumnsAction getAction()
	{
		return action;
	}

	@Override
	public void actionPerformed(ActionEvent actionEvent)
	{
		SelectColumnsDialog dialog = new SelectColumnsDialog();
		dialog.setVisible(true);
		if (!dialog.wasCanceled())
		{
			DataColumns.updateVisibleColumns(dialog.getSelectedColumnNames());
			MainFrame.updateSettingsChange();
		}
	}
}
