package org.quatabex.io;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.quatabex.data.SpeedData;
import org.quatabex.gui.actions.OpenAction;

/**
 * Base of the GPS file readers: reads a file into SpeedData and prepares it for display, and
 * offers the byte helpers the binary formats need (little-endian unless named otherwise).
 */
public abstract class GpsFileReader {

	/**
	 * Points averaged on each side of a speed; 0 means no smoothing.
	 */
	public static int smoothDx = 0;

	abstract SpeedData readGPSFileContents(File gpsFile) throws IOException;

	boolean isUblox() {
		return false;
	}

	/**
	 * Reads the file and calculates its speeds; an empty result is returned as it is. With
	 * OpenAction.KEEP_GOOD a file with problems throws a BadDataException, with KEEP_BAD a file
	 * without problems gives null.
	 */
	public SpeedData readGPSFile(File gpsFile, int mode) throws IOException {
		SpeedData speedData = readGPSFileContents(gpsFile);
		if (speedData.size() == 0) {
			return speedData;
		}
		speedData.setFile(gpsFile);
		speedData.setIsUblox(isUblox());
		speedData.correctTimesForRollbacks();
		speedData.defineRuns();
		if (smoothDx > 0) {
			speedData.smooth(smoothDx);
		}
		boolean problem = speedData.calcAllSpeeds();
		if (mode == OpenAction.KEEP_GOOD && problem) {
			throw new SpeedData.BadDataException("Problems in " + gpsFile.getName());
		}
		if (mode == OpenAction.KEEP_BAD && !problem) {
			return null;
		}
		return speedData;
	}

	private static byte[] readFully(InputStream is, int len) throws IOException {
		byte[] bytes = new byte[len];
		new DataInputStream(is).readFully(bytes);
		return bytes;
	}

	static byte[] readBytes(int len, byte[] source, int offset) {
		return Arrays.copyOfRange(source, offset, offset + len);
	}

	static int readUInt8(byte[] data, int offset) {
		return data[offset] & 0xFF;
	}

	/** Unsigned 16 bits. */
	static int readShortLE(byte[] data, int offset) {
		return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
	}

	static int readShortLE(InputStream is) throws IOException {
		return readShortLE(readFully(is, 2), 0);
	}

	/** Signed 32 bits. */
	static int readI4LE(byte[] data, int offset) {
		return readShortLE(data, offset) | readShortLE(data, offset + 2) << 16;
	}

	static int readI4LE(InputStream is) throws IOException {
		return readI4LE(readFully(is, 4), 0);
	}

	/** Unsigned 32 bits. */
	static long readU4LE(byte[] data, int offset) {
		return readI4LE(data, offset) & 0xFFFFFFFFL;
	}

	static long readU4LE(InputStream is) throws IOException {
		return readI4LE(is) & 0xFFFFFFFFL;
	}

	/** Unsigned 32 bits, big-endian. */
	static long readU4(InputStream is) throws IOException {
		return new DataInputStream(is).readInt() & 0xFFFFFFFFL;
	}

	static float readFloatLE(InputStream is) throws IOException {
		return Float.intBitsToFloat(readI4LE(is));
	}

	static void writeShortLe(short value, FileOutputStream os) throws IOException {
		os.write(value & 0xFF);
		os.write((value >> 8) & 0xFF);
	}
}
