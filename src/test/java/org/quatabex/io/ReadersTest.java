package org.quatabex.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.quatabex.GuiTestSupport.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;

import org.junit.Test;
import org.quatabex.data.AlignedSpeeds;
import org.quatabex.data.DateTime;
import org.quatabex.data.SpeedData;
import org.quatabex.data.SpeedRecord;
import org.quatabex.data.SpeedResults;
import org.quatabex.data.Util;
import org.quatabex.gui.MainFrame;
import org.quatabex.gui.actions.OpenAction;

/**
 * Reads a track of each GPS format through OpenAction; each file is written here from the same
 * points, laid out as the format's reader reads it: 40 points a second, 20 at 20 knots, then 10 knots.
 */
public class ReadersTest {
	private static final int N = 40;

	private record Point(long ms, double lat, double lon, double mps, ZonedDateTime time) {
	}

	/** Heading east from 52N 4E, the longitude step from the WGS84 radius at 52N. */
	private static Point[] points() {
		Point[] points = new Point[N];
		double lon = 4.0, sin = Math.sin(Math.toRadians(52));
		double metresPerDegree = Math.toRadians(6378137 * Math.cos(Math.toRadians(52)) / Math.sqrt(1 - 0.00669438 * sin * sin));
		for (int i = 0; i < N; i++) {
			long ms = START_MS + i * 1000L;
			double mps = (i < N / 2 ? 20 : 10) / 1.943844;
			lon += mps / metresPerDegree;
			points[i] = new Point(ms, 52.0, lon, mps, Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC));
		}
		return points;
	}

	private static SpeedData read(File file) throws IOException {
		startGui();
		SpeedData speedData = OpenAction.getAction().readFile(file);
		assertEquals(N, speedData.size());
		assertEquals(20.0, top2s(speedData), 0.05);
		assertFalse(file + " left open", isOpen(file));
		return speedData;
	}

	@Test
	public void readsSbp() throws IOException {
		read(writeSbp(file("track.sbp"), START_MS, 1, twoSpeeds(N, 20, 10)));
	}

	@Test
	public void readsSbn() throws IOException {
		File file = file("track.sbn");
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			for (Point p : points()) {
				ByteBuffer b = ByteBuffer.allocate(99); // big-endian navigation payload with SDOP
				b.putShort(10, (short) p.time.getYear()).put(12, (byte) p.time.getMonthValue()).put(13, (byte) p.time.getDayOfMonth())
						.put(14, (byte) p.time.getHour()).put(15, (byte) p.time.getMinute()).putShort(16, (short) (p.time.getSecond() * 1000))
						.putInt(22, (int) Math.round(p.lat * 1e7)).putInt(26, (int) Math.round(p.lon * 1e7))
						.putShort(39, (short) Math.round(p.mps * 100)).put(91, (byte) 9).put(98, (byte) 15);
				out.write(SBNReader.PACKET_HEADER);
				out.writeShort(1 + b.capacity());
				out.writeByte(0x29);
				out.write(b.array());
				out.writeShort(0); // checksum, not checked
				out.write(SBNReader.PACKET_FOOTER);
			}
		}
		read(file);
	}

	@Test
	public void readsUbx() throws IOException {
		read(writeUbx(file("track.ubx")));
	}

	@Test
	public void ubxFrameAfterStraySyncBytesIsRead() throws IOException {
		File file = writeUbx(file("stray.ubx"));
		byte[] frames = Files.readAllBytes(file.toPath());
		// a raw measurement frame (class 2, not read) whose payload holds a first sync byte, later
		// a second one and what looks like a NAV-PVT header, between the first two NAV-PVT frames
		byte[] other = { (byte) 0xB5, 0x62, 2, 0x15, 7, 0, (byte) 0xB5, 0, 0x62, 1, 7, 92, 0, 0, 0 };
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(frames, 0, 100);
			out.write(other);
			out.write(frames, 100, frames.length - 100);
		}
		assertFalse(read(file).getSpeedRecords().get(1).isInterpolated()); // a lost frame would be filled in
	}

	/** Writes the points as u-blox NAV-PVT frames, as a device or an OpenLog logs them. */
	public static File writeUbx(File file) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			for (Point p : points()) {
				ByteBuffer b = ByteBuffer.allocate(98).order(ByteOrder.LITTLE_ENDIAN); // NAV-PVT frame
				b.put(new byte[] { (byte) 0xB5, 0x62, 1, 7 }).putShort((short) 92);
				b.putShort(10, (short) p.time.getYear()).put(12, (byte) p.time.getMonthValue()).put(13, (byte) p.time.getDayOfMonth())
						.put(14, (byte) p.time.getHour()).put(15, (byte) p.time.getMinute()).put(16, (byte) p.time.getSecond())
						.put(17, (byte) 7).put(26, (byte) 3).put(29, (byte) 9) // valid time, 3D fix, satellites
						.putInt(30, (int) Math.round(p.lon * 1e7)).putInt(34, (int) Math.round(p.lat * 1e7))
						.putInt(66, (int) Math.round(p.mps * 1000)).putInt(74, 150); // speed and its accuracy, mm/s
				int ckA = 0, ckB = 0;
				for (int i = 2; i < 98; i++) {
					ckA = (ckA + b.get(i)) & 0xFF;
					ckB = (ckB + ckA) & 0xFF;
				}
				out.write(b.array());
				out.write(ckA);
				out.write(ckB);
			}
		}
		return file;
	}

	@Test
	public void readsFit() throws IOException {
		List<SpeedRecord> records = read(writeFit(file("track.fit"), false)).getSpeedRecords(); // over 32 s: the 5-bit time offsets roll over
		assertEquals(0, records.get(0).dateTime.timeDifference(new DateTime(START_MS)));
		assertEquals(0, records.get(N - 1).dateTime.timeDifference(new DateTime(START_MS + (N - 1) * 1000L)));
	}

	@Test
	public void readsFitInTheWestWithTwoMessagesASecond() throws IOException {
		List<SpeedRecord> records = read(writeFit(file("west.fit"), true)).getSpeedRecords();
		Point[] points = points();
		for (int i = 0; i < N; i++)
			assertEquals(-points[i].lon, records.get(i).getLongitude(), 1e-6); // the second message's
	}

	/**
	 * Writes the points as FIT records; west mirrors the track west of Greenwich and writes each
	 * later second twice, first with the position of the second before.
	 */
	private static File writeFit(File file, boolean west) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.write(new byte[] { 14, 0x10, 0, 0, 0, 0, 0, 0, '.', 'F', 'I', 'T', 0, 0 }); // header, sizes and CRCs unchecked
			// local messages 0 and 1: little-endian records (20) of timestamp, lat, long, speed and of lat, long, speed
			out.write(new byte[] { 0x40, 0, 0, 20, 0, 4, (byte) 253, 4, (byte) 134, 0, 4, (byte) 133, 1, 4, (byte) 133, 6, 2, (byte) 132 });
			out.write(new byte[] { 0x41, 0, 0, 20, 0, 3, 0, 4, (byte) 133, 1, 4, (byte) 133, 6, 2, (byte) 132 });
			double lastLon = 0;
			for (Point p : points()) {
				long time = p.ms / 1000 - 631065600;
				for (double lon : west && p.ms != START_MS ? new double[] { lastLon, p.lon } : new double[] { p.lon }) {
					if (p.ms == START_MS) { // a full timestamp, then compressed headers with its last 5 bits
						out.writeByte(0);
						writeLE(out, time, 4);
					} else {
						out.writeByte(0xA0 | (int) (time & 0x1F));
					}
					writeLE(out, Math.round(p.lat * (1L << 31) / 180), 4); // semicircles
					writeLE(out, Math.round((west ? -lon : lon) * (1L << 31) / 180), 4);
					writeLE(out, Math.round(p.mps * 1000), 2);
				}
				lastLon = p.lon;
			}
			out.writeShort(0); // file CRC
		}
		return file;
	}

	private static File writeGpx(String name, boolean withSpeeds) throws IOException {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>\n<gpx version=\"1.0\"><trk><trkseg>\n");
		for (Point p : points()) {
			sb.append("<trkpt lat=\"" + p.lat + "\" lon=\"" + p.lon + "\"><time>" + Instant.ofEpochMilli(p.ms) + "</time>"
					+ (withSpeeds ? "<speed>" + p.mps + "</speed>" : "") + "</trkpt>\n");
		}
		return Files.writeString(file(name).toPath(), sb + "</trkseg></trk></gpx>\n").toFile();
	}

	@Test
	public void readsGpx() throws IOException {
		read(writeGpx("track.gpx", true));
	}

	@Test
	public void readsGpxTimesWithAFractionAndNoZone() throws IOException {
		File file = writeGpx("local.gpx", true);
		Files.writeString(file.toPath(), Files.readString(file.toPath()).replace("Z</time>", ".25</time>"));
		assertEquals(0, read(file).getSpeedRecords().get(0).dateTime.timeDifference(new DateTime(START_MS + 250)));
	}

	@Test
	public void gpxWithoutSpeedsWarnsAndUsesPositions() throws IOException {
		File file = writeGpx("positions.gpx", false);
		AlignedSpeeds before = startGui().getAlignedSpeeds();
		OpenAction.getAction().openFiles(List.of(file));
		press("Missing Speeds", "OK");
		SpeedData speedData = waitForNewData(before).speedData[0];
		assertFalse(speedData.hasDopplerSpeeds());
		assertEquals(N, speedData.size());
		assertEquals(20.0, top2s(speedData), 0.05);
	}

	@Test
	public void gpsarResultsReadAroundALineWithoutASpeed() throws IOException {
		File file = Files.writeString(file("results.html").toPath(), "<html><body>5 best 2 second avg:<br>[25.5 Knots] 10:00:01<br>"
				+ "see track<br><br>5 best 10 second avg:<br>[22.0 Knots] 10:00:05<br></body></html>\n").toFile();
		SpeedResults results = new GPSARResultsFileReader().readResultFile(file);
		assertEquals(25.5, Util.speedInKnots(results.getCategoryResult(SpeedResults.TIMED_SPEED, 2).topSpeed(0).getSpeed()), 0.01);
		assertEquals(22.0, Util.speedInKnots(results.getCategoryResult(SpeedResults.TIMED_SPEED, 10).topSpeed(0).getSpeed()), 0.01);
	}

	@Test
	public void fileOfUnknownKindGivesOnlyAnError() throws IOException {
		File file = Files.writeString(file("track.csv").toPath(), "not a track\n").toFile();
		MainFrame frame = startGui();
		AlignedSpeeds before = frame.getAlignedSpeeds();
		OpenAction.getAction().openFiles(List.of(file));
		press("Error", "OK");
		assertSame(before, frame.getAlignedSpeeds());
	}
}
