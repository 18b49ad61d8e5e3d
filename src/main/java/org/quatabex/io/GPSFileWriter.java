package org.quatabex.io;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.quatabex.data.SpeedData;

/**
 * Base of the track file writers, with little-endian helpers for the binary layouts.
 */
public abstract class GPSFileWriter {

	DataOutputStream output;

	abstract void writeFile(SpeedData speedData, File exportFile) throws IOException;

	void openOutputFile(File exportFile) throws IOException {
		output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(exportFile)));
	}

	// Only the low 16 bits are written.
	void writeShortLE(int value) throws IOException {
		writeShortLE((short) value, output);
	}

	void writeIntLE(int value) throws IOException {
		output.writeInt(Integer.reverseBytes(value));
	}

	static void writeShortLE(short value, DataOutputStream out) throws IOException {
		out.writeShort(Short.reverseBytes(value));
	}
}
