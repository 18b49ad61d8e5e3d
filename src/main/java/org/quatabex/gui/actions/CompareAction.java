package org.quatabex.gui.actions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.quatabex.GPS_Speedreader;
import org.quatabex.data.AlignedSpeeds;
import org.quatabex.data.SpeedData;
import org.quatabex.data.SpeedRecord;
import org.quatabex.data.Util;
import org.quatabex.gui.MainFrame;
import org.quatabex.gui.OpenDialog;
import org.quatabex.gui.SpeedPanel;
import org.quatabex.io.GpsFileReader;
import org.quatabex.io.ReaderFactory;

/**
 * Open two or more files and display compare results for each minute, 2 seconds, etc
 * @see OpenAction
 */
public class CompareAction extends OpenAction {
	
	// allow at most this many files to be opened
	private int maxNumToRead = SpeedPanel.colorNames.length;

	/**
	 * This is the shared instance. CombineFilesAction extends this class and keeps its own
	 * instance.
	 */
	private static CompareAction	action = new CompareAction("Compare files...");

	public CompareAction(String name) {
		super(name);
	}
	
	public static CompareAction getAction() {
		return action;
	}


	/**
	 * Get a list of all files to open from the user, possibly through
	 * several open dialogs. The dialogs will stop as soon as no more files are chosen.
	 */
	@Override
	protected List<File> filesToOpenFromDialog() {
		// The file count is capped at colorNames.length because each loaded file is drawn in one
		// color. The loop stops on an empty or cancelled dialog, once the cap is reached, or after
		// a first dialog that selected several files.
		List<File> filesToOpen = new ArrayList<>();
		String fileName = null;
		boolean multipleSelected = false;
		File[] selectedFiles;
		do {
			OpenDialog fd = new OpenDialog(MainFrame.getMainFrame(), "Open GPS file");
			fd.setMultipleMode(true);
			fd.setVisible(true);
			selectedFiles = fd.getFiles();
			if(selectedFiles != null && selectedFiles.length > 0) {
				filesToOpen.addAll(Arrays.asList(selectedFiles));
				// True only for the first dialog, since only then does the list hold exactly this
				// selection.
				if(selectedFiles.length > 1 && filesToOpen.size() == selectedFiles.length) {
					multipleSelected = true;
				} 				
			} 

		}	while (selectedFiles != null && selectedFiles.length > 0 
				&& filesToOpen.size() < maxNumToRead  && !multipleSelected);
			// keep asking until nothing is selected, maxNumToRead files are chosen,
			// or several files were selected in the first dialog
		if (filesToOpen.size() > maxNumToRead) {
			GPS_Speedreader.message("Comparing only the first " + maxNumToRead + " of the " + filesToOpen.size() + " files chosen");
			filesToOpen = filesToOpen.subList(0, maxNumToRead);
		}
		return filesToOpen;
	}

	/**
	 * The path is added to the recent files only after the read succeeds. An IOException skips it.
	 */
	public SpeedData readFile(File selectedFile) throws IOException {
		SpeedData speedData = null;
		GPS_Speedreader.message("File: " + selectedFile.getName());
		GpsFileReader reader = ReaderFactory.getReader(selectedFile);
		speedData = reader.readGPSFile(selectedFile, mode);
		RecentFileManager.getManager().addRecentFilePath(
				selectedFile.getAbsolutePath());
		return speedData;
	}
	
	/**
	 * Override to analyze differences from two input files
	 */
	protected void addSpeedData(Vector<SpeedData> speedDataVector) {
		// Two matching files are compared record by record and then shown with averages turned
		// off.
		if(shouldComparePoints(speedDataVector)) {
			// compare the two files point by point and show them without averages
			doPointByPointComparison(speedDataVector);
			boolean oldCreateAverages = AlignedSpeeds.isCreateAverages();
			AlignedSpeeds alignedSpeeds;
			try {
				// createAverages is a static flag. The finally block restores its old value even
				// if construction throws, so later loads keep the previous setting.
				AlignedSpeeds.setCreateAverages(false);
				alignedSpeeds = new AlignedSpeeds(speedDataVector);
			} finally {
				AlignedSpeeds.setCreateAverages(oldCreateAverages);
			}

			MainFrame.getMainFrame().setAlignedSpeeds(alignedSpeeds);
			GPS_Speedreader.message(AboutAction.getFileNamesAndColors());
		} else {
			// just use the superclass implementation if not comparing points
			super.addSpeedData(speedDataVector);
		}

	}

	/* (non-Javadoc)
	 * @see org.quatabex.gui.actions.OpenAction#getMinRelativeNumberRecordsToCombine()
	 */
	protected double getMinRelativeNumberRecordsToCombine() {
		// Overrides the OpenAction value. CombineFilesAction inherits this value as well.
		return 0.02;
	}

	private void doPointByPointComparison(Vector<SpeedData> speedDataVector) {
		// Indexing list2 with list1's positions relies on shouldComparePoints having checked that
		// both lists are the same size.
		List<SpeedRecord> list1 = speedDataVector.get(0).getSpeedRecords();
		List<SpeedRecord> list2 = speedDataVector.get(1).getSpeedRecords();
		PointDifferences differences = new PointDifferences();
		for(int i=0; i<list1.size(); i++) {
			SpeedRecord sr1 = list1.get(i);
			SpeedRecord sr2 = list2.get(i);
			differences.compare(i, sr1, sr2, differences);
		}
		String msg = "\nPoint comparison results:\n";
		// The same message goes to both the dialog and the log.
		if(differences.pointDiffs == 0) {
			msg += "All points are identical";
		} else {
			msg += differences.pointDiffs 
					+ " of " + list1.size() + " records differ.\n\n"
					+ "Differences by category:\n"
					+ differences.categoriesWithChanges();
		}
		GPS_Speedreader.showInfoDialog("Point Comparison Results", msg);
		GPS_Speedreader.message(msg);
	}

	/**
	 * Count the differences per category, per record and in total
	 */
	private class PointDifferences {
		
		/**
		 * The order of this list fixes the counts index and the order of the summary lines. Names
		 * passed to increment must match exactly, or it throws.
		 */
		private List<String> categories = Arrays.asList(new String[] {"dateTime", "speed", "sErr", "course",
			"lat", "long", "sats", "fix", "hdop"});
		private int[] counts = new int[categories.size()]; // nr differences in each category
		private int pointDiffs = 0;			// nr of points that differ in one or more category
		private int itemDiffs = 0;			// nr of total category diffs that were found
		private int diffsPrinted = 0;
		private int maxDiffsToPrint = 20;

		void increment(String category) {
			int idx = categories.indexOf(category);
			if(idx < 0) {
				throw new RuntimeException("Cannot find category " + idx);
			}
			counts[idx]++;						
		}

		/**
		 * Each differing field adds to its own category count. A record counts once in pointDiffs
		 * however many of its fields differ.
		 */
		private void compare(int i, SpeedRecord sr1, SpeedRecord sr2, PointDifferences differences) {
			String msg = "";
			int diffs = 0;
			if(sr1.dateTime.getTimeInMillis() != sr2.dateTime.getTimeInMillis()) {
				differences.increment("dateTime");
				msg+=" dateTime: " + sr1.dateTime.getTimeInMillis() + " * " + sr2.dateTime.getTimeInMillis(); 
				diffs++;
			}
			if(sr1.dopplerSpeed != sr2.dopplerSpeed) {
				differences.increment("speed");
				msg+=" speed: " + sr1.dopplerSpeed + " * " + sr2.dopplerSpeed; 
				diffs++;
			}
			if(sr1.sdop != sr2.sdop) {
				differences.increment("sErr");
				msg+=" sdop: " + sr1.sdop + " * " + sr2.sdop; 
				diffs++;
			}
			if(sr1.latitude != sr2.latitude) {
				differences.increment("lat");
				msg+=" latitude: " + sr1.latitude + " * " + sr2.latitude; 
				diffs++;
			}
			if(sr1.longitude != sr2.longitude) {
				differences.increment("long");
				msg+=" longitude: " + sr1.longitude + " * " + sr2.longitude; 
				diffs++;
			}
			if(sr1.numSats != sr2.numSats) {
				differences.increment("sats");
				msg+=" numSats: " + sr1.numSats + " * " + sr2.numSats; 
				diffs++;
			}
			if(sr1.gnssFix != sr2.gnssFix) {
				differences.increment("fix");
				msg+=" gnssFix: " + sr1.gnssFix + " * " + sr2.gnssFix; 
				diffs++;
			}
			if(sr1.hdop != sr2.hdop) {
				differences.increment("hdop");
				msg+=" hdop: " + sr1.hdop + " * " + sr2.hdop; 
				diffs++;
			}
			if(sr1.course != sr2.course) {
				differences.increment("course");
				msg+=" course: " + sr1.course + " * " + sr2.course; 
				diffs++;
			}
			if(diffs > 0) {
				pointDiffs++;
				itemDiffs += diffs;
				// Only the first maxDiffsToPrint differing records are logged, followed by a
				// single notice. After that, diffsPrinted exceeds the limit and nothing more is
				// logged.
				if(diffsPrinted < maxDiffsToPrint) {
					GPS_Speedreader.message("Record " + i +" differs: " + msg);
					diffsPrinted++;
				} else {
					if(diffsPrinted == maxDiffsToPrint) {
						GPS_Speedreader.message(" .. not showing more differences ");
						diffsPrinted++;
					}
				}
			}
		}

		public String categoriesWithChanges() {
			StringBuilder sb = new StringBuilder();
			for(int i=0; i<categories.size(); i++) {
				if(counts[i]> 0) {
					// %1$6s right-aligns the formatted count in six characters, for example "
					// 42 speed".
					sb.append("  " + String.format("%1$6s", Util.formatLong(counts[i])) + " " + categories.get(i) + "\n");
				}
			}
			return sb.toString();
		}
	}

	/**
	 * See if the two opened files should be compared in detail, 
	 * point by point (in case of duplicates)
	 */
	private boolean shouldComparePoints(Vector<SpeedData> speedDataVector) {
		// Point comparison needs exactly two files, either of different formats or with similar
		// names, and both must have the same number of records.
		boolean compare = true;
		if(speedDataVector.size() != 2) {
			compare = false;
		} else {
			SpeedData sd1 = speedDataVector.get(0);
			SpeedData sd2 = speedDataVector.get(1);
			if(differentFormat(sd1.getFileName(), sd2.getFileName())) {
				// ok
			} else if(similarFileNames(sd1.getFileName(), sd2.getFileName())) {
				// ok
			} else {
				compare = false;
			}
			// check that the number of records match
			if(compare) {
				if(sd1.getSpeedRecords().size() != sd2.getSpeedRecords().size()) {
					GPS_Speedreader.message("Not comparing points since number of records differs (" 
							+ sd1.getSpeedRecords().size() + " and " + sd2.getSpeedRecords().size() + ")");
					compare = false;
				}
			}
			
		}
		return compare;
	}

	/**
	 * True if the two file names start alike, comparing at most the first 10
	 * characters and leaving out the 4 character extension
	 */
	private boolean similarFileNames(String fn1, String fn2) {
		try {
			// Names shorter than 4 characters give a negative length, so substring throws and the
			// result is false. For example, "session01.gpx" and "Session01.sbp" compare 9
			// characters ignoring case, and they match.
			int toCompare = Math.min(fn1.length() - 4, fn2.length() - 4);
			toCompare = Math.min(10, toCompare);
			return fn1.substring(0,toCompare).equalsIgnoreCase(fn2.substring(0,toCompare));
		} catch(Exception e) {
			// ignore
			return false;
		}
	}

	private boolean differentFormat(String fn1, String fn2) {
		try {
			// A name without a dot makes lastIndexOf return -1 and substring throw. That is logged
			// and treated as the same format. For example, ".gpx" and ".SBP" differ, but ".gpx"
			// and ".GPX" do not.
			String fmt1 = fn1.substring(fn1.lastIndexOf("."));
			String fmt2 = fn2.substring(fn2.lastIndexOf("."));
			return !fmt1.equalsIgnoreCase(fmt2);
		} catch (Exception e) {
			GPS_Speedreader.message("Error determining formats: " + e);
			return false;
		}

	}


}
