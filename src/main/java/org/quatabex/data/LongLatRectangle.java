/*
 * Rectangle2D.Double holding a longitude/latitude box, normalised so x and y are the smaller
 * longitude and latitude and width and height are non-negative spans.
 */
package org.quatabex.data;

import java.awt.geom.Rectangle2D;

/**
 * 2D rectangle working in Longitude and latitude 
 *
 *
 */
public class LongLatRectangle extends Rectangle2D.Double {
	
	public LongLatRectangle(double long1, double long2, double lat1, double lat2) {
		this.x = Math.min(long1, long2);
		this.y = Math.min(lat1, lat2);
		this.width = Math.abs(long1-long2);
		this.height = Math.abs(lat1-lat2);
	}
	
	private LongLatRectangle(Rectangle2D r) {
		super.x = r.getX();
		super.y = r.getY();
		super.width = r.getWidth();
		super.height = r.getHeight();
	}
	

	/**
	 * Product of the two degree spans rather than a surface area; e.g. 2 by 0.5 gives 1.0.
	 */
	public double areaEstimate() {
		return width*height;
	}

	@Override
	public LongLatRectangle createIntersection(Rectangle2D r) {
		Rectangle2D dest = new Rectangle2D.Double();
		Rectangle2D.intersect(this, r, dest);
		// The private copying constructor keeps the result typed as LongLatRectangle.
		return new LongLatRectangle(dest);
	}

	
	
	
}
