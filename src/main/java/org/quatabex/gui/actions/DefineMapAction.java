/*
 * Lets the user pick an image to serve as a new background map. The instructions are shown first,
 * then a file dialog opens in the last map folder; the chosen file is test-read with ImageIO and
 * handed to the background map manager only if it decodes into an image. A cancelled dialog or an
 * unreadable file leaves the current map as it was, with an error dialog in the unreadable case.
 */
package org.quatabex.gui.actions;

import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import org.quatabex.GPS_Speedreader;
import org.quatabex.data.Settings;
import org.quatabex.gui.MainFrame;
import org.quatabex.util.BackgroundMapManager;

/**
 * Allow the user to define a new background map.
 * This requires that the user provide a background image file and manually align the image with a track.
 * 
 */
public class DefineMapAction extends AbstractAction {
	
	/**
	 * Preference key for the folder of the last chosen map, kept apart from the general open
	 * folder.
	 */
	private static final String	MAP_DIR = "LastMapDir";
	public static final String NAME = "Create map from JPG...";
	
	private static DefineMapAction	action = new DefineMapAction(NAME);
	
	public DefineMapAction(String name) {
		super(name);
	}
	
	public static DefineMapAction getAction() {
		return action;
	}
	
	@Override
	public void actionPerformed(ActionEvent actionEvent) {
		// Shown on every call, before the file dialog, both in the message log and in a dialog.
		showInstructions();
		File backgroundImageFile = fileToOpenFromDialog();
		if(backgroundImageFile != null) {
			try {
				BufferedImage testReadImage = ImageIO.read(backgroundImageFile);
				// ImageIO.read returns null, rather than throwing, when no installed reader
				// recognises the format.
				if(testReadImage == null) {
					GPS_Speedreader.showErrorDialog("Invalid map file", 
							"Cannot read the file '" + backgroundImageFile.getName() 
							+ "'.\nBackground maps must be in JPEG or similar format.");
				} else {
					BackgroundMapManager.getMapManager().setBackgroundImageFile(backgroundImageFile);
				}
			} catch (IOException e) {

				// A read error is printed and shown. No map is set.
				e.printStackTrace();
				GPS_Speedreader.showErrorDialog("Invalid map file", 
						"Cannot read the file '" + backgroundImageFile.getName() + "':\n" + e.getMessage());
			}			
		}

	}
	
	/**
	 * Show instructions for creating a new background map
	 */
	private void showInstructions() {
		String instructions = "To define a new map:\n"
				+ "\n1. Select a JPG file for the region \n   (for example a map exported from Google Earth)"
				+ "\n"
				+ "\n2. Align a GPS track to the map by"
				+ "\n   - zooming in or out"
				+ "\n   - using alt-drag to measure distances (if the image has a scale)"
				+ "\n   - resizing the window"
				+ "\n   - dragging the track"
				+ "\n"
				+ "\n3. When done aligning, select 'Save map' from the 'View' menu"
				+ "\n"
				+ "\nPLEASE NOTE:"
				+ "\nThe file must remain in the current folder so that GPS Speedreader"
				+ "\ncan use it in the future - do not move or delete it!";
		GPS_Speedreader.message("\n" + instructions);
		JOptionPane.showMessageDialog(MainFrame.getMainFrame(), 
				instructions, 
				"Map instructions", 
				JOptionPane.PLAIN_MESSAGE);
	}
	
	/**
	 * Get a file to open from the user
	 */
	private File fileToOpenFromDialog() {
		File selectedFile = null;
		FileDialog fd = new FileDialog(MainFrame.getMainFrame(), "Open");
		// keep separate home dir for maps
		String defaultDir = Settings.getPrefs().get(MAP_DIR, "");
		// Without a stored map folder, the folder saved under LastOpenDir is used, or "~" if that
		// is also unset.
		if(defaultDir == null || defaultDir.length() == 0) {
			defaultDir = Settings.getPrefs().get("LastOpenDir", "~");
		}
		fd.setDirectory(defaultDir);
		fd.setVisible(true);
		File[] files = fd.getFiles();
		// An empty array means nothing was chosen; the stored map folder then stays unchanged.
		if (files.length > 0) {
			selectedFile = files[0];
			// Remembers the file's parent folder so the next map dialog starts there.
			Settings.getPrefs().put(MAP_DIR, selectedFile.getParent());			
		} 
		return selectedFile;
	}

}
