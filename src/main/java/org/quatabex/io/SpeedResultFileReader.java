/*
 * Finds and reads the text result file that belongs to a GPS file. A GPS file name is turned into
 * a result file name by replacing its recognised GPS extension with the result extension. Each
 * line is read as ISO-8859-1 and passed to the subclass's parseGpsResultsFileContents.
 */
package org.quatabex.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.quatabex.data.SpeedResults;

public abstract class SpeedResultFileReader {

	String getFileExtension() {
		return ".txt";
	}

	public SpeedResults readResultFile(File resultsFile) throws IOException {
			Path path = Paths.get(resultsFile.getAbsolutePath());
			List<String> lines = Files.readAllLines(path, Charset.forName("ISO-8859-1"));
			return parseGpsResultsFileContents(lines);
	}

	abstract SpeedResults parseGpsResultsFileContents(List<String> lines);
	
	public SpeedResults readResultFile(String dirName, String fileName) throws IOException {
		String resultsFileName;
		// A name that already has the result extension is used unchanged; otherwise, for example,
		// "run.sbp" becomes "run.txt".
		if (fileName.endsWith(getFileExtension())) {
			resultsFileName = fileName;
		} else {
			String gpsFileExtension = getGpsFileExtension(fileName);
			resultsFileName = fileName.replace(gpsFileExtension, getFileExtension());
		}
		File resultsFile = new File(dirName, resultsFileName);		
		return readResultFile(resultsFile);
	}

	/**
	 * Each known extension is tried in lower case and then upper case, and the first match wins;
	 * null is returned when none matches.
	 */
	private static String getGpsFileExtension(String fileName) {
		String gpsFileExtension = null;
		for (String extension : ReaderFactory.GPS_EXTENSIONS) {
			if (fileName.endsWith(extension)) {
				gpsFileExtension = extension;
				break;
			} else if (fileName.endsWith(extension.toUpperCase())) {
				gpsFileExtension = extension.toUpperCase();
				break;
			}
		}
		return gpsFileExtension;
	}

	public static File findResultFile(File gpsFile, String subfolderName, String resultFileExtension) {
		File resultsFile = null;
		try {
			String gpsFileName = gpsFile.getName();
			String extension = getGpsFileExtension(gpsFileName);
			String resultsFileName = gpsFileName.replace(extension, resultFileExtension);

			// look in the directory of the GPS file, or in its given subfolder
			File subFolder = gpsFile.getParentFile();
			// A null or empty subfolder name means the result file is looked for beside the GPS
			// file.
			if (subfolderName != null && subfolderName.length() > 0) {
				subFolder = new File(subFolder, subfolderName);
			}
			resultsFile = new File(subFolder, resultsFileName);
			if (!resultsFile.exists()) {
				resultsFile = null;
			} 

		} catch (Exception e) {
			e.printStackTrace(System.out);
			resultsFile = null;
		}
		return resultsFile;
	}
}
