/*
 * Holds the ranked speeds for one result category, identified by a type code and a seconds or
 * metres value, with text and query helpers. topSpeeds is filled from the front, and readers stop
 * at the first null or empty entry, so the valid results are a leading run. Two static factories
 * build a distance result and the averaged best five, each keeping a single entry in slot 0.
 * description and isGPSTCResult branch on the type constants in SpeedResults.
 */
package org.quatabex.data;

/**  
* Container class to hold a speed and time for one category (distance or N seconds). 
* 
*/
public class OneCategoryResult {
	private int secsOrDistance;
	/** 1=max period (sec)
	 * 2=distance (m)
	 * 3=alpha
	 * 4=longest distance
	 * 5=5x sec average
	 * 6=turns
	 * 7=alpha (60 m)
	 * 8=alpha (70 m)
	 * */
	private int type;
    
	/**
	 * Sized by Settings.numTopSpeeds; slots beyond the supplied speeds stay null.
	 */
	AverageSpeed [] topSpeeds = new AverageSpeed[Settings.numTopSpeeds];
	
	/** 
	 * Create a result from data for a category. 
	 */
	public OneCategoryResult(AverageSpeed [] averageSpeeds,  int type, int secsOrDistance ) {
		this.secsOrDistance = secsOrDistance;
		this.type = type;
		// Copies at most numTopSpeeds references; e.g. 12 speeds with numTopSpeeds 10 copies the
		// first 10, while 3 speeds leave slots 3 onward null.
		int numToCopy = Math.min(Settings.numTopSpeeds, averageSpeeds.length);
		System.arraycopy(averageSpeeds, 0, topSpeeds, 0, numToCopy);
	}
	
	/**
	 * Make a category that is used to hold max distance: 
	 * @param averageSpeed
	 */
	static public OneCategoryResult makeDistanceResult(AverageSpeed averageSpeed) {
		// Reuses the single-speed constructor with 0 as the value, then replaces its AVERAGE5 type
		// with DISTANCE.
		OneCategoryResult result = new OneCategoryResult(averageSpeed, 0);
		result.type = SpeedResults.DISTANCE;
		return result;
	}
	
	/**
	 * Make category for 5x Ns average 
	 * @param averageSpeed Average nth of top speeds over N sec
	 * @param secs
	 */
	public OneCategoryResult(AverageSpeed averageSpeed,  int secs ) {
		this.secsOrDistance = secs;
		this.type = SpeedResults.AVERAGE5;
		topSpeeds[0] = averageSpeed; // the average value
	}
	
    public String description() {
    	// Only 3600 seconds is shown in hours; 60 gives "60 sec".
    	if (type == SpeedResults.TIMED_SPEED) {
    		if (secsOrDistance == 3600) 
    			return "1 hour";
    		else 
    			return "" + secsOrDistance + " sec";
    	}
        if (type == SpeedResults.DISTANCE_SPEED)
            return secsOrDistance + " m";
    	if (type == SpeedResults.ALPHA)
    		return "alpha"+secsOrDistance;
    	if (type == SpeedResults.ALPHA60)
    		return "alpha (60 m)";
    	if (type == SpeedResults.ALPHA70)
    		return "alpha (70 m)";
    	if (type == SpeedResults.DISTANCE)
    		return "Distance";
    	if (type == SpeedResults.AVERAGE5)
    		return "5x"+ secsOrDistance + " sec";
    	if (type == SpeedResults.TURNS)
    		return "Turns";
    	// A type with no matching branch above throws, so any new type code needs a branch here.
    	throw new RuntimeException("Unknown category type: "+type);
    }
    
    
    @Override
    public String toString() {
    	StringBuilder sb = new StringBuilder();
        sb.append(description()).append("\n");
        for (int i=0; i<topSpeeds.length; i++) {
        	AverageSpeed speed = topSpeeds[i];
        	// Printing stops at the first null; each line holds rank index, speed and two-sigma
        	// error.
        	if (speed == null)
				break;
        	sb.append(i).append("\t");
        	sb.append(Util.speedAsString(speed.getSpeed())).append("\t");
        	sb.append(Util.speedAsString(speed.getTwoSigmaError())).append("\t");
	        sb.append("\n");
        }
        return sb.toString();
    }
    
	public boolean isDistance() {
		return type == SpeedResults.DISTANCE;
	}

	public AverageSpeed  topSpeed(int idx) {
		return this.topSpeeds[idx];
	}
	
     /**
      * Largest getMaxError over the first numResults valid entries, bounded by the array length;
      * returns 0 when the first entry is null or empty.
      */
     public double getMaxSdop( int numResults ) {
        double maxSdop = 0;
    	numValidResults();
    	for (int r = 0; r < numResults && r<topSpeeds.length; r++) {
        	AverageSpeed averageSpeed = topSpeeds[r];
    		if (averageSpeed == null || averageSpeed.isEmpty())
    			break;
            maxSdop = Math.max( maxSdop, averageSpeed.getMaxError() );
    	}
    	return maxSdop;
    }
    
    /**
     * Counts only the leading run of non-null, non-empty entries; the first gap ends the count
     * even if later slots are filled.
     */
    public int numValidResults() {
    	int numValid = 0;
        for (AverageSpeed averageSpeed : topSpeeds) {
        	if (averageSpeed == null || averageSpeed.isEmpty())
        		break;
        	numValid++;
        }
    	return numValid;
    }


    /**
     * Create an OneCategoryResult that is the average of the top five sorted speeds.
     * @param sortedSpeeds
     * @param secs
     */
    static public OneCategoryResult makeAverageResult(AverageSpeed[] sortedSpeeds, int secs) {
    	// Averages the first five of sortedSpeeds into one result stored in slot 0.
    	AverageSpeed aveFive = average( sortedSpeeds, 5);
        return new OneCategoryResult( aveFive, secs );
    }

    static private AverageSpeed average(AverageSpeed[] sortedSpeeds, int nAve) {
    	
    	AverageSpeed averageSpeed = new AverageSpeed();
        double totalSpeed = 0;
        double totalError = 0;
    	// sortedSpeeds needs at least nAve elements unless a null or empty entry ends the loop
    	// earlier.
    	for (int i=0; i<nAve; i++) {
        	AverageSpeed speed = sortedSpeeds[i];
    		if (speed == null || speed.isEmpty())
    			break;
			totalSpeed += speed.getSpeed();
			totalError += speed.getTwoSigmaError();
		}
        // Divides by nAve even when fewer entries were summed; e.g. speeds 30 and 28 followed by
        // an empty entry give 58 / 5 = 11.6. The error average is rounded to an int.
        averageSpeed.setSpeed( totalSpeed / nAve  );
        averageSpeed.setTwoSigmaError( (int)Math.round( totalError / nAve) );

    	return averageSpeed;
    }

    public int getSecsOrDistance() {
        return secsOrDistance;
    }

    public void setSecsOrDistance(int secsOrDistance) {
        this.secsOrDistance = secsOrDistance;
    }

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isGPSTCResult(int resultNr) {
		// Only rank 1 qualifies; it then holds for 2 s, 5x10 s, 1 hour, alpha 500, 1852 m and any
		// distance result.
		if (resultNr != 1)
			return false;
		if (type == SpeedResults.TIMED_SPEED && secsOrDistance == 2)
			return true;
		if (type == SpeedResults.AVERAGE5 && secsOrDistance == 10)
			return true;
		if (type == SpeedResults.TIMED_SPEED && secsOrDistance == 3600)
			return true;
		if (type == SpeedResults.ALPHA && secsOrDistance == 500)
			return true;
		if (type == SpeedResults.DISTANCE_SPEED && secsOrDistance == 1852)
			return true;
		if (type == SpeedResults.DISTANCE)
			return true;
 		return false;
	}
}
