package org.mellatia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The device details of a GPY file. The header record's payload is the device type as a short,
 * then description, device name, serial number and firmware version, each a short byte count and
 * UTF-8 bytes. A null string is written as an empty one.
 */
public class MellaTiaFileHeader {

	private final short gnssDeviceType;
	private final String description;
	private final String deviceName;
	private final String serialNumber;
	private final String firmwareVersion;

	MellaTiaFileHeader(short gnssDeviceType, String description, String deviceName,
			String serialNumber, String firmwareVersion) {
		this.gnssDeviceType = gnssDeviceType;
		this.description = description;
		this.deviceName = deviceName;
		this.serialNumber = serialNumber;
		this.firmwareVersion = firmwareVersion;
	}

	static MellaTiaFileHeader fromByteArray(byte[] bytes) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		return new MellaTiaFileHeader(in.readShort(), readString(in), readString(in),
			readString(in), readString(in));
	}

	/** @return 2 for u-blox, 1 for a device with SDOP, 0 for any other */
	public short getGnssDeviceType() {
		return gnssDeviceType;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	/** @return the payload of the header record */
	public byte[] toByteArray() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeShort(gnssDeviceType);
			for (String s : new String[] {description, deviceName, serialNumber, firmwareVersion}) {
				byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
				out.writeShort(b.length);
				out.write(b);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e); // a ByteArrayOutputStream does not throw
		}
		return bytes.toByteArray();
	}

	private static String readString(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readUnsignedShort()];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}
}
