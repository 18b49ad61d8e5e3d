/*
 * Drives opening GPS files from a file dialog. actionPerformed picks the files, may offer to copy
 * a single logger file elsewhere, and then openFiles reads them in a SwingWorker. readFiles runs
 * off the event thread, imports map files as background maps and collects the non-empty SpeedData.
 * done() then warns about missing Doppler speeds and hands the data to addSpeedData, which may ask
 * whether to build an 'Average' track, installs the result in the main frame and can run the
 * results action. Two boolean preferences, registered by initializeSettings, control the copy
 * offer and the automatic results step.
 */
package org.quatabex.gui.actions;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.quatabex.GPS_Speedreader;
import org.quatabex.data.AlignedSpeeds;
import org.quatabex.data.Settings;
import org.quatabex.data.SpeedData;
import org.quatabex.data.StopWatch;
import org.quatabex.gui.DataColumns;
import org.quatabex.gui.MainFrame;
import org.quatabex.gui.OpenDialog;
import org.quatabex.gui.ResultsTable;
import org.quatabex.io.BackgroundMapReader;
import org.quatabex.io.GpsFileReader;
import org.quatabex.io.ReaderFactory;
import org.quatabex.util.BackgroundMapManager;
import org.quatabex.util.ProgressDialog;

public class OpenAction extends AbstractAction {
  /**
   * Preference keys. initializeSettings registers them with the defaults true and false, which are
   * the same fallbacks askToCopyGw60OrOpenlogFiles and autoOpenHtml use, so a default must be
   * changed in both places together.
   */
  public static final String COPY_GW60_OR_OL_FILES = "CopyGW60OrOpenlogFiles";
	public static final String AUTO_OPEN_HTML = "AutoOpenResults";
	
	/**
	 * Keep modes passed to each GpsFileReader through the mode field; readFilesInDirectory also
	 * compares mode with KEEP_GOOD and KEEP_BAD to decide when to stop early.
	 */
	public static int KEEP_ALL = 0, KEEP_GOOD= 1, KEEP_BAD = 2;
	int mode = KEEP_ALL;
	
	/**
	 * Shared instance returned by getAction.
	 */
	private static OpenAction action = new OpenAction("Open...");
	
	boolean canceledReading = false;

	public OpenAction(String name) {
		super(name);
	}
	
	public static  OpenAction getAction() {
		return action;
	}

	/**
	 * Runs on the event thread. The list is empty, never null, when the dialog is canceled. The
	 * copy offer applies only when exactly one file is selected, and the file opened afterwards is
	 * the one picked, not the copy.
	 */
	public void actionPerformed(ActionEvent actionEvent) {
		List<File> filesToOpen = filesToOpenFromDialog();
		if (askToCopyGw60OrOpenlogFiles()) {
			checkIfCopyingGW60File(filesToOpen);
		}
		openFiles(filesToOpen);
	}

	private void checkIfCopyingGW60File(List<File> filesToOpen) {
		if (filesToOpen != null && filesToOpen.size() == 1) {
			File file = filesToOpen.get(0);
			String title = null, msg = null, extension = null;
			// Only the first matching test sets title, so a file that matches neither leaves title
			// null and no dialog is shown.
			if (isOriginalGW60File(file)) {
				title = "Copy GW60 file?";
				msg = "Do you want to copy the GPS file \nfrom the GW60 watch to your computer?" ;
				extension = ".sbp";
			} else if (isPrototypeUbxFile(file)) {
				title = "Copy .ubx file?";
				msg = "Do you want to copy the GPS file \n to your computer?" ;
				extension = ".ubx";
			}
			if (title != null) {
				String[] buttons = {"Copy", "Don't copy"};
				int defaultButton=0;
				int dlgResult = GPS_Speedreader.showWarningDialog(title, msg, buttons, defaultButton);
				// YES_OPTION has the value 0, which is the index of the "Copy" button.
				if (dlgResult==JOptionPane.YES_OPTION) {
					copyGw60File(file, extension);
				}
			}
		}
	}

	private void copyGw60File(File file, String extension) {
		OpenDialog fd = new OpenDialog(MainFrame.getMainFrame());
		// The suggested name is the current date as yyyy-MM-dd followed by the extension. Copying
		// twice on one day therefore suggests the same name, and REPLACE_EXISTING overwrites the
		// earlier copy.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String suggestedName = simpleDateFormat.format(new Date()) + extension;
		fd.setFile(suggestedName);
		fd.setVisible(true);
		String fileName = fd.getFile();
		if (fileName != null) {
			String folder = fd.getDirectory();
			// Copy the file to the selected directory, replacing existing file of the same name, if any.
			Path sourcePath = Paths.get(file.getAbsolutePath());
			Path copiedPath = Paths.get(folder,fileName);
			CopyOption copyOption = StandardCopyOption.REPLACE_EXISTING;
			ProgressDialog progressDialog = new ProgressDialog(MainFrame.getMainFrame(), "Copying GW60 file");
			try {
				progressDialog.setIndeterminate(true);
			  // The dialog is initialized on the event thread, directly when already there and
			  // otherwise queued. The copy itself runs on the calling thread, so when called from
			  // actionPerformed it blocks the event thread until it finishes.
			  if (SwingUtilities.isEventDispatchThread()) {
				  progressDialog.initialize(false);
			  } else {
				  SwingUtilities.invokeLater(
						  () -> progressDialog.initialize(false)
				  );
			  }
			  Files.copy(sourcePath, copiedPath, copyOption);
			  GPS_Speedreader.message("Copied " + file.getAbsolutePath() + " to " + copiedPath);
			  // Only the copy's path is added to the recent files here; readFile adds the original
			  // path later when that file is opened.
			  RecentFileManager.getManager().addRecentFilePath(copiedPath.toString());
			} catch (IOException e) {
				GPS_Speedreader.handleException(e);
			} finally {
				// Terminated in finally so the dialog closes whether the copy succeeds or throws.
				progressDialog.terminate();
			}
		}
	}

	private boolean isOriginalGW60File(File file) {
		return "GPSLOG.SBP".equals(file.getName()) && file.getAbsolutePath().contains("LOCOSYS_MSC");
	}

	public static boolean isPrototypeUbxFile(File file) {
		// True for a .TXT name that lies under a path containing "NO NAME" or starts with "LOG",
		// or for a name starting with "data" under a "NO NAME" path. All suffix and prefix tests
		// are case-sensitive.
		return (file.getName().endsWith(".TXT") &&
						(file.getAbsolutePath().contains("NO NAME") || file.getName().startsWith("LOG")))
						|| (file.getName().startsWith("data") && file.getAbsolutePath().contains("NO NAME"));
	}

	protected List<File> filesToOpenFromDialog() {
		List<File> filesToOpen = new ArrayList<>();
		OpenDialog fd = new OpenDialog(MainFrame.getMainFrame(), "Open GPS file");
		fd.setMultipleMode(true);
		fd.setVisible(true);
		File[] selectedFiles = fd.getFiles();
		if (selectedFiles != null && selectedFiles.length > 0) {
			filesToOpen.addAll(Arrays.asList(selectedFiles));
			// The directory is remembered only when at least one file was chosen, so canceling
			// keeps the previous one.
			fd.rememberLastDir();
		}
		return filesToOpen;
	}
	
	public void openFiles(List<File> filesToOpen)   {
		// doInBackground runs readFiles on a worker thread. done runs on the event thread, where
		// get() returns the vector or rethrows any exception from readFiles wrapped in an
		// ExecutionException.
		SwingWorker<Vector<SpeedData>,Void> worker = new SwingWorker<Vector<SpeedData>,Void>() {
			public Vector<SpeedData> doInBackground() throws IOException {
				return readFiles(filesToOpen);
			}
			
			public void done() {
				try {
					Vector<SpeedData> speedDataVector = get();
				  // An empty vector, for example when every file was a map or unreadable, leaves
				  // the current data untouched.
				  if (speedDataVector != null && speedDataVector.size() > 0) {
				    warnAboutMissingDopplerSpeeds(speedDataVector);
				    addSpeedData(speedDataVector);
				  }
				} catch (InterruptedException e) {
				} catch (ExecutionException e) {
					// The wrapped cause is reported when present; otherwise the ExecutionException
					// itself is reported and handled.
					Throwable cause = e.getCause();
					String why;
					if (cause != null) {
						why = cause.toString();
					} else {
						why = e.toString();
						cause = e;
					}
					GPS_Speedreader.message("Error opening file: " + why);
				  GPS_Speedreader.handleException(cause);
				}
			}
		} ;
		worker.execute();
	}

  private void warnAboutMissingDopplerSpeeds(Vector<SpeedData> speedDataVector) {
    // Each session without Doppler speeds is logged, but a single dialog covers all of them.
    int numSessions = speedDataVector.size();
    Vector<SpeedData> noDopplerData = new Vector<>();
    for (SpeedData speedData : speedDataVector) {
      if (!speedData.hasDopplerSpeeds()) {
        GPS_Speedreader.message("No doppler speeds in " + speedData.getFileName());
        noDopplerData.add(speedData);
      }
    }
    if (noDopplerData.size() > 0) {
      showNoDopplerWarning(numSessions, noDopplerData);
    }
  }

  private void showNoDopplerWarning(int numSessions, Vector<SpeedData> noDopplerData) {
    String title = "Missing Speeds";
    String msg;
    // There are three wordings: one file, all of several files, or only some of them. With 1 of 3
    // files lacking speeds the text reads "1 of the 3 files does not"; with 2 of 3 it reads "do
    // not".
    if (numSessions == 1) {
      msg = "The file does not contain any speed data.\n" +
              "Speeds will be calculated from positions, which is less accurate.";
    } else if (numSessions == noDopplerData.size()) {
      msg = "The files does not contain any speed data.\n" +
              "Speeds will be calculated from positions, which is less accurate.";
    } else {
      msg = noDopplerData.size() + " of the " + numSessions + " files do" + (noDopplerData.size() == 1 ? "es" : "") + " not contain any speed data.\n" +
              "Speeds will be calculated from positions, which is less accurate.";
    }
    // The hint on enabling the position-based column is added only while that column is hidden.
    if (!DataColumns.isShowing("Position-based speed")) {
      msg += "\n\nTo see position-based speeds in the track point table, \n select 'Columns' from the 'Settings' menu, select\n'" +
              "Position-based speed" + "', and click 'OK'.";
    }
    GPS_Speedreader.showWarningDialog(title, msg, new String[]{"OK"}, 0);
  }


  protected void addSpeedData(Vector<SpeedData> speedDataVector) {
		// The create-averages flag is static on AlignedSpeeds. It is set only around this
		// construction and restored in finally, so later AlignedSpeeds builds are unaffected even
		// if the dialog in shouldCreateAverages or the constructor throws.
		boolean oldCreateAverages = AlignedSpeeds.isCreateAverages();
		AlignedSpeeds alignedSpeeds;
		try {
			AlignedSpeeds.setCreateAverages(shouldCreateAverages(speedDataVector));
			alignedSpeeds = new AlignedSpeeds(speedDataVector);
		} finally {
			AlignedSpeeds.setCreateAverages(oldCreateAverages);
		}
		MainFrame.getMainFrame().setAlignedSpeeds(alignedSpeeds);
		warnAboutMissingFields(speedDataVector);
		GPS_Speedreader.message(AboutAction.getFileNamesAndColors());
		if (autoOpenHtml()) {
			// With the preference on, the results action is run with a null event, so it must not
			// depend on its event argument.
			PostToGPSTCAction.getAction().actionPerformed(null);
		}
	}

	private void warnAboutMissingFields(Vector<SpeedData> speedDataVector) {
		String msg = "";
		String problemFilename = null;
		int numIncomplete = 0;
		// Counts the files whose missing-data description is non-empty and keeps the longest
		// description with its file name. For descriptions of lengths 0, 5 and 12 the count is 2
		// and the message uses the 12-character one; a tie keeps the earlier file because the
		// comparison is strict.
		for (SpeedData sd : speedDataVector) {
			String missing = PostToGPSTCAction.missingDataDescription(sd);
			if (missing.length() > 0) {
				numIncomplete++;
			}
			if (missing.length() > msg.length()) {
				problemFilename = sd.getFileName();
				msg = missing;
			}
		}
		// The status line is written only when at least one file lacks data.
		if (numIncomplete > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append("<html><b><font color=red>");
			if (numIncomplete == 1) {
				sb.append("*** No " + msg + " in file '" + problemFilename + "' ***");
			} else {
				sb.append("*** No " + msg + " in " + numIncomplete + " files, including '" + problemFilename + "' ***");
			}
			sb.append("</font></b></html>");
			MainFrame.getMainFrame().statusMsg(sb.toString());
		}
	}

	/** Return true if multiple files were opened, there are overlapping
	 * sessions with speed error estimates and similar data, and the user
	 * decides to create 'Average' speeds
	 */
	protected boolean shouldCreateAverages(Vector<SpeedData> speedDataVector) {
		// The checks run in order and the user is asked only when all of them pass; with fewer
		// than two files there is nothing to average.
		if (speedDataVector.size() < 2)
			return false;
		SpeedData[] sdArray = new SpeedData[speedDataVector.size()];
		if (!AlignedSpeeds.sessionsOverlap(speedDataVector.toArray(sdArray)))
			return false;
		if (!allFilesHaveSpeedErrorEstimates(speedDataVector))
			return false;
		if (!dataAreSimilar(speedDataVector))
			return false;

		String title  = "Create 'Average' Track?";
		String message = "Should GPS Speedreader create an 'Average' track from the "  +
        speedDataVector.size() +  " files?\n\nThe speeds at each point will be the average of the " +
        speedDataVector.size() + " files,\n except at points with significantly higher error in one track,\n" +
        "where only the more accurate speed will be used." ;
		int dialogResult = JOptionPane.showConfirmDialog(MainFrame.getMainFrame(), message, title, JOptionPane.YES_NO_OPTION);
		return  (dialogResult == JOptionPane.YES_OPTION);
	}

	// Don't create averages of data that are different enough that detailed analysis will be dubious.
	// (Users can use 'Compare Files' to see what averages might show in such a case, but shouldn't
	// analyze the results in detail.)
	private boolean dataAreSimilar(Vector<SpeedData> speedDataVector) {
		// Each file is compared only with the first. Its typical sample interval must equal the
		// first file's, and the ratio of the smaller size to the larger must reach the minimum.
		// For example, 700 and 1000 records give 0.7, which passes, while 690 gives 0.69 and stops
		// the averaging.
		double minRelativeNumberRecords = getMinRelativeNumberRecordsToCombine();
		SpeedData sd1 = speedDataVector.get(0);
		for (int i = 1; i < speedDataVector.size(); i++) {
			SpeedData sd = speedDataVector.get(i);
			if (sd.getTypicalDt() != sd1.getTypicalDt())  {
				GPS_Speedreader.message("Not building averages due to different data rates; typical dt: " + sd1.getTypicalDt() + " vs. " + sd.getTypicalDt() + " ms");
				return false;
			}
			// The sizes are held as doubles so the ratio is not truncated to 0 by integer
			// division.
			double smaller = Math.min(sd1.size(), sd.size());
			double larger = Math.max(sd1.size(), sd.size());
			double smallerToLargerRatio = smaller/larger;
			if (smallerToLargerRatio < minRelativeNumberRecords) {
				GPS_Speedreader.message("Not building averages due to different # of points (" + sd1.size() + " vs. " + sd.size()
				  + "; try using 'Compare files' to create averages)");
				return false;
			}
		}
		return true;
	}

	/** return a number from 0 to 1; the number is the minimum size ratio of the smaller file
	 * to the larger file for the files to be averaged.
	 */
  protected double getMinRelativeNumberRecordsToCombine() {
		// At 0.7 the smaller file needs at least 70% as many records as the larger one. Because
		// the method is protected, a subclass can override it to change the threshold
		// dataAreSimilar uses.
		return 0.7;
  }

  private boolean allFilesHaveSpeedErrorEstimates(Vector<SpeedData> speedDataVector) {
		// The first file without speed accuracy estimates ends the check.
		for (SpeedData speedData : speedDataVector) {
			if (!speedData.hasSdop()) {
				GPS_Speedreader.message("Data in '" + speedData.getFileName() + "' do mot have speed accuracy estimates.");
				return false;
			}
		}
		return true;
	}

	/** Read the given files and return the resulting non-empty SpeedData.
	 * Map files are imported as background maps; unreadable or empty files are reported.
	 */
	protected Vector<SpeedData> readFiles(List<File> filesToOpen)  throws IOException {
		// readFiles runs on the SwingWorker thread, so the progress dialog is initialized through
		// invokeLater rather than directly.
		ProgressDialog progressDialog = new ProgressDialog(MainFrame.getMainFrame(),
				"Reading GPS file" + (filesToOpen.size() > 1 ? "s" : "" ));
		progressDialog.setIndeterminate(true);
		SwingUtilities.invokeLater(
			() -> progressDialog.initialize(false)
		);
		Vector<String> problemFiles = new Vector<>();
		Vector<SpeedData> speedDataVector = new Vector<>();
		boolean progressDlgTerminated = false;
		try {
			StringBuilder sb = new StringBuilder();
			String spacer = "";
			// A map file is imported and skipped. A BackgroundMapException from it ends the loop,
			// and the files after it are not read.
			for (File file : filesToOpen) {
				if (BackgroundMapManager.isMapFile(file)) {
					BackgroundMapReader.importBackgroundMapData(file);
					continue;
				}
				StopWatch sw = new StopWatch();
				SpeedData speedData = readFile(file);
				String msg = "";
				// A null result gives a message without the file name, while empty data names the
				// file. Both cases are added to problemFiles for the dialog in finally.
				if (speedData == null || speedData.size() == 0) {
					msg = "Unreadable or empty file" + (speedData == null ? "" : ": '" + file.getName() + "'");
					problemFiles.add(file.getName());
				} else {
					speedData.setFile(file);
					speedDataVector.add(speedData);
					msg = "Read " + speedData.size() + " records from '" + speedData.getFileName()
							+ "' in " + sw.getElapsedTime() + " seconds";
					// Names are joined with " & ": the first is appended bare and each later one
					// follows the spacer, giving "a & b & c".
					sb.append(spacer).append(speedData.getFileName());
					if (spacer.length() == 0) {
						spacer = " & ";
					}
				}
				MainFrame.getMainFrame().statusMsg(msg);
				MainFrame.getMainFrame().setOpenFileMsg(sb.toString());
			}
		}  catch (BackgroundMapReader.BackgroundMapException e) {

			// The dialog is closed before the error dialog appears, and the flag stops finally
			// from terminating it a second time.
			progressDialog.terminate();
			progressDlgTerminated = true;
			showMapImportErrorDialog(e);
		} finally {
			if (!progressDlgTerminated) {
				progressDialog.terminate();
			}

			// Runs in finally, so files that failed before an exception are still reported, even
			// when an IOException from readFile propagates to the worker.
			if (problemFiles.size() > 0) {
				String title = "Unreadable file" + (problemFiles.size() > 1 ? "s" : "");
				String msg;
				if (problemFiles.size() == 1) {
					msg = "Unreadable or empty file: \n" + problemFiles.get(0);
				} else {
					msg = problemFiles.size() + " files are unreadable:";
					for (int i = 0; i < problemFiles.size(); i++) {
						msg += "\n" + problemFiles.get(i);
					}
				}
				GPS_Speedreader.showErrorDialog(title, msg);
			}
		}
		// Reached only when no exception escapes; the per-dataset column settings are reset before
		// the data are returned.
		ResultsTable.resetColumnsPerDataSet();
		return speedDataVector;
	}

    private void showMapImportErrorDialog(Exception e) {
		String title = "Map Import Error";
		GPS_Speedreader.showErrorDialog(title, e.getMessage());
    }

    /** Read a single GPS file and add it to the recent files. */
	public SpeedData readFile(File selectedFile) throws IOException {
		SpeedData speedData = null;
		GPS_Speedreader.message("File: " + selectedFile.getName());		
		// ReaderFactory chooses the reader for the file. The path enters the recent files only if
		// readGPSFile returns without throwing, so a file that yields null or empty data is still
		// added, but one that throws is not.
		GpsFileReader reader = ReaderFactory.getReader(selectedFile);
		speedData = reader.readGPSFile(selectedFile, mode);
		RecentFileManager.getManager().addRecentFilePath(selectedFile.getAbsolutePath());
		return speedData;
	}

	/** Read the .sbp files in a chosen directory and print a summary to the console. */
	private Vector<SpeedData> readFilesInDirectory(int maxNumToRead) {
		Vector<SpeedData> speedDataVector = new Vector<SpeedData>();
		Frame parent = null;
		// The dialog has no parent frame, and only the chosen directory is used, not the file
		// name.
		FileDialog fd = new FileDialog(parent, "Open GPS file", FileDialog.LOAD);
		fd.setVisible(true);
		String folder = fd.getDirectory();
		if (folder == null)
			System.exit(0);
		File dir = new File(folder);
		File[] files = dir.listFiles();
		int numBad = 0, exceptions = 0, numGood = 0;
		// Only regular files whose names end in .sbp, in any case, are read. Each outcome is
		// tallied and a summary goes to standard output.
		for (File file : files) {
			String fileName = file == null ? "" : file.getName();
			if (file != null && file.isFile() && fileName.toLowerCase().endsWith(".sbp")) {
				try {
					SpeedData speedData = readFile(file);
					if (speedData != null) {
						speedDataVector.add(speedData);
						speedData.setFile(file);
						System.out.println(fileName + "\n");
						System.out.flush();
						numBad++;
						if (mode == KEEP_BAD && numBad == maxNumToRead)
							break;
					} else {
						numGood++;
						if (mode == KEEP_GOOD && numGood == maxNumToRead)
							break;
					}
				} catch (SpeedData.BadDataException e) {
					numBad++;
				} catch (Exception e) {
					exceptions++;
					e.printStackTrace();
					System.err.println(fileName + "\n");
				}
			}
		}
		int total = numBad+exceptions+numGood;
		System.out.println(total + " files analyzed; " + exceptions + " not readable, " + numGood + " no problems, " + numBad + " had problems");

		return speedDataVector;
	}

	
	public static void initializeSettings() {
	  String group = "When opening files:";
	  // Registers both options in one group of the preferences action. The getters below read the
	  // same keys with their own defaults, so they work whether or not this has run.
	  PreferencesAction.getAction().addBoolean(group, COPY_GW60_OR_OL_FILES, "Offer to copy files on GW60s and Openlog loggers", true);
	  PreferencesAction.getAction().addBoolean(group, AUTO_OPEN_HTML, "Open results in browser window", false);
	}

	protected boolean autoOpenHtml() {
		return Settings.getPrefs().getBoolean(AUTO_OPEN_HTML, false);
	}

	private boolean askToCopyGw60OrOpenlogFiles() {
		return Settings.getPrefs().getBoolean(COPY_GW60_OR_OL_FILES, true);
	}
}
