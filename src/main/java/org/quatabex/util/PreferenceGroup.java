package org.quatabex.util;

import java.util.Iterator;
import java.util.Vector;

/**
 * container for preferences used to build the Prefs Panel
 *
 * A preference group is a named list of settings. This allows the preferences
 * window to be easily built using consistently defined labels
 */
public class PreferenceGroup implements Iterable<OneSetting>
{
	private String name;
	private Vector<OneSetting> prefs = new Vector<OneSetting>();
	
	/**
	 * Package-private, so groups are created through PreferenceGroups.add. Iteration follows the
	 * order in which settings were added.
	 */
	PreferenceGroup( String name )
	{
		this.name = name;
	}
	
	public void add( OneSetting oneSetting )
	{
		prefs.add( oneSetting );
	}

	@Override
	public Iterator<OneSetting> iterator()
	{
		return prefs.iterator();
	}

	public String getName()
	{
		return name;
	}

}
