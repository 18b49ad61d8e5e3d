package org.mellatia;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;

/**
 * The one record frame of the GPY layout, used for the header, the data records and any other
 * record: a type byte, an unsigned big-endian short payload length, the payload, and a CRC32 of
 * the type byte and payload as a big-endian int.
 */
public class VariableLengthRecord {

	public static final byte HEADER = 1;
	public static final byte DATA = 2;

	final byte type;
	final byte[] payload;
	boolean valid = true;

	VariableLengthRecord(byte type, byte[] payload) {
		this.type = type;
		this.payload = payload;
	}

	/** A record of the given type with len zero bytes as payload. */
	public static VariableLengthRecord makeTestRecord(byte type, short len) {
		return new VariableLengthRecord(type, new byte[len]);
	}

	/** @return the number of bytes written */
	public int write(DataOutputStream out) throws IOException {
		out.writeByte(type);
		out.writeShort(payload.length);
		out.write(payload);
		out.writeInt(checksum());
		return payload.length + 7;
	}

	/** @return the next record, or null at the end of the file */
	static VariableLengthRecord read(DataInputStream in) throws IOException {
		int type = in.read();
		if (type < 0)
			return null;
		VariableLengthRecord record = new VariableLengthRecord((byte) type, new byte[in.readUnsignedShort()]);
		in.readFully(record.payload);
		record.valid = in.readInt() == record.checksum();
		return record;
	}

	private int checksum() {
		CRC32 crc = new CRC32();
		crc.update(type);
		crc.update(payload);
		return (int) crc.getValue();
	}
}
