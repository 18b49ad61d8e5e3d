package org.quatabex.gui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;

import org.quatabex.data.Util;
import org.quatabex.gui.actions.DefaultPopupMenu;

/**
 * Displays the speeds of one or more datasets as line graphs, optionally together with
 * position-corrected speeds, and lets the user select a range of rows.
 * The horizontal scale can be changed with the mouse wheel or with a zoom slider.
 */
public class SpeedPanel extends JPanel
{
    private static Color selectionColor = new Color(255, 255, 205);
    Vector<int[]> speedsVector;
    private Vector<int[]> posSpeedsVector;
	private boolean [] lowerHzRates;

	private int numDatasets;
    private int maxSpeed;
    SpeedGraph speedGraph;

    private MouseListener mouseListener;
    private boolean addedSliderListeners = false;

    public static double minScale = 1 / 64.0;
    public static double maxScale = 16;
    /**
     * Static, so every SpeedPanel shares one horizontal scale. minScale is also static and is
     * rewritten by handleResize.
     */
    private static double xscale = minScale;        // current horizontal scale in pixels per row
    private static ZoomScale zoomScale;

    private double yScale;

    /**
     * Static, so the selection is shared by all instances. -1 means no selection; setAlignedSpeeds
     * sets both to 0, which draws a marker at row 0 but no filled region.
     */
    private static int selectionStart = -1;
    private static int selectionEnd = -1;
		
	/** a dark green color */
	private static Color darkGreen = new Color(0, 140, 0);

	/** standard colors for the speeds drawing */
	public static Color[] colors = { Color.BLUE, Color.RED, Color.GREEN, Color.MAGENTA, Color.YELLOW, Color.GRAY, Color.BLACK, Color.CYAN, Color.ORANGE };
	
	/** html color names for the colour set */
	public static String[] colorNames = { "blue", "red", "green", "magenta", "yellow", "gray", "black", "cyan", "orange" };

    /**
     * Constructor. Adds listeners and sets layout manager and border.
     */
    public SpeedPanel()
    {
        setLayout(new BorderLayout());
        speedGraph = new SpeedGraph();
        speedGraph.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        addMouseListener();
        add(speedGraph);
        addComponentListener(new ResizeListener());
    }


    protected void addMouseListener() {
        mouseListener = new MouseListener();
        speedGraph.addMouseListener(mouseListener);
        speedGraph.addMouseMotionListener(mouseListener);
        speedGraph.addMouseWheelListener(mouseListener);
    }

    public double getXScale() {
    	return xscale;
    }

    /**
     * Return the (one) ZoomScale instance.
     * @return the instance
     */
    public static ZoomScale getZoomScale() {
    	// Created lazily, using minScale as it stands at the first call. setAlignedSpeeds and
    	// handleResize read the field directly, so this must run before them.
    	if (zoomScale == null) {
    		zoomScale = new ZoomScale(minScale, maxScale);
    		zoomScale.setToClosestScaleFactor(minScale);
		}
    	return zoomScale;
    }

    public void centerSelection() {
        speedGraph.showSelection(selectionStart, selectionEnd);
    }

    public void showRows(int row1, int row2) {
        speedGraph.showSelection(row1, row2);
    }

    /**
     * Set the total (aligned) speeds to draw, add set the associated parameters.
     * This may be called each time new data is added.
     * The xscale is reset to the minimum scale.
     * @param speedsVector list of all speeds, to be put in a line chart
     * @param lowerHzRates for each dataset, a flag for the speeds having a lower sample rate
     * @param numDataSets   number of actual speeds (or datasets of them?) in each speedsvector element
     * @param maxSpeed   maximum speed over all data in the speeds vector
     */
    public void setAlignedSpeeds(Vector<int[]> speedsVector, boolean[] lowerHzRates, int numDataSets, int maxSpeed) {
        setAlignedSpeeds(speedsVector, lowerHzRates, numDataSets, maxSpeed, true);
    }


    /**
     * Set the total (aligned) speeds to draw, add set the associated parameters.
     * This may be called each time new data is added.
     * @param speedsVector list of all speeds, to be put in a line chart
     * @param lowerHzRates for each dataset, a flag for the speeds having a lower sample rate
     * @param numDataSets   number of actual speeds (or datasets of them?) in each speedsvector element
     * @param maxSpeed   maximum speed over all data in the speeds vector
     * @param resetXScale  if true, the zoom factor is set to the minimum value
     *                     (otherwise the user-selected value is retained)
     */
    public void setAlignedSpeeds(Vector<int[]> speedsVector, boolean[] lowerHzRates,
                                 int numDataSets, int maxSpeed, boolean resetXScale) {
        this.speedsVector = speedsVector;
        numDatasets = numDataSets;
        this.maxSpeed = maxSpeed;
        this.lowerHzRates = lowerHzRates;
        // An empty range (end not above start) fills nothing but still draws the start marker.
        selectionStart = selectionEnd = 0;

        // Attached only once per panel. The mouse listener also serves the slider, so its enter,
        // exit and wheel handlers receive events whose source is the slider.
        if (!addedSliderListeners) {
            zoomScale.getSlider().addMouseWheelListener(mouseListener);
            zoomScale.getSlider().addChangeListener(this::handleZoomSliderChange);
            addedSliderListeners = true;
        }
        handleResize();
        if (resetXScale) {
            xscale = minScale;
            handleResize();    // again, so the graph width follows the reset scale
        }
        repaint();
    }


    /**
     * Set the position-corrected speeds to draw,
     * or set null if they should be ignored.
     * @param positionalSpeedsVector line graph data dots, each element of all having dopplerspeeds for each dataset
     */
    public void setPosSpeeds(Vector<int[]> positionalSpeedsVector) {
	    posSpeedsVector = positionalSpeedsVector;
	    repaint();
    }

    private void handleZoomSliderChange(ChangeEvent e) {
        JSlider source = (JSlider) e.getSource();
        int sliderValue = source.getValue();
        // Clamped so the slider cannot zoom out past the scale at which all rows fit the visible
        // width. The main frame is told only about real changes.
        double newScaleValue = Math.max(minScale, zoomScale.getScaleFactor(sliderValue));
        if (newScaleValue != getXScale()) {
            xscale = newScaleValue;
            MainFrame.getMainFrame().speedPanelScaleChanged();
        }
    }

    /**
     * Truncates toward zero. At xscale 1/64, row 640 maps to x 10; at xscale 16, row 3 maps to x
     * 48.
     */
    private int xpos(int row) {
        return (int) (row * getXScale());
    }

    int rowFromX(int x) {
        // Inverse of xpos, also truncated. At xscale 16, x 33 gives row 2.
        return (int) (x / getXScale());
    }

    class SpeedGraph extends JComponent {

        private int w, h;

        private SpeedGraph() {
            setDoubleBuffered(false);
        }

        /**
         * Returning false tells Swing that children may overlap, so painting of this component is
         * not optimised away.
         */
        @Override
        public boolean isOptimizedDrawingEnabled() {
            return false;
        }

        private int yPos(int dopplerSpeed) {
            // Screen y grows downward, so speed 0 sits at the bottom edge. With h 210 and maxSpeed
            // 200, yScale is 1.0 and speed 200 lands at y 10.
            return (int) (h - dopplerSpeed * yScale);
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Until data is set, nothing is painted, not even the background.
            if (speedsVector != null) {
                w = getWidth();
                h = getHeight();
                g.setColor(Color.WHITE);
                Rectangle v = getVisibleRect();
                g.fillRect(v.x, v.y, v.width, v.height);
                drawSpeeds(g);
            }
        }

        /**
         * Draw horizontal grid lines labelled in knots, and optionally vertical grid lines.
         * @param g graphics object
         */
        private void drawScale(Graphics g) {
            w = getWidth();
            h = getHeight();
            Graphics2D g2d = (Graphics2D) g.create();
            try {
                Stroke solid = new BasicStroke(1.0f);
                Stroke dashed = new BasicStroke (1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL,
                        0f, new float[]{20.0f, 8.0f}, 0f);
                double maxKnots = Util.speedInKnots(maxSpeed);

                // grid line spacing depends on the maximum speed
                double dy;
                // Knot step between horizontal lines. With a maximum of 35 kn, lines fall at 5, 10
                // … 30. Labels are whole numbers when the step is at least 1, otherwise they show
                // one decimal.
                if (maxKnots > 100.)        dy = 50.;
                else if (maxKnots > 10.)    dy = 5.;
                else                        dy = .5;

                int x0 = getVisibleRect().x;
                int x1 = x0 + getVisibleRect().width;
                g2d.setColor(Color.lightGray);
                boolean drawDashes = true;
                Rectangle v = getVisibleRect();
                int xCenter = v.x + v.width / 2;
                for (double y = dy; y < maxKnots; y += dy) {
                    String numberString = "" + (dy >= 1. ? Math.round(y) : Util.format1(y));
                    int yp = yPos(Util.knotsToInternal(y));
                    // Lines alternate, starting with dashed at the lowest one.
                    if (drawDashes) g2d.setStroke(dashed);
                    else g2d.setStroke(solid);
                    g2d.drawLine(x0, yp, x1, yp);
                    // Labels are placed relative to the visible rectangle, so they stay at the
                    // left edge while scrolling.
                    g2d.drawString(numberString, v.x + 20,  yp + 12);
                    drawDashes = !drawDashes;
                }
                if (shouldDrawXGrid()) {
                    for (int dx = 1; dx < 10; ++dx) {
                        if (dx % 2 == 0) g2d.setStroke(solid);
                        else g2d.setStroke(dashed);
                        // Vertical lines sit at tenths of the full component width, not the
                        // visible width.
                        int x = (int) Math.round(0.1 * dx * w);
                        g2d.drawLine(x, 0, x, h);
                    }
                }
            } finally {
                g2d.dispose();
            }
        }

        /**
         * Draw the speeds.  If a selection is in use, draw it too.  Do anti-aliased lines.
         * Only draws the lines intersecting with the currently visible part.
         * @param g graphics object on which to draw the line
         */
        private void drawSpeeds(Graphics g)
        {
            try {
                w = getWidth();
                h = getHeight();
                // The 1.05 leaves 5% headroom above maxSpeed. maxSpeed must be positive for a
                // finite scale.
                yScale = h / (maxSpeed * 1.05);
                Rectangle visibleRect = getVisibleRect();
                int firstX = visibleRect.x;
                int lastX = visibleRect.x + visibleRect.width;
                // One extra row on the left and two on the right, so segments crossing the visible
                // edges are still drawn. lastR is an exclusive bound and never exceeds the row
                // count.
                int firstR = Math.max(0, rowFromX(firstX) - 1);
                int lastR = Math.min(rowFromX(lastX) + 2, speedsVector.size());
                // the visible part may lie beyond the end of the data, e.g. after new data was set
                if (firstR > lastR) firstR = 0;

                // Example: 1000 rows at xscale 1 with a view at x 1500, width 500. widthNeeded is
                // 999 and scrollBy is min(1500, 1001) = 1001, so the view moves to x 499 and its
                // right edge meets the data end. This pass draws nothing further.
                if (firstR > 0 && rowFromX(lastX) > speedsVector.size()) {
                    // scrolled beyond end of data
                    int widthNeeded = xpos(speedsVector.size() - 1);
                    // try to scroll left with the right edge at the end of the data
                    int scrollBy = Math.min(firstX, lastX - widthNeeded);
                    visibleRect.x -= scrollBy;
                    scrollRectToVisible(visibleRect);
                    return;
                }
                // Filled before the lines so that they are drawn over it.
                if (selectionStart >= 0 && selectionEnd > selectionStart) {
                    g.setColor(selectionColor);
                    int x1 = xpos(selectionStart);
                    int x2 = xpos(selectionEnd);
                    g.fillRect(x1, 0, x2 - x1, h);
                }

                ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);

                for (int dataSet = 0; dataSet < numDatasets; dataSet++) {
                    // The colours repeat when there are more datasets than colors (9).
                    g.setColor(colors[dataSet % colors.length]);
                    drawSpeedLines(g, visibleRect, firstX, firstR, lastR, dataSet, speedsVector);

                    // also draw position-corrected speeds if they exist
                    if (posSpeedsVector != null) {
                        // A darker shade of the dataset's own colour marks the position-corrected
                        // line.
                        g.setColor(colors[dataSet % colors.length].darker());
                        drawSpeedLines(g, visibleRect, firstX, firstR, lastR, dataSet, posSpeedsVector);
                    }
                }

                // If a selection exists, draw markers for it over the lines.
                if (selectionStart >= 0) {
                    g.setColor(Color.GRAY);

                    int x1 = xpos(selectionStart);
                    g.drawLine(x1, 0, x1, h);
                    if (selectionEnd > selectionStart) {
                        x1 = xpos(selectionEnd);
                        g.drawLine(x1, 0, x1, h);
                    }
                }
                // Drawn last, so grid lines and labels lie over the speed lines.
                drawScale(g);
            }
            catch (Exception e) { e.printStackTrace(); }
        }


        private void drawSpeedLines(Graphics g, Rectangle visibleRect,
                                    int firstX, int firstR, int lastR, int dataSet,
                                    Vector<int[]> speedsVectorToDraw) {
            int last = 0;
            // For lower-rate datasets, a 0 sample counts as missing.
            int MISSING_VALUE = 0;
            try {
                // If firstR is out of range, the start value stays 0. The loop then does not run,
                // because lastR is at most the row count.
                last = speedsVectorToDraw.elementAt(firstR)[dataSet];
            }
            catch (Exception e) {
                e.printStackTrace();
                System.err.println("firstR: " + firstR + " speedsVector.size: " + speedsVectorToDraw.size());
                System.err.println("firstX: " + firstX + " getXScale() " + getXScale() + " visibleRect "
                        + visibleRect);

            }
            boolean lowerRateDataset = lowerHzRates != null && lowerHzRates[dataSet];
            // A copy, so the stroke change does not leak to the caller's graphics.
            Graphics2D g2d = (Graphics2D) g.create();
            Stroke solid2 = getLineStroke();
            g2d.setStroke(solid2);
            boolean lastGood = true;
            for (int r = firstR + 1; r < lastR; r++) {
                int speedV = speedsVectorToDraw.elementAt(r)[dataSet];
                // A single missing sample is bridged by a line from row r-2 to row r. For a second
                // consecutive 0, lastGood is already false, so the line runs from r-2 down to
                // speed 0.
                if (lowerRateDataset && lastGood && speedV == MISSING_VALUE) {
                    lastGood = false;
                }
                else {
                    int x1 = xpos(r - (lastGood ? 1 : 2));
                    int x2 = xpos(r);
                    int y1 = yPos(last);
                    int y2 = yPos(speedsVectorToDraw.elementAt(r)[dataSet]);
                    g2d.drawLine(x1, y1, x2, y2);
                    last = speedsVectorToDraw.elementAt(r)[dataSet];
                    lastGood = true;
                }
            }
            g2d.dispose();
        }


        public void showSelection(int row1, int row2) {
            selectionStart = row1;
            selectionEnd = row2;
            Rectangle visible = getVisibleRect();
            Rectangle desired = new Rectangle();
            double firstVisibleRow = rowFromX((int) visible.getX());
            double lastVisibleRow = rowFromX((int) (visible.getX() + visible.width));
            if (row1 < firstVisibleRow || row2 > lastVisibleRow) {
                // Margin that centres the selection. Width 800 at xscale 1 with rows 1000 to 1200
                // gives 300 pixels on each side. A selection wider than the view gets none.
                int sidePixels = (visible.width - xpos(row2 - row1)) / 2;
                int scrollToX1 = xpos(row1);
                int scrollToX2 = xpos(row2);
                if (sidePixels > 0) {
                    scrollToX1 = Math.max(xpos(row1) - sidePixels, 0);
                    scrollToX2 = Math.min(xpos(row2) + sidePixels, getWidth());
                }
                desired = new Rectangle(scrollToX1, 0, scrollToX2 - scrollToX1, 1);
                scrollRectToVisible(new Rectangle(0, 0, 10, 10));    // scroll back to the start first
                scrollRectToVisible(desired);
            }
            repaint();
        }
    }

    /**
     * Package-private hooks that subclasses may override to change the line stroke and turn on the
     * vertical grid.
     */
    Stroke getLineStroke() {
        return new BasicStroke(1.0f);
    }

    boolean shouldDrawXGrid() {
        return false;
    }


    void handleResize() {
        Dimension d = getSize();
        if (speedsVector != null) {
            double usableWidth = 200;
            Rectangle visibleRect = getVisibleRect();
            usableWidth = visibleRect.width;
            if (usableWidth > 0) {
                // Minimum scale at which every row fits the visible width: 800 pixels and 3200
                // rows give 0.25. speedsVector must be non-empty; a size of 0 gives an infinite
                // minScale.
                minScale = usableWidth / speedsVector.size();
                zoomScale.setMinScale(minScale);
            }
            // The graph is never narrower than the visible area.
            d.width = (int) Math.max(usableWidth, speedsVector.size() * getXScale());
        }
        // The graph is 20 pixels shorter than the panel, but at least 20 high.
        d.height = Math.max(20, d.height - 20);
        speedGraph.setPreferredSize(d);
        revalidate();
    }


	private class ResizeListener extends ComponentAdapter {
		@Override
		public void componentResized(ComponentEvent e) {
			super.componentResized(e);
			handleResize();
		}
		
	}
	
	
    private class MouseListener extends MouseAdapter {
        /**
         * Holds a row index, not a pixel position.
         */
        private int xPress;

        @Override
        public void mouseClicked(MouseEvent e) {
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // Shift with an existing selection keeps the current start as the anchor.
            if (selectionStart >= 0 && (e.getModifiers() & InputEvent.SHIFT_MASK) > 0) {
                // extend the existing selection from its start
                xPress = selectionStart;
            } else {
                // replace any existing or create a new selection region
                xPress = rowFromX(e.getX());
            }
            // The popup trigger is checked on both press and release, because platforms differ in
            // which event carries it.
            if (e.isPopupTrigger()) {
                showPopupMenu(e);
            }
        }


        public void showPopupMenu(MouseEvent e) {
            DefaultPopupMenu popupMenu = new DefaultPopupMenu();
            popupMenu.show(SpeedPanel.this, e.getX(), e.getY());
        }


        @Override
        public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger()) {
                showPopupMenu(e);
            }
            else {
                int row1 = xPress;
                int row2 = rowFromX(e.getX());
                // Shift only affects the anchor chosen in mousePressed. row2 may be less than row1
                // and is passed unchanged.
                if ((e.getModifiers() & InputEvent.SHIFT_MASK) > 0) {
                    // adding to an existing selection is not implemented
                }
                MainFrame.getMainFrame().selectionChanged(row1, row2, SpeedPanel.this);
            }
        }


        /**
         * If there is data to be shown, show the speed value at the point in a tooltip.
         * @param e mouse moved
         */
        @Override
        public void mouseMoved(MouseEvent e) {
            if (numDatasets == 0) return;
            try {
                int row = rowFromX(e.getX());
                StringBuilder sb = new StringBuilder();
                sb.append("<html>");
                for (int dataSet = 0; dataSet < numDatasets; ++dataSet) {
                    // A row past the data end throws, and the catch below clears the tooltip.
                    sb.append(Util.speedAsString(speedsVector.get(row)[dataSet], 2)).append(" kn");
                    if (dataSet < numDatasets - 1) {
                        sb.append("<br>");
                    }
                }
                sb.append("</html>");
                speedGraph.setToolTipText(sb.toString());
            }
            catch (Exception e1) {
                speedGraph.setToolTipText("");
            }
        }


        @Override
        public void mouseDragged(MouseEvent e) {
            // The selection is updated continuously while dragging, from the anchor row to the
            // current row.
            int row1 = xPress;
            int row2 = rowFromX(e.getX());
            MainFrame.getMainFrame().selectionChanged(row1, row2, SpeedPanel.this);
        }


        @Override
        public void mouseEntered(MouseEvent e) {
            JComponent slider = zoomScale.getSlider();
            if (slider != null) {
                slider.setVisible(true);
            }
        }

        @Override
        public void mouseExited(MouseEvent e) {
            JComponent slider = zoomScale.getSlider();
            if (slider != null && shouldHideSlider(e)) {
                slider.setVisible(false);
            }
        }


        private boolean shouldHideSlider(MouseEvent e) {
            // Negative coordinates mean the pointer left to the left or above.
            if (e.getX() < 0 || e.getY() < 0) {
                return true;
            }
            // Hide slider if the mouse has moved out of parent space.
            // The position is checked against the enclosing scroll pane, if there is one,
            // so that the exit event is seen as from the parent.
            Container parentScrollpane = null;
            Point inParent = null;
            if (e.getSource() instanceof Component) {
                Component source = (Component) e.getSource();
                parentScrollpane = SwingUtilities.getAncestorOfClass(JScrollPane.class, source);
                if (parentScrollpane != null) {
                    inParent = SwingUtilities.convertPoint(source, e.getPoint(), parentScrollpane);
                }
            }
            int px, py, width, height;
            if (inParent != null) {
                px = inParent.x;
                py = inParent.y;
                width = parentScrollpane.getWidth();
                height = parentScrollpane.getHeight();
            } else {
                px = e.getX();
                py = e.getY();
                // These are SpeedPanel's dimensions, because the inner class resolves getWidth to
                // the outer panel.
                width = getWidth();
                height = getHeight();
            }
            // Exits that stay inside the enclosing scroll pane's bounds keep the slider visible.
            if (px < width && py < height) {
                // Still inside parent
                return false;
            }
            return true;
        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent e) {
            // Both the SpeedPanel and its slider listen for wheel events.
            if (e.getWheelRotation() == 0) {
                return;
            }
            // With control held, the scroll pane handles the wheel; otherwise the zoom scale changes
            if ((e.getModifiers() & InputEvent.CTRL_MASK) > 0) {
                // Searches at most one level above the graph's parent for the scroll pane.
                // Whatever container it finds receives the converted event.
                Container parent = speedGraph.getParent();
                if (!(parent instanceof JScrollPane)) {
                    parent = parent.getParent();
                }
                MouseEvent converted = SwingUtilities.convertMouseEvent(e.getComponent(), e, parent);
                parent.dispatchEvent(converted);
            } else {
                changeXScale(e.getWheelRotation());
            }
        }
    }


    private void changeXScale(int wheelRotation) {
        // ZoomScale chooses the next scale step. The main frame is notified only when the scale
        // actually changes.
        double newScale = zoomScale.changeScaleBy(wheelRotation);
        if (newScale != getXScale()) {
            xscale = newScale;
            MainFrame.getMainFrame().speedPanelScaleChanged();
        }
    }


    /**
     * Return the smallest power of 2 (at least 1/256) above the argument value, for values below 1.
     * For values of 1 and above, an even number derived from minScale is returned.
     * Not used at present.
     * @param x   positive value to compare
     * @return power of 2 above the argument value
     */
    private double nearestFactorOf2(double x) {
        double result;
        if (x < 1 / 256.) {
            result = 1 / 256.;
        } else if (x < 1 / 128.) {
            result = 1 / 128.;
        } else if (x < 1 / 64.) {
            result = 1 / 64.;
        } else if (x < 1 / 32.) {
            result = 1 / 32.;
        } else if (x < 1 / 16.) {
            result = 1 / 16.;
        } else if (x < 1 / 8.) {
            result = 1 / 8.;
        } else if (x < 1 / 4.) {
            result = 1 / 4.;
        } else if (x < 1 / 2.) {
            result = 1 / 2.;
        } else if (x < 1.) {
            result = 1;
        } else {
            // The cast binds to minScale, and x is ignored. minScale 5.3 gives (5/2 + 1) * 2 = 6,
            // the smallest even integer above its integer part.
            result = ((int) minScale / 2 + 1) * 2;
        }
        return result;
    }
}
