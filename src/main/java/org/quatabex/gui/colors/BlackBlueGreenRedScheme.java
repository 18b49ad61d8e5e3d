/*
 * Maps a speed to one of seventeen fixed colors, running from black through blues and greens to
 * pinks, red and magenta, by cutting the range between the scheme's minimum speed and maxSpeed
 * into equal bands. The minimum comes from minSpeedKnots, which ColorScheme.getColorScheme sets
 * after construction. getColor125 is a separate stepped red, green and blue mix that does not use
 * the table.
 */
package org.quatabex.gui.colors;

import java.awt.Color;

import org.quatabex.data.Util;

/**
 * Definition for kmz color scheme
 */
public class BlackBlueGreenRedScheme extends ColorScheme {

    /**
     * Index 0 is the slowest band and the last entry is the fastest. getColor divides by
     * colors.length, so adding or removing entries changes the band width without other edits.
     */
    private Color[] colors = new Color[] {new Color( 0, 0, 0),        // black
                                          new Color( 0, 31, 88),      // dark blue
                                          new Color( 0, 51, 158),     // slightly darker blue
                                          new Color( 0, 0, 255),      // blue
                                          new Color( 0, 172, 255),    // lighter blue
                                          new Color( 0, 255, 255),    // turquoise
                                          new Color( 0, 255, 168),    // greenish blue
                                          new Color( 50, 255, 50),    // bright green
                                          new Color( 204, 255, 153),  // light green
                                          new Color( 218, 230, 158),  // yellowish
                                          new Color( 224, 215, 163),  // light beige
                                          new Color( 255, 175, 175),  // light pink
                                          new Color( 255, 115, 115),  // pink
                                          new Color( 255, 75, 75),    // red pink
                                          new Color( 255, 0, 0),      //  red
                                          new Color( 255, 0, 172),    // magenta
                                          new Color( 255, 0, 255),    // bright magenta
                    };   

    public BlackBlueGreenRedScheme() {
        super();
    }

    @Override
    public Color getColor( int speed, int maxSpeed ) {
        double minSpeed = Util.knotsToInternal(minSpeedKnots);
        double fractionOfMax = (speed - minSpeed) / (maxSpeed - minSpeed);
        // Example: a speed halfway between the minimum and maxSpeed gives 0.5 * 17 = 8.5,
        // truncated to 8. A speed equal to maxSpeed gives 17, which is clamped to 16 below. A
        // speed under the minimum gives a negative index, which is clamped to 0.
        int colorIdx = (int) (fractionOfMax * colors.length);
        // Protect from overflowing
        colorIdx = Math.max(0, colorIdx);
        colorIdx = Math.min(colorIdx, colors.length -1);
        return colors[colorIdx];
    }

    public Color getColor125( int speed, int maxSpeed ) {
        int red = 0, blue = 0, green = 0;
        // Each channel is a multiple of 51, giving six levels from 0 to 255. With maxSpeed 100 and
        // speed 60, red = 51 * round(5 * 10 / 50) = 51, green = 51 * round(5 * 0.15 / 0.25) = 153
        // and blue is 0. A speed outside 0..maxSpeed pushes a channel past 255, which the Color
        // constructor rejects.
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
