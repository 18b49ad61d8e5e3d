package org.quatabex.gui;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.quatabex.data.AlignedSpeeds;
import org.quatabex.data.Settings;
import org.quatabex.data.Util;

/**
 * Column names and information about where to find the corresponding information
 * in an AlignedSpeeds. For use by the table that show which data columns.
 *
 */
public class DataColumns {
	
	public static final String POSITION_BASED_SPEED = "Position-based speed";
	private static final String COLUMNS_TO_SHOW = "ColumnsToShow";
	private Vector<OneDataColumn> allColumns;
	private Vector<OneDataColumn> shownColumns;
	private static List<String> colsNamesToShow;
	private static DataColumns defaultColumns;
	private static Map<OneDataColumn, Boolean> columnVisibleMap;
	
	private OneDataColumn filterColumn;
	
	static { // Initialize
		// This runs when the class loads, so the shown columns come from Settings before any table
		// is built.
		initialize();
	}

	public static void initialize() {

		// Default set of columns
		String[] defaultColumnNames = new String[] { 
				"Doppler speed",
				"Angle to wind", "Error estimate (SDOP/sAcc)"
		};

		List<String> fromSettings = Settings.getStrings(COLUMNS_TO_SHOW,
				new Vector<String>(Arrays.asList(defaultColumnNames)));

		colsNamesToShow = fromSettings;
		// Built from an empty AlignedSpeeds only to list every column, which serves as the key of
		// the visibility map.
		defaultColumns = new DataColumns( new AlignedSpeeds() );
		columnVisibleMap = makeColumnVisibleMap(defaultColumns);
	}

	/**
	 * Make a list column names, column heading to use, and functions to extract
	 * the data.
	 * 
	 * @param alignedSpeeds
	 *            Speed data.
	 */
	DataColumns( AlignedSpeeds alignedSpeeds) {
		int nCols = 16;
		allColumns = new Vector<OneDataColumn>( nCols);
		shownColumns = new Vector<OneDataColumn>( nCols);
		
		// The set of columns is fixed when each instance is built. Instances built with different
		// expert settings differ in size and order.
		boolean showAllColumns = Util.showExpertMenuItems();
		
		// Long names here should correspond to calls to isShowing
		addColumn("Date", "Date", alignedSpeeds::getDate);
		addColumn("Time", "Time", alignedSpeeds::getTime);
		addColumn("Speed", "Doppler speed", alignedSpeeds::getDopplerSpeedString);
		// The Long names here are internal and must match strings in ColumnsToShow settings
		if (showAllColumns)
			addColumn("Pos. speed", POSITION_BASED_SPEED, alignedSpeeds::getPosSpeed);
		if (showAllColumns)
			addColumn("Dop - pos", "Doppler - Position-based speed difference", alignedSpeeds::getDopplerPosSpeedDiff);
		addColumn("+/-", "Error estimate (SDOP/sAcc)", alignedSpeeds::getErrorSpeedString);
		addColumn("sats", "# of satellites", alignedSpeeds::getNumSats);
		addColumn("m/s2", "Acceleration", alignedSpeeds::getAccelerationString);
		// Only the BiFunction overload returns the column, so the filter column must use it.
		filterColumn = addColumn("Filter", "Filter", alignedSpeeds::getFilterString);
		addColumn("Angle", "Angle to wind", alignedSpeeds::getAngleString);
		addColumn("Distance", "Accumulated distance (in m)", alignedSpeeds::getTotalDistanceString);
		if (showAllColumns)
			addColumn("cm", "Point distance (in cm)", alignedSpeeds::getPointDistanceString);
		addColumn("Heading", "Doppler heading", alignedSpeeds::getDopplerHeadingString);
		if (showAllColumns)
			addColumn("ave", "Average speed", alignedSpeeds::getAverageSpeedString);
		if (showAllColumns) {
			// In these columns, long name is what is shown to user.
			addColumn("lat", "Latitude", alignedSpeeds::getLatitudeString);
			addColumn("long", "Longitude", alignedSpeeds::getLongitudeString);
			addColumn("fix", "GNSS fix", alignedSpeeds::getFixString);
			addColumn("H/PDoP", "HDoP/PDoP", alignedSpeeds::getHDOPString);
			addColumn("hAcc", "Horizontal accuracy (in m)", alignedSpeeds::getHAccString);
			addColumn("headAcc", "Heading accuracy (in deg)", alignedSpeeds::getCourseAccString);
			addColumn("SVID", "SVID", alignedSpeeds::getSVIDString);
			addColumn("Run", "Run number", alignedSpeeds::getRun);
			addColumn("x", "x coordinate", alignedSpeeds::getXString);
			addColumn("y", "y coordinate", alignedSpeeds::getYString);
			addColumn("hMSL", "height above sea", alignedSpeeds::getHMSLString);
			addColumn("velN", "Speed north (velN)", alignedSpeeds::getVelNSpeedString);
			addColumn("velE", "Speed east (velE)", alignedSpeeds::getVelESpeedString);
			addColumn("velD", "Speed down (velD)", alignedSpeeds::getVelDSpeedString);
		}
	}

	private static Map<OneDataColumn, Boolean> makeColumnVisibleMap(DataColumns defaultColumns) {
		// LinkedHashMap keeps the addColumn order. Besides being returned, the map is also
		// assigned to the static field.
		columnVisibleMap = new LinkedHashMap<OneDataColumn, Boolean>( defaultColumns.allColumns.size() * 2);
		for (OneDataColumn column : defaultColumns.allColumns) {
			String longName = column.longName;
			boolean show = colsNamesToShow.contains(longName);
			columnVisibleMap.put(column, show);
		}
		return columnVisibleMap;
	}
	
	public static Map<OneDataColumn, Boolean> getColumnVisibleMap() {
		return columnVisibleMap;
	}
	
	/** Set which columns are to be shown, both among the current ones
	 * and in the settings for the future.
	 * @param columnsToShow Vector of column names.
	 */
	public static void updateVisibleColumns(Vector<String> columnsToShow) {
		
		String forSettings = "";
		// The list is cleared in place and refilled in column order, not in the order given.
		colsNamesToShow.clear();
		
		Map<OneDataColumn, Boolean> updatedMap = new 
				LinkedHashMap<OneDataColumn, Boolean>( columnVisibleMap.size()*2);

		for (OneDataColumn column : columnVisibleMap.keySet()) {
			
			String nameToUse = column.longName;
			boolean show = columnsToShow.contains( nameToUse);
			
			updatedMap.put( column, show);
			
			if (show) {
				colsNamesToShow.add( nameToUse);
				if (forSettings.length() > 0)
					forSettings += ",";
				forSettings += nameToUse;
			}
		}
		// The raw input is saved, including names that match no column.
		Settings.putStrings(COLUMNS_TO_SHOW, columnsToShow);
		// Existing DataColumns keep their shownColumns. Only instances built after this call see
		// the change.
		columnVisibleMap = updatedMap;
	}

	private OneDataColumn addColumn(String name, String longName, BiFunction<Integer, Integer, String> getValueInDataset) {
		OneDataColumn column = new OneDataColumn(name, longName,
				getValueInDataset);
		allColumns.add(column);
		// Hide columns that are not wanted.
		if (isShowing(longName))
			shownColumns.add(column);
		return column;
	}
	
	private void addColumn(String name, String longName, Function<Integer, String> getValueInDataset) {
		OneDataColumn column = new OneDataColumn(name, longName, getValueInDataset);
		allColumns.add(column);
		// Hide columns that are not wanted.
		if (isShowing(longName))
			shownColumns.add( column);
	}
	
	/** Check if a column with the given long name is set to be shown. 
	 * For use when creating the columns for a table showing those columns.
	 * @param longName Long name, which is the same as the English string for the column.
	 * @return
	 */
	public static boolean isShowing(String longName) {
		// This reads the static list, so it reflects the last initialize or updateVisibleColumns
		// call.
		return colsNamesToShow.contains(longName);
	}

	OneDataColumn get(int idx) {
		return shownColumns.get(idx);
	}
	
	int numColumnsShown() {
		return shownColumns.size();
	}

	public OneDataColumn getFilterColumn(int dataSet) {
		return filterColumn;
	}

}
