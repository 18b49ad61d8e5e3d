/*
 * Runs the results page, KML export and KML settings actions against tracks opened through
 * GuiTestSupport, then checks the files they write. Each test records the length of the Messages
 * text before acting, and written() searches only the text added since for the path the action
 * reports, so messages from earlier tests cannot match. Expected speeds come from the opened
 * track's SpeedResults through top(), formatted by Util.speedAsString as the outputs are expected
 * to show them. The settings test restores both KML preferences in a finally block so later
 * exports still show the dialog and leave out time stamps.
 */
package org.quatabex.gui.actions;

import static org.junit.Assert.*;
import static org.quatabex.GuiTestSupport.*;
import static org.quatabex.io.SavingSupport.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import javax.swing.JCheckBox;
import javax.swing.JDialog;

import org.junit.Test;
import org.quatabex.data.Settings;
import org.quatabex.data.SpeedResults;
import org.quatabex.data.Util;
import org.quatabex.gui.AlignedSpeedsTable;

/** File > View results in browser, File > Export to Google Earth... and Settings > KML export settings.... */
public class ResultsExportTest {

	@Test
	public void viewResultsInBrowserWritesResultsPage() throws Exception {
		SpeedResults results = open(writeOutAndBack(file("browser.sbp"))).speedData[0].speedResults;
		int before = messages().length();
		perform(PostToGPSTCAction.getAction());
		// Running an empty task on the event thread lets work the action queued there run first,
		// before the written file is read.
		onEdt(() -> null);
		// ISO-8859-1 maps every byte to one char, so the page decodes whatever its bytes are and
		// the ASCII markup checks hold.
		String page = Files.readString(new File(written("Writing results to temp file '(.*)'", before)).toPath(),
				StandardCharsets.ISO_8859_1);
		assertTrue(page, page.contains("File: <b>browser.sbp</b>"));
		assertTrue(page, page.contains("<tr><td>Max. error (SDoP)</td><td>2.0</td></tr>")); // the 1 Hz SDOP limit
		// Each form field's value must equal, as a string, the top speed of the category top()
		// picks by type and seconds or metres.
		assertTrue(page, page.contains("name=\"2_sec_peak\" value=\"" + top(results, 1, 2) + "\""));
		assertTrue(page, page.contains("name=\"alpha_500\" value=\"" + top(results, 3, 500) + "\""));
		assertTrue(page, page.contains("name=\"nautical_mile\" value=\"" + top(results, 2, 1852) + "\""));
		assertTrue(page, page.contains("value=\"Submit this session to the GPS Team Challenge website\""));
	}

	@Test
	public void exportToGoogleEarthWritesKmzWithTrackAndTopSpeeds() throws Exception {
		SpeedResults results = open(writeOutAndBack(file("kml.sbp"))).speedData[0].speedResults;
		int before = messages().length();
		perform(ExportKMLAction.getAction());
		// The settings dialog shows before each export while its preference is on, so OK must be
		// pressed to start the writing.
		press("KML Export Settings", "OK");
		onEdt(() -> null);
		String kml = kml(written("Writing KML file '(.*)'", before));
		assertTrue(kml, kml.contains("<name><![CDATA[kml.sbp]]></name>"));
		assertTrue(kml, kml.contains("<name>2 sec " + top(results, 1, 2) + "</name>"));
		assertTrue(kml, kml.contains("<name>alpha500 " + top(results, 3, 500) + "</name>"));
		assertTrue(kml, kml.contains("<name>1852 m " + top(results, 2, 1852) + "</name>"));
	}

	@Test
	public void exportToGoogleEarthOfDeletedTrackSaysThereIsNothingToExport() throws Exception {
		open(writeSbp(file("deleted.sbp"), START_MS, 1, twoSpeeds(20, 20, 10)));
		onEdt(() -> {
			// Selecting rows 0 to 19, the whole 20-point track, and deleting them zeroes every
			// speed, so the export reports an error in Messages instead of a file path.
			find(startGui(), AlignedSpeedsTable.class, t -> true).setRowSelectionInterval(0, 19);
			return null;
		});
		perform(DeleteSelectionAction.getAction());
		int before = messages().length();
		perform(ExportKMLAction.getAction());
		press("KML Export Settings", "OK");
		onEdt(() -> null);
		assertTrue(messages().substring(before), messages().substring(before).contains("Error creating KML file"));
	}

	@Test
	public void kmlExportSettingsChangesAreKeptAndUsedByTheNextExport() throws Exception {
		open(writeOutAndBack(file("settings.sbp")));
		try {
			perform(KmlDialogAction.getAction());
			JDialog dialog = (JDialog) waitForWindow("KML Export Settings");
			onEdt(() -> {
				// doClick toggles each box; from the state the finally block restores, this turns
				// the pre-export dialog off and time stamps on.
				box(dialog, "Show settings dialog before exporting").doClick();
				box(dialog, "Include time stamps and speeds").doClick();
				return null;
			});
			press("KML Export Settings", "OK");
			assertTrue(Settings.getPrefs().getBoolean(ExportKMLAction.ADD_TIME_STAMPS, false));
			int before = messages().length();
			perform(ExportKMLAction.getAction()); // now without the settings dialog
			onEdt(() -> null);
			// A <TimeStamp> element in the file shows the export used the preference saved by the
			// dialog.
			assertTrue(kml(written("Writing KML file '(.*)'", before)).contains("<TimeStamp>"));
		} finally {
			Settings.getPrefs().putBoolean(ExportKMLAction.SHOW_PREFDIALOG, true);
			Settings.getPrefs().putBoolean(ExportKMLAction.ADD_TIME_STAMPS, false);
		}
	}

	private static JCheckBox box(JDialog dialog, String text) {
		return find(dialog, JCheckBox.class, b -> b.getText().equals(text));
	}

	/**
	 * A KMZ is a zip archive; its first entry is taken as the KML document and decoded as UTF-8.
	 */
	private static String kml(String kmz) throws IOException {
		try (ZipFile zip = new ZipFile(kmz)) {
			return new String(zip.getInputStream(zip.entries().nextElement()).readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String top(SpeedResults results, int type, int secsOrDistance) {
		// Entry 0 of the category's top speeds is its best, formatted as the outputs print it.
		return Util.speedAsString(results.getCategoryResult(type, secsOrDistance).topSpeed(0).getSpeed());
	}

	/** The file that message names in the Messages window after its first before characters. */
	private static String written(String message, int before) {
		// Group 1 of the pattern captures the quoted path; a failed find fails the test and shows
		// the new message text.
		Matcher m = Pattern.compile(message).matcher(messages().substring(before));
		assertTrue(messages().substring(before), m.find());
		return m.group(1);
	}
}
