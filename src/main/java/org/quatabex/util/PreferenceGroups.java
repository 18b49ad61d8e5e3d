package org.quatabex.util;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Maps group names, in insertion order, to their groups of settings,
 * to provide a consistent way to build the preferences GUI panel.
 */
public class PreferenceGroups extends LinkedHashMap<String,PreferenceGroup> implements Iterable<String>
{
	/**
	 * Creates a group on its first setting. LinkedHashMap keeps groups in first-seen order, and
	 * iteration returns their names.
	 */
	public void add( String groupName, OneSetting oneSetting )
	{
		PreferenceGroup group = get( groupName );
		if( group == null )
		{
			group = new PreferenceGroup(groupName);
			put( groupName, group );
		}
		group.add( oneSetting );
	}
	@Override
	public Iterator<String> iterator()
	{
		return keySet().iterator();
	}
}
