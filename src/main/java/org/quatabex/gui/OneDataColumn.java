package org.quatabex.gui;

import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Manages the information needed to retrieve the value of one data column, potentially
 * from multiple data sets.
 */
public class OneDataColumn
{
	String name;
	String longName;
	/**
	 * Each constructor sets only one of the two functions; getValue tries this one first.
	 */
	BiFunction<Integer, Integer, String> getValueInDataset;
	Function<Integer, String> getRowValue;		// Used when dataset number is irrelevant - just specify the row
	
	public OneDataColumn(String name, String longName, BiFunction<Integer, Integer, String> getValueInDataset)
	{
		this.name = name;
		this.longName = longName;
		this.getValueInDataset = getValueInDataset;
	}
	
	public OneDataColumn(String name, String longName, Function<Integer, String> getRowValue)
	{
		this.name = name;
		this.longName = longName;
		this.getRowValue = getRowValue;
	}
	/**
	 * Generically get the value using the specified row and dataset.  This assumes
	 * row is constant in both data sets, so works for tables using AllTrackPoints.
	 * @param dataset 0-based index of data set
	 * @param row  Row within current data set.
	 * @return String formatted value
	 */
	public String getValue(int dataset, int row)
	{
		if (getValueInDataset != null)
			return getValueInDataset.apply(dataset, row);
		// On this path the dataset index is ignored; only the row counts.
		return getRowValue.apply(row);
	}
}
