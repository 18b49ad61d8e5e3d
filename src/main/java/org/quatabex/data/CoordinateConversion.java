package org.quatabex.data;

import java.awt.geom.Point2D;

/**
 * Converts WGS84 latitude and longitude to UTM metres with the standard transverse Mercator
 * series. The zone follows from the longitude; southern latitudes get the 10000 km false northing.
 */
public class CoordinateConversion {

	private static final double A = 6378137.0;  // WGS84 semi-major axis in m
	private static final double F = 1 / 298.257223563;
	private static final double E2 = F * (2 - F);  // eccentricity squared
	private static final double EP2 = E2 / (1 - E2);
	private static final double K0 = 0.9996;

	public CoordinateConversion() {
	}

	/**
	 * Returns x = easting and y = northing, in metres.
	 */
	public Point2D latLon2UTM(double latDeg, double lonDeg) {
		int zone = (int) Math.floor((lonDeg + 180) / 6) + 1;
		double lon0 = Math.toRadians((zone - 1) * 6 - 180 + 3);
		double lat = Math.toRadians(latDeg);
		double sin = Math.sin(lat), cos = Math.cos(lat), tan = Math.tan(lat);
		double n = A / Math.sqrt(1 - E2 * sin * sin);
		double t = tan * tan;
		double c = EP2 * cos * cos;
		double a = cos * (Math.toRadians(lonDeg) - lon0);
		double e4 = E2 * E2, e6 = e4 * E2;
		double m = A * ((1 - E2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * lat
				- (3 * E2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * lat)
				+ (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * lat)
				- (35 * e6 / 3072) * Math.sin(6 * lat));
		double x = K0 * n * (a + (1 - t + c) * Math.pow(a, 3) / 6
				+ (5 - 18 * t + t * t + 72 * c - 58 * EP2) * Math.pow(a, 5) / 120) + 500000;
		double y = K0 * (m + n * tan * (a * a / 2 + (5 - t + 9 * c + 4 * c * c) * Math.pow(a, 4) / 24
				+ (61 - 58 * t + t * t + 600 * c - 330 * EP2) * Math.pow(a, 6) / 720));
		if (latDeg < 0) {
			y += 10000000;
		}
		return new Point2D.Double(x, y);
	}
}
