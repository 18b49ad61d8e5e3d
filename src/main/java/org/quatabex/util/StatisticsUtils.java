/*
 * Computes a lag autocorrelation around a mean of the leading samples; the JUnit method prints it
 * for random data and a three-point smoothed copy.
 */
package org.quatabex.util;

import org.quatabex.data.Util;
import org.junit.Test;

public class StatisticsUtils {
    /** Return the autocorrelation coefficient of y at lag d, computed over the first y.length-d samples. */
    public static double autoCorrelation(final double[] y, final int d){
        // The mean spans indices 0 to length-d-1 and is subtracted from both y[i] and y[i+d]; d
        // must stay below y.length.
        final double yAve = average(y, y.length-d);
        double upper = 0.0D;
        double lower = 0.0D;

        for(int i = 0; i < y.length-d; i++){
            final double dy = y[i]-yAve;
            upper += dy*(y[i+d]-yAve);
            lower += dy*dy;
        }

        // A constant series makes lower zero, so 0/0 gives NaN; at d=0 upper equals lower, giving
        // 1.
        return upper/lower;
    }
    
    public static double average(final double[] y, final int last){
        double sum = 0.0D;

        for(int i = 0; i < last; i++){
            sum += y[i];
        }

        return sum/last;
    }
    
    @Test
    public void testAutoCorrelation(){
        int n = 100;

        double[] y = new double[n];
        double[] ys3 = new double[n];
        
        for(int i = 0; i < n; i++){
            y[i] = Math.random();
        }

        //simple smoothing filter
        for(int i = 1; i < n-1; i++){
            ys3[i] = (y[i-1] + y[i] + y[i+1])/3.0;
        }

        ys3[0] = y[0];
        ys3[n-1] = y[n-1];

        for(int d = 0; d < 10; d++){
                System.out.println(d + " " + Util.format3(autoCorrelation(y,d)) + " smoothed: " + Util.format3(autoCorrelation(ys3,d)));
        }
    }
}
