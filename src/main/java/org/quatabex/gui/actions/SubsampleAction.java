package org.quatabex.gui.actions;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.quatabex.data.SpeedData;
import org.quatabex.gui.MainFrame;
import org.quatabex.gui.OpenDialog;

/**
 * Developer item: read one file twice, subsample the second copy and compare it with the
 * original. SmoothCompareAction extends this class and smooths instead.
 * @see CompareAction
 */
public class SubsampleAction extends CompareAction {
	
	private static SubsampleAction	action = new SubsampleAction("Subsample...");

	SubsampleAction(String name) {
		super(name);
	}
	
	public static SubsampleAction getAction() {
		return action;
	}

	/**
	 * Let the user choose one file, and return it twice so that it is read twice.
	 */
	@Override
	protected List<File> filesToOpenFromDialog() {
		OpenDialog fd = new OpenDialog(MainFrame.getMainFrame(), "Open GPS file");
		fd.setVisible(true);
		File[] selectedFiles = fd.getFiles();
		if (selectedFiles.length == 0) {
			return new ArrayList<>();
		}
		return Arrays.asList(selectedFiles[0], selectedFiles[0]);
	}

	/**
	 * Change and rename the second copy, then show both as CompareAction does.
	 */
	@Override
	protected void addSpeedData(Vector<SpeedData> speedDataVector) {
		SpeedData copy = speedDataVector.get(1);
		copy.setCombinedFileName(copy.getFileName() + " " + changeCopy(copy));
		copy.recalcSpeeds();
		super.addSpeedData(speedDataVector);
	}

	/**
	 * Change the copy and return the words added to its name.
	 */
	protected String changeCopy(SpeedData copy) {
		// The same divisor SpeedData.add uses to keep downSampleFreq Hz of a 10 Hz file.
		int factor = 10 / SpeedData.downSampleFreq;
		copy.downSample(factor);
		return "subsampled by " + factor;
	}
}
