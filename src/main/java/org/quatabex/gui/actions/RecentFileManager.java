/*
 * Keeps a most-recent-first list of file paths, stored in the settings under one key, and turns it
 * into menu actions. The list is loaded once, when the single instance is created, and saved back
 * after each addition.
 */
package org.quatabex.gui.actions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.quatabex.GPS_Speedreader;
import org.quatabex.data.Settings;

public class RecentFileManager
{
	private static final String RECENT_FILES_KEY = "RecentFiles";
	private int maxFiles = 5;
	private static RecentFileManager manager = new RecentFileManager();
	
	private List<String> recentFilePaths = new Vector<String>(10);
	
	
	private RecentFileManager()
	{
		recentFilePaths = Settings.getStrings(RECENT_FILES_KEY, recentFilePaths);
	}
	
	public List<RecentFileAction> getRecentFileActions()
	{
		// Files that no longer exist get no action, so the result can be shorter than the stored
		// list.
		int numActions = recentFilePaths == null ? 0 : recentFilePaths.size();
		List<RecentFileAction> recentFileActions = new ArrayList<RecentFileAction>(numActions);
		
		for (String path : recentFilePaths)
		{
			File recentFile = new File(path);
			if (recentFile.exists())
			{
				RecentFileAction recentFileAction = new RecentFileAction(path);
				
				recentFileActions.add(recentFileAction);
				
			}
			else if (!(path.contains("NO NAME")) && !path.contains("LOCOSYS"))
				GPS_Speedreader.message("Recent file '" + path + "' cannot be found");
		}
		
		return recentFileActions;
	}
	
	public static RecentFileManager getManager()
	{
		return manager;
	}
	
	public void addRecentFilePath(String path)
	{
		// Moves an existing path to the front instead of duplicating it: adding c to [a,b,c,d,e]
		// removes it at index 2 and gives [c,a,b,d,e]. A new path f gives [f,a,b,c,d,e], and
		// removing index 5 drops e, so the list holds five again.
		int currentIdx = recentFilePaths.indexOf(path);
		if (currentIdx >= 0)
			recentFilePaths.remove(currentIdx);
		
		recentFilePaths.add(0, path);
		
		if (recentFilePaths.size() > maxFiles)
			recentFilePaths.remove(maxFiles);
		
		Settings.putStrings(RECENT_FILES_KEY, recentFilePaths);
	}
}
