/*
 * Sorts speeds above the minimum into three equal bands of red, orange and bright green.
 * minSpeedKnots is converted with Util.knotsToInternal before use. getColor125 is a separate
 * stepped mix, unrelated to these three colors.
 */
package org.quatabex.gui.colors;

import java.awt.Color;

import org.quatabex.data.Util;

/**
 * Stop/slow color scheme
 *
 */
public class RedLightColorScheme extends ColorScheme {

    // Red, orange, green
    private Color[] colors = new Color[] {new Color(255,75,75),  //  red
                                          new Color(255,202, 0), // orange
                                          new Color( 20,255,20)};// bright green

    public RedLightColorScheme() {
        super();
    }

    @Override
    public Color getColor( int speed, int maxSpeed ) {
        double minSpeed = Util.knotsToInternal(minSpeedKnots);
        double fractionOfMax = (speed - minSpeed) / (maxSpeed - minSpeed);
        // Example with minimum 20, maxSpeed 80 and speed 55: (35 / 60) * 3 = 1.75, truncated to
        // index 1, which is orange. Speeds at or above maxSpeed clamp to green, and speeds below
        // the minimum clamp to red.
        int colorIdx = (int) (fractionOfMax * colors.length);
        // Protect from overflowing
        colorIdx = Math.max(0, colorIdx);
        colorIdx = Math.min(colorIdx, colors.length -1);
        return colors[colorIdx];
    }

    public Color getColor125( int speed, int maxSpeed ) {
        int red = 0, blue = 0, green = 0;
        // Channels step by 51. With maxSpeed 100 and speed 30, blue = 51 * round(2) = 102 and
        // green = 51 * round(1) = 51.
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
