package org.mellatia;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a GPY file: one header record, then data records, each framed by VariableLengthRecord.
 * A data record's payload is, big-endian: flags (1), hdop (2), UTC ms (8), speed, speedErr,
 * latitude, longitude, course (4 each), sats (1), fix (1).
 */
public class GpyFileWriter {

	private final DataOutputStream output;

	public GpyFileWriter(File file) throws IOException {
		output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
	}

	/** @return the number of bytes written */
	public int writeHeader(short deviceType, String description, String deviceName,
			String serialNumber, String firmwareVersion) throws IOException {
		MellaTiaFileHeader header = new MellaTiaFileHeader(deviceType, description, deviceName,
			serialNumber, firmwareVersion);
		return new VariableLengthRecord(VariableLengthRecord.HEADER, header.toByteArray()).write(output);
	}

	/** @return the number of bytes written */
	public int writeDataRecord(byte flags, short hdop, long utcMillis, int speed, int speedErr,
			int lat, int lon, int course, byte sats, byte fix) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeByte(flags);
		data.writeShort(hdop);
		data.writeLong(utcMillis);
		data.writeInt(speed);
		data.writeInt(speedErr);
		data.writeInt(lat);
		data.writeInt(lon);
		data.writeInt(course);
		data.writeByte(sats);
		data.writeByte(fix);
		return new VariableLengthRecord(VariableLengthRecord.DATA, bytes.toByteArray()).write(output);
	}

	public DataOutputStream getOutput() {
		return output;
	}

	public void close() throws IOException {
		output.close();
	}
}
