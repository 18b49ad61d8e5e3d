package org.quatabex;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.SwingUtilities;

import org.quatabex.data.AlignedSpeeds;
import org.quatabex.data.DateTime;
import org.quatabex.data.SpeedData;
import org.quatabex.data.SpeedResults;
import org.quatabex.data.Util;
import org.quatabex.gui.MainFrame;

/**
 * Helpers for the GUI tests: starts the program's GUI once per test run, writes track files,
 * waits for data and answers dialogs.
 */
public class GuiTestSupport {
	public static final long START_MS = 1714557600000L; // 2024-05-01 10:00:00 UTC
	private static final long TIMEOUT_MS = 30000;
	private static File tempDir;

	public static synchronized MainFrame startGui() {
		if (tempDir == null) {
			GPS_Speedreader.startTestGui();
			try {
				tempDir = Files.createTempDirectory("gpsreader").toFile();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return MainFrame.getMainFrame();
	}

	public static File file(String name) {
		startGui();
		return new File(tempDir, name);
	}

	/** Opens the files as the program does (one opens, several compare) and waits for the new data. */
	public static AlignedSpeeds open(File... files) {
		AlignedSpeeds before = startGui().getAlignedSpeeds();
		MainFrame.getMainFrame().handleOpenFiles(Arrays.asList(files));
		return waitForNewData(before);
	}

	public static AlignedSpeeds waitForNewData(AlignedSpeeds before) {
		waitUntil("new data", () -> {
			AlignedSpeeds now = MainFrame.getMainFrame().getAlignedSpeeds();
			return now != null && now != before;
		});
		onEdt(() -> null);
		return MainFrame.getMainFrame().getAlignedSpeeds();
	}

	public static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("Timed out waiting for " + what);
			sleep(50);
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public static <T> T onEdt(Callable<T> callable) {
		AtomicReference<T> result = new AtomicReference<>();
		try {
			SwingUtilities.invokeAndWait(() -> {
				try {
					result.set(callable.call());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return result.get();
	}

	/** Runs the action on the event thread without waiting, as a menu click does. */
	public static void perform(Action action) {
		SwingUtilities.invokeLater(() -> action.actionPerformed(new ActionEvent(MainFrame.getMainFrame(),
				ActionEvent.ACTION_PERFORMED, (String) action.getValue(Action.NAME))));
	}

	/** Waits for a showing window whose title contains the text. */
	public static Window waitForWindow(String title) {
		AtomicReference<Window> found = new AtomicReference<>();
		waitUntil("window '" + title + "'", () -> {
			for (Window w : Window.getWindows()) {
				String t = w instanceof Dialog ? ((Dialog) w).getTitle()
						: w instanceof java.awt.Frame ? ((java.awt.Frame) w).getTitle() : null;
				if (w.isShowing() && t != null && t.contains(title)) {
					found.set(w);
					return true;
				}
			}
			return false;
		});
		return found.get();
	}

	/** Presses the button with the text in the window with the title, waiting for the window. */
	public static void press(String title, String button) {
		Window window = waitForWindow(title);
		AbstractButton b = onEdt(() -> find(window, AbstractButton.class, c -> button.equals(c.getText())));
		assertTrue("No button '" + button + "' in '" + title + "'", b != null);
		SwingUtilities.invokeLater(b::doClick);
		waitUntil("'" + title + "' to close", () -> !window.isShowing());
	}

	@SuppressWarnings("unchecked")
	public static <T extends Component> T find(Container container, Class<T> type, Predicate<T> test) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c) && test.test((T) c))
				return (T) c;
			if (c instanceof Container) {
				T t = find((Container) c, type, test);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	/**
	 * Writes an SBP file with one record per speed (in knots), hz records a second from startMs,
	 * heading east from 52N 4E, with 9 satellites and an SDOP of 0.15 m/s.
	 */
	public static File writeSbp(File file, long startMs, int hz, double... knots) throws IOException {
		return writeSbp(file, new byte[64], startMs, hz, 52, knots, null);
	}

	/**
	 * Writes an SBP file after the 64-byte header: one record per speed (in knots) and course (in
	 * degrees; null heads east), hz records a second from startMs, from lat 4E.
	 */
	public static File writeSbp(File file, byte[] header, long startMs, int hz, double lat, double[] knots,
			double[] courses) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.write(header);
			double lon = 4.0;
			for (int i = 0; i < knots.length; i++) {
				long ms = startMs + i * 1000L / hz;
				double metresPerSecond = knots[i] / 1.943844;
				double course = courses == null ? 90 : courses[i], c = Math.toRadians(course);
				lat += metresPerSecond / hz * Math.cos(c) / 111320;
				lon += metresPerSecond / hz * Math.sin(c) / (111320 * Math.cos(Math.toRadians(lat)));
				out.writeByte(5); // hdop, in 20 mm
				out.writeByte(9); // satellites
				writeLE(out, (int) (ms % 60000), 2);
				out.write(new DateTime(ms).toSbpPacked());
				writeLE(out, 0, 4); // satellite ids
				writeLE(out, Math.round(lat * 1e7), 4);
				writeLE(out, Math.round(lon * 1e7), 4);
				writeLE(out, 0, 4); // altitude
				writeLE(out, Math.round(metresPerSecond * 100), 2);
				writeLE(out, Math.round((course + 360) % 360 * 100), 2);
				writeLE(out, 0, 2); // climb rate
				out.writeByte(15); // sdop in cm/s
				out.writeByte(0);
			}
		}
		return file;
	}

	public static void writeLE(DataOutputStream out, long value, int bytes) throws IOException {
		for (int i = 0; i < bytes; i++)
			out.writeByte((int) (value >> (8 * i)));
	}

	/** Whether this process holds the file open, as /proc/self/fd (Linux) lists it. */
	public static boolean isOpen(File file) throws IOException {
		Path path = file.toPath().toRealPath();
		try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
			return fds.anyMatch(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(path);
				} catch (IOException e) {
					return false; // closed while listing
				}
			});
		}
	}

	/** The best 2-second speed of the session, in knots. */
	public static double top2s(SpeedData speedData) {
		return Util.speedInKnots(speedData.speedResults.getCategoryResult(SpeedResults.TIMED_SPEED, 2).topSpeed(0).getSpeed());
	}

	/** n speeds: the first half at fast knots, the rest at slow knots. */
	public static double[] twoSpeeds(int n, double fast, double slow) {
		double[] knots = new double[n];
		for (int i = 0; i < n; i++)
			knots[i] = i < n / 2 ? fast : slow;
		return knots;
	}
}
