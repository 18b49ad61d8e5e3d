/*
 * Defines the common base for the track coloring schemes. It also holds the display names used to
 * pick a scheme, background color or selection color. getColorScheme turns a chosen name plus a
 * minimum speed into a concrete subclass. The four highlight colors live in one static array
 * shared by every scheme. initializeSettings fills that array through the KML dialog, and each
 * constructor rereads it from Settings.
 */
package org.quatabex.gui.colors;

import java.awt.Color;

import org.quatabex.data.Settings;
import org.quatabex.gui.actions.KmlDialogAction;

/**
 * Definition for kmz color scheme
 */
public abstract class ColorScheme {
    // Names which correspond to specialized classes 
    public static final String GPSR_COLORS = "Speedreader (blue -> red)";      
    public static final String RAINBOW_COLORS = "Rainbow (red -> magenta)";      
    public static final String REV_RAINBOW_COLORS = "Partial Rainbow (red -> green)";      
    public static final String BBGRM_10_COLORS = "High contrast (black -> red)";    
    public static final String JUST_TOP_COLORS = "Only top speeds (white lines)";    
    public static final String REDLIGHT_COLORS = "Red light (red - orange - green)";    
    // Used in KML dialogs to choose among
    public static final String[] KML_COLOR_SCHEME_NAMES =
        {
            BBGRM_10_COLORS,
            REDLIGHT_COLORS,
            RAINBOW_COLORS,
            REV_RAINBOW_COLORS,
            GPSR_COLORS,
            JUST_TOP_COLORS,
        };

    // All of the above except the top speeds only scheme
    public static final String[] INTERNAL_COLOR_SCHEME_NAMES =
        {
            BBGRM_10_COLORS,
            REDLIGHT_COLORS,
            RAINBOW_COLORS,
            REV_RAINBOW_COLORS,
            GPSR_COLORS
        };
    // Background color choices
    public static final String[] BACKGROUND_COLOR_NAMES =
        {
            "White",
            "Blue",
            "Green",
            "Black"
        };

    // Colors to distinguish items in the list that are selected
    public static final String NO_COLOR = "None";
    
    /**
     * Every entry here must match a case in getSelectionColor, or choosing it yields null.
     */
    public static final String[] SELECTION_COLOR_NAMES =
        {
            NO_COLOR,
            "White",
            "Yellow",
            "Pink",
            "Red",
            "Purple",
            "Black"
        };

    // Colors to highlight particular segments
    private static final String HILITE_GROUP = "Highlight colors";
    /**
     * These keys must be identical in the constructor's Settings lookups and in
     * initializeSettings, since both address the same stored colors.
     */
    private static final String HIGHLITE_COLOR1 = "HighlightColor1";
    private static final String HIGHLITE_COLOR2 = "HighlightColor2";
    private static final String HIGHLITE_COLOR3 = "HighlightColor3";
    private static final String HIGHLITE_COLOR4 = "HighlightColor4";

    // These start out null; they are filled from the initializeSettings call.
    static Color[] highLightColors=new Color[4];

    /**
     * Package-visible so that getColorScheme can replace this 8-knot default on any subclass.
     */
    double minSpeedKnots = 8.0;

    /**
     * Each new scheme refreshes the shared static array, passing the current entry as the default.
     * Until initializeSettings has run, that default is null.
     */
    ColorScheme() {
        highLightColors[0] = Settings.getColor(HIGHLITE_COLOR1, highLightColors[0]);
        highLightColors[1] = Settings.getColor(HIGHLITE_COLOR2, highLightColors[1]);
        highLightColors[2] = Settings.getColor(HIGHLITE_COLOR3, highLightColors[2]);
        highLightColors[3] = Settings.getColor(HIGHLITE_COLOR4, highLightColors[3]);
    }

    /**
     * Registers the four highlight colors with the KML dialog under one group, giving each a
     * label, default and tooltip. It stores what addColor returns into the shared array.
     */
    public static void initializeSettings() {
        highLightColors[0] = KmlDialogAction.getAction().addColor(HILITE_GROUP, HIGHLITE_COLOR1, "2 seconds", new Color(255, 255, 255),
                "Highlight color for best 2 second run");
        highLightColors[1] = KmlDialogAction.getAction().addColor(HILITE_GROUP, HIGHLITE_COLOR2, "5x10 seconds", new Color(255, 255, 0),
                "Highlight color for the 5 best 10 second runs");
        highLightColors[2] = KmlDialogAction.getAction().addColor(HILITE_GROUP, HIGHLITE_COLOR3, "Alpha 500", new Color(209, 73, 196),
                "Highlight color for best alpha 500");
        highLightColors[3] = KmlDialogAction.getAction().addColor(HILITE_GROUP, HIGHLITE_COLOR4, "1852 meters", new Color(255, 140, 0),
                "Highlight color for best nautical mile");
    }

    public abstract Color getColor(int speed, int maxSpeed);
    
    /**
     * Ranks 0 to 3 follow the order set in initializeSettings. Any rank of 4 or more reuses the
     * last color, and a negative rank throws ArrayIndexOutOfBoundsException.
     */
    public Color getHighlightColor(int rank) {
        if (rank >= highLightColors.length)
            return highLightColors[highLightColors.length-1];
        else
            return highLightColors[rank];
    }
    /**
     * Find the correct color scheme
     * @param colorSchemeName Name of the color scheme to use
     * @param minSpeedKnots Minimum to use for the low end
     * @return Scheme
     */
    public static ColorScheme getColorScheme(String colorSchemeName, double minSpeedKnots) {
        // Any unmatched name falls back to BlueGreenRedColorScheme, including GPSR_COLORS and
        // null. The two rainbow cases differ only in hue direction: hue rises from 0 to 5/6 in one
        // and falls from 1 to 1/6 in the other.
        ColorScheme colorScheme;
        if ( RAINBOW_COLORS.equals(colorSchemeName) ) {
            colorScheme = new RainbowColorScheme(0.0F, 0.8333333F);
        }
        else if ( REV_RAINBOW_COLORS.equals(colorSchemeName) ) {
            colorScheme = new RainbowColorScheme(1.0F, 0.16666667F);
        }
        else if ( BBGRM_10_COLORS.equals(colorSchemeName) ) {
            colorScheme = new BlackBlueGreenRedScheme();
        }
        else if ( JUST_TOP_COLORS.equals(colorSchemeName) ) {
            colorScheme = new HighlightsOnGreyScheme();
        }
        else if ( REDLIGHT_COLORS.equals(colorSchemeName) ) {
            colorScheme = new RedLightColorScheme();
        }
        else {
            colorScheme = new BlueGreenRedColorScheme();
        }
        // Set after construction because no constructor takes a minimum. Schemes that never read
        // it still carry it.
        colorScheme.minSpeedKnots = minSpeedKnots;
        return colorScheme;
    }

    // Try to find at least some contrast
    public static Color getBackgroundColor(String colorName) {
        // A null name throws NullPointerException from the string switch. Unknown names get white.
        switch (colorName) {
        case "Blue":
            return new Color(0x1f, 0x33, 0x8c);
        case "Green":
            return new Color(0x23, 0x5d, 0x23);
        case "Black":
            return Color.BLACK;
        case "White":
        default:
            return Color.WHITE;
        }
    }

    // Unknown names give no selection color
    public static Color getSelectionColor(String colorName) {
        // Returns null for None and for unknown names, meaning no selection tint. A null name
        // throws, as in getBackgroundColor.
        switch (colorName) {
        case NO_COLOR:
            return null;
        case "White":
            return Color.WHITE;
        case "Yellow":
            return Color.YELLOW;
        case "Pink":
            return Color.PINK;
        case "Red":
            return Color.RED;
        case "Purple":
            return new Color(0x8d, 0x33, 0x8c);
        case "Black":
           return Color.BLACK;       
        default:
            return null;
        }
    }
}
