/*
 * Builds a linear mapping between x/y and longitude/latitude from the extreme points of all
 * non-deleted records across every dataset of an AlignedSpeeds, then converts in both directions
 * with it and reports the spanned box.
 */
package org.quatabex.data;

public class LongLatUtmConversion {
	/**
	 * Each minimum starts at the largest int and each maximum at the smallest, so the first record
	 * replaces both.
	 */
	double xMin=Integer.MAX_VALUE, xMax=Integer.MIN_VALUE;
	double longMin=Integer.MAX_VALUE, longMax=Integer.MIN_VALUE;
	double yMin=Integer.MAX_VALUE, yMax=Integer.MIN_VALUE;
	double latMin=Integer.MAX_VALUE, latMax=Integer.MIN_VALUE;
	double scaleX; // derivative of longitude wrt x
	double scaleY;
	
	public LongLatUtmConversion(AlignedSpeeds als) {
		int numTimePoints = als.size();
		for (int ds=0; ds<als.getNumDatasets(); ds++) {
			 for (int r= 0; r<numTimePoints; r++) {
 				 SpeedRecord speedRecord = als.timeSorted.get(r)[ds];
				 if (speedRecord != null && !speedRecord.isDeleted()) {
					 if (speedRecord.getX() < xMin) {
						 xMin = speedRecord.getX();
						 // The longitude paired with the extreme x is stored rescaled by
						 // LAT_LONG_SCALE_FACTOR; latitude is treated the same way below.
						 longMin = speedRecord.longitude*SpeedData.LAT_LONG_SCALE_FACTOR;
					 }
					 if (speedRecord.getX() > xMax) {
						 xMax = speedRecord.getX();
						 longMax = speedRecord.longitude*SpeedData.LAT_LONG_SCALE_FACTOR;
					 }
					 if (speedRecord.getY() < yMin ) {
						 yMin = speedRecord.getY();
						 latMin = speedRecord.latitude*SpeedData.LAT_LONG_SCALE_FACTOR;
					 }
					 if (speedRecord.getY() > yMax ) {
						 yMax = speedRecord.getY();
						 latMax = speedRecord.latitude*SpeedData.LAT_LONG_SCALE_FACTOR;
					 }
				 }
			 }
		}

		// Slope between the two extreme points on each axis; e.g. x from 0 to 1000 with longitude
		// from 10.0 to 10.01 gives scaleX 0.00001.
		scaleX = (longMax-longMin ) / (xMax-xMin);
		scaleY = (latMax-latMin ) / (yMax-yMin);
	}

	public double longitude(double x){
		return longMin + (x-xMin)*scaleX;
	}
	
	public double latitude(double y) {
		return latMin +  (y-yMin )*scaleY ;
	}
	
	public double xFromLongitude(double longitude) {
		// Inverse of longitude(x), dividing by the same slope.
		return xMin + (longitude-longMin)/scaleX;
	}
	
	public double yFromLatitude(double latitude) {
		return yMin + (latitude -latMin)/scaleY;
	}

	public LongLatRectangle getRectangle() {
		return new LongLatRectangle(longMin,longMax,latMin,latMax);
	}
}
