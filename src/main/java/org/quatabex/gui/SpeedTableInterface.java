package org.quatabex.gui;

import java.util.prefs.Preferences;

import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.quatabex.data.Settings;

/**
 * A table whose selection maps to rows of the aligned speeds, and whose column widths are kept in
 * the settings from one run to the next.
 */
public interface SpeedTableInterface {

	/** @return index of the first selected speed row, or -1 when nothing is selected */
	int getFirstSelectedIdx();

	/** @return index of the last selected speed row */
	int getLastSelectedIdx();

	/**
	 * @param column the column whose width is stored
	 * @param i the column's index in the table model
	 * @return the key under which the width of the column is stored in the settings
	 */
	String settingKey(TableColumn column, int i);

	/** Implemented by JTable. */
	TableColumnModel getColumnModel();

	/**
	 * Sets each column's preferred width to the one stored in the settings. A column without a
	 * stored width keeps its current one.
	 */
	default void restoreColumnWidths() {
		Preferences prefs = Settings.getPrefs();
		TableColumnModel columnModel = getColumnModel();
		for (int i = 0; i < columnModel.getColumnCount(); i++) {
			TableColumn column = columnModel.getColumn(i);
			String key = settingKey(column, column.getModelIndex());
			column.setPreferredWidth(prefs.getInt(key, column.getPreferredWidth()));
		}
	}

	/**
	 * Stores the current width of each column in the settings.
	 */
	default void saveColumnWidths() {
		Preferences prefs = Settings.getPrefs();
		TableColumnModel columnModel = getColumnModel();
		for (int i = 0; i < columnModel.getColumnCount(); i++) {
			TableColumn column = columnModel.getColumn(i);
			prefs.putInt(settingKey(column, column.getModelIndex()), column.getWidth());
		}
	}
}
