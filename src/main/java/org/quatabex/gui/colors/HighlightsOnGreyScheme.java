/*
 * Paints every speed the same light grey, so only the highlight colors from ColorScheme stand out
 * on the track. getColor125 is an unrelated stepped blue, green and red mix.
 */
package org.quatabex.gui.colors;

import java.awt.Color;

/**
 * Custom color scheme with a single light grey for all speeds
 *
 */
public class HighlightsOnGreyScheme extends ColorScheme {

    private Color allSpeedsColor = new Color(220,220, 220);

    public HighlightsOnGreyScheme() {
        super();
    }
    
    @Override
    public Color getColor( int speed, int maxSpeed ) {
        return allSpeedsColor;
    }

    /**
     * Channels move in steps of 51. With maxSpeed 100 and speed 80, this gives red 153, green 0
     * and blue 0.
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
