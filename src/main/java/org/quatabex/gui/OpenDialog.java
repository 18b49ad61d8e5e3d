package org.quatabex.gui;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Properties;

import org.quatabex.data.Settings;
import org.quatabex.data.Util;
import org.quatabex.gui.actions.OpenAction;
import org.quatabex.io.ReaderFactory;
import org.quatabex.util.BackgroundMapManager;

/**
 * File dialog that reads and stores its starting directory in the preferences, under OPEN_DIR for
 * the open dialog and SAVE_DIR for the save dialog.
 */
public class OpenDialog extends FileDialog {
	
	public static final String OPEN_DIR = "LastOpenDir";
	private static final String SAVE_DIR = "LastSaveDir";
	
	private String settingsFlag = OPEN_DIR;
		
	public OpenDialog( Frame parentFrame, String title ) {
		super( parentFrame, title, FileDialog.LOAD );
		settingsFlag = OPEN_DIR;
		// Falls back to "~" until a directory has been stored under this key.
		String defaultDir = Settings.getPrefs().get( settingsFlag, "~" );
		setDirectory( defaultDir );
		// Only the open dialog filters by GPS extension. The save dialog shows every file.
		setFilenameFilter( new GPSFileFilter() );
	}
	
	public OpenDialog( Frame parentFrame ) {
		super( parentFrame, "Save As", FileDialog.SAVE );
		settingsFlag = SAVE_DIR;
		String defaultDir = Settings.getPrefs().get( settingsFlag, "~" );
		setDirectory( defaultDir );
	}

	/**
	 * Reading the directory also stores it, so callers that fetch the chosen path after the dialog
	 * closes record it for next time with no extra call.
	 */
	@Override
	public String getDirectory() {
		String dir = super.getDirectory();
		rememberLastDir();
		return dir;
	}
	
	public void rememberLastDir() {
		String dir = super.getDirectory();
		// A null directory is not written, so the stored value from an earlier use is kept.
		if( dir != null ) {
			Settings.getPrefs().put( settingsFlag, dir );
		}
	}
	
	/**
	 * On platforms other than macOS, brings this dialog to the front
	 * after a short delay when it is shown.
	 */

	@Override
	public void setVisible( boolean state ) {
		if( state  &&  !Util.isMacOS() ) {
			new ToFrontTimer( this, 500 );
		}
		super.setVisible( state );
	}
	
	
	
	/**
	 * Open a dialog to select a directory for files to be loaded from.
	 * @return   the full path to the selected directory, or null if cancelled.
	 */
	
	public static String selectDirectory() {
		// This is built with the save constructor and then switched to LOAD, so the chosen
		// directory is remembered under SAVE_DIR, not OPEN_DIR.
		OpenDialog fd = new OpenDialog( MainFrame.getMainFrame() );
		fd.setMode( FileDialog.LOAD );
		// on macOS, temporarily switch the file dialog to directory selection
		String prop = null;
		Object  oldValue = null;
		Properties props = System.getProperties();
		if( Util.isMacOS() ) {
			prop = "apple.awt.fileDialogForDirectories";
			oldValue = props.get( prop );
			props.put( prop, "true" );
		}
		fd.setVisible( true );
		// The system property is put back as soon as the dialog returns: the old value if there
		// was one, otherwise removed. Other file dialogs then behave as before.
		if( prop != null ) {
			if( oldValue == null ) {
				props.remove( prop );
			} else {
				props.put( prop, oldValue );
			}
		}
		
		String path = fd.getDirectory();
		if( path != null  &&  Util.isMacOS()  &&  fd.getFile() != null ) {
			// on macOS the selected directory is reported as the file name
			path = new File( path, fd.getFile() ).getPath();
		}
		
		return path;
	}
	
	
	
	
	/**
	 * Filter for FileDialog to show only GPS input files and map files
	 */
	private static class GPSFileFilter implements FilenameFilter {

		@Override
		public boolean accept( File dir, String name ) {
			// Names are lowercased before matching, so only lowercase entries in GPS_EXTENSIONS
			// can ever match. OpenLog logs are matched case-sensitively. A null name is rejected.
			String lcName = ( name == null )  ?  "" : name.toLowerCase();

			for( String extension : ReaderFactory.GPS_EXTENSIONS ) {
				if( lcName.endsWith( extension ) ) {
					return true;
				}
			}
			return BackgroundMapManager.isMapFile( new File( dir, lcName ) )
					||  ( name != null  &&  OpenAction.isPrototypeUbxFile( new File( dir, name ) ) );
		}
	}
}
