/*
 * Plain mutable record of one sample's time, position, speed, course, error and fix fields, held
 * as public primitives.
 */
package org.mellatia;

public class MinimalData {
	public long dateTime;
	public int latitude;
	public int longitude;
	public int speed;
	public int course;
	public int speedErr;
	public short hdop;
	public byte sats;
	public byte fix;
	public byte flags = 0;
}
