/*
 * Shows the top speeds of one or more data sets side by side. Rows stack the categories in order,
 * each given as many rows as the largest result count any data set has for it. Columns are a
 * category and rank pair, followed by speed, error and time columns per data set. Whenever data is
 * set, the model and its CategoryMaxEntriesMap are rebuilt together; then every row is compared
 * against data set 0 and given a bit set of time and speed differences. The cell renderer turns
 * those bits into a row colour and shows GPS-TC results in bold.
 */
package org.quatabex.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.quatabex.data.AlignedSpeeds;
import org.quatabex.data.AverageSpeed;
import org.quatabex.data.DateTime;
import org.quatabex.data.OneCategoryResult;
import org.quatabex.data.Settings;
import org.quatabex.data.SpeedResults;
import org.quatabex.data.Util;
import org.quatabex.gui.actions.DefaultPopupMenu;

public class ResultsTable extends JTable implements SpeedTableInterface {

	/**
	 * Smallest speed difference treated as real, in internal units. The constructor replaces the
	 * 0.04 knot default with the IGNORE_SPEED_DIFFS_BELOW preference.
	 */
	private double minErrorRange = Util.knotsToInternal( 0.04 );
	/**
	 * Relative tolerance for distance categories: 0.002 allows roughly 2 m of difference on 1000
	 * m.
	 */
	private double allowedDistanceDifference = 0.002;
	/**
	 * Static, so a change through setColumnsPerDataSet affects the column layout and data set
	 * lookup of every table, not just one instance.
	 */
	private static int columnsPerDataSet = 3;

	private List<SpeedResults> speedResultsList;
	private int numRows;

	private int labelColumns = 2;  // columns for Category label and rank number

	/**
	 * Row states are bit sets: SMALL_TIME_DIFF 1, LARGE_TIME_DIFF 2 and SPEED_DIFF 4 are ORed
	 * together, and the named combinations are their sums, e.g. 4|1 = 5.
	 */
	private static final int ROW_OK = 0;
	private static final int SMALL_TIME_DIFF = 1;
	private static final int LARGE_TIME_DIFF = 2;
	private static final int SMALL_AND_LARGE_TIME_DIFF = 3;
	private static final int SPEED_DIFF = 4;
	private static final int SPEED_AND_SMALL_TIME_DIFF = 5;
	private static final int SPEED_AND_LARGE_TIME_DIFF = 6;

	private CategoryMaxEntriesMap categoryMaxEntriesMap;
	private Vector<Integer> rowOk;
	private HighlightingCellRenderer highlightingCellRenderer = new HighlightingCellRenderer();

	private boolean showSmallTimeDiffs = false;

	public ResultsTable( AlignedSpeeds alignedSpeeds ) {
		speedResultsList = alignedSpeeds.getSpeedResultList();
		// speedResultsList must be assigned first, because setModel makes the table read the new
		// model's column count, which uses the outer list. The model's constructor also replaces
		// the categoryMaxEntriesMap that checkRowDifferences relies on, so setModel must come
		// before that call.
		setModel( new ResultsDataModel( speedResultsList ) );
		restoreColumnWidths();
		setDefaultRenderer( Object.class, highlightingCellRenderer );
		setComponentPopupMenu( new DefaultPopupMenu() );

		int columnResizeMode = Settings.getPrefs().getInt( "COLUMN_RESIZE_RESULTS", JTable.AUTO_RESIZE_NEXT_COLUMN );
		showSmallTimeDiffs = Settings.getPrefs().getBoolean( "SHOW_SMALL_TIME_DIFFS", showSmallTimeDiffs );
		
		// Thresholds are loaded before checkRowDifferences below, so the initial row states use
		// the stored preferences; updateData reuses them without reloading.
		minErrorRange = Settings.getPrefs().getDouble( "IGNORE_SPEED_DIFFS_BELOW", minErrorRange );
		allowedDistanceDifference = Settings.getPrefs().getDouble( "IGNORE_DISTANCE_DIFFS_BELOW", allowedDistanceDifference );
		
		setAutoResizeMode( columnResizeMode );
		// rowOk is filled here and again in updateData, one entry per table row.
		checkRowDifferences();
	}

	public static void setColumnsPerDataSet( int columnsPerDataSet ) {
		ResultsTable.columnsPerDataSet = columnsPerDataSet;
	}

	public static void resetColumnsPerDataSet() {
		ResultsTable.columnsPerDataSet = 3;
	}

	public void updateData( AlignedSpeeds alignedSpeeds ) {
		speedResultsList = alignedSpeeds.getSpeedResultList();
		setModel( new ResultsDataModel( speedResultsList ) );
		checkRowDifferences();
	}

	private void checkRowDifferences() {
		// This local count shadows the numRows field; both come from the map built by the current
		// model.
		int numRows = categoryMaxEntriesMap.getNumRows();
		rowOk = new Vector<Integer>( numRows );
		for( int r = 0; r < numRows; r++ ) {
			rowOk.add( bigDifferenceInRow( r ) );
		}
	}

	private int bigDifferenceInRow( int row ) {
		// Compares each other data set with data set 0 for this row and ORs the flags found. With
		// one data set or none there is nothing to compare, so the row stays ROW_OK.
		int result = ROW_OK;
		if( speedResultsList.size() <= 1 ) {
			result = ROW_OK;  
		} else {
			AverageSpeed topSpeedRecord0 = categoryMaxEntriesMap.topSpeedForRow( speedResultsList.get( 0 ), row );
			OneCategoryResult categoryResult = categoryMaxEntriesMap.categoryForRow( speedResultsList.get( 0 ), row );
			// category type 4 is a distance category
			boolean isDistance = categoryResult.getType() == SpeedResults.DISTANCE;
			for( int ds = 1; ds < speedResultsList.size(); ds++ ) {
				AverageSpeed topSpeedRecord = categoryMaxEntriesMap.topSpeedForRow( speedResultsList.get( ds ), row );
				// Data sets with no usable record at this row (null, empty, or without an end
				// time) add no flags.
				if( topSpeedRecord != null  &&  !topSpeedRecord.isEmpty()  &&  topSpeedRecord.getEndTime() != null ) {
					try {
						// A gap of 1000 or more gives LARGE_TIME_DIFF. A smaller gap that is still
						// not identical gives SMALL_TIME_DIFF, e.g. end times 400 ms apart set bit
						// 1.
						if( ! timesAreClose( topSpeedRecord.getEndTime(), topSpeedRecord0.getEndTime() ) ) {
							result |= LARGE_TIME_DIFF;
						} else if( !topSpeedRecord.getEndTime().equals( topSpeedRecord0.getEndTime() ) ) {
							result |= SMALL_TIME_DIFF;
						}
						if( ! speedsOverlap( topSpeedRecord, topSpeedRecord0, isDistance ) ) {
							result |= SPEED_DIFF;
						}
					} catch( RuntimeException e ) {
						// A failing comparison is logged together with the row and data set, and
						// the flags gathered so far are kept.
						e.printStackTrace( System.out );
						System.out.println( "row = " + row + "ds = " + ds );
						System.out.println( "topSpeedRecord0: " + topSpeedRecord0.getEndTime() );
						System.out.println( "topSpeedRecord: " + topSpeedRecord.getEndTime() );
					}
				}
			}
		}

		return result;
	}

	private boolean speedsOverlap( AverageSpeed record1, AverageSpeed record2, boolean isDistance ) {
		if( record1 == null  ||  record2 == null ) {
			return true;
		} else {
			// Null records count as overlapping. Distance categories compare the difference
			// relative to the mean: 1000 and 1001.5 give 2 * 1.5 / 2001.5 ≈ 0.0015, within the
			// 0.002 default. Speed categories allow the sum of both two-sigma errors, but never
			// less than minErrorRange.
			double speedDiff = Math.abs( record1.getSpeed() - record2.getSpeed() );
			if( isDistance ) {
				double relativeError = 2.0 * speedDiff / ( record1.getSpeed() + record2.getSpeed() );
				return relativeError <= allowedDistanceDifference;
			} else {				
				double errorRange = Math.max( minErrorRange,
						record1.getTwoSigmaError() + record2.getTwoSigmaError() );
				return speedDiff <= errorRange;
			}
		}
	}

	private boolean timesAreClose( DateTime t1, DateTime t2 ) {
		if( t1 == null  ||  t2 == null ) {
			return true;
		} else {
			// A missing time on either side counts as close; otherwise the absolute difference
			// must be below 1000.
			long msDifference = Math.abs( t1.timeDifference( t2 ) );
			return msDifference < 1000;
		}
	}

	@Override
	public String settingKey( TableColumn column, int i ) {
		// Keys include the data set count, so each layout keeps its own widths; e.g. two files and
		// column 3 give Result_ColWidth_2_3. A single file uses the shorter key.
		if( speedResultsList.size() == 1 ) {
			return "Result_ColWidth" + i;
		} else {
			return "Result_ColWidth_" + speedResultsList.size() + "_" + i;
		}
	}

	@Override
	public int getFirstSelectedIdx() {
		int row = getSelectedRow();
		if( row < 0 ) {
			return -1;
		} else {
			// Sample indexes always come from data set 0, whichever column is selected. The
			// selected times below instead follow the data set of the selected column.
			return topSpeedForRow( row, 0 ).getFromIdx();
		}
	}

	@Override
	public int getLastSelectedIdx() {
		int row = getSelectedRow();
		if( row < 0 ) {
			return -1;
		} else {
			return topSpeedForRow( row, 0 ).getToIdx();
		}
	}

	private AverageSpeed topSpeedForRow( int row, int fileNr ) {
		return categoryMaxEntriesMap.topSpeedForRow( speedResultsList.get( fileNr ), row );
	}

	public DateTime getFirstSelectedTime() {
		int row = getSelectedRow();
		if( row < 0 ) {
			return null;
		} else {
			return topSpeedForRow( row, dataSetForSelectedColumn() ).getStartTime();
		}
	}

	public DateTime getLastSelectedTime() {
		int row = getSelectedRow();
		if( row < 0 ) {
			return null;
		} else {
			return topSpeedForRow( row, dataSetForSelectedColumn() ).getEndTime();
		}
	}

	private int dataSetForSelectedColumn() {
		int col = getSelectedColumn();
		return datasetNrFor( col );
	}

	private int datasetNrFor( int col ) {
		// Label columns fold into data set 0. With 3 columns per set, columns 0 to 4 give 0, 5 to
		// 7 give 1 and 8 gives 2; no selection (-1) also gives 0.
		return Math.max( 0, col - labelColumns ) / columnsPerDataSet;
	}

	private SpeedResults speedResultsForColumn( int col ) {
		try {
			// Clamped to the last data set, so a column past the end still maps to a list entry.
			// An empty list leaves ds at 0 and get fails, which is logged with the column layout
			// and rethrown.
			int ds = Math.min( speedResultsList.size() - 1, datasetNrFor( col ) );
			if( ds < 0 ) {
				ds = 0;
			}
			return speedResultsList.get( ds );
		} catch( RuntimeException e ) {
			e.printStackTrace( System.out );
			System.out.println( "col: " + col + " labelColumns: " + labelColumns + " columnsPerDataSet: " + columnsPerDataSet );
			throw e;
		}
	}
	
	public void appendContentsAsHtmlTable( StringBuilder sb ) {
		TableModel dm = getModel();
		// Appends header and data rows only, writing each value through its string form; no
		// enclosing table element is added.
		sb.append( "<tr>" );
		for( int i = 0; i < dm.getColumnCount(); i++) {
			sb.append( "<th style=\"text-align: center;\">" ).append( dm.getColumnName( i ) ).append( "</th>" );
		}
		sb.append( "</tr>\n" );

		for( int r = 0; r < dm.getRowCount(); r++ ) {
			sb.append( "<tr style=\"text-align: right;\">" );
			for( int c = 0; c < dm.getColumnCount(); c++ ) {
				sb.append( "<td>" ).append( dm.getValueAt( r, c ) ).append( "</td>" );
			}
			sb.append( "</tr>\n" );
		}
	}

	/**
	 * CategoryMaxEntriesMap stores, for each category description string (e.g. "500 m"), 
	 * the maximum number of results for that category in any SpeedResults in speedResultsList.
	 */

	private class CategoryMaxEntriesMap extends LinkedHashMap<String, Integer> {

		private int numRows = 0;

		/**
		 * Keys keep first-seen order, and each holds the largest numValidResults any data set has
		 * for that description. For example, 3 results for 500 m in one file and 5 in another give
		 * 5 rows.
		 */
		private CategoryMaxEntriesMap( List<SpeedResults> speedResultsList ) {
			numRows = 0;
			for( SpeedResults speedResults : speedResultsList ) {
				for( OneCategoryResult categoryResult : speedResults ) {
					int currentLen = categoryResult.numValidResults();
					String description = categoryResult.description();
					int previousLen = 0;
					if( containsKey( description ) ) {
						previousLen = get( description );
					}
					currentLen = Math.max( previousLen, currentLen );
					put( description, currentLen );
				}
			}
			calcNumRows();
		}

		/**
		 * The total row count is the sum of all per-category maxima.
		 */
		private void calcNumRows() {
			numRows = 0;
			for( String key : keySet() ) {
				numRows += get( key );
			}
		}

		@SuppressWarnings("unused")
		private void show() {
			System.out.println( "numRows in CategoryMaxEntriesMap: " + getNumRows() );
			for( String key : keySet() ) {
				System.out.println( key + " " + get( key ) );
			}
		}

		/**
		 * Walks the given data set's categories by index, adding each one's row count from the map
		 * until the row falls inside a category. With counts 5 and 3, row 6 lands in the second
		 * category. Each category description must be a key of the map, since its count is
		 * unboxed. Returns null when the row lies beyond all categories.
		 */
		private OneCategoryResult categoryForRow( SpeedResults speedResults, int row ) {
			int previousCategoryEntries = 0;
			for( int cat = 0; cat < size(); cat++ ) {
				OneCategoryResult oneCategoryResult = speedResults.getCategoryResult( cat );   		
				String description = oneCategoryResult.description();
				int numEntriesForCategory = get( description );
				if( previousCategoryEntries + numEntriesForCategory > row ) {
					return oneCategoryResult;
				}            		
				previousCategoryEntries += numEntriesForCategory;
			}
			System.out.println( "**** ERROR: categoryForRow " + row + " not found!! " );
			return null;
		}
		
		private AverageSpeed topSpeedForRow( SpeedResults speedResults, int row ) {
			int previousCategoryEntries = 0;
			for( int cat = 0; cat < size(); cat++ ) {
				OneCategoryResult oneCategoryResult = speedResults.getCategoryResult( cat );   		
				String description = oneCategoryResult.description();
				int numEntriesForCategory = get( description );
				if( previousCategoryEntries + numEntriesForCategory > row ) {
					// Zero-based rank within the category, e.g. row 6 with 5 rows before it gives
					// rank 1, the second best result.
					int rank = row - previousCategoryEntries;
					return oneCategoryResult.topSpeed( rank );
				}            		
				previousCategoryEntries += numEntriesForCategory;
			}
			System.out.println( "**** ERROR: topSpeedForRow " + row + " not found!! " );
			return null;
		}

		private int rankForRow( SpeedResults speedResults, int row ) {
			int previousCategoryEntries = 0;
			for( int cat = 0; cat < size(); cat++ ) {
				OneCategoryResult oneCategoryResult = speedResults.getCategoryResult( cat );   		
				String description = oneCategoryResult.description();
				int numEntriesForCategory = get( description );
				if( previousCategoryEntries + numEntriesForCategory > row ) {
					int rank = row - previousCategoryEntries;
					// One-based for display, so the same row 6 shows as 2; 0 means the row was not
					// found.
					return rank + 1;
				}            		
				previousCategoryEntries += numEntriesForCategory;
			}
			System.out.println( "**** ERROR: rankForRow " + row + " not found!! " );
			return 0;
		}

		public int getNumRows() { return numRows; }
	}


	private class ResultsDataModel extends AbstractTableModel {
		public ResultsDataModel( List<SpeedResults> speedResultsList ) {
			// Building the model replaces the outer categoryMaxEntriesMap and numRows, so every
			// row lookup in the table follows the most recently set model.
			categoryMaxEntriesMap = new CategoryMaxEntriesMap( speedResultsList );
			numRows = categoryMaxEntriesMap.getNumRows();
		}

		@Override
		public int getRowCount() {
			return numRows;
		}

		/**
		 * For example, two data sets give 2 + 2 * 3 = 8 columns.
		 */
		@Override
		public int getColumnCount() {
			// label columns for category + rank number, plus columnsPerDataSet columns (speed, +-, time of day) per dataSet
			return labelColumns +
			speedResultsList.size() * columnsPerDataSet;
		}

		@Override
		public String getColumnName( int col ) {
			// Data columns repeat Speed, +- and Time by their offset after the label columns. With
			// three columns per data set, columns 2 and 5 are Speed and columns 4 and 7 are Time.
			if( col == 0 ) {
				return "Category";
			} else if( col == 1 ) {
				return "#";
			} else if( ( col - labelColumns ) % columnsPerDataSet == 0 ) {
				return "Speed";
			} else if( ( col - labelColumns ) % columnsPerDataSet == 1 ) {
				return "+-";
			} else {
				return "Time";
			}
		}

		@Override
		public Object getValueAt( int row, int col ) {
			// Label columns map to data set 0, so category and rank are read from the first data
			// set.
			SpeedResults speedResults = speedResultsForColumn( col );
			if( speedResults == null ) {
				return "";
			}
			try {
				OneCategoryResult categoryResult = categoryMaxEntriesMap.categoryForRow( speedResults, row );
				if( col == 0 ) {
					return categoryResult.description();
				} else if( col == 1 ) {
					return categoryMaxEntriesMap.rankForRow( speedResults, row );
				} else {
					AverageSpeed topSpeedRecord = categoryMaxEntriesMap.topSpeedForRow( speedResults, row );
					if( ( col - labelColumns ) % columnsPerDataSet == 0 ) {
						// Speed
						if( categoryResult.isDistance() ) {
							// For distance categories, the speed value is shown divided by 1000
							// with a km unit, and the +- column below stays empty.
							return Util.format3( topSpeedRecord.getSpeed() / 1000.0 ) + " km";
						} else {
							return Util.speedAsString( topSpeedRecord.getSpeed() );
						}
					} else if( ( col - labelColumns ) % columnsPerDataSet == 1 ) {
						// Error estimate +-
						if( categoryResult.isDistance() ) {
							return "";
						} else {
							return Util.speedAsString( topSpeedRecord.getTwoSigmaError() );
						}
					} else {
						// Time
						return topSpeedRecord.getEndTimeString();
					}
				}
			} catch( Exception e ) {
				// Any failure while reading a cell is logged with its position and shown as an
				// empty cell, so the exception does not propagate.
				System.out.println( e.getClass() + " at " + row + ", " + col );
				return "";	
			}
		}
	}

	//----------------------- Highlighting cells with problems --------------------------------

	class HighlightingCellRenderer extends DefaultTableCellRenderer {

		/**
		 * Default colours are captured once because the renderer is reused and each call
		 * overwrites its own colours. The selection colours come from the enclosing table, since
		 * the renderer itself has no such methods.
		 */
		private Color normalForeground = getForeground();
		private Color normalBackground = getBackground();
		private Color selectedForeground = getSelectionForeground();
		private Color selectedBackground = getSelectionBackground();

		public HighlightingCellRenderer() {
			super();
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, 
				boolean isSelected, boolean hasFocus, int row, int column) {

			Component comp = super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );

			Color foreground = isSelected ? selectedForeground : normalForeground;
			Color background = isSelected ? selectedBackground : normalBackground;

			Color problemColor = problemColor( row, column );
			// A problem colour marks the text when the cell is selected and the background
			// otherwise, so it stays visible over the selection highlight.
			if( problemColor != null ) {
				if( isSelected ) {
					foreground = problemColor; 
				} else {
					background = problemColor; 
				}
			}

			comp.setForeground( foreground );
			comp.setBackground( background );

			// highlighting GPS-TC Results
			SpeedResults speedResults = ( (ResultsTable) table ).speedResultsForColumn( column );
			OneCategoryResult categoryResult = categoryMaxEntriesMap.categoryForRow( speedResults, row );
			// Bold or plain is set on every call, because the reused renderer would otherwise keep
			// the previous cell's font.
			Font font = comp.getFont();
			int resultNr = categoryMaxEntriesMap.rankForRow( speedResults, row );
			if( categoryResult.isGPSTCResult( resultNr ) ) {
				font = font.deriveFont( Font.BOLD );
			} else {
				font = font.deriveFont( Font.PLAIN );
			}
			comp.setFont( font );
			return comp;
		}
	}

	// Problem colors
	
	// no difference: null
	private static Color NO_DIFF_COLOR = null;
	
	// small time difference
	private static Color SMALL_TIME_DIFF_COLOR = new Color( 158, 229, 255 );  // light blue (less visible)
	
	// large time difference
	private static Color LARGE_TIME_DIFF_COLOR = new Color( 255, 213, 45 );  // yellow
	
	// different too large speed
	private static Color SPEED_DIFF_COLOR = new Color( 255, 0, 0 );  // red
	
	/**
	 * Colours for rows where speed and time both differ; problemColor returns these only for the
	 * exact combined states 5 and 6.
	 */
	private static Color SPEED_AND_SMALL_TIME_DIFF_COLOR = new Color( 255, 72, 114 );  // magenta
	private static Color SPEED_AND_LARGE_TIME_DIFF_COLOR = new Color( 255, 115, 0 );	

	private Color problemColor( int row, int column ) {
		try {
			// The colour depends only on the row state, so every cell of a row gets the same
			// colour. Exact combinations are checked before the speed bit, so state 7 falls to
			// plain red. Small time differences are coloured only when the SHOW_SMALL_TIME_DIFFS
			// preference is set. A row index outside rowOk gives no colour.
			int rowState = rowOk.get( row );
			if( rowState == ROW_OK ) {
				return NO_DIFF_COLOR;
			} else if( rowState == SPEED_AND_LARGE_TIME_DIFF ) {
				return SPEED_AND_LARGE_TIME_DIFF_COLOR;
			} else if( rowState == SPEED_AND_SMALL_TIME_DIFF ) {
				return SPEED_AND_SMALL_TIME_DIFF_COLOR;
			} else if( ( rowState & SPEED_DIFF ) > 0  ) {
				return SPEED_DIFF_COLOR;
			} else if( showSmallTimeDiffs  &&  rowState == SMALL_TIME_DIFF ) {
				return SMALL_TIME_DIFF_COLOR;
			} else if( rowState == LARGE_TIME_DIFF  ||  rowState == SMALL_AND_LARGE_TIME_DIFF ) {
				return LARGE_TIME_DIFF_COLOR;
			} else {
				return NO_DIFF_COLOR;
			}

		} catch( Exception e ) {
			return NO_DIFF_COLOR;
		}
	}

}
