package org.quatabex.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JTable;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import org.quatabex.data.AlignedSpeeds;
import org.quatabex.data.Settings;
import org.quatabex.data.SpeedFilters;
import org.quatabex.data.Util;
import org.quatabex.gui.actions.AlignedSpeedsPopupMenu;

/**
 * Shows speed data in a table. One row per speed point plus possibly some 
 * other info. One column per type of data.
 * 
 */
@SuppressWarnings("serial")
public class AlignedSpeedsTable extends JTable implements SpeedTableInterface {
	

	/**
	 * Number of data columns per dataset. This depends on the data and on user choices.
	 */
	private static int columnsPerSet = 3;
	private HighlightingCellRenderer cellRenderer = new HighlightingCellRenderer();
	private AlignedSpeedsDataModel alignedSpeedsDataModel;
	
	public AlignedSpeedsTable(AlignedSpeeds alignedSpeeds) {
		// The model is created before the table exists, so this constructor cannot use the field
		// initializers. The model must be read back with getModel().
		super(new AlignedSpeedsDataModel(alignedSpeeds));		

		// The cast holds because only AlignedSpeedsDataModel instances are ever passed to the
		// table, both here and in updateData.
		alignedSpeedsDataModel = (AlignedSpeedsDataModel) getModel();
		
		// The renderer is registered for Object.class, so every cell gets the filter highlighting,
		// including the "#" column.
		setDefaultRenderer(Object.class, cellRenderer);
		
		// Menu that can be activated by right-click
		this.setComponentPopupMenu( new AlignedSpeedsPopupMenu());
		
		int columnResizeMode = Settings.getPrefs().getInt("COLUMN_RESIZE_DATA", JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		setAutoResizeMode( columnResizeMode );
		
		// Settings for column widths from earlier runs.
		restoreColumnWidths();
	}
	
	/** The data is being re-read. Update the table data by telling the model
	 * to look at the new data, but keep the selection,
	*/
	void updateData(AlignedSpeeds alignedSpeeds) {
		// Read the selection before setModel, because swapping the model rebuilds rows and
		// columns. With nothing selected this gives -1 and 0.
		int selectedRow1 = getFirstSelectedIdx();
		int selectedRow2 = getLastSelectedIdx();

		AlignedSpeedsDataModel dataModel = new AlignedSpeedsDataModel(alignedSpeeds);
		setModel(dataModel);
		alignedSpeedsDataModel = dataModel;

		showRows(selectedRow1, selectedRow2);
	}
	
	/**
	 * The table's own ListSelectionListeners are removed as well, so the table does not repaint on
	 * this change. showRows repaints afterwards. The cast fails if a selection model other than
	 * DefaultListSelectionModel is installed.
	 */
	void changeSelectionWithoutNotification(int idx1, int idx2) {

		// Remove listeners that are listening for a change in the current selection
		DefaultListSelectionModel listSelectionModel = (DefaultListSelectionModel)getSelectionModel();
		ListSelectionListener[] listeners = listSelectionModel.getListSelectionListeners();
		for (ListSelectionListener l : listeners)
			listSelectionModel.removeListSelectionListener(l);

		getSelectionModel().setSelectionInterval( idx1,idx2);
		// add back the listeners

		for (ListSelectionListener l : listeners)
			listSelectionModel.addListSelectionListener(l);
	}

	/** Scroll to get the line in question highlighted and shown. The line 
	 *  can be the last selected line (only line actually selected is shown)
	 *  or part of a group of points that are selected. When several are
	 *  selected, those lines are all shown if they fit.
	 * @param idx1 Index of first of multiple possible selected lines.
	 * @param idx2 Index of last selected line or first if only one.
	 */
	public void showRows(int idx1, int idx2) {
		
		// idx2 can be < idx1; use idx2 = idx1 in that case.
		if (idx2 < idx1)
			idx2 = idx1;
		
		// Height of the visible scroll-pane 
		int visibleHeight = (int) this.getVisibleRect().getHeight();
		
		changeSelectionWithoutNotification(idx1, idx2);

		Rectangle r1 = this.getCellRect( idx1, 0, true);
		Rectangle r2 = this.getCellRect( idx2, 0, true);

		// Example with rows 16 px high: rows 10 to 14 give 64, and a single row gives 0.
		int selectedHeight = r2.y-r1.y;
		// In this case, when only one point is selected, highlight that point in the middle of the display
		// On the other hand, when multiple points are selected, show them from the top, if possible
		int yAdjust = -visibleHeight/2;
		// Example: visibleHeight 400 and rowHeight 16. One row gives yAdjust -200 + 16 = -184,
		// which puts the row mid-view. Rows 10 to 14 (height 64) give -(64 + 168) + 16 = -216,
		// which leaves 152 px above the first row.
		if (selectedHeight > 0) {
			// We have multiple points selected. If they all can fit within
			// the height shown, then center them but from the top shown, otherwise,
			// start showing them from the top.
			if (selectedHeight < visibleHeight)
				yAdjust = - (selectedHeight + (visibleHeight-selectedHeight)/2);
			else
				yAdjust = -selectedHeight - getRowHeight();
		}
		
		// Adjust by one row height.
		yAdjust += getRowHeight();

		r2.translate(0, yAdjust);
		// The rectangle is one view high, so scrolling moves exactly this window into view.
		r2.height = visibleHeight;
		
		this.scrollRectToVisible( r2);
		this.repaint();
	}
	
	/** Print speeeds and estimated errors to stderr as function 
	 * of row indexes within the given range.
	 * @param r1
	 * @param r2
	 */
	private void printAverages(int r1, int r2) {
		AlignedSpeedsDataModel dataModel = (AlignedSpeedsDataModel) this.getModel();
		AlignedSpeeds speeds = dataModel.alignedSpeeds;
		for (int ds = 0; ds < speeds.getNumDatasets(); ds++) {
			double aveSpeed = 0;
			double aveSdop = 0;
			int n = 0;
			for (int r = r1; r <= r2; r++) {
				int speed = speeds.getDopplerSpeed(ds, r);
				if (speed >= 0) {
					aveSpeed += speed;
					aveSdop += speeds.getSDOP(ds, r);
					n += 1;
				}
			}
			aveSpeed = Util.STD_TO_KNOTS * aveSpeed / Math.max(n,1);
			aveSdop = Util.STD_TO_KNOTS * aveSdop / Math.max(n,1);
			
			System.err.print( n + ", " + Util.format3(aveSpeed) + ", " + Util.format3(aveSdop) + ",");
		}
		System.err.println("");
	}


	@Override
	public int getFirstSelectedIdx() {
		return getSelectedRow();
	}

	@Override
	public int getLastSelectedIdx() {
		int [] selectedRows = getSelectedRows();
		if (selectedRows == null || selectedRows.length == 0)
			return 0;
		
		return( selectedRows[ selectedRows.length-1]);
		
	}

	/** Contains one number or string per column
	 * 
	 *
	 */
	private static class AlignedSpeedsDataModel extends AbstractTableModel {
		
		AlignedSpeeds alignedSpeeds;
		DataColumns columns;

		public AlignedSpeedsDataModel(AlignedSpeeds alignedSpeeds) {
			this.alignedSpeeds = alignedSpeeds;
			columns = new DataColumns(alignedSpeeds);
			// columnsPerSet is static, so the most recently built or queried model sets it for
			// every instance.
			columnsPerSet = columns.numColumnsShown();
		}
		
		@Override
		public int getRowCount() {
			return alignedSpeeds.size();
		}

		@Override
		public int getColumnCount() {
			columnsPerSet = columns.numColumnsShown();
			// Column 0 holds the 1-based row number, followed by one block of shown columns per
			// dataset. With no shown columns only "#" exists, so the divisions below are never
			// reached.
			return 1 + columnsPerSet * alignedSpeeds.getNumDatasets();
		}

		@Override
		public String getColumnName(int col) {	
			if (col == 0)
				return "#";
			
			return columns.get((col-1)%columnsPerSet).name;
		}

		@Override
		public Object getValueAt(int row, int col) {
			if (col == 0)
				return (row+1);
			
			// Example with 3 columns per set: col 5 gives dataset 1 and column 1 within that set.
			int dataSet = (col-1)/columnsPerSet;
			int colInSet = (col-1)%columnsPerSet;
			
			OneDataColumn column = columns.get(colInSet);
	
			return column.getValue(dataSet, row);
		}
		
		
		/**
		 * Get the filter result for the given row and column
		 * 
		 * @param row
		 *            Row (table index of a speed point)
		 * @param col
		 *            Column. Also used to figure out which data set.
		 * @return Filter reason or ""
		 */
		public String getFilterString(int row, int col) {
			// Column 0 takes its filter state from dataset 0.
			int dataSet = 0;
			if (col > 0)
				dataSet = (col - 1) / columnsPerSet;

			// The filter column is used even when it is hidden, so highlighting does not depend on
			// the visible columns.
			OneDataColumn column = columns.getFilterColumn(dataSet);
			return column.getValue( dataSet, row);
		}
	}
	
	/**
	 * A cell renderer that uses the filter information from the data model.
	 *
	 */
	class HighlightingCellRenderer extends DefaultTableCellRenderer {
		/**
		 * The base colors are captured once. DefaultTableCellRenderer stores whatever
		 * setForeground/setBackground last received as its unselected colors, so without this a
		 * problem color would carry over to later cells.
		 */
		private Color normalForeground = this.getForeground();
		private Color normalBackground = this.getBackground();
		private Color selectedForeground = AlignedSpeedsTable.this.getSelectionForeground();
		private Color selectedBackground = AlignedSpeedsTable.this.getSelectionBackground();

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			Component comp = super.getTableCellRendererComponent(table, value,
					isSelected, hasFocus, row, column);

			Color foreground = (isSelected) ? selectedForeground : normalForeground;
			Color background = (isSelected) ? selectedBackground : normalBackground;

			// Is there a filter reason for the current cell?
			String filterString = alignedSpeedsDataModel.getFilterString(row, column);
			Color problemColor = SpeedFilters.getTableFilterColor(filterString);

			// Is there a reason to highlight?
			if (problemColor != null) {
				// On selected rows only the text takes the problem color, which keeps the
				// selection background visible.
				if (isSelected)
					foreground = problemColor;
				else
					background = problemColor;
			}
			
			comp.setForeground(foreground);
			comp.setBackground(background);
			
			return comp;
		}
	}

	/** Create a key string for this column. This is used for storing the column
	 * width in settings.
	 */
	@Override
	public String settingKey(TableColumn column, int dataSet) {
		AlignedSpeeds alignedSpeeds = ((AlignedSpeedsDataModel) this.getModel()).alignedSpeeds;
		// With several datasets the key includes the dataset count and index, e.g.
		// "ColWidth_Speed_2_1". Widths for different layouts therefore do not overwrite each
		// other.
		if (alignedSpeeds.getNumDatasets() == 1)
			return "ColWidth_" + column.getHeaderValue();
		// Several datasets
		return "ColWidth_" + column.getHeaderValue() + "_" + alignedSpeeds.getNumDatasets() + "_" + dataSet;
	}

}
