/*
 * Draws one or more GPS tracks as x/y lines with pan, zoom, distance measuring and an optional
 * georeferenced map image behind them. setData takes the tracks and builds the coordinate
 * conversion, finds the data bounds and picks a zoom factor that fits them, after which xPos/yPos
 * and posFromX/posFromY map between coordinate space and pixels using currentZoomFactor and the
 * pixel offsets. The inner TracksGraph paints the background, track segments, selection, crosshair
 * and measuring line. While painting, it fills a coarse pixel-to-row table that mouse clicks read
 * back to select a point. MouseListener changes offsets, zoom and measuring state, then repaints.
 * Most drawing settings are static fields reloaded from the preferences on each paint, so they are
 * shared by every instance.
 */
package org.quatabex.gui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

import org.quatabex.GPS_Speedreader;
import org.quatabex.data.AlignedSpeeds;
import org.quatabex.data.GraphPanel;
import org.quatabex.data.LongLatRectangle;
import org.quatabex.data.LongLatUtmConversion;
import org.quatabex.data.Settings;
import org.quatabex.data.Trackpoints;
import org.quatabex.data.Util;
import org.quatabex.gui.actions.PreferencesAction;
import org.quatabex.gui.actions.TracksPopupMenu;
import org.quatabex.gui.colors.ColorScheme;
import org.quatabex.util.BackgroundMapManager;

public class TracksPanel extends GraphPanel {
	/**
	 * Keys for the preferences store; initializeSettings registers them with the preferences
	 * dialog, and updateSettings and paintComponent read them back on every paint.
	 */
	public static final String TRACKS_DRAW_FULL_TRACK = "Tracks_DrawFullTrack";
	public static final String TRACKS_DRAW_NUM_NEIGHBORS = "Tracks_DrawNumNeighbors";
	public static final String TRACKS_COLOR_BY_SPEED = "Tracks_ColorBySpeed";
	public static final String COLOR_SCHEME = "Tracks_ColorScheme";
	public static final String MIN_SPEED = "Tracks_MinSpeed";
	public static final String LINE_WIDTH = "Tracks_LineWidth";
	public static final String SELECTION_LINE_WIDTH = "Tracks_SelectionLineWidth";
	public static final String SELECTION_COLOR = "Tracks_SelectionColor";
	public static final String BG_COLOR = "Tracks_BG_COLOR";
	
	/**
	 * Source of the tracks; only its size, its tracks and the coordinate conversion built from it
	 * are used.
	 */
	private AlignedSpeeds alignedSpeeds;
	private int numRecords;
	private Vector<Trackpoints> dataVector;
	private int numDatasets;
	/**
	 * Length of the longest track seen by findMinMax; it is the end row when full tracks are
	 * drawn.
	 */
	private int numRows;
	
	public static final String PREF_GROUP = "Tracks";
	
	/**
	 * Static settings below are overwritten from the preferences by updateSettings, so their
	 * initial values only act as defaults until the first paint.
	 */
	private static String colorSchemeName;
	private static String selectionColorName;
	
	private static int minSpeedKnots = 8;
	private static int lineWidth = 2;
	private static int selectionWidth = 3;
	
	private static String bgColorName = "White";
	
	private static Color bgColor = Color.WHITE;
	private static Color crossHairColor = Color.BLACK;

	
	/**
	 * Strokes for normal and selected segments; the selected width is the product of both
	 * settings, for example 2 * 3 = 6 pixels, and both are rebuilt in updateSettings.
	 */
	private BasicStroke thinLine = new BasicStroke(lineWidth);
	private BasicStroke thickLine = new BasicStroke(lineWidth*selectionWidth);
	
	/**
	 * Stored inverted in the preferences as the "draw full track" flag, so every read and write
	 * negates it.
	 */
	private static boolean drawSelectionOnly = false;
	private static boolean colorBySpeed = true;
	/**
	 * Number of rows drawn around the selection when only the selection is drawn; the preference
	 * range is 20 to 20000.
	 */
	private static int numToDraw = 1000;
	/**
	 * Pixel shift applied after scaling; panning, zooming around a fixpoint and centering the
	 * selection all work by changing these two values.
	 */
	private int offsetX = 0;
	private int offsetY = 0;
	private boolean measuring = false;
	private Point measureStart = new Point();
	private Point measureEnd = new Point();
    private TracksGraph graph;
    /**
     * Selected row range, inclusive at both ends; it is static, so every instance shares it, and
     * setData resets both to 0.
     */
    private static int selectionStart = -1;
    private static int selectionEnd = -1;
    
    /**
     * Pixels per coordinate unit; measured distances divide pixel lengths by it to get meters.
     */
    private double currentZoomFactor;
    
    private double minScale = 0.01;
    private double maxScale = 50.0;
    
    private ZoomScale zoomScale = new ZoomScale(minScale, maxScale);

    /**
     * Bounding box of all valid points and their highest speed, recomputed by findMinMax; with no
     * valid points the min values stay at Double.MAX_VALUE and the max values at
     * -Double.MAX_VALUE.
     */
    private double minX, maxX, minY, maxY;
	private int maxSpeed;

    
    private JSlider zoomSlider;
    private MouseListener mouseListener;

    
    /**
     * Color of each dataset when tracks are not colored by speed; the index wraps, so dataset 9
     * gets the first color again.
     */
    public static Color dataSetColors[] = {
            Color.BLUE,
            Color.RED,
            Color.GREEN,
            Color.MAGENTA,
            Color.YELLOW,
            Color.GRAY, Color.BLACK, Color.CYAN, Color.ORANGE
    };
	/**
	 * Measuring line colors with transparency; getMeasuringColor picks one depending on the
	 * background.
	 */
	private static Color darkLineColor = new Color(0, 0, 0, 0.7f);
	private static Color brightLineColor = new Color(1.0f, 1.0f, 0.1f, 0.8f);
	private static boolean drawAlphaCircles = false;
	BufferedImage backgroundImage;
	/**
	 * Static, so the current map placement is kept across instances; after clearBackgroundImage it
	 * is an empty object rather than null.
	 */
	private static BackgroundScaleInfo bgScaleInfo = new BackgroundScaleInfo();

	private LongLatUtmConversion latLongUtmConversion;
	
	/**
	 * Registers each setting with the preferences dialog and takes back the stored value, so the
	 * static fields match the stored preferences before any panel paints.
	 */
	public static void initializeSettings() {
		
		colorBySpeed = PreferencesAction.getAction().addBoolean(PREF_GROUP, TRACKS_COLOR_BY_SPEED, 
				"Color tracks by speed", colorBySpeed);
		
		// The dialog shows "Draw full track", which is the negation of drawSelectionOnly, so the
		// value is negated both going in and coming out.
		drawSelectionOnly = !PreferencesAction.getAction().addBoolean(PREF_GROUP, TRACKS_DRAW_FULL_TRACK, 
				"Draw full track", !drawSelectionOnly);
		numToDraw = PreferencesAction.getAction().addInt(PREF_GROUP, TRACKS_DRAW_NUM_NEIGHBORS, 
				"Neighbor points to draw:", numToDraw, 20, 20000);
		colorSchemeName = PreferencesAction.getAction().addString(PREF_GROUP, COLOR_SCHEME, 
				"Color scheme", "Speedreader (blue -> red)", ColorScheme.INTERNAL_COLOR_SCHEME_NAMES);
		minSpeedKnots = PreferencesAction.getAction().addInt(PREF_GROUP, MIN_SPEED, 
				"Min. speed", minSpeedKnots, 0, 100);
		
		lineWidth = PreferencesAction.getAction().addInt(PREF_GROUP, LINE_WIDTH, 
				"Line width", lineWidth, 1, 10);
		
		selectionWidth = PreferencesAction.getAction().addInt(PREF_GROUP, SELECTION_LINE_WIDTH, 
				"Selection line width", selectionWidth, 1, 10);
		
		selectionColorName = PreferencesAction.getAction().addString(PREF_GROUP, SELECTION_COLOR, 
				"Selection color", "None", ColorScheme.SELECTION_COLOR_NAMES);

		// Please also see updateSettings() below
	
		bgColorName = PreferencesAction.getAction().addString(PREF_GROUP, BG_COLOR,
				"Background color", bgColorName, ColorScheme.BACKGROUND_COLOR_NAMES);
		bgColor = ColorScheme.getBackgroundColor(bgColorName);
	}
	
	/**
	 * The graph sits in a BorderLayout panel so it fills the space, and the zoom slider is laid
	 * over it as an overlay component.
	 */
	public TracksPanel() {
		
    	// Panel to hold the graph
        JPanel panel = new JPanel();

        panel.setLayout(new BorderLayout());

        panel.setBorder(null);

        // Create and add the graph
        graph = new TracksGraph();
        graph.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        
        mouseListener = new MouseListener();
        graph.addMouseListener(mouseListener);
        graph.addMouseMotionListener(mouseListener);
        // The same listener handles clicks, drags and the wheel, so pan, measuring and zoom state
        // stay in one object.
        graph.addMouseWheelListener(mouseListener);
        
        graph.setPreferredSize(new Dimension(300,300)); 
        panel.add(graph);
 
        // add the graph panel
        add(panel);

		zoomSlider = zoomScale.getSlider();
		zoomSlider.addChangeListener(this::handleZoomSliderChange);
		
		addOverlayComponent(zoomSlider);
		zoomSlider.setVisible(true);
		
        // Wheel events over the slider zoom the graph too, instead of being lost to the slider.
        zoomSlider.addMouseWheelListener(mouseListener);

		// Preferences are read here as well as in paintComponent, so the fields are correct before
		// the first paint.
		drawSelectionOnly = !Settings.getPrefs().getBoolean(TRACKS_DRAW_FULL_TRACK, !drawSelectionOnly);
		colorBySpeed = Settings.getPrefs().getBoolean(TRACKS_COLOR_BY_SPEED, colorBySpeed);
		
		numToDraw = Settings.getPrefs().getInt(TRACKS_DRAW_NUM_NEIGHBORS, numToDraw);
		
		graph.setFocusable(true);
		// Focusable so the zoom keys registered by zoomScale reach the graph; mouseReleased
		// requests the focus again.
		zoomScale.addZoomKeyListenerTo(graph);
	}

	public static BackgroundScaleInfo getBgScaleInfo() {
		return bgScaleInfo;
	}

	/**
	 * Set and show background image. 
	 * The lat/long and pixel x-y correspondences are also set here.
	 * @param bgInfo	object that holds both the background image and the scale information.
	 */
	public void setBgScaleInfo(BackgroundScaleInfo bgInfo) {
		// Returns early when the same map is already set, so the image is not read again; a null
		// argument always passes and clears the image.
		if (bgInfo != null && bgInfo.equals(bgScaleInfo)) {
			return;	// Same background already set
		}
		
		bgScaleInfo = bgInfo;

		if (bgInfo != null && !bgInfo.isEmpty()) {
			try (InputStream imageStream = bgInfo.getImageStream()) {
				backgroundImage = ImageIO.read(imageStream);
				// In defining mode the corner positions are not known yet; drawBackgroundImage
				// computes them from the current view.
				if (!bgInfo.definingBackgroundImage) {
					determineBackgroundImageScale();
				}
				repaint();
			} catch (IOException e) {
				e.printStackTrace();
				// If the new image cannot be read, the old image is dropped so it is not drawn at
				// the new map's corners.
				backgroundImage = null;	// do not draw the previous map at the new map's corners
				GPS_Speedreader.message(bgInfo.getImageErrorMessage());
			}
		} else {
			backgroundImage = null;
		}		
	}
	
	/**
	 * Converts the map's stored longitude/latitude corners into coordinate space with the current
	 * tracks' conversion, so xPos/yPos can place the image. It depends on latLongUtmConversion,
	 * which setData sets only when there are records.
	 */
	private void determineBackgroundImageScale() {
		if (dataVector == null || bgScaleInfo == null || bgScaleInfo.isEmpty()) {
			return;		// No data or points
		}
		bgScaleInfo.x1 = latLongUtmConversion.xFromLongitude(bgScaleInfo.long1);	
		bgScaleInfo.y1 = latLongUtmConversion.yFromLatitude(bgScaleInfo.lat1);	
		bgScaleInfo.x2 = latLongUtmConversion.xFromLongitude(bgScaleInfo.long2);	
		bgScaleInfo.y2 = latLongUtmConversion.yFromLatitude(bgScaleInfo.lat2);		
	}

	/**
	 * If we were defining where to put the background image, save where we put it.
	 */
	public void doneDefiningBackgroundImage() {
		if (bgScaleInfo.definingBackgroundImage) {
			bgScaleInfo.definingBackgroundImage = false;
			bgScaleInfo.initialZoomfactor = currentZoomFactor;
			// Ratio between the panel width and the image width, matching the scale used by
			// drawBackgroundImage in defining mode.
			bgScaleInfo.initialBackgroundScale = (double) getWidth() / backgroundImage.getWidth();
	        bgScaleInfo.long1 = latLongUtmConversion.longitude(bgScaleInfo.x1);
	        bgScaleInfo.lat1 = latLongUtmConversion.latitude(bgScaleInfo.y1);
	        bgScaleInfo.long2 = latLongUtmConversion.longitude(bgScaleInfo.x2);
	        bgScaleInfo.lat2 = latLongUtmConversion.latitude(bgScaleInfo.y2);		        
		}		
	}
	
	/**
	 * Child components overlap here, so optimized drawing is turned off.
	 */
    @Override
    public boolean isOptimizedDrawingEnabled() {
        return false;
    }

	/**
	 * Stores the flag in the preferences as well, because paintComponent reads it back from there
	 * on every paint.
	 */
	public static void setDrawFullTracks(boolean drawFullTracks) {
		drawSelectionOnly = !drawFullTracks;	
		Settings.getPrefs().putBoolean(TRACKS_DRAW_FULL_TRACK, drawFullTracks);
		MainFrame.updateSettingsChange();
	}
	
	public static boolean isDrawAlphaCircles() {
		return drawAlphaCircles;
	}

	public static void setDrawAlphaCircles(boolean drawAlphaCircles) {
		if (drawAlphaCircles != TracksPanel.drawAlphaCircles) {
			TracksPanel.drawAlphaCircles  = drawAlphaCircles;
		}
	}

	@Override
	public void showRows(int startRow, int endRow) {
		graph.showSelection(startRow, endRow);
	}
	
	@Override
	public void setData(AlignedSpeeds alignedSpeeds) {	
		this.alignedSpeeds = alignedSpeeds;
		this.numRecords	= alignedSpeeds == null ? 0 : alignedSpeeds.size();
		
        selectionStart = 0;
        selectionEnd = 0;

        Vector<Trackpoints> dataVector;
        
        if (numRecords > 0) {
        	dataVector = alignedSpeeds.getTracks();
            // The conversion is built only when there are records, so with empty data the previous
            // conversion is kept.
            latLongUtmConversion = new LongLatUtmConversion(alignedSpeeds);
        } else {
        	dataVector = new Vector<Trackpoints>();
        }
		this.dataVector = dataVector;
		this.numDatasets = dataVector == null ? 0 : dataVector.size();

        offsetX = 0;
        offsetY = 0;
        findMinMax();
        calcScale();
        
        // A map being placed by hand is kept as it is; otherwise the best stored map is loaded, or
        // the map is removed when auto-loading is off or there is no data.
        if ((bgScaleInfo == null || !bgScaleInfo.definingBackgroundImage)) {
        	if (BackgroundMapManager.getMapManager().autoLoadMaps() && (numRecords > 0)) {
        		loadBestBackgroundMap();
        	} else {
        		clearBackgroundImage();	// Remove background if autoloading is not active
        	}
        }
        repaint();
	}

	public void loadBestBackgroundMap() {
        // setBgScaleInfo returns early when the best map is unchanged, so the corners are
        // recomputed here with the conversion of the new data.
        if (numDatasets > 0) {
        	setBgScaleInfo(BackgroundMapManager.getMapManager().findBestMap(getLongLatRectangle()));
        	determineBackgroundImageScale();        	
        }
	}

	/**
	 * An empty info object is set instead of null because drawingBackgroundImage calls isEmpty on
	 * it without a null check.
	 */
	public void clearBackgroundImage() {
		backgroundImage = null;
		bgScaleInfo = new BackgroundScaleInfo();
	}

	public LongLatRectangle getLongLatRectangle() {
		return latLongUtmConversion == null ? null : latLongUtmConversion.getRectangle();
	}

	/**
	 * Coordinate x to pixel: shift by minX, scale, then add the pan offset. For example, minX 100,
	 * zoom 0.5 and offset 10 map x = 300 to pixel 110.
	 */
	private int xPos(double x) {
		double xpos = (x-minX)*currentZoomFactor+offsetX;
		return (int) xpos;
	}
	/**
	 * Screen y grows downward, so the scaled value is subtracted from the height to put minY at
	 * the bottom edge before the offset is added.
	 */
	private int yPos(double y) {
		double ypos = (getHeight()-((y-minY)*currentZoomFactor))+offsetY;
		return  (int) ypos;
	}
	
	// Convert from pixel position to UTM coordinates
	double posFromX(int xPos) {
		return ((xPos-offsetX)/currentZoomFactor)+minX;
	}
	/**
	 * Inverse of yPos, undoing the height flip.
	 */
	double posFromY(int yPos) {
		return ((offsetY+getHeight()-yPos)/currentZoomFactor)+minY;
	}
	/**
	 * Fits the whole bounding box into the component. The smaller axis factor wins: a 300 x 300
	 * panel with a range of 1000 x 500 gives 0.3 and 0.6, so the zoom factor is 0.3. Ranges are at
	 * least 1, which keeps a single point from dividing by zero.
	 */
	private void calcScale() {
		int graphWidth = getWidth();		
		int graphHeight = getHeight();		
		double rangeX = Math.max(1, maxX - minX);
		double rangeY = Math.max(1, maxY - minY);
		double sx = graphWidth / rangeX;
		double sy = graphHeight / rangeY;
		currentZoomFactor = Math.min(sx, sy);
		// Keeps the slider position in step with the computed zoom factor.
		zoomScale.setToClosestScaleFactor(currentZoomFactor);
	}

	/**
	 * The slider value is an index into the zoom scale's list of factors; zooming keeps the middle
	 * of the graph still.
	 */
	private void handleZoomSliderChange(ChangeEvent e) {
		JSlider source = (JSlider) e.getSource();
		int sliderValue = source.getValue();
		double newScaleValue = zoomScale.getScaleFactor(sliderValue);
		zoomScale.setCurrentIdx(sliderValue);
		adjustScaleUsingGraphCenter(newScaleValue);
	}

	private void adjustScaleUsingGraphCenter(double newScaleValue) {
		int x = graph.getWidth()/2;		// Use midpoint of graph as fixpoint
		int y = graph.getHeight()/2;

		boolean zoomToCenterOfData = false;

		adjustScale(newScaleValue, x, y, zoomToCenterOfData);
	}
	
	/**
	 * Zooms while keeping one coordinate at the same pixel. The pixel of that coordinate is taken
	 * before and after the factor changes, and the difference is added to the offsets. Example:
	 * zoom 2 to 4, minX 0, offset 0, mouse at x = 100 gives coordinate 50. Its pixel goes from 100
	 * to 200, so offsetX becomes -100 and coordinate 50 stays at pixel 100.
	 */
	private void adjustScale(double newScaleValue, int x, int y, boolean zoomToCenterOfData) {
		if (newScaleValue == currentZoomFactor) {
			return;
		}
		
		// Refreshes minX/minY, which xPos and yPos depend on, before any positions are computed.
		findMinMax();
		
		double xToUse;
		double yToUse;

		if (zoomToCenterOfData) {
			// Determine center of data so that when you zoom you'll stay within the data
			xToUse = (maxX + minX) / 2;
			yToUse = (maxY + minY) / 2;
		} else {
			// Move to keep posFromX(x) at same place
			xToUse = posFromX(x);
			yToUse = posFromY(y);			
		}

		// Actual Scroll move to keep pos at same place
		int lastFixedX = xPos(xToUse);
		int lastFixedY = yPos(yToUse);

		currentZoomFactor = newScaleValue;

		int newFixedX = xPos(xToUse);
		int newFixedY = yPos(yToUse);
		
		offsetX += (lastFixedX - newFixedX);
		offsetY += (lastFixedY - newFixedY);

		repaint();
    }

	// Zoom in to where user has marked
	private void adjustScaleForZoomRegion(int zoomRegionWidth, int zoomRegionHeight) {
		double xFactor = (double) getWidth() / zoomRegionWidth;
		double yFactor = (double) getHeight() / zoomRegionHeight;
		double scaleIncrease = Math.min(xFactor, yFactor);
		
		currentZoomFactor *= scaleIncrease;
    }
	

	private void resetScale() {
		offsetX = 0;
		offsetY = 0;
		calcScale();
		repaint();
    }

	/**
	 * Only valid points count toward the bounds and the highest speed.
	 */
	private void findMinMax() {
		// Find min/max values
        minX = Double.MAX_VALUE;
        minY = Double.MAX_VALUE;
        maxX = -Double.MAX_VALUE;
        maxY = -Double.MAX_VALUE;
        maxSpeed = 0;
        
        for (int dataSet = 0; dataSet < numDatasets; dataSet++) {
            Trackpoints trackpoints = dataVector.get(dataSet);
            // numRows only ever grows here; it becomes the length of the longest track seen.
            numRows = Math.max(numRows, trackpoints.size());

            for (int i = 0; i < trackpoints.size(); i++) {
            	if (trackpoints.isValid(i)) {
            		double x = trackpoints.getX(i);
                	minX = Math.min(minX, x);   
                	maxX = Math.max(maxX, x);
                	double y = trackpoints.getY(i);
                	minY = Math.min(minY, y);  
                	maxY = Math.max(maxY, y);
                	maxSpeed = Math.max(maxSpeed, trackpoints.getSpeed(i));
            	}
            }
        }
	}
	
	/**
	 * Pixel-to-row table for clicks. The screen is split into 5-pixel cells, 512 per axis, and
	 * each cell holds the last row drawn in it. Cells are cleared to 0 at the start of every track
	 * paint.
	 */
	private int lookupMaxPoints = 512;
	private int lookupTabeleSize = lookupMaxPoints*lookupMaxPoints;
	
	int[] indexLoopup = new int[lookupTabeleSize];

	/**
	 * Later points overwrite earlier ones in the same cell, and positions outside the table are
	 * ignored.
	 */
	void addPoint(int x, int y, int idx) {
		int arrayPos = arrayPos(x, y);
		if (arrayPos > 0 && arrayPos < lookupTabeleSize) {
			indexLoopup[arrayPos] = idx;
		}
	}
	
	/**
	 * Returns 0 when nothing was drawn in the cell or the position is outside the table, and
	 * mouseReleased treats 0 as no hit.
	 */
	int getIndexForXY(int x, int y) {
		int arrayPos = arrayPos(x, y);
		if (arrayPos > 0 && arrayPos < lookupTabeleSize) {
			return indexLoopup[arrayPos];
		} else {
			return 0;
		}
	}
	
	/**
	 * Cell number for a pixel; the +2 centers each cell on multiples of 5. For example, x = 12 and
	 * y = 7 give cell column 2 and cell row 1, so position 2 * 512 + 1 = 1025.
	 */
	private int arrayPos(int x, int y) {
		return ((x+2)/5)*lookupMaxPoints + (y+2)/5;
	}
	
	/**
	 * Component that does all painting and owns the pan-to-selection logic; w and h hold the size
	 * used for the crosshair lines.
	 */
	private class TracksGraph extends JComponent {
		private int w;
	    private int h;

	    /**
	     * The background is always painted here, so optimized drawing is turned off.
	     */
	    @Override
	    public boolean isOptimizedDrawingEnabled() {
	        return false;
	    }
	
		@Override
	    protected void paintComponent(Graphics g) {
			if (dataVector == null) {
				return;
			}

            // Settings are reloaded on every paint, so preference changes show without any extra
            // call.
            updateSettings();
	        // A zero factor comes from a fit done while the component had no size; it is
	        // recomputed once the size is known.
	        if (currentZoomFactor <= 0.0) {
	        	calcScale();
	        }

			// Here the default for "draw full track" is true, unlike the constructor, which uses
			// the current field.
			drawSelectionOnly = !Settings.getPrefs().getBoolean(TRACKS_DRAW_FULL_TRACK, true);
	    	colorBySpeed = Settings.getPrefs().getBoolean(TRACKS_COLOR_BY_SPEED, colorBySpeed);
	    	numToDraw = Settings.getPrefs().getInt(TRACKS_DRAW_NUM_NEIGHBORS, numToDraw);
	    	
	    	Rectangle visibleRect = getVisibleRect();
	    	
			if (drawingBackgroundImage()) {
		    	Graphics2D g2 = (Graphics2D)g;
		    	drawBackgroundImage(g2);
			} else {
			    g.setColor(bgColor);
		    	g.fillRect(visibleRect.x, visibleRect.y, visibleRect.width, visibleRect.height);
			}
			drawTracks(g);
		}

		/**
		 * In defining mode the image is drawn from the top-left corner scaled to the panel width,
		 * and the matching coordinate corners are recorded for doneDefiningBackgroundImage. For
		 * example, a 1200 x 800 image in a 600-pixel-wide panel is drawn at 600 x 400. Otherwise
		 * it is stretched between the pixel positions of its stored corners, so it pans and zooms
		 * with the tracks.
		 */
		private void drawBackgroundImage(Graphics2D g2) {
			if (bgScaleInfo.definingBackgroundImage || dataVector == null) {
				// Scale background image to the graph width, as its scale is not known yet
				int srcx2 = backgroundImage.getWidth();
				int srcy2 = backgroundImage.getHeight();
				double widthScale = (double) getWidth() / backgroundImage.getWidth();
				int dstx2 = (int) (backgroundImage.getWidth() * widthScale);
				int dsty2 = (int) (backgroundImage.getHeight() * widthScale);

				bgScaleInfo.x1 = posFromX(0);
				bgScaleInfo.y1 = posFromY(0);
				bgScaleInfo.x2 = posFromX(dstx2);
				bgScaleInfo.y2 = posFromY(dsty2);
				g2.drawImage(backgroundImage, 0, 0, dstx2, dsty2, 0, 0, srcx2, srcy2, null);
			} else {
				int dstx1, dsty1, dstx2, dsty2;
			    dstx1 = xPos(bgScaleInfo.x1);
			    dsty1 = yPos(bgScaleInfo.y1);
			    dstx2 = xPos(bgScaleInfo.x2);
			    dsty2 = yPos(bgScaleInfo.y2);
				g2.drawImage(backgroundImage, dstx1, dsty1, dstx2, dsty2, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), null);
			}		
		}
		
		/**
		 * Paints every dataset in one pass and records each drawn point in the lookup table. It
		 * then overlays the selection in the selection color, draws the crosshair at the first
		 * selected point (or at the data center), and draws the measuring line on top. Any
		 * exception is printed so that a paint error does not spread to Swing.
		 */
		private void drawTracks(Graphics g1) {
			boolean firstSelectedPoint = true;
	    	Graphics2D g = (Graphics2D)g1;	// Use 2D functions
	    	g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

	      	// Dashed strokes for the alpha circles
	      	float dash1[] = {1.0f, 2.0f};
	      	BasicStroke thin1 = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0.0f, dash1, 0.0f);
	       	float dash3[] = {4.0f, 4.0f};
	      	BasicStroke thin3 = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0.0f, dash3, 0.0f);

	      	Arrays.fill(indexLoopup, 0);		// Clear reverse lookup table
	        int firstToDraw = 0;
	        int lastToDraw = numRows;
	        // Draws numToDraw rows in total around the selection, split evenly but limited by the
	        // rows before it. For selection 10..19 and numToDraw 1000: 990 extra rows, 10 of them
	        // before the selection, so rows 0 to 999 are drawn, with the end exclusive.
	        if (drawSelectionOnly) {
	        	int addToEnds = Math.max(0, numToDraw - ((selectionEnd-selectionStart)+1));
	        	int addAtStart = Math.min(selectionStart, addToEnds/2);
	        	int addAtEnd = addToEnds - addAtStart;
        		firstToDraw = selectionStart-addAtStart;
    	        lastToDraw = selectionEnd + addAtEnd + 1;
	        } 
	      	
	    	// Crosshair position
        	int xCross = xPos((maxX + minX) / 2);
        	int yCross = yPos((minY + maxY) / 2);
        	
        	// The color scheme maps speed to color, using minSpeedKnots as its lower bound.
        	ColorScheme colorScheme = ColorScheme.getColorScheme(colorSchemeName, minSpeedKnots);
        	
        	try {
                w = getWidth();
    	        h = getHeight();
                
                // Determine if we should draw circles after each data coordinate
    	        int circleRadius = 4;
	        	// Point markers are drawn only when one coordinate unit is more than 4 pixels
	        	// wide, so they don't clutter a wide view.
	        	boolean drawCircles = currentZoomFactor > circleRadius;
            	
    	        for (int dataSet = 0; dataSet < numDatasets; dataSet++) {
        			g.setColor(dataSetColors[dataSet % dataSetColors.length]);
    	        	Trackpoints trackpoints = dataVector.get(dataSet);
    	        	
    	        	// Find first valid position (may be several at the beginning)
                	int i = firstToDraw;
                	// The first valid row becomes the start of the first segment, so invalid
                	// leading rows draw nothing.
                	while (i < trackpoints.size() && !trackpoints.isValid(i)) {
                		i++;
                	}
                    if (i == trackpoints.size()) {
                    	continue;	// List has no valid position
                    }

                    // Draw segments between valid coordinates
                    int x1 = xPos(trackpoints.getX(i));
                    int y1 = yPos(trackpoints.getY(i));
                    
                    addPoint(x1, y1, i);
                    
                    // Invalid rows are skipped without moving x1/y1, so the line jumps straight
                    // across gaps to the next valid point.
                    for (i = i+1; i < lastToDraw && i < trackpoints.size(); i++) {
                   		if (trackpoints.isValid(i)) {
                        
                   			int x2 = xPos(trackpoints.getX(i));
                   			int y2 = yPos(trackpoints.getY(i));                   		
	                   		// Only the first selected point across all datasets moves the
	                   		// crosshair and gets the gate circles.
	                   		if (firstSelectedPoint && isSelected(i)) {
	                   			firstSelectedPoint = false;
	                   			xCross = x2;
	                   			yCross = y2;
	                   			// Draw window circles
	                   			if (drawAlphaCircles) {
	    	                       	g.setColor(crossHairColor);
		                   			drawAlphaCircle(g, 30, thin1, x2, y2);
		                   			drawAlphaCircle(g, 40, thin3, x2, y2);
		                   			drawAlphaCircle(g, 50, thinLine, x2, y2);
		                   			drawAlphaCircle(g, 60, thin3, x2, y2);
		                   			drawAlphaCircle(g, 70, thin1, x2, y2);
		                   		}
	                   		}
	                   		
	                   		if (colorBySpeed) {
	                   			// Each segment gets the color of the speed at its end point,
	                   			// relative to the highest speed in the data.
	                   			g.setColor(colorScheme.getColor(trackpoints.getSpeed(i), maxSpeed));
	                   		}
	                   		
	                		g.setStroke(isSelected(i) ? thickLine : thinLine);
	                		
	                		// Draw segment between last and current point
	                		g.drawLine(x1, y1, x2, y2);
	                		if (drawCircles) {
	                			g.drawOval(x2-2, y2-2, 4, 4);
	                		}
                		
	                		// For the next line segment, current point is first point
	                		x1 = x2;
	                		y1 = y2;
                		
	                        // Record point in the lookup array, for determining which points are near later
	                        addPoint(x1, y1, i);
	                    }
                    }
                }
                
                // Selection overlay is drawn only when the selection color setting maps to a
                // color.
                Color selectionColor = ColorScheme.getSelectionColor(TracksPanel.selectionColorName);
                
                if (selectionColor != null) {
	                /*
	                 * Draw selection
	                 */
	                for (int dataSet = 0; dataSet < numDatasets; dataSet++) {
	                	Trackpoints trackpoints = dataVector.get(dataSet);	                	
	                	drawSelection(g, trackpoints, firstToDraw, lastToDraw, selectionColor);
                    }
                }
                
                // finish with cross lines
                g.setStroke(thinLine);
               	g.setColor(crossHairColor);
                g.drawLine(xCross, 0, xCross, h);
                g.drawLine(0, yCross, w, yCross);         
                
                if (measuring) {
                    drawMeasuringLine(g);            	
                }
                
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
		}


		/**
		 * Draws the selected range again in one color over the tracks. It starts one row before
		 * the selection, so the segment leading into it is covered too, and stops at lastToDraw.
		 * When selectionEnd is 0 or less, nothing is drawn.
		 */
		private void drawSelection(Graphics2D g, Trackpoints trackpoints, int firstToDraw, int lastToDraw, Color selectionColor) {
			/*
			 * Draw selection
			 */
			if (selectionEnd <= 0 || selectionStart >= trackpoints.size()) {
				return;
			}
			
        	g.setColor(selectionColor);
        	g.setStroke(thickLine);
			// If the row before the selection is not valid, the first segment still starts from
			// that row's position.
			int p1 = Math.max(selectionStart-1, 0);
			int p2 = Math.min(selectionEnd, lastToDraw);
			int x1 = xPos(trackpoints.getX(p1));
			int y1 = yPos(trackpoints.getY(p1));
			for (int i=p1; i <= p2 && i < trackpoints.size(); i++) {
				if (trackpoints.isValid(i)) {
					int x2 = xPos(trackpoints.getX(i));
					int y2 = yPos(trackpoints.getY(i));
					g.drawLine(x1, y1, x2, y2);
					x1 = x2;
					y1 = y2;
				}
				
			}
        	g.setStroke(thinLine);
		}

		/**
		 * Sum of the red, green and blue values ranges from 0 to 765. At 512 or less, or over a
		 * map, the bright line is used; otherwise the dark one.
		 */
		private Color getMeasuringColor() {
			int lightness = bgColor.getRed()+bgColor.getGreen()+bgColor.getBlue();
			if (backgroundImage != null || lightness <= 512) {
				return brightLineColor;
			} else {
				return darkLineColor;				
			}
		}

		/**
		 * Draws the line between press and drag points and writes its length on it. Pixel length
		 * is divided by the zoom factor to get meters, so 100 pixels at zoom 2 read as 50.0 m.
		 */
		private void drawMeasuringLine(Graphics2D g) {
	        /*
	         * Draw measuring line
	         */
			g.setColor(getMeasuringColor());
			g.drawLine(measureStart.x, measureStart.y, measureEnd.x, measureEnd.y);
			
			// Draw distance in the middle
			double dx = measureStart.x - measureEnd.x;
			double dy = measureStart.y - measureEnd.y;
			double pixelDistance = Math.sqrt(dx*dx + dy*dy);
			double distanceInMeters = pixelDistance / currentZoomFactor;

			int px, py;
			double angle;
			// Text starts at the left end of the line and is rotated to its angle; picking the
			// left end keeps the text from being drawn upside down.
			if (measureEnd.x > measureStart.x) {
				px = measureStart.x;
				py = measureStart.y-2;
				angle = Math.atan2(measureEnd.y - measureStart.y, measureEnd.x - measureStart.x);
			} else {
				// Keep text visible (not upside down)
				px = measureEnd.x;
				py = measureEnd.y-2;
				angle = Math.atan2(measureStart.y - measureEnd.y, measureStart.x -measureEnd.x );				
			}
			
			AffineTransform orig = g.getTransform();
	        
	        // create a transform that will draw the new string 
			// in the proper location, and at the proper angle:
	        g.translate(px, py); 
	        g.rotate(angle);

	        String txt = Util.format1(distanceInMeters) + " m";
	        
	        int stringLen = g.getFontMetrics().stringWidth(txt);
	        // Shifts the text along the rotated line so that it sits at the middle of the line.
	        int centerOffset = (int) ((pixelDistance - stringLen) / 2);
	        g.drawString(txt, centerOffset, 0);

	        // Restore the original transform
	        g.setTransform(orig);
		}

		/**
		 * Circle of radius gateWidth in coordinate units around the point; gate width 30 at zoom 2
		 * gives a 120-pixel circle.
		 */
		private void drawAlphaCircle(Graphics2D g, int gateWidth, BasicStroke thin, int x2, int y2) {
			g.setStroke(thin);
			int diameter = (int) Math.round(2 * gateWidth * currentZoomFactor);
			int circleOffset = diameter / 2;
			g.drawOval(x2-circleOffset, y2-circleOffset, diameter, diameter);
		}

	    /**
	     * Stores the selection, then pans only if its pixel box is not fully inside the visible
	     * area. If the box fits, it is centered. If not, the first row of the first dataset is
	     * centered unless it is already visible. A box with negative width means no valid points
	     * were found, so only the selection changes.
	     */
	    public void showSelection(int row1, int row2) {
	    	selectionStart = row1;
	    	selectionEnd = row2;
	    	
	    	Rectangle selectionRect = selectionBounds(row1, row2);

	    	if (selectionRect.width < 0) {
	    		return; // Not valid selection yet
	    	}
	    	
	    	Rectangle visible = getVisibleRect();
	    	
	    	int x1 = selectionRect.x;
	    	int x2 = x1 + selectionRect.width;
	    	int y1 = selectionRect.y;
	    	int y2 = y1 + selectionRect.height;
	    	int xMin = visible.x;
	    	int xMax = xMin + visible.width;
	    	int yMin = visible.y;
	    	int yMax = yMin + visible.height;
	    	
	    	boolean x1Showing = x1 > xMin && x1 < xMax;
	    	boolean x2Showing = x2 > xMin && x2 < xMax;
	    	boolean y1Showing = y1 > yMin && y1 < yMax;
	    	boolean y2Showing = y2 > yMin && y2 < yMax;
	     	
	    	boolean allShowing = x1Showing && x2Showing && y1Showing && y2Showing;
	    	
	    	boolean canShowFirstAndLast = selectionRect.width <= visible.width && selectionRect.height <= visible.height;
	    	boolean firstPointShowing = x1Showing && y1Showing;
	    	
	    	
	    	/*
	    	 * If the selection is not fully visible: center the whole box when it fits,
	    	 * otherwise center the first point unless it is already visible.
	    	 */
	    	if (!allShowing && (canShowFirstAndLast || !firstPointShowing)) {
	    		// Center box
		    	int xMove, yMove;
		    	if (canShowFirstAndLast) {
		    		xMove = (xMax+xMin)/2 - (x1+x2)/2;
		    		yMove = (yMax+yMin)/2 - (y1+y2)/2;
		    	} else {
		    	// Center first point
		    		Trackpoints trackpoints = dataVector.get(0);
		    		xMove = (xMax+xMin)/2 - xPos(trackpoints.getX(row1));
		    		yMove = (yMax+yMin)/2 - yPos(trackpoints.getY(row1));
		    	}
	        	offsetX = offsetX + xMove;
	        	offsetY = offsetY + yMove;
	    	}

	    	repaint();
	    }

	    
	    /**
	     * Pixel box of all valid points in the rows, across all datasets. While looping, width and
	     * height hold the largest x and y; they become real sizes only if a point was found,
	     * otherwise width stays Integer.MIN_VALUE.
	     */
	    private Rectangle selectionBounds(int row1, int row2) {
	    	Rectangle r = new Rectangle();
	    	r.x = Integer.MAX_VALUE;
	    	r.y = Integer.MAX_VALUE;
	    	r.width = Integer.MIN_VALUE;	// Is used to determine if any records found
	    	r.height = Integer.MIN_VALUE;	// Is used to determine if any records found
	    	for (int dataSet = 0; dataSet < numDatasets; dataSet++) {
	    		Trackpoints trackpoints = dataVector.get(dataSet);
	    		for (int i=row1; i <= row2; i++) {
	    			if (i < trackpoints.size() && trackpoints.isValid(i)) {
		    			int x = xPos(trackpoints.getX(i));
		    			int y = yPos(trackpoints.getY(i));
		    			r.x = Math.min(r.x, x);
		    			r.width = Math.max(r.width, x);
		    			r.y = Math.min(r.y, y);
		    			r.height = Math.max(r.height, y);
	    			}
	    		}	
	    	}
	    	if (r.width != Integer.MIN_VALUE) {
	    		r.width = r.width - r.x;
	    		r.height = r.height - r.y;
	    	}
	    	return r;
	    }
		
	}

	/**
	 * Return true if a background image should be drawn
	 */
	private boolean drawingBackgroundImage() {
		// Needs a loaded image as well as non-empty placement info.
		if (backgroundImage != null && !bgScaleInfo.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}
	
    /**
     * Inclusive on both ends, matching the row range given to showRows.
     */
    private boolean isSelected(int row) {
    	return row >= selectionStart && row <= selectionEnd;
    }

    /**
     * Gestures: shift-drag zooms to a box, ctrl-drag measures, a plain drag pans, ctrl-click fits
     * the data, a plain click selects the nearest drawn row, and the popup trigger opens the menu.
     * The flags carry the gesture kind from drag to release.
     */
    private class MouseListener extends MouseAdapter {

		// Pan/Zoom methods
        boolean wasZoomDragging = false;
    	boolean wasMoveDragging = false;
    	boolean showingPopup = false;
        int lastX = -1;
        int lastY = -1;

        @Override
        public void mouseClicked(MouseEvent e) {
		}

		/**
		 * Mouse wheel zoom done here.
		 */
        @Override
        public void mouseWheelMoved(MouseWheelEvent e) {
        	// A zero rotation (for example, from high-resolution wheels) would not change the
        	// scale, so it is ignored.
        	if (e.getWheelRotation() == 0) {
        		return;
        	}
            boolean zoomCentered = false;
    		// The wheel zooms about the cursor position, not the data center.
    		adjustScale(zoomScale.changeScaleBy(e.getWheelRotation()), e.getX(), e.getY(), zoomCentered);
        }

        // Make zoom slider visible when mouse is over the graph
        @Override
        public void mouseEntered(MouseEvent e) {
        	zoomSlider.setVisible(true);
        }
        @Override
        public void mouseExited(MouseEvent e) {
        	// Make sure we don't hide it if we stopped over the slider, but make it hide 
        	// when we stopped over other area (like below)
        	if (!zoomSlider.getBounds().contains(e.getX(), e.getY())) {
        		zoomSlider.setVisible(false);
        	}
        }

        @Override
    	public void mouseDragged(MouseEvent e) {
            // Shift-drag only marks a zoom drag; the box runs from the press point to the release
            // point and is applied in mouseReleased.
            if ((e.getModifiers() & InputEvent.SHIFT_MASK) > 0) {
            	wasZoomDragging = true;
            	wasMoveDragging = false;
            } else if (measuring) {
            	// Releasing ctrl during the drag ends measuring, and the repaint removes the line.
            	if (measureKeyPressed(e)) {
            		measureEnd.x = e.getX();
            		measureEnd.y = e.getY();
            	} else {
            		measuring = false;
            	}
            	updateMeasureLineDisplay();
            	wasMoveDragging = false;
            } else {
            	// Move graph around in panel
            	if (!showingPopup) {
            		wasMoveDragging = true;
	            	// The view pans by the distance moved since the last event; lastX/lastY come
	            	// from mousePressed, so the first drag event already moves it.
	            	if (lastX > 0) {
	                	int dx = e.getX()-lastX;
	                	offsetX = offsetX + dx;
	                	int dy = e.getY()-lastY;
	                	offsetY = offsetY+dy;
	                	repaint(); 
	            	}
	            	lastX = e.getX();
	            	lastY = e.getY();
	            	wasZoomDragging = false;
            	}
            }
        }

		private boolean measureKeyPressed(MouseEvent e) {
			return (e.getModifiers() & InputEvent.CTRL_MASK) > 0;
		}

		@Override
		public void mousePressed(MouseEvent e) {
        	wasZoomDragging = false;
			lastX = e.getX();
			lastY = e.getY();

            // Popup triggers differ between platforms, so they are checked on both press and
            // release.
            if (e.isPopupTrigger()) {
            	showingPopup = true;
            	showPopupMenu(e);
            } else if (measureKeyPressed(e)) {
            	measuring = true;
            	measureStart.x = lastX;
            	measureStart.y = lastY;
            	measureEnd.x = lastX;
            	measureEnd.y = lastY;
            } else {
            	if (measuring) {
            	}
            	measuring = false;
            }
		}

		public void showPopupMenu(MouseEvent e) {
			TracksPopupMenu popupMenu = new TracksPopupMenu();
			popupMenu.show(TracksPanel.this, e.getX(), e.getY());
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			// Release checks go in order: popup, measuring, zoom box, ctrl-click reset, end of
			// pan, then click-to-select. Only a release with no other gesture selects a point.
			showingPopup = false;
            if (e.isPopupTrigger()) {
            	showPopupMenu(e);
            } else if (measuring) {
            	if (measureKeyPressed(e)) {
            		measureEnd.x = e.getX();
            		measureEnd.y = e.getY();
            	} else {
            		measuring = false;
                	updateMeasureLineDisplay();
            	}
			} else if (wasZoomDragging) {
                // Zoom to the dragged region
                double topLeftX = posFromX(Math.min(e.getX(), lastX));
                double topLeftY = posFromY(Math.min(e.getY(), lastY));
    			adjustScaleForZoomRegion(Math.abs(e.getX()-lastX), Math.abs(e.getY()-lastY));                	
            	offsetX = offsetX  - xPos(topLeftX);
            	offsetY = offsetY  - yPos(topLeftY);
            	repaint();
            	wasZoomDragging = false;
            } else if ((e.getModifiers() & InputEvent.CTRL_MASK) > 0) {
            	resetScale();
            } else if (wasMoveDragging) {
            	// Nothing
            	wasMoveDragging = false;
            } else {
            	// Select data point
            	int idx = getIndexForXY(e.getX(), e.getY());
            	if (idx > 0) {
            		MainFrame.getMainFrame().selectionChanged(idx, idx, TracksPanel.this);
            	}            	
            }
            graph.requestFocusInWindow();	// Make sure we have the focus, so the keyboard function works
		}

    }

	private void updateMeasureLineDisplay() {
		repaint();
	}


	/**
	 * Reload the drawing settings from the preferences.
	 */
	private void updateSettings() {
		colorSchemeName = Settings.getPrefs().get(COLOR_SCHEME, colorSchemeName);
		minSpeedKnots = Settings.getPrefs().getInt(MIN_SPEED, minSpeedKnots);
		lineWidth = Settings.getPrefs().getInt(LINE_WIDTH, lineWidth);
		bgColorName = Settings.getPrefs().get(BG_COLOR, bgColorName);
		bgColor = ColorScheme.getBackgroundColor(bgColorName);
		selectionWidth = Settings.getPrefs().getInt(SELECTION_LINE_WIDTH, selectionWidth);
		thinLine = new BasicStroke(lineWidth);
		thickLine = new BasicStroke(lineWidth*selectionWidth);
		selectionColorName = Settings.getPrefs().get(SELECTION_COLOR, selectionColorName);
		
		if (drawingBackgroundImage()) {
			crossHairColor = Color.YELLOW;		// If we draw a map
		} else {
			// If we don't have map as background then choose cross hair color
			boolean darkBackground = bgColor.getBlue()+bgColor.getRed()+bgColor.getGreen() < 400;
			crossHairColor = darkBackground ? Color.LIGHT_GRAY : Color.darkGray; 
		}
	}
	
}
