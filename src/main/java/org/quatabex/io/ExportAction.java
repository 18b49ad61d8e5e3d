package org.quatabex.io;

import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;

import org.quatabex.GPS_Speedreader;
import org.quatabex.data.AlignedSpeeds;
import org.quatabex.data.Util;
import org.quatabex.gui.MainFrame;
import org.quatabex.gui.actions.RecentFileManager;

/**
 * One shared instance, so every menu item or button using it refers to the same action.
 */
public class ExportAction extends AbstractAction {
	
	private static ExportAction action = new ExportAction();

	
	private ExportAction() {
		super("Save tracks...");
	}

	public static ExportAction getAction() {
		return action;
	}

    // This is called when the user selects "Save tracks...".
	@Override
	public void actionPerformed(ActionEvent ignored) {

        // TODO We should support saving more than one dataset.
        // Probably
        // add a dropdown to select which dataset to export.

		AlignedSpeeds alignedSpeeds = MainFrame.getMainFrame().getAlignedSpeeds();
		// A missing, null or empty dataset array all give the same error, so speedData[0] below is
		// always present.
		if (alignedSpeeds == null || alignedSpeeds.speedData == null
			|| alignedSpeeds.speedData.length == 0) {
			GPS_Speedreader.showErrorDialog("Nothing to write",
				"You need to open a file first before you can save it.");
			return;
		}
		if ( alignedSpeeds.getNumDatasets() > 1) {
		    int response = GPS_Speedreader.
                    showWarningDialog("Multiple Sessions",
                        "Multiple files are open, but only the first track\n" +
                        "will be exported.",
                        new String[] {"OK", "Cancel"}, 0);
		    // Index 0 is OK; any higher index (Cancel) stops the export.
		    if (response > 0) {
                return;
            }
        }

		try {
		    // Assume that we export only the first file.

			File originalFile = alignedSpeeds.speedData[0].getFile();
            File exportFile = fileFromDialog(originalFile, alignedSpeeds);
            if (exportFile == null)
                return;
            // Fixing the extension before choosing a writer makes ReaderFactory see .sbp or .gpy.
            exportFile = ensureValidExtension(exportFile);
			GPSFileWriter fileWriter = ReaderFactory.getWriter(exportFile);
			fileWriter.writeFile(alignedSpeeds.speedData[0], exportFile);
            RecentFileManager.getManager().addRecentFilePath(exportFile.getAbsolutePath());
			GPS_Speedreader.statusMessage("Saved tracks to file '" + exportFile + "'");
		}
		catch (IOException ex) {
			GPS_Speedreader.message("Error exporting session: " + ex);
		}
			 

	}
	
	/**
	 * Only .sbp and .gpy are kept. Any other extension becomes .gpy, for example "track.txt"
	 * becomes "track.gpy". Only a rewritten name is made unique, so a chosen name that already
	 * ends in .sbp or .gpy is used even if the file exists.
	 */
	private File ensureValidExtension(File exportFile) {
        String name = exportFile.getName();
        String originalName = name;
        String lcName = name.toLowerCase();
        if ( (! lcName.endsWith(".sbp"))
            &&
            (! lcName.endsWith(".gpy"))) {
            name = Util.replaceExtension(name, ".gpy");
            exportFile = new File(exportFile.getParentFile(), name);
            if ( exportFile.exists()) {
                exportFile = Util.getUniqueName(exportFile);
                name = exportFile.getName();
            }
            GPS_Speedreader.message("Changed file name from '" + originalName + "' to '" + name + "'");
        }
        return exportFile;
    }


	private File fileFromDialog(File originalFile,
                                AlignedSpeeds alignedSpeeds) {
	    // Suggest a default name as gpyFile_exp.gpy or gpyFile_trd.gpy
        String originalName = originalFile.getName();
        // "session.gpy" gives "session_exp.gpy", or "session_trd.gpy" when the tracks are trimmed.
        // Either name is then made unique in the original directory.
        String append = (alignedSpeeds.isTrimmed()) ? "_trd" : "_exp";
        String suggestedName = Util.getFileNameWithoutExtension(originalName)
            + append + ".gpy";
        File uniqueFile = Util.getUniqueName(new File(originalFile.getParentFile(), suggestedName));
        suggestedName = uniqueFile.getName();

		FileDialog fd = new FileDialog(MainFrame.getMainFrame(),
			"Save as", FileDialog.SAVE);
		fd.setFile(suggestedName);
		fd.setDirectory(originalFile.getParent());
		fd.setVisible(true);
		// No file means the dialog was cancelled, and null tells the caller to stop. (getFiles() of
		// the X11 dialog holds only a file selected in its list, never a typed or suggested name.)
		if (fd.getFile() == null)
			return null;
		else
			return new File(fd.getDirectory(), fd.getFile());
	}
}
