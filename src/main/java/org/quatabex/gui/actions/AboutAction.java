package org.quatabex.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import org.quatabex.GPS_Speedreader;
import org.quatabex.data.AlignedSpeeds;
import org.quatabex.data.AverageSpeed;
import org.quatabex.data.OneCategoryResult;
import org.quatabex.data.SpeedData;
import org.quatabex.data.SpeedResults;
import org.quatabex.data.Util;
import org.quatabex.gui.MainFrame;
import org.quatabex.gui.SpeedPanel;

/**
 * Show the About dialog
 *
 */
public class AboutAction extends AbstractAction {
	
	/**
	 * Created once at class load. The private constructor keeps this the only instance, so every
	 * menu shares the same action.
	 */
	private static AboutAction	action = new AboutAction();

	private AboutAction() {
		super("About GPS Speedreader");
	}

	public static AboutAction getAction() {
		return action;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		String message = getAboutMessage();
		JOptionPane.showMessageDialog(MainFrame.getMainFrame(), 
				message, 
				"About GPS Speedreader", 
				JOptionPane.PLAIN_MESSAGE);
	}
	
	/**
	 * Exactly one loaded dataset gets the HTML session summary. No datasets or several datasets
	 * get the plain version line followed by the file and color list.
	 */
	private String getAboutMessage() {
		AlignedSpeeds alignedSpeeds = MainFrame.getMainFrame().getAlignedSpeeds();
		if(alignedSpeeds != null && alignedSpeeds.getNumDatasets() == 1) {
			return sessionDescription();
		} else {
			return "GPS Speedreader version " + GPS_Speedreader.VERSION + "\n" + getFileNamesAndColors();
		}

	}
	/**
	 * Show basic session info - used if only one file has been read
	 * @return html string
	 */
	private String sessionDescription() {
		// Only called when there is exactly one dataset, so index 0 exists.
		AlignedSpeeds alignedSpeeds = MainFrame.getMainFrame().getAlignedSpeeds();
		SpeedData speedData = alignedSpeeds.speedData[0];
		StringBuilder textSb = new StringBuilder();
		textSb.append("<html>");
		textSb.append("<body>");
		textSb.append("<p style=\"color: blue\"><b>");
		textSb.append("GPS Speedreader version " + GPS_Speedreader.VERSION + "</b></p><br>");
		String[] fileNames = MainFrame.getMainFrame().getAlignedSpeeds().getFileNames();
		SpeedResults speedResults = alignedSpeeds.speedResultsForGPSTC();
		textSb.append("<table cellpadding=\"2\" style=\"text-align: left;\">");
		if(fileNames != null && fileNames.length > 0) {
			textSb.append("<tr><td>File:</td><td>" + fileNames[0] + "</td></tr>");
		}
		textSb.append("<tr><td>Date:</td><td>" + speedData.getSessionDateString() + "</td></tr>");
		// Each call adds one table row showing a category's first top entry. The last call, with
		// type 4, is the distance row.
		addResults(speedResults, 2, SpeedResults.TIMED_SPEED, textSb);
		addResults(speedResults, 10, SpeedResults.AVERAGE5, textSb);
		addResults(speedResults, 0, SpeedResults.DISTANCE, textSb); // Distance
		textSb.append("</table>");
		textSb.append("</body>");
		textSb.append("</html>");
		return textSb.toString();
	}
	
	private void addResults(SpeedResults speedResults, int secsOrDistance, int type, StringBuilder textSb) {
		OneCategoryResult result = speedResults.getCategoryResult(type, secsOrDistance);
		AverageSpeed topSpeed;
		// Only the first entry of the category is shown.
		topSpeed = result.topSpeed(0);
		textSb.append("<tr><td>").append(result.description()).append(":</td><td><b>");
		if(type == SpeedResults.DISTANCE) {
			// handle distance case
			String speedStr = Util.format3(topSpeed.getSpeed() / 1000.0);
			textSb.append(speedStr);
			textSb.append("</b> km</td>");
		} else {
			String speedStr = Util.speedAsString(topSpeed.getSpeed());
			textSb.append(speedStr);
			textSb.append("</b> knots");
			textSb.append("</td>");
		}
		textSb.append("</tr>");
	}

	/**
	 * Get the names of all files plus their associated colors, like:
	 * Files and colors:
	 * file1.gpx - Green
	 * file2.gpx - Red
	 */
	public static String getFileNamesAndColors() {
		// File i is paired with color name i; the names repeat, as the colors do, when there are
		// more files than colorNames. Any failure, such as no dataset, returns the text built so
		// far, which may be empty.
		String msg = "";
		try {
			String[] fileNames = MainFrame.getMainFrame().getAlignedSpeeds().getFileNames();
			if(fileNames != null && fileNames.length > 0) {
				msg += "\nFiles and colors:";
				for(int i=0; i<fileNames.length; i++) {
					msg += "\n" + fileNames[i] + " - " + SpeedPanel.colorNames[i];
				}

			}
		} catch(Exception e) {
			// ignore
		}
		return msg;
	}

}
