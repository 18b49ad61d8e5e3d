package org.quatabex.io;

import java.io.File;
import java.io.IOException;

/**
 * Picks the reader or writer for a file from its extension, in any case.
 */
public class ReaderFactory {

	/**
	 * Extensions of the GPS files that can be read, in lower case with the dot.
	 */
	public static final String[] GPS_EXTENSIONS = { ".sbp", ".sbn", ".ubx", ".fit", ".gpy", ".gpx" };

	public static GpsFileReader getReader(File file) throws IOException {
		String name = file.getName().toLowerCase();
		if (name.endsWith(".sbp")) {
			return new SBPReader();
		} else if (name.endsWith(".sbn")) {
			return new SBNReader();
		} else if (name.endsWith(".ubx") || name.endsWith(".txt")) {
			return new UBXReader();
		} else if (name.endsWith(".fit")) {
			return new FitReader();
		} else if (name.endsWith(".gpy")) {
			return new CompactGnnsReader();
		} else if (name.endsWith(".gpx")) {
			return new GpxReader();
		}
		throw new IOException("Cannot read files of this type: " + file.getName());
	}

	public static GPSFileWriter getWriter(File file) throws IOException {
		String name = file.getName().toLowerCase();
		if (name.endsWith(".sbp")) {
			return new SBPWriter();
		} else if (name.endsWith(".gpy")) {
			return new CompactGnnsWriter();
		}
		throw new IOException("Cannot write files of this type: " + file.getName());
	}

	public static boolean isGpsFile(File file) {
		String name = file.getName().toLowerCase();
		for (String extension : GPS_EXTENSIONS) {
			if (name.endsWith(extension)) {
				return true;
			}
		}
		return false;
	}
}
