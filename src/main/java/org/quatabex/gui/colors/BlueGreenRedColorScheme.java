/*
 * Blends blue, green and red continuously over 0..maxSpeed. Blue fades out up to half of maxSpeed
 * and red fades in above it. Green peaks at half and is zero outside a quarter to three quarters
 * of maxSpeed.
 */
package org.quatabex.gui.colors;

import java.awt.Color;

/**
 * The standard color scheme used, blue for slow, red for fast, green for middle
 */
public class BlueGreenRedColorScheme extends ColorScheme {

    @Override
    public Color getColor( int speed, int maxSpeed ) {
        int red = 0, blue = 0, green = 0;
        // Measured from zero, not from minSpeedKnots. Example with maxSpeed 100 and speed 40: blue
        // = 255 * 10 / 50 = 51 and green = 255 * 0.15 / 0.25 = 153, giving (0, 153, 51).
        double fractionOfMax = (double) speed / (double) maxSpeed;
        if ( fractionOfMax >= 0.5 ) {
            red = (int) (255 * (speed - 0.5*maxSpeed) / (0.5*maxSpeed));
        }
        else {
            blue = (int) (255 * (0.5*maxSpeed - speed) / (0.5*maxSpeed));
        }
        if ( fractionOfMax >= 0.25 && fractionOfMax <= 0.75 ) {
            green = (int) (255 * (0.25 - Math.abs(fractionOfMax - 0.5)) / 0.25);
        }

        return new Color(red, green, blue);
    }

    /**
     * Same shape as getColor, quantized to multiples of 51. Speed must stay within 0..maxSpeed,
     * otherwise a channel exceeds 255 and Color throws.
     */
    public Color getColor125( int speed, int maxSpeed ) {
        int red = 0, blue = 0, green = 0;
        double fractionOfMax = (double) speed / (double) maxSpeed;
        if ( fractionOfMax >= 0.5 ) {
            red = (int) (51 * Math.round(5 * (speed - 0.5*maxSpeed) / (0.5*maxSpeed)));
        }
        else {
            blue = (int) (51 * Math.round(5 * (0.5*maxSpeed - speed) / (0.5*maxSpeed)));
        }
        if ( fractionOfMax >= 0.25 && fractionOfMax <= 0.75 ) {
            green = (int) (51 * Math.round(5 * (0.25 - Math.abs(fractionOfMax - 0.5)) / 0.25));
        }

        return new Color(red, green, blue);
    }
}
