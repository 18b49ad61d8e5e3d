/*
 * Holds device details (name, serial number, log rate, firmware) for a GPS log and supplies an SBP
 * file header for them. The static create methods build an instance tagged with a HeaderFormat.
 * getSbpFileHeader returns the stored original bytes only for the SBP format; for any other format
 * or null it builds a header through makeSbpHeader from createPayload's comma-separated text, with
 * framing and checksum from SBNReader and little-endian writes from GPSFileWriter.
 */
package org.quatabex.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Stores some of the device information.  Primarily used for log files.
 *
 * The SBP header payload is written as
 * "deviceName,serialNumber,logRate,firmwareVersion", padded with FF
 * up to 64 bytes.
 */
public class GPSFileHeader {

	/**
	 * Returned by makeSbpHeader when writing the packet fails.
	 */
	static final byte[] DEFAULT_SBP_HEADER = {
		(byte)0x22, (byte)0x00, (byte)0xA0, (byte)0xA2,
				(byte)0x1A, (byte)0x00, (byte)0xFD, (byte)0x75,
				(byte)0x6E, (byte)0x6B, (byte)0x6E, (byte)0x6F,
				(byte)0x77, (byte)0x6E, (byte)0x2C, (byte)0x75,
				(byte)0x6E, (byte)0x6B, (byte)0x6E, (byte)0x6F,
				(byte)0x77, (byte)0x6E, (byte)0x2C, (byte)0x30,
				(byte)0x2C, (byte)0x75, (byte)0x6E, (byte)0x6B,
				(byte)0x6E, (byte)0x6F, (byte)0x77, (byte)0x6E,
				(byte)0x0A, (byte)0xE1, (byte)0xB0, (byte)0xB3,
				(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
				(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
				(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
				(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
				(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
				(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
				(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF
	};

	private byte[] originalHeader;
	private HeaderFormat headerFormat = HeaderFormat.EMPTY;
	private String deviceName;
	private String serialNumber;
	private String logRate;
	private String firmwareVersion;

	public byte[] getOriginalHeader() {
		return originalHeader;
	}
	public String getDeviceName() {
		return deviceName;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
 
	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}
	public void setOriginalHeader(byte[] originalHeader) {
		this.originalHeader = originalHeader;
	}


	private enum HeaderFormat {
		EMPTY, MOTION, SBP, SBN
	}

	static GPSFileHeader createMotionHeader(byte[] originalHeader, String name, int moduleNo) {
		GPSFileHeader header = new GPSFileHeader();
		header.originalHeader = originalHeader;
		header.setDeviceName(name);
		// Motion serial numbers come from the module number, e.g. 7 gives M7.
		header.serialNumber = "M"+moduleNo;
		header.headerFormat = HeaderFormat.MOTION;
		return header;
	}
	static GPSFileHeader createSbpHeader(byte[] originalHeader, String name, String serialNumber, String firmware) {
		GPSFileHeader header = new GPSFileHeader();
		header.originalHeader = originalHeader;
		header.setDeviceName(name);
		header.serialNumber = serialNumber;
		header.firmwareVersion = firmware;
		header.headerFormat = HeaderFormat.SBP;
		return header;
	}
	/**
	 * logRate is set only here, so SBP and motion headers write the 0 default for it.
	 */
	static GPSFileHeader createSbnHeader(String name, String serialNumber, String logRate, String firmware) {
		GPSFileHeader header = new GPSFileHeader();
		header.setDeviceName(name);
		header.serialNumber = serialNumber;
		header.logRate = logRate;
		header.firmwareVersion = firmware;
		header.headerFormat = HeaderFormat.SBN;
		return header;
	}

	static byte[] getSbpFileHeader(GPSFileHeader gpsHeader) {
		if (gpsHeader==null || gpsHeader.headerFormat != HeaderFormat.SBP) {
			return makeSbpHeader(gpsHeader);
		} else {
			return gpsHeader.originalHeader;
		}
	}

	/**
	 * Builds a 64 byte SBP header holding the device information
	 * as a text message packet, padded with FF.
	 * @return the header bytes
	 */
	private static byte[] makeSbpHeader(GPSFileHeader header) {
		final byte[] payload = createPayload(header);

		// The payload length counts the 253 byte written before the text, and the whole length
		// adds 8; the default text "unknown,unknown,0,SpdRdr2.2.3" is 29 bytes, giving 30 and 38.
		short payloadLength = (short) (payload.length+1);
		short wholeLength = (short) (payloadLength + 8);

		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		DataOutputStream ds = new DataOutputStream(bs);
		try {
			GPSFileWriter.writeShortLE(wholeLength, ds);
			ds.write(SBNReader.PACKET_HEADER);
			GPSFileWriter.writeShortLE(payloadLength, ds);

			ds.writeByte( 253 );
			ds.write(payload);
			// SBNReader's sum over the text plus the 253 byte, cut to 16 bits.
			final int checkSum = SBNReader.checkSum(payload) + 253;
			GPSFileWriter.writeShortLE((short)checkSum, ds);
			ds.write(SBNReader.PACKET_FOOTER);
			ds.writeByte((byte)0);

			int pre = ds.size();
			int k = 64 - pre;
			// Padding only fills up to 64 bytes; a longer packet is returned as is.
			for (int i=ds.size(); i<64; i++) {
				ds.writeByte( (byte)0xFF );
			}

			ds.flush();
			return bs.toByteArray();
		} catch (IOException x) {
			x.printStackTrace(System.out);
			return DEFAULT_SBP_HEADER;
		}
	}

	private static byte[] createPayload(GPSFileHeader header) {
		final StringBuilder sb = new StringBuilder(64);		

		// Empty or missing name and serial number become unknown, so neither field is empty.
		if (header==null || header.deviceName == null || header.deviceName.length() < 1) {
			sb.append("unknown");
		} else {
			sb.append( header.deviceName );
		}
		sb.append(",");
		if (header==null || header.serialNumber == null || header.serialNumber.length() < 1) {
			sb.append("unknown");
		} else {
			sb.append( header.serialNumber );
		}
		sb.append(",");
		// Only a null logRate gets the 0 default; an empty one leaves that field empty.
		if (header==null || header.logRate == null) {
			sb.append( "0," );
		} else {
			sb.append( header.logRate + "," );
		}
		String firmware;
		if (header==null || header.firmwareVersion == null || header.firmwareVersion.length() < 1) {
			firmware = "SpdRdr2.2.3";
			final int max = 12;
			if (firmware.length() > max) {
				firmware = firmware.substring(0, max);
			}
		} else {
			firmware = header.firmwareVersion;
		}

		sb.append(firmware);

		String payloadString = sb.toString();
		// The packet around the text takes 12 of the 64 header bytes, so longer text is cut.
		final byte[] payload = payloadString.getBytes();
		// getBytes uses the platform default charset, so non-ASCII characters can take more than
		// one byte toward the 52.
		return payload.length > 52 ? Arrays.copyOf(payload, 52) : payload;
	}

}
