package org.mellatia;

/**
 * Thrown when the file header of a GPY file is missing or fails its checksum.
 */
public class ChecksumException extends Exception {

	public ChecksumException(String message) {
		super(message);
	}
}
