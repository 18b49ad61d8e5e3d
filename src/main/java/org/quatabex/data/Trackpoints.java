package org.quatabex.data;

/**
* Simple class which stores trackpoints with their speeds.
* Points with a negative speed are not painted.
*/
public class Trackpoints
{
	private double[] x;
	private double[] y;
	private int[] speed;
	/**
	 * The next free slot and the count of points. Adding beyond the constructed size throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private int lastAdded;

	/**
	 * Creates an empty list of data points with room for the given number of points
	 * @param size
	 */
	public Trackpoints(int size)
	{
		x = new double[size];
		y = new double[size];
		speed = new int[size];
	}

	public void add(double x, double y, int speed)
	{
		this.x[lastAdded] = x;
		this.y[lastAdded] = y;
		this.speed[lastAdded] = speed;
		lastAdded++;
	}

	/**
	 * Return true if the point is to be painted. Used to distinguish the separator points
	 * @param i
	 */
	public boolean isValid(int i)
	{
		// A zero speed is painted. Only a negative speed marks a separator.
		if(speed[i] >= 0)
			return true;
		else //the separator points have a negative speed
			return false;
	}
	/**
	 * Return the number of points, which may be less than what the arrays were constructed to be
	 */
	public int size()
	{
		// Entries from size() up to the array length read as 0.
		return lastAdded;
	}

	public double getX(int i)
	{
		return x[i];
	}

	public double getY(int i)
	{
		return y[i];
	}

	public int getSpeed(int i)
	{
		return speed[i];
	}
}
