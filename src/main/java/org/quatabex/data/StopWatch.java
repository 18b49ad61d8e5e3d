package org.quatabex.data;

import java.text.DecimalFormat;

/**
 * A stop watch to measure elapsed time since started or last reset
 * Calls to start before stop are ignore & the watch will continue running
 */

public class StopWatch
{

	long startTime;
	long endTime;
	long breaks; //total millisecs spent stopped since the last reset
	long lastAsked;
	boolean stopped;
	
	/** 
	 * Start stopwatch from 0, running
	 */
	public StopWatch()
	{
		startTime = System.currentTimeMillis();
		stopped = false;
		lastAsked = startTime;
		breaks = 0;
	}
	
	/**
	 * Only has effect if stopped. The time spent stopped is not counted.
	 */
	public void start()
	{
		// Only the time between stop and this start is added to breaks. A start while running
		// changes nothing.
		if(stopped)
		{
			breaks += (System.currentTimeMillis() - endTime);
			stopped = false;
		}
	}
	
	/**
	 * The stopwatch will stop running, but retain the current value
	 */
	public void stop()
	{
		if(!stopped)
			endTime = System.currentTimeMillis();
		stopped = true;
	}
	
	/**
	 *	Restart from zero, running
	 */
	public void reset()
	{
		startTime = System.currentTimeMillis();
		stopped = false;
		breaks = 0;
	}
	
	/**
	 * The number of milliseconds run since the last reset, not counting the time spent stopped.
	 */
	public long getMillisecs()
	{
		if(stopped)
			return endTime - startTime - breaks;
		else
		{
			lastAsked = System.currentTimeMillis();
			return lastAsked - startTime - breaks;
		}
	}
	
	/**
	 * Get the secs in format seconds.mills. Note "." rather than ":".
	 * NB: May be useful to use common Util#secsAsString
	 */
	public String getSecs()
	{
		long ms = getMillisecs();
		// Shows two decimals, truncated. 1234 ms gives "1.23", 1050 ms gives "1.05" and 1005 ms
		// gives "1.00".
		String res = "" + (int)ms / 1000;
		int m = (int)ms % 1000;
		if(m >= 100)
			res += "." + m/10;
		else if(m >= 10)
			res += ".0" + (m/10);
		else
			res += ".00";
		return res;
	}

	
	/**
	 * Return the elapsed time with a suitable precision.
	 */
	public String getElapsedTime() {
		long ms = getMillisecs();
		double secs = ((double)ms) / 1000;
		DecimalFormat nf;
		// Uses fewer decimals as the value grows. 0.5 s gives "0.500", 12.34 s gives "12.3" and
		// 1234.6 s gives "1,235".
		if(secs < 1)
			nf = new DecimalFormat("#,##0.000");
		else if(secs < 10)
			nf = new DecimalFormat("#,##0.00");
		else if(secs < 100)
			nf = new DecimalFormat("#,##0.0");
		else
			nf = new DecimalFormat("#,##0");
		return(nf.format(secs));
	}
}
