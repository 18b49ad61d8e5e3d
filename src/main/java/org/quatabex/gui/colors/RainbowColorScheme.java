/*
 * Turns speed into a fully saturated, fully bright HSB hue. The hue moves linearly from minHue to
 * maxHue, rising or falling depending on which of the two is larger.
 */
package org.quatabex.gui.colors;

import java.awt.Color;

import org.quatabex.data.Util;

/**
 * Definition for kmz color scheme
 */
public class RainbowColorScheme extends ColorScheme {
    private float minHue = 0.0F;
    private float maxHue = 0.8333333F;

    public RainbowColorScheme(float minSpeedHue, float maxSpeedHue) {
        super();
        minHue = minSpeedHue;
        maxHue = maxSpeedHue;
    }

    @Override
    public Color getColor( int speed, int maxSpeed ) {
        int minSpeed = Util.knotsToInternal(minSpeedKnots);
        float saturation = 1.0F;
        float brightness = 1.0F;
        // Scaling to 95% of maxSpeed lets speeds near the top reach the end hue. Example with
        // minSpeed 20 and maxSpeed 100: the span is 75, and speed 57.5 gives hue 0 + 0.8333 * 37.5
        // / 75 ≈ 0.4167.
        float maxSpeedToUse = maxSpeed * 0.95F - minSpeed;
        // Speeds below the minimum count as zero and map to minHue.
        float speedToUse = Math.max(0, speed - minSpeed);
        float hue;
        if ( maxHue > minHue ) {
            hue = minHue + (maxHue - minHue) * speedToUse / maxSpeedToUse;
            // Protect from over-flow
            hue = Math.min(maxHue, hue);
            hue = Math.max(minHue, hue);
        }
        else {
            // Handles the falling case, where minHue is above maxHue. The clamps are swapped so
            // the hue stays between the two bounds.
            hue = minHue - (minHue - maxHue) * speedToUse / maxSpeedToUse;
            // Protect from over-flow
            hue = Math.max(maxHue, hue);
            hue = Math.min(minHue, hue);
        }
        return Color.getHSBColor(hue, saturation, brightness);
    }

}
