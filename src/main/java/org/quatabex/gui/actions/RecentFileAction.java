/*
 * Menu action for one remembered file: its label is the file's name without the directory.
 * Choosing it reopens the file through the shared open action, or shows an error dialog if the
 * file no longer exists.
 */
package org.quatabex.gui.actions;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collections;

import javax.swing.AbstractAction;

import org.quatabex.GPS_Speedreader;

public class RecentFileAction extends AbstractAction
{
	private String recentFilePath;
	
	protected RecentFileAction(String recentFilePath)
	{
		super((new File(recentFilePath)).getName());
		this.recentFilePath = recentFilePath;
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		File recentFile = new File(recentFilePath);
		if (recentFile.exists())
			OpenAction.getAction().openFiles(Collections.singletonList(recentFile));
		else
			GPS_Speedreader.showErrorDialog(
				"File Not Found", "The file '" + recentFile.getName() + "' cannot be found.");
	}
}
