/*
 * Builds and shows one window that plots boat speed against heading relative to the wind, for each
 * dataset in an AlignedSpeeds. setData sorts each dataset's usable speed records into 360
 * one-degree heading bins (maximum, average, count, and straight-line variants). It also fills a
 * finer map of heading/speed points, then estimates the wind direction from the first dataset.
 * PolarPlotPanel repaints from those per-dataset vectors, rotating every bin by windDirection. The
 * slider overrides that direction and pushes it to the main frame and the turn analysis. The frame
 * is built later on the event thread, so frame, plotPanel and windDirectionSlider can still be
 * null when setData first runs; check-box choices, dot size, alpha and window bounds persist in
 * Settings preferences.
 */
package org.quatabex.gui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;

import org.quatabex.GPS_Speedreader;
import org.quatabex.data.AlignedSpeeds;
import org.quatabex.data.Settings;
import org.quatabex.data.SpeedRecord;
import org.quatabex.data.Util;
import org.quatabex.gui.actions.PolarPlotPopupMenu;

public class PolarPlot {

	/**
	 * Plot centre and pixels per unit, written by drawAreaPolarPlot on every paint and read by the
	 * mouse listener to turn a cursor position back into speed and heading; they stay zero until
	 * the first paint.
	 */
	private double x0;
	private double y0;
	private double scale;

	private static final String POLARPLOT_BOUNDS = "PolarPlotBounds";

	/**
	 * Created eagerly; the constructor only schedules createGUI, so the Swing parts exist only
	 * after the event queue has run it.
	 */
	private static PolarPlot polarPlot = new PolarPlot();

	/**
	 * Speed in knots that a record must exceed to count in any bin or in the straight-line test.
	 */
	private double minSpeedThreshold = 5.0;

	private JFrame frame;

	private PolarPlotPanel plotPanel;

	/**
	 * Each vector holds one 360-element array per dataset, in dataset order, indexed by whole
	 * heading degrees; setData clears and refills them all together.
	 */
	private Vector<double[]> maxSpeedsVector = new Vector<double[]>();
	private Vector<double[]> straightLineSpeedsVector = new Vector<double[]>();
	private Vector<double[]> speedCountsVector = new Vector<double[]>();
	private Vector<double[]> averageSpeedsVector = new Vector<double[]>();
	private Vector<double[]> averageStraightLineSpeedVector = new Vector<double[]>();
	private Vector<double[]> straightLineCountsVector = new Vector<double[]>();
	private Vector<PointCounts> pointCountsVector = new Vector<PointCounts>();

	/**
	 * topSpeed is the highest binned speed over all datasets and maxFrequency the largest single
	 * bin count; they set the radial scale in speed and frequency mode.
	 */
	private double topSpeed;
	private double maxFrequency;

	/**
	 * Degrees 0-359, subtracted from every heading when drawing so the wind direction points up.
	 */
	private int windDirection;
	private LinearSlider windDirectionSlider;
	private String degrees = " degrees";

	/**
	 * Static so the static setters can change them; createGUI reloads both from preferences.
	 */
	private static int dotSize = 3;
	private static int alpha = 150;

	private JCheckBox dotsCB = new JCheckBox("Dots");
	private JCheckBox aveCB = new JCheckBox("Averages");
	private JCheckBox maxCB = new JCheckBox("Max");

	private JCheckBox vmgCB = new JCheckBox("VMG scale");

	private JRadioButton straightRB = new JRadioButton("Exclude turns");
	private JRadioButton allRB = new JRadioButton("Include turns");
	private JRadioButton freqRB = new JRadioButton("Show frequencies");

	private static final String POLAR_DOTS = "Polar_Show_Dots";
	private static final String POLAR_AVE = "Polar_Show_Ave";
	private static final String POLAR_MAX = "Polar_Show_Max";
	private static final String POLAR_VMG = "Polar_VMG_Scale";
	
	private static final String POLAR_DOT_SIZE = "Polar_Dot_Size";
	private static final String POLAR_ALPHA = "Polar_Alpha";

	/**
	 * Requires createGUI to have run, since it repaints plotPanel directly.
	 */
	public static void setAlpha(int newAlpha) {
		alpha = newAlpha;
		Settings.getPrefs().putInt(POLAR_ALPHA, alpha);
		getPolarPlot().plotPanel.repaint();
	}

	private PolarPlot() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				createGUI();
			}
		});
	}

	/**
	 * Closing the window only hides it, via handleWindowClosing, which also saves bounds and
	 * check-box state.
	 */
	private void createGUI() {
		frame = new JFrame("Polar Plot");

		frame.setLayout(new BorderLayout());
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent we) {
				handleWindowClosing(we);
			}
		});

		this.windDirectionSlider = new LinearSlider(0, 359, "Wind direction: ",
				degrees);
		windDirectionSlider.getSlider().addChangeListener(this::handleSliderChange);
		windDirectionSlider.setLabelTrailerFunction(Util::windDirectionString);
		frame.add(windDirectionSlider.getSliderPanel(), BorderLayout.NORTH);

		plotPanel = new PolarPlotPanel();
		frame.add(plotPanel, BorderLayout.CENTER);
		
		JPanel typePanel = createTypePanel();
		frame.add(typePanel,BorderLayout.SOUTH);

		JMenuBar menuBar = new Menus();
		frame.setJMenuBar(menuBar);

		// Default 600x600 window placed just right of the main window but kept on screen, e.g.
		// screen width 1920, main window at x 0 and width 1500 gives min(1320, 1501) = 1320; saved
		// bounds replace this when present.
		Rectangle bounds = new Rectangle(0, 0, 600, 600);

		Component mainWindow = MainFrame.getMainFrame();
		Rectangle mwb = mainWindow.getBounds();

		Dimension screenDim = mainWindow.getToolkit().getScreenSize();

		bounds.x = Math.min(screenDim.width - bounds.width, mwb.x + mwb.width
				+ 1);
		bounds.x = Math.max(0, bounds.x);

		bounds = Settings.getBounds(POLARPLOT_BOUNDS, bounds);

		frame.setBounds(bounds);

		frame.setMinimumSize(new Dimension(200, 200));
		
		PolarPlotMouseListener mouseListener = new PolarPlotMouseListener();
		plotPanel.addMouseListener(mouseListener);
		plotPanel.addMouseMotionListener(mouseListener);
		
	
		// Read after the panel exists; the values take effect on the next repaint.
		alpha = Settings.getPrefs().getInt(POLAR_ALPHA,  alpha);
		dotSize = Settings.getPrefs().getInt(POLAR_DOT_SIZE, dotSize);
		
	}

	/**
	 * line2 (the radio buttons) is added first, so it forms the top row. "Exclude turns" is
	 * selected on every start because the radio choice is not saved.
	 */
	private JPanel createTypePanel() {
		JPanel panel = new JPanel(new GridLayout(2,1));

		JPanel line1 = new JPanel();
		JPanel line2 = new JPanel();
		panel.add(line2);
		panel.add(line1);
		
		line1.add(new Label("  Show "));
		line1.add(maxCB);
		line1.add(aveCB);
		line1.add(dotsCB);
		line1.add(vmgCB);


		line2.add(straightRB);
		line2.add(allRB);
		line2.add(freqRB);

		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(straightRB);
		buttonGroup.add(allRB);
		buttonGroup.add(freqRB);
		straightRB.setSelected(true);
		

		dotsCB.setSelected(Settings.getPrefs().getBoolean(POLAR_DOTS, false));
		maxCB.setSelected(Settings.getPrefs().getBoolean(POLAR_MAX, true));
		aveCB.setSelected(Settings.getPrefs().getBoolean(POLAR_AVE, true));
		vmgCB.setSelected(Settings.getPrefs().getBoolean(POLAR_VMG, false));
		
		dotsCB.addActionListener(this::buttonPressed);
		maxCB.addActionListener(this::buttonPressed);
		aveCB.addActionListener(this::buttonPressed);
		straightRB.addActionListener(this::buttonPressed);
		allRB.addActionListener(this::buttonPressed);
		freqRB.addActionListener(this::buttonPressed);
		vmgCB.addActionListener(this::buttonPressed);

		return panel;
	}

	/**
	 * Frequency mode ignores the check boxes when painting, so they are disabled there. In the
	 * speed modes, if max, averages and dots are all cleared, one of them is re-selected at
	 * random, each with roughly one-third chance; VMG does not count as content.
	 */
	private void buttonPressed(ActionEvent e) {
		boolean enableCheckboxes = !freqRB.isSelected();
		
		dotsCB.setEnabled(enableCheckboxes);
		maxCB.setEnabled(enableCheckboxes);
		aveCB.setEnabled(enableCheckboxes);
		vmgCB.setEnabled(enableCheckboxes);
		
		if (!freqRB.isSelected())
			if (!dotsCB.isSelected() &&
					!maxCB.isSelected() && !aveCB.isSelected()) {
				JOptionPane.showMessageDialog(plotPanel,
						"Please do not deselect everything!\nThat would give an empty plot.\n\nSince that's boring, I'll go ahead and\nselect something for you!",
						"Empty Plot ??",
						JOptionPane.INFORMATION_MESSAGE,
						null);
				
				double rnd = Math.random();
				
				if (rnd < 0.34)
					maxCB.setSelected(true);
				else if (rnd < 0.67)
					aveCB.setSelected(true);
				else
					dotsCB.setSelected(true);
			}



		plotPanel.repaint();
	}
		

	public static void setDotSize(int ds) {
		dotSize = ds;
		Settings.getPrefs().putInt(POLAR_DOT_SIZE, dotSize);
		getPolarPlot().plotPanel.repaint();
	}
	
	/**
	 * Checks the popup trigger on both press and release because platforms report it on different
	 * events.
	 */
	private class PolarPlotMouseListener extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent e) {
			if (e.isPopupTrigger()) {
				showPopupMenu(e);
			}

		}

		@Override
		public void mouseReleased(MouseEvent e) {
			if (e.isPopupTrigger()) {
				showPopupMenu(e);
			}
		}
		
		/**
		 * Inverts the panel mapping: with x0 = y0 = 300 and scale 10, a cursor at (350, 250) gives
		 * dx 5, dy 5, speed 7.1, angle atan2(5, 5) = 45 degrees from the top (the wind), and VMG
		 * 5, the upwind component.
		 */
		@Override
		public void mouseMoved(MouseEvent e) {
			double dx = (e.getX()-PolarPlot.this.x0)/PolarPlot.this.scale;
			double dy = (PolarPlot.this.y0-e.getY())/PolarPlot.this.scale;
			
			double vmg = dy;
			double speed = Math.sqrt(dx*dx+dy*dy);
			
			double headingRadians = Math.atan2(dx,dy);
			double degrees = Math.toDegrees(headingRadians);
			
			String msg = Util.format1(speed)+" kn @ "+Util.format1(degrees)+"degrees; VMG "+Util.format1(vmg)+" kn";
			
			plotPanel.setToolTipText(msg);
		}
		
	}

	private void showPopupMenu(MouseEvent e) {
		PolarPlotPopupMenu popupMenu = new PolarPlotPopupMenu();
		popupMenu.show(plotPanel, e.getX(), e.getY());
	}
	
	/**
	 * Stores the user's wind direction, then refreshes the data table and turn analysis, which can
	 * read it back through getWindDirection.
	 */
	private void handleSliderChange(ChangeEvent e) {
		JSlider source = (JSlider) e.getSource();
		this.windDirection = source.getValue();
		
		frame.repaint();
		MainFrame.getMainFrame().updateDataTable();
		TurnAnalysisPanel.updateData(MainFrame.getMainFrame().getAlignedSpeeds());
	}
	

	public static PolarPlot getPolarPlot() {
		return polarPlot;
	}


	private void handleWindowClosing(WindowEvent we) {
		if (we.getSource() instanceof Window) {
			Window window = (Window) we.getSource();

			Settings.putBounds(POLARPLOT_BOUNDS, window.getBounds());
			
			Settings.getPrefs().putBoolean(POLAR_DOTS, dotsCB.isSelected());
			Settings.getPrefs().putBoolean(POLAR_AVE, aveCB.isSelected());
			Settings.getPrefs().putBoolean(POLAR_MAX, maxCB.isSelected());
			Settings.getPrefs().putBoolean(POLAR_VMG, vmgCB.isSelected());
		}

		frame.setVisible(false);

	}

	/**
	 * Returns 0 while no instance exists.
	 */
	public static int getWindDirection() {
		if (polarPlot == null)
			return 0;
		else
			return polarPlot.windDirection;
	}
	
	/**
	 * Per-point tallies: all samples and the subset that passed the straight-line test.
	 */
	private class PointCount {
		int count;
		int straightLineCount;
	}

	/**
	 * Sparse map from exact points (tenths of a degree, hundredths of a knot) to their counts,
	 * used for the dot plot.
	 */
	private class PointCounts implements Iterable<Integer> {

		Map<Integer, PointCount> countMap = new HashMap<>(5000);

		private PointCount getCount(int deciHeading, double speed) {
			
			// Capping at 99.98 keeps speed*100 below 10000 so it never spills into the heading
			// digits.
			if (speed > 99.98)
					speed = 99.98;
			
			// heading in tenths of a degree and speed in hundredths of a knot packed into one key
			int combined = deciHeading * 10000 + (int) Math.round(speed*100);
			

			// For example, deciHeading 1234 and speed 12.345 give key 12341235; decoding yields
			// 1234 / 10000 = 1234 → 123.4 degrees and 12341235 % 10000 = 1235 → 12.35 knots.
			PointCount pointCount = countMap.get(combined);
			

			if (pointCount == null) {
				pointCount = new PointCount();
				countMap.put(combined, pointCount);

			}

			return pointCount;
		}

		public void addPoint(int deciHeading, double speedInKnots) {
			PointCount pointCount = getCount(deciHeading, speedInKnots);
			pointCount.count++;
		}
		
		public void addStraightLinePoint(int deciHeading, double speed) {
			PointCount pointCount = getCount(deciHeading, speed);
			pointCount.straightLineCount++;
		}
		
		@Override
		public Iterator<Integer> iterator() {
			return countMap.keySet().iterator();
		}
		
		/**
		 * Whole degrees, rounded from the tenth-degree heading.
		 */
		public int getHeading(Integer combined) {
			return(int) Math.round(  getPreciseHeading(combined) );
		}
		
		public double getPreciseHeading(Integer combined) {
			return 0.1 * (combined/10000);
		}
		
		public double getSpeed(Integer combined) {
			return 0.01 * (combined%10000);
		}
		
		public PointCount getPointCount(Integer combined) {
			return countMap.get(combined);
		}

	}

	/**
	 * A null argument leaves every vector empty and returns without estimating wind or repainting.
	 */
	public void setData( AlignedSpeeds alignedSpeeds) {
		topSpeed = 0.0;
		maxFrequency = 0.0;

		maxSpeedsVector.clear();
		straightLineSpeedsVector.clear();
		speedCountsVector.clear();
		averageSpeedsVector.clear();
		averageStraightLineSpeedVector.clear();
		straightLineCountsVector.clear();
		pointCountsVector.clear();

		  if (alignedSpeeds == null)
			  return;

		for (int ds = 0; ds < alignedSpeeds.getNumDatasets(); ds++) {

			double[] maxSpeeds = new double[360];

			double[] speedCounts = new double[360];
			double[] straightLineSpeeds = new double[360];
			double[] filteredCounts = new double[360];
			double[] averages = new double[360];
			double[] aveFiltered = new double[360];

			PointCounts pointCounts = new PointCounts();

			maxSpeedsVector.add(maxSpeeds);
			speedCountsVector.add(speedCounts);
			straightLineSpeedsVector.add(straightLineSpeeds);
			straightLineCountsVector.add(filteredCounts);
			averageSpeedsVector.add(averages);
			averageStraightLineSpeedVector.add(aveFiltered);
			pointCountsVector.add(pointCounts);

			int numStraight = 0;

			int aboveMinSpeed = 0;

			for (int i = 0; i < alignedSpeeds.size(); i++) {
				SpeedRecord sr = alignedSpeeds.getSpeedRecord(ds, i);
				if (sr == null || sr.isFiltered() || sr.isDeleted())
					continue;
				// Whole-degree heading used directly as the bin index, so it must fall in 0-359.
				int heading = Util.headingInDegrees(sr.course);
				int deciHeading = Util.headingInDeciDegrees(sr.course);

				int speedInternal = alignedSpeeds.getSpeed(ds, i);
				double speed = Util.speedInKnots(speedInternal);

				if (isSpeedAboveMin(speedInternal)) {
					aboveMinSpeed++;
					averages[heading] += speed;
					speedCounts[heading] += 1.0;

					// maxFrequency is shared across datasets, so each dataset's frequency polygon
					// uses the same radial scale.
					maxFrequency = Math.max(maxFrequency, speedCounts[heading]);

					pointCounts.addPoint(deciHeading, speed);

					// topSpeed only needs checking when a bin maximum rises, because any new
					// overall top is also a new bin maximum.
					if (speed > maxSpeeds[heading]) {
						maxSpeeds[heading] = speed;
						if (speed > topSpeed) {
							topSpeed = speed;
						}
					}

					if (isStraightLineSpeed(alignedSpeeds, ds, i)) {
						filteredCounts[heading] += 1.0;
						pointCounts.addStraightLinePoint(deciHeading,speed);
						straightLineSpeeds[heading] = Math.max(speed,
								straightLineSpeeds[heading]);
						aveFiltered[heading] += speed;

						numStraight++;
					}
				}
			}

			// Sums become means only when the count exceeds 1; with one sample the sum already
			// equals the mean, and empty bins stay 0.
			for (int i = 0; i < averages.length; i++) {
				if (speedCounts[i] > 1.0) {
					averages[i] /= speedCounts[i];
				}

				if (filteredCounts[i] > 1.0) {
					aveFiltered[i] /= filteredCounts[i];
				}
			}
		}
		// Runs even when the window is hidden, so the assumed wind direction is always recomputed
		// from dataset 0.
		findWindDirection();

		if (frame != null && frame.isVisible())
			frame.repaint();
	}

	/**
	 * A point is straight-line when the headings around it barely vary. The window is ±10 points
	 * when typicalDt is at most 250, otherwise ±2. It needs at least 2*dp usable above-minimum
	 * points out of at most 2*dp+1; e.g. with dp 2 at index 0 only three candidates exist, so the
	 * result is false.
	 */
	private boolean isStraightLineSpeed(AlignedSpeeds alignedSpeeds, int ds,
			int ctr) {

		int dp = alignedSpeeds.typicalDt(ds) <= 250 ? 10 : 2; // dp = number of
																// points to
																// look +/-

		int p1 = Math.max(0, ctr - dp);
		int p2 = Math.min(ctr + dp, alignedSpeeds.size() - 1);
		int used = 0;
		double sum = 0.0;
		double squared = 0.0;
		int[] values = new int[dp * 2 + 1];

		for (int i = p1; i <= p2; i++) {
			SpeedRecord sr = alignedSpeeds.getSpeedRecord(ds, i);
			int speed = alignedSpeeds.getSpeed(ds, i);
			if (sr == null || sr.isFiltered() || sr.isDeleted())
				continue;

			if (isSpeedAboveMin(speed)) {
				values[used++] = Util.headingInDegrees(sr.course);
			}
		}

		if (used >= 2 * dp) {
			// Unwraps headings that straddle north before averaging; otherwise 358 and 2 would
			// look 356 degrees apart.
			fixZeroCrossings(values, used);

			for (int i = 0; i < used; i++) {
				int heading = values[i];
				sum += heading;
				squared += heading * heading;
			}

			double mean = sum / used;
			// Population variance as mean of squares minus square of mean; below 5 degrees of
			// standard deviation counts as straight.
			double variance = squared / used - mean * mean;
			double stdDev = Math.sqrt(variance);

			return stdDev < 5.0;

		}
		return false;
	}

	private boolean isSpeedAboveMin(int speed) {
		return Util.speedInKnots(speed) > minSpeedThreshold;
	}

	/**
	 * If any neighbouring pair differs by more than 180, every heading below 180 gains 360, e.g.
	 * 358, 2, 359 becomes 358, 362, 359 with mean 359.7.
	 */
	private void fixZeroCrossings(int[] values, int used) {
		boolean crossing = false;

		for (int i = 1; i < used; i++) {
			if (Math.abs(values[i] - values[i - 1]) > 180) {
				crossing = true;
				break;
			}
		}

		if (crossing) {
			for (int i = 0; i < used; i++) {
				if (values[i] < 180)
					values[i] += 360;
			}
		}

	}

	public void setVisible(boolean b) {
		if (frame != null) {
			frame.setVisible(b);
		}

	}

	private int headingDifference(int h1, int h2) {
		int delta = h1 - h2;

		if (Math.abs(delta) > 180) { // consider 0-- 359
			h1 += 360; // does adding 360 to larger number give smaller delta?
			if (h1 - h2 < delta) {
				delta = (h1 - h2);
			}
		}

		return delta;
	}

	/**
	 * Estimates the wind from two candidates on dataset 0: the maximum-speed polygon and the
	 * straight-line average polygon. When they lie within 45 degrees the maximum-speed candidate
	 * wins; otherwise the one whose bin has the lower relative frequency wins.
	 */
	private void findWindDirection() {
		double[] maxSpeeds = maxSpeedsVector.get(0);
		double[] straightLineSpeeds = averageStraightLineSpeedVector.get(0);

		DirAndFrequency bestDirMax = bestDir(maxSpeeds, maxSpeeds);
		DirAndFrequency bestDirStraight = bestDir(straightLineSpeeds, maxSpeeds);

		int delta = Math.abs(bestDirMax.dir - bestDirStraight.dir);

		int bestDir;

		if (delta < 45) {
			bestDir = bestDirMax.dir;

		} else if (bestDirStraight.freq < bestDirMax.freq) {
			bestDir = bestDirStraight.dir;
		} else {
			bestDir = bestDirMax.dir;
		}

		windDirection = bestDir;
		if (windDirectionSlider != null) {
			// Setting the slider without a change event keeps handleSliderChange from refreshing
			// the other views during data loading.
			windDirectionSlider.setSliderValueWithoutChangeEvent(windDirection); 
		}
		
		GPS_Speedreader.message("Assumed wind direction: "+windDirection+" degrees");

	}

	private static class DirAndFrequency {

		int dir;
		double freq;
	}

	/**
	 * Smooths the speeds, then picks the bin about which the smoothed polygon is most nearly
	 * mirror-symmetric (strict < keeps the first minimum). Frequencies come from dataset 0 and
	 * maxFrequency is the largest count over all datasets, so the ratio is at most 1 and every bin
	 * passes the 1.05 test. If maxFrequency is 0 the ratio is NaN, no bin passes, and dir stays 0.
	 */
	private DirAndFrequency bestDir(double[] speeds, double[] maxSpeeds) {
		DirAndFrequency dirAndFrequency = new DirAndFrequency();

		double minDiff = Integer.MAX_VALUE;

		double[] frequencies = speedCountsVector.get(0);

		double[] smoothed = smooth(speeds, 2);

		for (int d = 0; d < 360; d++) {
			double relativeFreq = frequencies[d] / maxFrequency;

			if (relativeFreq < 1.05) {
				double diff = sidesDifference(smoothed, d);

				if (diff < minDiff) {
					minDiff = diff;
					dirAndFrequency.dir = d;
					dirAndFrequency.freq = relativeFreq;
				}
			}

		}

		// we decided where the mean is, now see if it's in the right direction

		double origTotal = totalSpeedNear(maxSpeeds, dirAndFrequency.dir);
		// The symmetry axis has two ends; the end with the lower nearby total maximum speed is
		// taken as the wind side.
		double total180 = totalSpeedNear(maxSpeeds,
				validDir(dirAndFrequency.dir + 180));

		if (total180 < origTotal) { // the wind comes from the slower side
			dirAndFrequency.dir = validDir(dirAndFrequency.dir + 180);
		}

		return dirAndFrequency;
	}

	/**
	 * Sums 79 bins on each side of the centre (158 in all), excluding the centre bin itself.
	 */
	private double totalSpeedNear(double[] speeds, int center) {
		double total = 0.0;

		for (int d = 1; d < 80; d++) {
			int p1 = validDir(center + d);
			int p2 = validDir(center - d);

			total += speeds[p1] + speeds[p2];
		}

		return total;
	}

	/**
	 * Compares 179 mirrored pairs around the centre; the centre and its opposite bin are not
	 * compared.
	 */
	private double sidesDifference(double[] smoothed, int center) {
		double diff = 0.0;

		for (int d = 1; d < 180; d++) {
			int p1 = validDir(center + d);
			int p2 = validDir(center - d);

			diff += Math.abs(smoothed[p1] - smoothed[p2]);
		}

		return diff;
	}

	/**
	 * Circular moving average over 2*np+1 bins, e.g. np 2 makes s[0] the mean of bins 358, 359, 0,
	 * 1 and 2. validDir wraps only once, so np must stay below 360.
	 */
	private double[] smooth(double[] d, int np) {
		double[] s = new double[360];

		for (int i = 0; i < 360; i++) {
			double sum = 0.0;

			for (int dx = -np; dx <= np; dx++) {
				sum += d[validDir(i + dx)];
			}

			s[i] = sum / (2 * np + 1);
		}
		return s;
	}

	/**
	 * Wraps by one turn only, so inputs must lie in -360..719.
	 */
	private int validDir(int d) {
		if (d < 0)
			return d + 360;
		if (d > 359)
			return d - 360;
		return d;
	}

	private double validDoubleDir(double d) {
		if (d < 0)
			return d + 360;
		if (d > 359)
			return d - 360;
		return d;
	}

	private class PolarPlotPanel extends JPanel {

		private Color lineColor = Color.GRAY;
		private Color fillColor = new Color(1.0f, 0.0f, 0.0f, 0.4f);

		BasicStroke solidLine = new BasicStroke(1.0f);
		BasicStroke dashed1 = new BasicStroke(1.0f, BasicStroke.CAP_BUTT,
				BasicStroke.JOIN_BEVEL, 0, new float[] { 1f, 2f }, 0.0f);

		PolarPlotPanel() {

		}

		/**
		 * drawAreaPolarPlot runs first because it clears the background through
		 * super.paintComponent and sets x0, y0 and scale, which the circles and VMG lines below
		 * depend on. In frequency mode the circles are labelled in counts.
		 */
		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g;


				drawAreaPolarPlot(g2);
			

			if (dotsCB.isSelected() && dotsCB.isEnabled())
				drawDotPolarPlot(g2);
			
			double maxScale = freqRB.isSelected() ? maxFrequency : topSpeed;

			drawSpeedCircles((int) x0, (int) y0, scale, g2,
					maxScale);
			
			if (vmgCB.isSelected() && !freqRB.isSelected())
				drawVmgLines((int)x0, (int)y0, scale, g2, maxScale);
		}

		/**
		 * Uses its own centre and a scale based on topSpeed, which match the area plot in the
		 * speed modes where dots are enabled.
		 */
		private void drawDotPolarPlot(Graphics2D g2) {

			double plotSize = Math.min(getWidth(), getHeight());

			double x0 = plotSize / 2;
			double y0 = x0;

			double maxToUse = topSpeed;

			double scale = (plotSize / 2 - 5) / maxToUse;

			for (int ds = 0; ds < maxSpeedsVector.size(); ds++) {
				PointCounts pointCounts = pointCountsVector.get(ds);

				Color diagramColor = Util
						.transparentColor(
								TracksPanel.dataSetColors[ds % TracksPanel.dataSetColors.length],
								alpha);

				drawDotsForOneDataset(pointCounts, diagramColor, x0, y0, scale,
						g2);
			}

			drawSpeedCircles((int) x0, (int) y0, scale, g2, maxToUse);

		}

		private void drawDotsForOneDataset(PointCounts pointCounts,
				Color diagramColor, final double x0, final double y0,
				final double scale, Graphics2D g2) {

			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);

			// Shifts by half a dot so each oval is centred on its point.
			double offset = -0.5 * dotSize;
			
			boolean drawAllPoints = allRB.isSelected();

			g2.setColor(diagramColor);

			for (Integer combined : pointCounts) {
				double heading = pointCounts.getPreciseHeading(combined);
				double s = pointCounts.getSpeed(combined) * scale;
				
				PointCount pointCount = pointCounts.getPointCount(combined);
				
				// "Include turns" draws every sample point; otherwise only points that passed the
				// straight-line test are drawn.
				int pointsAtThisSpeed = drawAllPoints ? pointCount.count : pointCount.straightLineCount;

				if (pointsAtThisSpeed > 0) {


					// Rotates so the wind is up, e.g. heading 100 with wind 40 gives 60 degrees,
					// plotted right of and above the centre.
					double correctDir = validDoubleDir(heading - windDirection);

					double radians = Math.toRadians(correctDir);
					int x = (int) (x0 + offset + Math.sin(radians) * s);
					int y = (int) (y0 + offset - Math.cos(radians) * s);

						g2.fillOval(x, y, dotSize, dotSize);
				}
			}

		}

		/**
		 * Any exception during drawing is printed to standard output so the rest of paintComponent
		 * still runs.
		 */
		private void drawAreaPolarPlot(Graphics2D g2) {
			try {
				super.paintComponent(g2);

				double plotSize = Math.min(getWidth(), getHeight());

				x0 = plotSize / 2;
				y0 = x0;

				Vector<double[]> dataToUse = null;
				Vector<double[]> averagesToUse = null;
				double maxToUse;

				if (freqRB.isSelected()) {
					dataToUse = speedCountsVector;
					maxToUse = maxFrequency;

				} else {
					maxToUse = topSpeed;

					if (straightRB.isSelected()) {
						dataToUse = straightLineSpeedsVector;
						averagesToUse = averageStraightLineSpeedVector;

					} else {
						dataToUse = maxSpeedsVector;
						averagesToUse = averageSpeedsVector;

					}
				}

				// Leaves a 5-pixel margin, e.g. a 610x800 panel gives plotSize 610, centre 305,
				// and with topSpeed 30 a scale of (305 - 5) / 30 = 10 pixels per knot.
				scale = (plotSize / 2 - 5) / maxToUse;

				// The colours of TracksPanel.dataSetColors repeat after the last one.
				for (int ds = 0; ds < maxSpeedsVector.size(); ds++) {
					Color diagramColor = Util.transparentColor(
							TracksPanel.dataSetColors[ds % TracksPanel.dataSetColors.length], alpha);

					if (freqRB.isSelected()) {
						// Frequency mode draws only the counts polygon and ignores the max and
						// average boxes.
						drawOneDiagram(dataToUse.get(ds), diagramColor, x0,
								y0, scale, g2, true);

					} else {
						if (maxCB.isSelected()) {
							drawOneDiagram(dataToUse.get(ds), diagramColor, x0,
									y0, scale, g2, true);
						}

						if (aveCB.isSelected()) {

							// Averages are drawn after the maximum polygon in a brighter shade, so
							// they sit on top of it.
							drawOneDiagram(averagesToUse.get(ds),
									diagramColor.brighter(), x0, y0, scale, g2,
									true);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}

		}

		/**
		 * One vertex per degree bin, rotated by the wind; empty bins collapse to the centre. The
		 * black outline is drawn before the translucent fill.
		 */
		private void drawOneDiagram(double[] maxSpeeds, Color diagramColor,
				double x0, double y0, double scale, Graphics2D g2, boolean fill) {
			Polygon speedPolygon = new Polygon();

			for (int d = 0; d < 360; d++) {
				int correctDir = validDir(d - windDirection);

				double radians = Math.toRadians(correctDir);
				double s = maxSpeeds[d] * scale;

				int x = (int) (x0 + Math.sin(radians) * s);
				int y = (int) (y0 - Math.cos(radians) * s);

				speedPolygon.addPoint(x, y);
			}

			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);

			g2.setColor(Color.BLACK);
			g2.drawPolygon(speedPolygon);

			if (fill) {
				g2.setColor(diagramColor);
				g2.fillPolygon(speedPolygon);
			}

		}

		/**
		 * Ring step grows with the range: at least 1000 gives 500, at least 500 gives 100, at
		 * least 100 gives 50, else 5. For example, topSpeed 23 gives rings at 5, 10, 15 and 20,
		 * with the odd multiples 5 and 15 dashed.
		 */
		private void drawSpeedCircles(int x0, int y0, double scale,
				Graphics2D g2, double maxSpeed) {
			g2.setColor(lineColor);

			int stp = maxSpeed >= 1000 ? 500 : maxSpeed >= 500 ? 100
					: maxSpeed >= 100 ? 50 : 5;

			double lastR = 0;

			for (int s = stp; s < maxSpeed; s += stp) {
				if (s % (2 * stp) == stp) {
					g2.setStroke(dashed1);
				} else {
					g2.setStroke(solidLine);
				}

				int r = (int) (s * scale);
				g2.drawOval(x0 - r, y0 - r, r * 2, r * 2);
				g2.drawString("" + s, x0, y0 - r);
				g2.drawString("" + s, x0, y0 + r);
				g2.drawString("" + s, x0 + r, y0);
				g2.drawString("" + s, x0 - r, y0);

				lastR = r;
			}

			g2.setStroke(solidLine);
			g2.drawLine(x0, 0, x0, getHeight());
			g2.drawLine(0, y0, getWidth(), y0);

			g2.setStroke(dashed1);
			// Offsets for dashed guide lines at 30 degrees either side of each axis, reaching the
			// last ring; with no ring lastR is 0 and they shrink to a point.
			int d1 = (int) (lastR * Math.cos(Math.toRadians(30)));
			int d2 = (int) (lastR * Math.sin(Math.toRadians(30)));

			g2.drawLine(x0 - d1, y0 - d2, x0 + d1, y0 + d2);
			g2.drawLine(x0 - d2, y0 - d1, x0 + d2, y0 + d1);

			g2.drawLine(x0 + d1, y0 - d2, x0 - d1, y0 + d2);
			g2.drawLine(x0 + d2, y0 - d1, x0 - d2, y0 + d1);

		}

		/**
		 * Horizontal lines at ±s from the centre; since up is the wind direction, vertical
		 * distance equals VMG. For example, topSpeed 23 gives step 1 and lines for 1 to 22, with
		 * 5, 10, 15 and 20 solid.
		 */
		private void drawVmgLines(int x0, int y0, double scale,
				Graphics2D g2, double maxSpeed) {
			g2.setColor(lineColor);

			int stp = maxSpeed >= 1000 ? 100 : maxSpeed >= 500 ? 20 : maxSpeed >= 100 ? 10 : 1;

			int w = getWidth();

			for (int s = stp; s < maxSpeed; s += stp) {
				if (s % (5*stp) == 0) {
					g2.setStroke(solidLine);
				} else {
					g2.setStroke(dashed1);
				}

				int r = (int) (s * scale);
				g2.drawLine(0, y0 - r, w, y0 - r);
				g2.drawLine(0, y0 + r, w, y0 + r);
				

			}


		}
	}

	

}
