package org.quatabex.gui.actions;

import org.quatabex.data.SpeedData;

/**
 * Developer item: read one file twice, smooth the speeds of the second copy and compare it with
 * the original.
 * @see SubsampleAction
 */
public class SmoothCompareAction extends SubsampleAction {
	
	private static SmoothCompareAction	action = new SmoothCompareAction("Smooth compare...");

	private SmoothCompareAction(String name) {
		super(name);
	}
	
	public static SmoothCompareAction getAction() {
		return action;
	}

	@Override
	protected String changeCopy(SpeedData copy) {
		// Averages 2 records on each side, the default smoothFactor in SpeedData.
		int dx = 2;
		copy.smooth(dx);
		return "smoothed over " + (2 * dx + 1) + " points";
	}
}
