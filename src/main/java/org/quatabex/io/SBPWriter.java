package org.quatabex.io;

import java.io.File;
import java.io.IOException;

import org.quatabex.data.SpeedData;
import org.quatabex.data.SpeedRecord;

/**
 * Writes the layout SBPReader reads: a 64-byte header, then one 32-byte little-endian record per
 * speed record.
 */
public class SBPWriter extends GPSFileWriter {
		
	@Override
	void writeFile(SpeedData speedData, File exportFile) throws IOException {
		openOutputFile(exportFile);
		try {
		writeHeader(GPSFileHeader.getSbpFileHeader(speedData.getFileHeader()));
		for (SpeedRecord speedRecord : speedData.getSpeedRecords()) {
			// Null records and records not marked for writing are left out.
			if (speedRecord != null && speedRecord.shouldWrite()) {
				writeSpeedRecord(speedRecord);
			}
		}
		} finally {
		if (output != null) {
			output.close();
		}
		}
		
	}

	private void writeSpeedRecord(SpeedRecord speedRecord) throws IOException {
		// hdop
		int hdop = Math.min(255, speedRecord.hdop / 20);
		
		output.writeByte(hdop);  // byte 0
		
		// numsats
		output.writeByte(speedRecord.numSats);  // byte 1
		// seconds * 1000
		writeShortLE(speedRecord.dateTime.getSecsMs());	

		byte[] dateTimePacked = speedRecord.dateTime.toSbpPacked();
		output.write(dateTimePacked);  // bytes 4-7
		
		// svidList; a zero value is replaced by a non-zero default
		int svidList = speedRecord.svidList;
		if (svidList == 0) {
			// Only the high bit is set.
			svidList = 0x80000000;
		}
		writeIntLE(svidList);  // svidList bytes 8-11
		
		
		// lat lon in original hex, like 0x02acca8c
		writeIntLE((int)speedRecord.latitude);  // latitude bytes 12-15
		writeIntLE((int)speedRecord.longitude);  // longitude bytes 16-19
		
		// altitude
		writeIntLE(speedRecord.altitude);  // altitude bytes 20-23
		
		// doppler speed, in cm
		writeShortLE(speedInCmRounded(speedRecord.dopplerSpeed));
					
		// course
		writeShortLE(speedRecord.course);
		
		// climb rate
		writeShortLE(speedRecord.climbRate);
		
		// sdop
		int sdop = Math.min(255, speedInCmRounded(speedRecord.sdop));
		// Capped at 255 because the field is one byte.
		output.writeByte(sdop);
		
		// substitute reserved flag from data
		output.writeByte(speedRecord.reservedSbp);
	}

	private int speedInCmRounded(int speedInMm) {
		// For a value ending in 5 mm, only a tens digit of 1 rounds up: 115 gives 12, but 125
		// gives 12 and 5 gives 0. A negative value has a remainder of -5 and takes the Math.round
		// branch.
		if (speedInMm % 10 == 5) { // special case for values ending in 5 mm
			int nextUp = speedInMm / 10;
			if (nextUp % 10 == 1) {
				return (int) Math.round(speedInMm / 10.0);
			} else {
				return speedInMm / 10; // rounds down, NOT standard rounding
			}			
		} else {
			return (int) Math.round(speedInMm / 10.0);  
		}
	}

	private void writeHeader(byte[] sbpHeader) throws IOException {
		// Any header that is not exactly 64 bytes is replaced by the default, so record offsets
		// stay aligned.
		if (sbpHeader == null || sbpHeader.length != 64) {
			output.write(GPSFileHeader.DEFAULT_SBP_HEADER);	
		} else {
			output.write(sbpHeader);
		}
	}
	

}
