/*
 * Reads a GPS file made of one 64-byte header followed by fixed 32-byte records, and decodes
 * little-endian fields at fixed offsets into a SpeedData. readGPSFileContents parses the header
 * with readHeader, then calls readSbpRecord for each record while bytes remain and fewer than
 * recordsToRead records are stored. The partial-copy fields are shared by both methods: when
 * createPartialCopy is set, the header and every record after the first recordsToSkip are also
 * written to a second file. With the flag false, nothing is skipped and there is no practical
 * record limit.
 */
package org.quatabex.io;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.quatabex.GPS_Speedreader;
import org.quatabex.data.DateTime;
import org.quatabex.data.SpeedData;

public class SBPReader extends GpsFileReader {
	private static final int HEADER_LEN = 64;
	private static final int RECORD_LEN = 32;

	/**
	 * Byte offsets of each field within a 32-byte record.
	 */
	private static final int HDOP = 0;
	private static final int NUM_SATS = 1;
	private static final int SECS = 2;  // seconds * 1000
	private static final int DATE_TIME = 4;
	private static final int SVID_LIST = 8;
	private static final int LAT = 12;
	private static final int LONG = 16;
	private static final int ALTITUDE = 20;
	private static final int DOPPLER_SPEED = 24;
	private static final int COG = 26;
	private static final int CLIMB_RATE = 28;

	private static final int SDOP = 30; 

	private int recordCount = 0;	
	private static NumberFormat nf = new DecimalFormat("##.###");

	// for making a partial copy of the file
	FileOutputStream partialCopy;
	private boolean createPartialCopy = false; 
	/**
	 * Both limits depend on createPartialCopy, so they must be declared after it to see its value.
	 */
	private int recordsToSkip = (createPartialCopy ? 89600 : 0);
	private int skippedRecords = 0;
	private int recordsToRead = (createPartialCopy ? 5650 : Integer.MAX_VALUE);
			
	@Override
	public SpeedData readGPSFileContents(File gpsFile) throws IOException {
		
		SpeedData speedData = new SpeedData();
		InputStream is = new BufferedInputStream(new FileInputStream(gpsFile));

		if (createPartialCopy) {
			String root = gpsFile.getAbsolutePath().replace(".sbp", "_");
			String fn1 = root+"1.sbp";
			partialCopy = new FileOutputStream(fn1);
		}
		try {
			// parse file header
			GPSFileHeader header = readHeader(is);
			if (createPartialCopy) {
				partialCopy.write(header.getOriginalHeader());
			}
			speedData.setFileHeader(header);
			
			// parse records
			while (is.available() > 0
					&& speedData.size() < recordsToRead
					)  {
				readSbpRecord(is, speedData);
			}
		} finally {
			is.close();
		}
		return speedData;		
}

	private void readSbpRecord(InputStream is, SpeedData speedData) throws IOException {
		byte[] record = new byte[RECORD_LEN];
		// Reads a whole record at once; fields are then picked out of the array by offset rather
		// than read from the stream in order.
		is.read(record);
		recordCount++;

		// skip leading records, or create partial file copy
		if (skippedRecords < recordsToSkip) {
			skippedRecords++; return;
		}
		if (partialCopy != null) {
			partialCopy.write(record);
		}		
		// process record
		int hdop = readUInt8(record, HDOP);
		// For example, a raw HDOP byte of 3 becomes 60 mm.
		hdop = hdop * 20;    // HDOP is given in 20mm units; convert to mm
		
		int numSats = readUInt8(record, NUM_SATS);
		int secs = readShortLE(record, SECS);   //  seconds*1000
		byte[] dateTimePacked = readBytes(4, record, DATE_TIME);
		DateTime dateTime = DateTime.fromSbpPacked(dateTimePacked, secs);
		int svidList = readI4LE(record, SVID_LIST);
		int altitude = readI4LE(record, ALTITUDE);  // in mm
		// The cast to short makes the low 16 bits signed, so a raw value of 65535 becomes a climb
		// rate of -1.
		int climbRate = (short) readShortLE(record, CLIMB_RATE); // in mm
		
		// values requiring /10e8 conversion
		int latitude = readI4LE(record, LAT);
		int longitude = readI4LE(record, LONG);
		
		int groundSpeed = readShortLE(record, DOPPLER_SPEED);   // in cm
		int course = readShortLE(record, COG);   // in 2deg (360=half circle)
		
		int sdop = readUInt8(record, SDOP); // in cm
		
		// For example, a raw speed of 250 becomes 2500, the mm/sec unit used by SpeedData.
		groundSpeed = groundSpeed * 10;  // convert to mm
		sdop = sdop * 10;   // convert to mm
		
		// The last byte of the record is kept as-is and passed through to the record.
		int reserved = readUInt8(record, RECORD_LEN-1);

		// construct a SpeedRecord
		speedData.addSbpRecord(dateTime, groundSpeed, course, sdop, hdop, numSats, latitude, longitude, svidList, altitude, climbRate, reserved);
	}

	// read the comma-delimited  "name,serial,lograte,firmware version" line
	private GPSFileHeader readHeader(InputStream is) throws IOException {
		// The mark covers the whole 64-byte header, so reset() can return to the start after the
		// length fields and payload are read.
		is.mark(HEADER_LEN+2);
		int contentLength = readShortLE(is);  // initial byte count
		byte[] packetHeader = new byte[2];
		is.read(packetHeader);
		int payloadLength = readShortLE(is);  // repeat of byte count
		GPSFileHeader gpsFileHeader = null;
		// A zero byte count means no name, serial or firmware can be parsed; the 64 bytes are
		// consumed and a null header is returned.
		if (contentLength == 0) {
			is.reset();
			byte[] headerBytes = new byte[HEADER_LEN];
			is.read(headerBytes);
		} else {

			// The payload length is always derived from the first count, e.g. a count of 40 gives
			// 32 payload bytes, 31 of them after the marker.
			if (payloadLength != contentLength-8) {
				payloadLength = contentLength-8;
			}
			String name = "unknown";
			String serialNumber = "unknown";
			String logRateString = "unknown";
			String firmwareVersion = "unknown";

			try {
				is.read();  // marker
				byte[] payLoad = new byte[payloadLength-1];  // already read # 1 byte, the marker
				is.read(payLoad);
				String concatData = new String(payLoad);
				String[] parts = concatData.split(",");
				// Fields missing from the comma-separated text keep the value "unknown".
				name = parts.length > 0 ? parts[0] : "unknown";
				serialNumber = parts.length > 1 ? parts[1] : "unknown" ;
				logRateString = parts.length > 2 ? parts[2] : "unknown" ;
				firmwareVersion = parts.length > 3 ? parts[3] : "unknown" ;
			} catch (Exception e) {
				GPS_Speedreader.message("Warning: exception parsing SBP header: "+e);
			}
			
			// Rereads from the mark so that the full raw 64 bytes are stored with the header and
			// the stream ends at the first record.
			is.reset();
			byte[] headerBytes = new byte[HEADER_LEN];
			is.read(headerBytes);	
			gpsFileHeader = GPSFileHeader.createSbpHeader(headerBytes, name, serialNumber, firmwareVersion);
		}
		return gpsFileHeader;
		
	}
		
}
