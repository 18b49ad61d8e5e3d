package org.quatabex.io;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.quatabex.data.DateTime;
import org.quatabex.data.SpeedData;

/**
 * Reads an SBN file as a chain of packets: two header bytes, a big-endian length, a type byte, the
 * payload, a two-byte checksum and two footer bytes. The length counts the type byte, so the
 * payload is packetLen-1 bytes.
 */
public class SBNReader extends GpsFileReader {

	public static final byte[] PACKET_HEADER = { -96, -94 };
	public static final byte[] PACKET_FOOTER = { -80, -77 };

	private static final int HEADER = 0xFD;
	private static final int NAVDATA = 0x29;
	
	private int nRecords = 0; // number of records read so far, including the current one

	public SBNReader() {
	}

	@Override
	public SpeedData readGPSFileContents(File gpsFile) throws IOException {
		SpeedData speedData = new SpeedData();

		DataInputStream is = new DataInputStream(new BufferedInputStream(new FileInputStream(gpsFile)));
		try {
			// A packet cut short at the end of the file ends the read with an EOFException from
			// the DataInputStream reads.
			while (is.available() > 0) {
				readSbnRecord(is, speedData);
			}
		} finally {
			is.close();
		}
		return speedData;
	}

	private void readSbnRecord(DataInputStream is, SpeedData speedData) throws IOException {
		nRecords++;
		
		// PACKET_HEADER
		if (is.readByte() != PACKET_HEADER[0]
				|| is.readByte() != PACKET_HEADER[1]) {
			throw new IOException("SBN format error in record " + nRecords + ": First 2 bytes are not PACKET_HEADER");
		}
		
		// packet length (not checked)
		int packetLen = is.readShort();
		
		// read contents
		int packetType = is.read();  // SBN uses unsigned bytes
		// The sum covers the type byte plus every payload byte, each as 0..255; fileCheckSum is
		// read after it but not compared.
		int calcCheckSum = packetType;

		switch(packetType) {
		case HEADER:
			calcCheckSum += readHeader(is, speedData, packetLen);
			break;
		case NAVDATA:
			calcCheckSum += readSpeedData(is, speedData, packetLen);
			break;
		default:
			// One byte of packetLen was the type byte, already read.
			is.skipBytes(packetLen-1);
			break;	
		}
		
		// checksum (not checked)
		int fileCheckSum = is.readUnsignedShort();
				
		// PACKET_FOOTER
		if ( (is.readByte() != PACKET_FOOTER[0])
				|| (is.readByte() != PACKET_FOOTER[1])) {
			throw new IOException("SBN format error in record "+nRecords+": Last 2 bytes in record are not PACKET_FOOTER");
			}		

	}

	private int readHeader(DataInputStream is, SpeedData speedData,
			int packetLen) throws IOException {
		byte[] header = new byte[packetLen-1];
		is.read(header);
		GPSFileHeader gpsFileHeader = parseHeader(header);
		speedData.setFileHeader(gpsFileHeader);
		return checkSum(header);
	}

	private GPSFileHeader parseHeader(byte[] header) {
		try {
			
			// Fewer than four comma-separated parts throws inside the try, so the file header is
			// set to null.
			String[] parts = new String(header).split(",");
			return GPSFileHeader.createSbnHeader(parts[0], parts[1], parts[2], parts[3]);
		}			
		catch (Exception e) {
			e.printStackTrace(System.out);
			return null;
		}
	}

	/**
	 * Sums unsigned byte values, e.g. {0xFF, 0x01} gives 256; an empty array gives 0.
	 */
	public static int checkSum(final byte[] packet) {
		int checkSum = 0;
		for (int idx = 0; idx < packet.length; idx++) {
			checkSum += packet[idx] & 0xFF;
		}
		return checkSum;
	}
	
	private int readSpeedData(DataInputStream is, SpeedData speedData, int packetLen) throws IOException {
		// The mark limit must cover the packetLen-1 payload bytes re-read after reset, or reset
		// fails.
		is.mark(packetLen+2);  	// mark for reading contents later
		
		// skip fields that are not used
		is.skipBytes(2); // record count
		is.skipBytes(2); // error
		is.skipBytes(2);  // not sure what this is
		is.skipBytes(4); // time ms  - convert
		
		// DataInputStream reads big-endian, unlike the little-endian SBP records.
		short year = is.readShort();
		byte month = is.readByte();
		byte day = is.readByte();
		byte hour = is.readByte();
		byte min = is.readByte();
		int secMs = is.readUnsignedShort(); // seconds * 1000 
		
		int svidList = is.readInt();

		int latitude = is.readInt();
		int longitude = is.readInt();
		is.skipBytes(4);  // longitude (s64dec)
		int altitude = is.readInt();  // msl (s32Mil) in mm; 4 bytes (altRef is 1 byte)
		is.skipBytes(1);  // altRef
		int groundSpeed = is.readUnsignedShort();  // u16cms in cm/sec
		int course = is.readUnsignedShort(); // u16heading in course
		is.skipBytes(2);   // unused
		int climbRate = is.readShort();   // s16ROC in mm/s
		is.skipBytes(2);  // unused
		is.skipBytes(4);  // altitude cone (u32Mil)
		is.skipBytes(4);  // altitude cone (u32Mil, unused)
		is.skipBytes(4);  // velN  in mm/sec
		is.skipBytes(2);  // velNEstErr 
		is.skipBytes(4);  // velE  in mm/sec
		is.skipBytes(4);  // velEEstErr  
		is.skipBytes(4);  // velU  in mm/sec
		is.skipBytes(4);  // velUEstErr 
		is.skipBytes(4);  // course est err (u32cd)   byte 74
		is.skipBytes(4);  // speed est err (u32cms)
		is.skipBytes(2);  // fixStatus
		is.skipBytes(2);  // error
		int numSats = is.readUnsignedByte();
		int hdop = is.readUnsignedByte();
		// e.g. a raw value of 3 becomes 60 mm.
		hdop = hdop * 20;   // units are 20 mm

		// if record is 96 bytes, it can specify SDOP
		int sdop = 0; // if not found
		if (packetLen > 95) { // if can be more than 96, esp if sdop missing
			is.skipBytes(1);   // vdop
			is.skipBytes(2);   // TDOP
			is.skipBytes(2);   // GDOP
			sdop = is.readUnsignedByte();
		}
		// skip any remaining unknown bytes
		int remainingBytes = packetLen - 1 - 95;
		if ( remainingBytes > 0) {
			is.skipBytes(remainingBytes);
		}
		// e.g. secMs 12345 gives sec 12 and ms 345.
		byte sec = (byte) (secMs / 1000);
		short ms = (short)(secMs % 1000);
		DateTime dateTime = new DateTime(year, month, day, hour, min, sec, ms);
		
		// convert groundSpeed from cm/sec to mm/sec which is used by sbp, internally
		groundSpeed = groundSpeed * 10;
		sdop = sdop * 10;
		
		// SBN has no reserved byte, so 0 is stored there.
		speedData.addSbpRecord(dateTime, groundSpeed, course, sdop, hdop, numSats, latitude, longitude, svidList, altitude, climbRate, 0);
		
		// checksum processing
		is.reset();
		byte[] packet = new byte[packetLen-1]; // packet contents without the packet type byte
		is.read(packet);
		return checkSum(packet);
	}


	
}
