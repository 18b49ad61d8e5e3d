/*
 * Tests the File menu through its actions and the shared GUI helpers. Each test writes small SBP,
 * GPX or UBX files, opens them through OpenAction, CombineFilesAction or CompareAction, answers
 * any dialogs by title and button, and waits for the main frame's data to change. It then checks
 * the dataset count, the file names and the best 2-second speed. File and save dialogs are got
 * round by overriding filesToOpenFromDialog or by setting private fields through reflection. The
 * last test runs this class's main in a child JVM to check the Help error message and that Exit
 * ends the program with status 0.
 */
package org.quatabex.gui.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.quatabex.GuiTestSupport.*;
import static org.quatabex.gui.GuiPartsSupport.paintingErrors;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.quatabex.GPS_Speedreader;
import org.quatabex.data.AlignedSpeeds;
import org.quatabex.data.Settings;
import org.quatabex.gui.MainFrame;
import org.quatabex.gui.OpenDialog;
import org.quatabex.gui.SpeedPanel;
import org.quatabex.io.ReadersTest;

/** The File menu: Open... (sessions, averages, device copies), Open recent, Combine and Compare files. */
public class FileMenuTest {
	/**
	 * One hour in milliseconds, used to place sessions an hour or a day apart.
	 */
	private static final long HOUR = 3600000L;

	private static File sbp(String name, long startMs, double... knots) throws Exception {
		return writeSbp(file(name), startMs, 1, knots);
	}

	/** A GPX track at 1 Hz heading east from 52N 4E: speeds (in knots) with their SDOP, no satellite counts. */
	private static File gpx(String name, double... knots) throws Exception {
		StringBuilder sb = new StringBuilder("<gpx version=\"1.0\"><trk><trkseg>\n");
		double lon = 4.0;
		for (int i = 0; i < knots.length; i++) {
			// Each point moves east by the speed converted to metres per second, divided by the
			// metres per degree of longitude at 52°N. For example, 20 knots is about 10.29 m/s,
			// and 111320 × cos 52° is about 68535 m, so each point moves about 0.00015°.
			lon += knots[i] / 1.943844 / (111320 * Math.cos(Math.toRadians(52)));
			// Times are START_MS plus one second per point, written in Instant's ISO-8601 form.
			// The speed element carries metres per second.
			sb.append("<trkpt lat=\"52\" lon=\"" + lon + "\"><time>" + Instant.ofEpochMilli(START_MS + i * 1000L) + "</time><speed>"
					+ knots[i] / 1.943844 + "</speed><sdop>0.15</sdop></trkpt>\n");
		}
		return Files.writeString(file(name).toPath(), sb + "</trkseg></trk></gpx>\n").toFile();
	}

	private static AlignedSpeeds current() {
		return startGui().getAlignedSpeeds();
	}

	@Test
	public void openAsksWhichSessionOfAFileToUse() throws Exception {
		byte[] first = Files.readAllBytes(sbp("s1.sbp", START_MS, twoSpeeds(60, 20, 10)).toPath());
		byte[] second = Files.readAllBytes(sbp("s2.sbp", START_MS + 24 * HOUR, twoSpeeds(90, 15, 10)).toPath());
		File both = file("sessions.sbp");
		Files.write(both.toPath(), first);
		// The second file is appended without its first 64 bytes, so the result has one leading
		// 64-byte block followed by two sessions a day apart.
		Files.write(both.toPath(), Arrays.copyOfRange(second, 64, second.length), StandardOpenOption.APPEND);
		AlignedSpeeds before = current();
		OpenAction.getAction().openFiles(List.of(both));
		Window dialog = waitForWindow("Select Session");
		// The first session is picked explicitly, and its 60 points at 20 knots, rather than the
		// second session's 90 points at 15, are what the asserts expect.
		onEdt(() -> { find(dialog, JComboBox.class, c -> true).setSelectedIndex(0); return null; }); // the last is the default
		press("Select Session", "OK");
		AlignedSpeeds speeds = waitForNewData(before);
		assertEquals(60, speeds.speedData[0].size());
		assertEquals(20.0, top2s(speeds.speedData[0]), 0.05);
	}

	@Test
	public void openOfOverlappingFilesOffersAnAverageTrack() throws Exception {
		AlignedSpeeds before = current();
		OpenAction.getAction().openFiles(List.of(sbp("av1.sbp", START_MS, twoSpeeds(60, 20, 10)), sbp("av2.sbp", START_MS, twoSpeeds(60, 22, 10))));
		press("Create 'Average' Track?", "Yes");
		AlignedSpeeds speeds = waitForNewData(before);
		// Three datasets: the two files plus the average track, which comes first under the name
		// checked next.
		assertEquals(3, speeds.getNumDatasets());
		assertEquals("Ave. av1.sbp & av2.sbp", speeds.speedData[0].getFileName());
	}

	@Test
	public void averageTrackOfFilesWithoutSatelliteCounts() throws Exception {
		AlignedSpeeds before = current();
		OpenAction.getAction().openFiles(List.of(gpx("nosats1.gpx", twoSpeeds(60, 20, 10)), gpx("nosats2.gpx", twoSpeeds(60, 22, 10))));
		press("Create 'Average' Track?", "Yes");
		// With both files lacking satellite counts, the average of 20 and 22 knots must still come
		// out as 21.
		assertEquals(21.0, top2s(waitForNewData(before).speedData[0]), 0.05);
	}

	@Test
	public void openOfGw60FileOffersToCopyIt() throws Exception {
		// This folder and file name is the path for which the test expects Open to offer to copy
		// the file.
		File gw60 = file("LOCOSYS_MSC/GPSLOG.SBP");
		gw60.getParentFile().mkdirs();
		writeSbp(gw60, START_MS, 1, twoSpeeds(60, 20, 10));
		File copyDir = file("copies");
		copyDir.mkdirs();
		// Only the Open dialog is left out: actionPerformed goes on as after choosing the file there
		OpenAction open = new OpenAction("Open...") {
			protected List<File> filesToOpenFromDialog() {
				return List.of(gw60);
			}
		};
		AlignedSpeeds before = current();
		// The last save directory is kept so finally can put it back, or remove the key if it was
		// not set before.
		String saveDir = Settings.getPrefs().get("LastSaveDir", null);
		try {
			perform(open);
			press("Copy GW60 file?", "Copy");
			FileDialog target = (FileDialog) waitForWindow("Save As");
			// peer is a private field of Component, so it must be made accessible. The code casts
			// the save dialog's peer to ActionListener to press Save without a user.
			Field peer = Component.class.getDeclaredField("peer");
			peer.setAccessible(true);
			onEdt(() -> {
				target.setDirectory(copyDir.getPath());
				((ActionListener) peer.get(target)).actionPerformed(new ActionEvent(target, 0, "Save")); // as the Save button does
				return null;
			});
			AlignedSpeeds speeds = waitForNewData(before);
			assertEquals("GPSLOG.SBP", speeds.speedData[0].getFileName());
			File[] copies = copyDir.listFiles();
			assertEquals(1, copies.length);
			assertTrue(copies[0].getName().endsWith(".sbp"));
			// Exactly one copy must exist, named with .sbp and as long as the original, which
			// shows the whole file was copied.
			assertEquals(gw60.length(), copies[0].length());
		} finally {
			if (saveDir == null)
				Settings.getPrefs().remove("LastSaveDir");
			else
				Settings.getPrefs().put("LastSaveDir", saveDir);
		}
	}

	@Test
	public void openOfOpenLogFileOffersToCopyItAndReadsItAsUbx() throws Exception {
		File log = file("NO NAME/LOG00001.TXT");
		log.getParentFile().mkdirs();
		ReadersTest.writeUbx(log);
		FilenameFilter filter = onEdt(() -> new OpenDialog(startGui(), "Open GPS file").getFilenameFilter());
		// The filter must accept the log file name in that folder and reject another .txt file
		// there.
		assertTrue(filter.accept(log.getParentFile(), "LOG00001.TXT"));
		assertFalse(filter.accept(log.getParentFile(), "notes.txt"));
		OpenAction open = new OpenAction("Open...") {
			protected List<File> filesToOpenFromDialog() {
				return List.of(log);
			}
		};
		AlignedSpeeds before = current();
		perform(open);
		// With the copy declined, the file is opened where it lies, and it must be read as UBX
		// data giving 20 knots.
		press("Copy .ubx file?", "Don't copy");
		AlignedSpeeds speeds = waitForNewData(before);
		assertEquals("LOG00001.TXT", speeds.speedData[0].getFileName());
		assertEquals(20.0, top2s(speeds.speedData[0]), 0.05);
	}

	@Test
	public void openRecentReopensAFile() throws Exception {
		open(sbp("recent.sbp", START_MS, twoSpeeds(60, 20, 10)));
		JMenu fileMenu = onEdt(() -> startGui().getJMenuBar().getMenu(0));
		onEdt(() -> { fileMenu.setSelected(true); fileMenu.setSelected(false); return null; }); // rebuilds Open recent
		JMenu recent = onEdt(() -> find(fileMenu.getPopupMenu(), JMenu.class, m -> m.getText().equals("Open recent")));
		JMenuItem item = onEdt(() -> find(recent.getPopupMenu(), JMenuItem.class, m -> m.getText().equals("recent.sbp")));
		AlignedSpeeds before = current();
		// The click is queued on the event thread so the test thread can wait in waitForNewData
		// for the reopened file.
		SwingUtilities.invokeLater(item::doClick);
		assertEquals("recent.sbp", waitForNewData(before).speedData[0].getFileName());
	}

	@Test
	public void combineFilesJoinsSessionsThatDoNotOverlap() throws Exception {
		AlignedSpeeds before = current();
		// The later file is passed first. The combined name "early.sbp & late.sbp" shows the
		// sessions are ordered by start time, and the 25-knot top speed comes from the later file.
		CombineFilesAction.getAction().openFiles(List.of(sbp("late.sbp", START_MS + HOUR, twoSpeeds(60, 25, 10)), sbp("early.sbp", START_MS, twoSpeeds(60, 20, 10))));
		AlignedSpeeds speeds = waitForNewData(before);
		assertEquals(1, speeds.getNumDatasets());
		assertEquals("early.sbp & late.sbp", speeds.speedData[0].getFileName());
		assertEquals(25.0, top2s(speeds.speedData[0]), 0.05);
	}

	@Test
	public void compareShowsNineFilesWithTheirAverageAndPaintsAllTracks() throws Exception {
		File[] files = new File[9];
		for (int i = 0; i < files.length; i++)
			files[i] = sbp("cmp" + i + ".sbp", START_MS, twoSpeeds(60, 20 + i, 10));
		AlignedSpeeds before = current();
		startGui().handleOpenFiles(Arrays.asList(files)); // as started with several files
		press("Create 'Average' Track?", "Yes");
		assertEquals(10, waitForNewData(before).getNumDatasets()); // one more track than colours
		// An empty result means painting all ten tracks raised no errors.
		assertEquals("", paintingErrors(startGui().getTracksPanel()));
	}

	@Test
	public void compareOfTwoEqualFilesComparesThemPointByPoint() throws Exception {
		AlignedSpeeds before = current();
		// Both files share a start time and their first halves are equal. Only the second halves,
		// at 10 and 12 knots, differ, so 30 of the 60 records differ.
		CompareAction.getAction().openFiles(List.of(sbp("pointcompare1.sbp", START_MS, twoSpeeds(60, 20, 10)), sbp("pointcompare2.sbp", START_MS, twoSpeeds(60, 20, 12))));
		Window dialog = waitForWindow("Point Comparison Results");
		String message = onEdt(() -> find(dialog, JOptionPane.class, p -> true).getMessage().toString());
		press("Point Comparison Results", "OK");
		assertTrue(message, message.contains("30 of 60 records differ"));
		assertEquals(2, waitForNewData(before).getNumDatasets());
	}

	@Test
	public void compareOfMoreFilesThanColorsComparesAsManyAsThereAreColors() throws Exception {
		// One file more than there are colour names, so the action has to drop one.
		File[] files = new File[SpeedPanel.colorNames.length + 1];
		for (int i = 0; i < files.length; i++)
			files[i] = sbp("many" + i + ".sbp", START_MS, twoSpeeds(60, 20 + i, 10));
		AlignedSpeeds before = current();
		perform(CompareAction.getAction());
		FileDialog dialog = (FileDialog) waitForWindow("Open GPS file");
		// FileDialog keeps the chosen files in a private field. Setting it and then hiding the
		// dialog lets the action read all the files as if they had been chosen.
		Field chosen = FileDialog.class.getDeclaredField("files");
		chosen.setAccessible(true);
		onEdt(() -> {
			chosen.set(dialog, files); // as choosing all of them in the dialog does
			dialog.setVisible(false);
			return null;
		});
		press("Create 'Average' Track?", "No");
		// One dataset per colour: all files but one.
		assertEquals(files.length - 1, waitForNewData(before).getNumDatasets());
	}

	@Test
	public void helpReportsThatNoBrowserStartsAndExitEndsTheProgram() throws Exception {
		File out = file("exit.txt");
		// The child JVM uses the same classpath and runs this class's main, with its own
		// preferences root under the test folder so its settings do not touch those of this JVM.
		ProcessBuilder child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Djava.util.prefs.userRoot=" + file("exitprefs"), FileMenuTest.class.getName());
		child.environment().put("PATH", file("nobin").getPath()); // no browser to start
		Process process = child.redirectErrorStream(true).redirectOutput(out).start();
		// The wait is capped at 30 seconds. Because && short-circuits, exitValue is only read if
		// the process ended within that time.
		boolean ended = process.waitFor(30, TimeUnit.SECONDS);
		process.destroy();
		String output = new String(Files.readAllBytes(out.toPath()));
		assertTrue(output, ended && process.exitValue() == 0);
		// The child's captured output must contain the Help error raised when no browser starts.
		assertTrue(output, output.contains("Error trying to open help: java.io.IOException"));
	}

	/** The program run by the test above: clicks Help, prints the messages, then clicks the Ctrl-Q item, Exit. */
	public static void main(String[] args) {
		// Runs in the child JVM only, as the program the test above starts.
		GPS_Speedreader.startTestGui();
		JPopupMenu fileMenu = onEdt(() -> MainFrame.getMainFrame().getJMenuBar().getMenu(0).getPopupMenu());
		onEdt(() -> { find(fileMenu, JMenuItem.class, m -> m.getText().equals("Help")).doClick(); return null; });
		// The Messages window's text is printed so it reaches the output file the parent reads.
		for (Frame frame : Frame.getFrames())
			if ("Messages".equals(frame.getTitle()))
				System.out.println(onEdt(() -> find(frame, JTextArea.class, t -> true).getText()));
		// The Exit item is found by its Ctrl-Q accelerator rather than its text, and its click is
		// queued so main can return before the program ends.
		SwingUtilities.invokeLater(find(fileMenu, JMenuItem.class, m -> KeyStroke.getKeyStroke("control Q").equals(m.getAccelerator()))::doClick);
	}
}
