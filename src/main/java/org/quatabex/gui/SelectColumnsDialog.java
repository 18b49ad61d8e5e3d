package org.quatabex.gui;

import java.awt.GridBagConstraints;
import java.util.Map;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Dialog with one check box per data column, ticked for the columns now shown. On OK the ticked
 * columns' long names are available from getSelectedColumnNames.
 */
public class SelectColumnsDialog extends OkCancelDialog
{
	private Vector<JCheckBox> checkBoxes = new Vector<JCheckBox>();
	private Vector<String> selectedColumnNames = new Vector<String>();

	public SelectColumnsDialog()
	{
		// The fields above are set before the details panel is built, unlike with super(title).
		super();
		setTitle("Columns to show");
		setupDialog(MainFrame.getMainFrame());
	}

	@Override
	void setupDetailsPanel(JPanel panel)
	{
		GridBagConstraints gbc = getDefaultConstraints();
		for (Map.Entry<OneDataColumn, Boolean> entry : DataColumns.getColumnVisibleMap().entrySet())
		{
			JCheckBox checkBox = new JCheckBox(entry.getKey().longName, entry.getValue());
			checkBoxes.add(checkBox);
			panel.add(checkBox, gbc);
		}
	}

	@Override
	void rememberSelections()
	{
		for (JCheckBox checkBox : checkBoxes)
		{
			if (checkBox.isSelected())
				selectedColumnNames.add(checkBox.getText());
		}
	}

	/**
	 * @return the long names of the ticked columns, in column order; empty unless OK was chosen
	 */
	public Vector<String> getSelectedColumnNames()
	{
		return selectedColumnNames;
	}
}
