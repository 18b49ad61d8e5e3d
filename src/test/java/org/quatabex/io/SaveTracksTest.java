/*
 * Saves an opened track through File > Save tracks... as .sbp and as .gpy and opens the result
 * with OpenAction.readFile, checking the file is closed, the point count, the top speed of each
 * RESULTS category and, for .gpy, the header. writeGpy builds .gpy files directly with
 * GpyFileWriter so the reader's handling of a corrupted record and of records of unknown type can
 * be checked through the text it adds to Messages. The file dialog is answered by fetching its
 * private peer through reflection and calling it as an ActionListener.
 */
package org.quatabex.io;

import static org.junit.Assert.*;
import static org.quatabex.GuiTestSupport.*;
import static org.quatabex.io.SavingSupport.*;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

import org.junit.Test;
import org.mellatia.GpyFileWriter;
import org.mellatia.VariableLengthRecord;
import org.quatabex.data.SpeedData;
import org.quatabex.data.SpeedResults;
import org.quatabex.gui.actions.OpenAction;

/** File > Save tracks... through its file dialog, and reading .gpy files back. */
public class SaveTracksTest {

	/**
	 * Pairs of result category and seconds or metres whose top speeds must come back unchanged
	 * after a save and a reread.
	 */
	private static final int[][] RESULTS = { { SpeedResults.TIMED_SPEED, 2 }, { SpeedResults.TIMED_SPEED, 10 },
			{ SpeedResults.DISTANCE_SPEED, 1852 }, { SpeedResults.ALPHA, 500 } };

	@Test
	public void savedSbpOpensWithSameResults() throws Exception {
		saveAndReadBack("saved.sbp");
	}

	@Test
	public void savedGpyOpensWithSameResultsAndHeader() throws Exception {
		SpeedData back = saveAndReadBack("saved.gpy");
		GPSFileHeader header = back.getFileHeader();
		assertEquals("GT-31", header.getDeviceName());
		assertEquals("SN4711", header.getSerialNumber());
		assertEquals("V1.3", header.getFirmwareVersion());
	}

	@Test
	public void gpyWithDamagedRecordListsProblemAndReadsTheRest() throws Exception {
		File gpy = writeGpy(file("damaged.gpy"), false);
		try (RandomAccessFile raf = new RandomAccessFile(gpy, "rw")) {
			// Inverts every bit of one payload byte in the third-last record, so that record's
			// checksum no longer matches while all others still do.
			raf.seek(raf.length() - 3 * 40 + 10); // a payload byte of the third last record
			raf.write(raf.read() ^ 0xFF);
		}
		int messages = messages().length();
		SpeedData read = OpenAction.getAction().readFile(gpy);
		// The skipped record's place is filled by interpolation, so the count stays 60 with index
		// 57 interpolated and index 58 read normally.
		assertEquals(60, read.size()); // the skipped record is filled in
		assertTrue(read.getSpeedRecords().get(57).isInterpolated());
		assertFalse(read.getSpeedRecords().get(58).isInterpolated());
		String text = messages().substring(messages);
		assertTrue(text, text.contains("1 problems reading damaged.gpy\nChecksum error in record 59, record skipped"));
	}

	@Test
	public void gpyWithUnknownRecordsCountsThemWithoutProblems() throws Exception {
		File gpy = writeGpy(file("unknown.gpy"), true);
		int messages = messages().length();
		assertEquals(60, OpenAction.getAction().readFile(gpy).size());
		String text = messages().substring(messages);
		assertTrue(text, text.contains("No problems reading unknown.gpy\n2 records of unknown type were ignored"));
	}

	/**
	 * Opens an out-and-back track, saves it through Save tracks... (answering the X11 file dialog
	 * through its peer, as its Save button does) and reads it back as Open... does.
	 */
	private SpeedData saveAndReadBack(String name) throws Exception {
		// Index 0 is the only track opened here, and it is the one Save tracks writes.
		SpeedData saved = open(writeOutAndBack(file("outback.sbp"))).speedData[0];
		File out = file(name);
		perform(ExportAction.getAction());
		FileDialog dialog = (FileDialog) waitForWindow("Save as");
		onEdt(() -> {
			dialog.setDirectory(out.getParent());
			dialog.setFile(name);
			// Component declares peer as a private field, so setAccessible is needed to read it;
			// the cast throws when the peer does not implement ActionListener.
			Field peer = Component.class.getDeclaredField("peer");
			peer.setAccessible(true);
			((ActionListener) peer.get(dialog)).actionPerformed(new ActionEvent(dialog, 0, "Save"));
			return null;
		});
		// The test waits for the Messages line naming the output file, so the file is read only
		// after the save has reported it.
		waitUntil("saved " + name, () -> messages().contains("Saved tracks to file '" + out + "'"));
		SpeedData back = OpenAction.getAction().readFile(out);
		assertFalse(out + " left open", isOpen(out));
		assertEquals(saved.size(), back.size());
		for (int[] r : RESULTS) {
			double speed = saved.speedResults.getCategoryResult(r[0], r[1]).topSpeed(0).getSpeed();
			// The lower bound makes sure each category holds a real top speed, so the equality
			// below cannot pass on two empty results.
			assertTrue(r[1] + " result", speed > 4000);
			assertEquals(r[1] + " result", speed, back.speedResults.getCategoryResult(r[0], r[1]).topSpeed(0).getSpeed(), 1e-6);
		}
		return back;
	}

	/** A .gpy of 60 records at 1 Hz, 20 knots east; with unknown, two records of unknown types in the middle. */
	private static File writeGpy(File file, boolean unknown) throws IOException {
		GpyFileWriter writer = new GpyFileWriter(file);
		writer.writeHeader((short) 1, "test", "GT-31", "SN4711", "V1.3");
		for (int i = 0; i < 60; i++) {
			// Between records only the time, one second apart, and the argument growing by 1503
			// each record change.
			writer.writeDataRecord((byte) 0, (short) 100, START_MS + i * 1000L, 10289, 150, 520000000,
					40000000 + i * 1503, 90000, (byte) 9, (byte) 3);
			// After record 30 two records of types 0x40 and 0xde are written straight to the
			// writer's output, between data records, so the count of 60 still holds.
			if (unknown && i == 30) {
				VariableLengthRecord.makeTestRecord((byte) 0x40, (short) 16).write(writer.getOutput());
				VariableLengthRecord.makeTestRecord((byte) 0xde, (short) 24).write(writer.getOutput());
			}
		}
		// Closing the writer completes the file before readFile opens it.
		writer.close();
		return file;
	}
}
