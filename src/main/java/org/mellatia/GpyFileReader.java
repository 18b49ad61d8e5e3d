package org.mellatia;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the program's own GPY layout, as GpyFileWriter writes it (not files written by devices).
 * Records are walked by their length: a record with a bad checksum is noted as a problem and
 * skipped, a record of unknown type is counted and skipped, and a damaged or missing header
 * throws ChecksumException.
 */
public class GpyFileReader {

	private static final int MAX_LISTED_PROBLEMS = 20;

	private MellaTiaFileHeader fileHeader;
	private final List<String> problems = new ArrayList<>();
	private int numProblems = 0;
	private int unknownRecords = 0;

	public List<MinimalData> readGPSFile(File file) throws IOException, ChecksumException {
		List<MinimalData> data = new ArrayList<>();
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			VariableLengthRecord record = VariableLengthRecord.read(in);
			if (record == null || !record.valid || record.type != VariableLengthRecord.HEADER) {
				throw new ChecksumException("Damaged or missing file header in " + file.getName());
			}
			fileHeader = MellaTiaFileHeader.fromByteArray(record.payload);
			int recordNr = 1;
			while ((record = VariableLengthRecord.read(in)) != null) {
				++recordNr;
				if (!record.valid) {
					if (numProblems++ < MAX_LISTED_PROBLEMS)
						problems.add("Checksum error in record " + recordNr + ", record skipped");
				} else if (record.type == VariableLengthRecord.DATA) {
					data.add(readData(record.payload));
				} else {
					++unknownRecords;
				}
			}
		}
		return data;
	}

	private static MinimalData readData(byte[] payload) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
		MinimalData md = new MinimalData();
		md.flags = in.readByte();
		md.hdop = in.readShort();
		md.dateTime = in.readLong();
		md.speed = in.readInt();
		md.speedErr = in.readInt();
		md.latitude = in.readInt();
		md.longitude = in.readInt();
		md.course = in.readInt();
		md.sats = in.readByte();
		md.fix = in.readByte();
		return md;
	}

	public MellaTiaFileHeader getFileHeader() {
		return fileHeader;
	}

	/** @return at most the first 20 problems; getNumProblems gives the full count */
	public List<String> getProblems() {
		return problems;
	}

	public int getNumProblems() {
		return numProblems;
	}

	public int getUnknownRecords() {
		return unknownRecords;
	}
}
