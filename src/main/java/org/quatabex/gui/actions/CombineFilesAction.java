/*
 * Merges several sessions into one when their time ranges do not overlap. Sessions are sorted by
 * the time of their first record, then every later session's records are added to the earliest
 * one, whose name grows to list each file joined by " & ". If any pair overlaps, a warning names
 * the two sessions and only the earliest is kept. The single result is wrapped in an
 * AlignedSpeeds, shown in the main frame, and may trigger the GPSTC post action when autoOpenHtml
 * allows.
 */
package org.quatabex.gui.actions;

import java.util.Comparator;
import java.util.Vector;

import org.quatabex.GPS_Speedreader;
import org.quatabex.data.AlignedSpeeds;
import org.quatabex.data.SpeedData;
import org.quatabex.data.SpeedRecord;
import org.quatabex.gui.MainFrame;

/**
 * Read several files and combine their sessions into one,
 * provided that their times do not overlap.
 *
 */
public class CombineFilesAction extends CompareAction {
	
	private static CombineFilesAction	action = new CombineFilesAction("Combine files...");

	public CombineFilesAction(String name) {
		super(name);
	}
	
	public static CombineFilesAction getAction() {
		return action;
	}

	protected void addSpeedData(Vector<SpeedData> speedDataVector) {
		AlignedSpeeds alignedSpeeds = combineTracks(speedDataVector);
		MainFrame.getMainFrame().setAlignedSpeeds(alignedSpeeds);
		GPS_Speedreader.message(AboutAction.getFileNamesAndColors());
		if(autoOpenHtml()) {
			PostToGPSTCAction.getAction().actionPerformed(null);
		}
	}

	private AlignedSpeeds combineTracks(Vector<SpeedData> speedDataVector) {
		// sort sessions by start date
		speedDataVector.sort(new SpeedDataComparator());
		
		// The earliest session is changed in place and becomes the result, even when an overlap
		// stops the merge.
		SpeedData combined = speedDataVector.elementAt(0);
		if(!timesOverlap(speedDataVector)) {
			// add all the points from the rest
			for(int i=1; i<speedDataVector.size(); i++) {
				SpeedData speedData = speedDataVector.elementAt(i);
				combined.addSpeedData(speedData);
				// construct the new file name
				combined.setCombinedFileName(combined.getFileName() 
						+ " & " 
						+ speedData.getFileName());
			}
		}
			
		// Runs on the overlap path too, so a lone uncombined session still goes through this step.
		combined.calcCombinedSessionSpeeds();  // calculate the session speeds
		Vector<SpeedData> combinedVector = new Vector<SpeedData>();
		combinedVector.add(combined);
		return new AlignedSpeeds(combinedVector);
	}
	
	private boolean timesOverlap(Vector<SpeedData> speedDataVector) {
		// see if any of the tracks overlap in their time
		for(int s1=0; s1 < speedDataVector.size()-1; s1++) {
			for(int s2=s1+1; s2 < speedDataVector.size(); s2++) {
				if(speedDataVector.get(s1).overlaps(speedDataVector.get(s2))) {
					showOverlapWarning(s1, s2, speedDataVector);
					return true;
				}
			}
		}
		return false;
	}
	
	private void showOverlapWarning(int s1, int s2, Vector<SpeedData> speedDataVector) {
		// Numbers are 1-based and follow the sorted order, so s1=0 and s2=2 read "Sessions 1 and
		// 3".
		String msg = "Sessions " + (s1 + 1) 
				+ " and " + (s2 + 1)
				+ " overlap and cannot be combined"
				+ "\n\nUsing only the first session.";
		GPS_Speedreader.showErrorDialog("Cannot Combine Overlapping Files", msg);
	}
	
	private class SpeedDataComparator implements Comparator<SpeedData> {

		@Override
		public int compare(SpeedData sd1, SpeedData sd2) {
			// Each session needs at least one record, since get(0) on an empty list throws.
			return Long.compare(sd1.getSpeedRecords().get(0).dateTime.msSince2000(), 
					sd2.getSpeedRecords().get(0).dateTime.msSince2000());
		}
		
	}
	
}
