/*
 * Reads a GPX file with a namespace-aware SAX parser and turns each track point into one record of
 * a new SpeedData. The handler buffers the text of the current element and fills per-point fields
 * as child elements close. It adds the record when the point's own element closes. Elements
 * outside a track point are ignored. A parse failure or a bad time reaches the caller as an
 * IOException, and the data is marked as GPX only after a full parse.
 */
package org.quatabex.io;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.quatabex.data.DateTime;
import org.quatabex.data.SpeedData;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the track points of a GPX file. Besides time, position and elevation, the speed (m/s),
 * course (degrees), sat, hdop and sdop (m/s) of a point are used where present, as GPX 1.0
 * elements or inside its extensions; elements are matched by local name, whatever the namespace.
 */
public class GpxReader extends GpsFileReader {

	@Override
	SpeedData readGPSFileContents(File gpsFile) throws IOException {
		SpeedData speedData = new SpeedData();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Without namespace awareness SAX may pass an empty localName, and the handler matches on
		// localName alone.
		factory.setNamespaceAware(true);
		try {
			factory.newSAXParser().parse(gpsFile, new TrackPointHandler(speedData));
		} catch (ParserConfigurationException | SAXException e) {
			// A SAXException thrown by the handler for a bad time also ends up here, so callers
			// see only IOException.
			throw new IOException("Error reading GPX file " + gpsFile.getName() + ": " + e.getMessage(), e);
		}
		speedData.setIsGpx(true);
		return speedData;
	}

	private static class TrackPointHandler extends DefaultHandler {
		private final SpeedData speedData;
		/**
		 * characters may deliver one element's text in several chunks, so they are gathered here
		 * until the element ends.
		 */
		private final StringBuilder text = new StringBuilder();
		/**
		 * Keeps elements such as a time in the metadata from being taken as point values.
		 */
		private boolean inPoint = false;
		private String time;
		private int latitude, longitude, altitude, speed, course, sats, hdop, sdop;

		TrackPointHandler(SpeedData speedData) {
			this.speedData = speedData;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			text.setLength(0);
			if (localName.equals("trkpt")) {
				inPoint = true;
				time = null;
				// Clears the previous point's values, so an element a point lacks gives 0 rather
				// than the last point's value.
				altitude = speed = course = sats = hdop = sdop = 0;
				latitude = scaled(attributes.getValue("lat"), SpeedData.LAT_LONG_DOUBLE_TO_INT);
				longitude = scaled(attributes.getValue("lon"), SpeedData.LAT_LONG_DOUBLE_TO_INT);
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			text.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (!inPoint) {
				return;
			}
			String value = text.toString().trim();
			switch (localName) {
			case "time":
				time = value;
				break;
			case "ele":
				// For example, "12.3456" becomes 12345.6, which rounds to 12346.
				altitude = scaled(value, 1000);  // m to mm
				break;
			case "speed":
				speed = scaled(value, 1000);  // m/s to mm/s
				break;
			case "course":
				course = scaled(value, 100);  // degrees to 1/100 degree
				break;
			case "sat":
				sats = Integer.parseInt(value);
				break;
			case "hdop":
				// For example, "1.23" becomes 123.
				hdop = scaled(value, 100);
				break;
			case "sdop":
				sdop = scaled(value, 1000);  // m/s to mm/s
				break;
			case "trkpt":
				inPoint = false;
				try {
					speedData.addSbpRecord(DateTime.fromGpxString(time), speed, course, sdop, hdop, sats,
							latitude, longitude, 0, altitude, 0, 0);
				} catch (ParseException e) {
					throw new SAXException("Bad time '" + time + "'", e);
				}
				break;
			}
		}

		private static int scaled(String value, double factor) {
			// Rounds to the nearest unit, so scaled("2.5", 1000) gives 2500.
			return (int) Math.round(Double.parseDouble(value) * factor);
		}
	}
}
