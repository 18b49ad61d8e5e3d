/*
 * Builds and drives the application's single main window: a left split with a scrolling data table
 * over a results table, a right area with the speed plot, an optional error-estimate plot and an
 * optional tracks panel, and a status line at the bottom. New data comes in through
 * setAlignedSpeeds, which pushes one AlignedSpeeds object into every plot, rebuilds both tables
 * with fresh selection listeners and refreshes the other windows. Selections from either table go
 * through selectionChanged, which clamps and orders the row range, shows it in all views and
 * writes per-dataset averages to the status line. Window size, divider positions and column widths
 * are written to Preferences before data is replaced, before panels are rebuilt, on close and on
 * quit, and layout code reads them back. Open-file, about, preferences and quit requests arrive
 * through MacEventHandler and through file drag-and-drop.
 */
package org.quatabex.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.quatabex.GPS_Speedreader;
import org.quatabex.data.AlignedSpeeds;
import org.quatabex.data.DateTime;
import org.quatabex.data.GraphPanel;
import org.quatabex.data.Settings;
import org.quatabex.data.Util;
import org.quatabex.gui.actions.AboutAction;
import org.quatabex.gui.actions.CompareAction;
import org.quatabex.gui.actions.OpenAction;
import org.quatabex.gui.actions.PreferencesAction;
import org.quatabex.util.FileDrop;
import org.quatabex.util.MacEventHandler;

/**
 * There is only one instance, obtained through getMainFrame. The constructor is private and always
 * runs on the event dispatch thread.
 */
@SuppressWarnings("serial")
public class MainFrame extends JFrame implements MacEventHandler {
	/**
	 * These keys store the panel switches, window size and divider positions in
	 * Settings.getPrefs(). The layout code reads the same keys and saveWindowState writes them.
	 */
	private static final String SHOW_TRACKS = "Show_Tracks";
	private static final String SHOW_ERRORS = "Show_ErrorEstimateGraph";
	private static final String WINDOW_HEIGHT = "Mainwindow_Height";
	private static final String WINDOW_WIDTH = "Mainwindow_Width";
	private static final String HORIZONTAL_SPLIT = "Mainwindow_hsplit";
	private static final String NUMBERSPANEL_SPLIT = "Mainwindow_NPsplit";
	private static final String TRACKS_VS_SPEEDS_SPLIT = "Mainwindow_TVSsplit";

	private AlignedSpeeds alignedSpeeds;	// Manages all the speed data: read from file(s), filtered as required, built into records, also used for rendering

	private JPanel mainPanel;					// The contents of the main window
	private TracksPanel tracksPanel;			// Null when tracks are not shown
	private ZoomScale speedZoom;			// Zooming slider zooms both Doppler speed and error estimate panels
	private JLabel statusLabel;
	private JLabel openFileLabel;
	private JPanel graphsPanel;

	private JSplitPane numbersSplitPane;		// Data table on top, results on bottom
	private JSplitPane tracksVsSpeedsSplitPane;
	private JScrollPane tableScrollPane;		// Data table
	JScrollPane resultsScrollPane;					// Results panel
	JScrollPane speedScrollPane;						// Speed plot panel
	private List<SpeedPanel> speedPanels = new ArrayList<SpeedPanel>();			// main speeds, error estimates, and possibly filtered-speed--always one or two
	private List<GraphPanel> graphPanels = new ArrayList<GraphPanel>();				// May be null or zero size for no other graphs, or 1 size (currently)

	
	private AlignedSpeedsTable alignedSpeedsTable;	// Data table
	private ResultsTable resultsTable;			// Selected data results

	private JSplitPane horizontalSplitPane;	// Megapanel to hold everything
	
	private static MainFrame mainFrame;	// The only instance, when constructed

	/**
	 * These flags are static so initializeSettings can set them before the frame exists. The
	 * constructor and addGraphPanels reload them from preferences, using the current values as
	 * defaults.
	 */
	private static boolean showTracks = true;
	private static boolean showErrors = true;
	/**
	 * This flag is read from preferences only in the constructor. When it is true, the main speed
	 * panel also receives positional speeds.
	 */
	private static boolean showPositionalSpeeds = false;
	
	/**
	 * handleOpenFiles sets this flag and handlingDroppedFileAtStart() reads it. Being volatile, a
	 * write on one thread is visible to reads on any other thread.
	 */
	private volatile boolean handlingDroppedFileAtStart = false;

	/**
	 * Registers both panel switches with the preferences dialog under one group and keeps the
	 * values it returns. The current values serve as defaults.
	 */
	public static void initializeSettings() {
		String group = "Panels to show";
		showTracks = PreferencesAction.getAction().addBoolean(group, SHOW_TRACKS, "Show tracks", showTracks);
		showErrors = PreferencesAction.getAction().addBoolean(group, SHOW_ERRORS, "Show error estimates", showErrors);
	}
	
	// Constructor for the main window. Main menu also managed by Menus
	private MainFrame() {
		super("GPS Speedreader");
		try {
			setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);	// Stand-alone application
			showTracks = Settings.getPrefs().getBoolean(SHOW_TRACKS, showTracks);
			showErrors = Settings.getPrefs().getBoolean(SHOW_ERRORS, showErrors);
			Preferences prefs = Settings.getPrefs();
			showPositionalSpeeds = prefs.getBoolean("SHOW_POSITIONAL_SPEEDS", showPositionalSpeeds);
			// The stored size defaults to 1200 by 600 pixels.
			int w = prefs.getInt(WINDOW_WIDTH, 1200);
			int h = prefs.getInt(WINDOW_HEIGHT, 600);
			
			Dimension screenSize = getToolkit().getScreenSize();
			// The stored size is clamped to the screen only when the screen is at least 640 by
			// 480. For example, a stored width of 1600 on a 1366-pixel-wide screen becomes 1366,
			// while on a smaller screen the stored size is used unchanged.
			if (screenSize.width >= 640 && screenSize.height >= 480) {
				w = Math.min(screenSize.width, prefs.getInt(WINDOW_WIDTH, 1200));
				h = Math.min(screenSize.height, prefs.getInt(WINDOW_HEIGHT, 600));
			}
		
			setSize(w, h);
			// The split panes and graph panels are built before setVisible, so they exist when the
			// frame first appears. The menu bar is attached afterwards.
			layoutFrame();
			setVisible(true);
			Menus menuBar = new Menus();
			setJMenuBar(menuBar);
			// The closing listener saves the window state, and EXIT_ON_CLOSE then ends the
			// process.
			addWindowListener(new WindowClosingListener());
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}
	
	public static MainFrame getMainFrame() {
		// The frame is created lazily and always on the event dispatch thread: directly when
		// already on it, otherwise by blocking in invokeAndWait. If that wait is interrupted, the
		// exception is printed and mainFrame can still be null on return.
		if (mainFrame == null) {
			if (SwingUtilities.isEventDispatchThread()) {
				mainFrame = new MainFrame();
			}
			else {
				try {
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							mainFrame = new MainFrame();
						}
					});
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
				catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		}
		return mainFrame;
	}
	
	public static boolean isShowTracks() {
		return showTracks;
	}

	private void layoutFrame() {
		// Builds the fixed parts of the window: the status panel at the bottom and a horizontal
		// split whose left side holds the table-over-results split. Both divider positions come
		// from preferences, with a default of 400 pixels. addGraphPanels then fills the right
		// side.
		Preferences prefs = Settings.getPrefs();
		
		JPanel mainPanel = new JPanel(new BorderLayout());
		add(mainPanel);
		horizontalSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		mainPanel.add(horizontalSplitPane, BorderLayout.CENTER);	// big center
		JPanel statusPanel = makeStatusPanel();
		mainPanel.add(statusPanel, BorderLayout.SOUTH);
		boolean recursive = true;
		// Dropped files are passed to handleOpenFiles as a list, so a single file is opened and
		// several files are compared.
		new FileDrop(horizontalSplitPane, recursive, files -> handleOpenFiles(Arrays.asList(files)));
		
		// Holds table with speeds and manages scrolling
		tableScrollPane = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
					ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		resultsScrollPane = new JScrollPane();
		numbersSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		numbersSplitPane.setTopComponent(tableScrollPane);
		numbersSplitPane.setBottomComponent(resultsScrollPane);
		numbersSplitPane.setDividerLocation(prefs.getInt(NUMBERSPANEL_SPLIT, 400));
		
		horizontalSplitPane.setLeftComponent(numbersSplitPane);
		horizontalSplitPane.setDividerLocation(prefs.getInt(HORIZONTAL_SPLIT, 400));
		
		addGraphPanels();
	}

	private JPanel makeStatusPanel() {
		// A horizontal box holds the status text at the left, glue that pushes the open-file label
		// to the right edge, and a 4-pixel strut after that label.
		JPanel statusPanel = new JPanel();
		statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.X_AXIS));
		statusLabel = new JLabel(" Status ");
		openFileLabel = new JLabel("No open files");
		statusPanel.add(statusLabel);
		statusPanel.add(Box.createHorizontalGlue());
		statusPanel.add(openFileLabel);
		statusPanel.add(Box.createHorizontalStrut(4));
		return statusPanel;
	}

	// Call update to set new settings, or number of panels, etc.
	
	private void addGraphPanels() {
		// Rebuilds the right-hand side from scratch: a new main speed panel, an error panel when
		// showErrors is set, and the tracks panel when showTracks is set, all wrapped in a new
		// MultiGraphsPanel. Any loaded data is pushed into the new panels. The tracks panel is
		// reused while tracks stay shown and dropped when they are hidden, so it is recreated and
		// refilled when tracks are turned on again.
		showTracks = Settings.getPrefs().getBoolean(SHOW_TRACKS, showTracks);
		showErrors = Settings.getPrefs().getBoolean(SHOW_ERRORS, showErrors);
		speedPanels.clear();
		graphPanels.clear();
		SpeedPanel speedPanel = new SpeedPanel();	
		speedPanels.add(speedPanel);
		// MainFrame starts with no data
		if (alignedSpeeds != null) {
			// The main panel's scale is the maximum speed in the data.
			speedPanel.setAlignedSpeeds(alignedSpeeds.getDopplerSpeeds(), alignedSpeeds.getLowerHzRates(), alignedSpeeds.getNumDatasets(), alignedSpeeds.getMaxSpeed());
			if (showPositionalSpeeds) {
				speedPanel.setPosSpeeds(alignedSpeeds.getPositionalSpeeds());
			}
		}
		SpeedPanel errorPanel = null;
		if (showErrors) {
			errorPanel = new SpeedPanel();
			speedPanels.add(errorPanel);
			if (alignedSpeeds != null) {
				// The error panel plots SDOP values, with its scale capped by maxSdopScale.
				errorPanel.setAlignedSpeeds(alignedSpeeds.getSDOPs(), alignedSpeeds.getLowerHzRates(), alignedSpeeds.getNumDatasets(), maxSdopScale(alignedSpeeds.getMaxSDOP()));
			}
		}
		if (showTracks) {
			if (tracksPanel == null) {
				tracksPanel = new TracksPanel();
				if (alignedSpeeds != null) {
					tracksPanel.setData(alignedSpeeds);
				}
			}
			graphPanels.add(tracksPanel);
		}
		else {
			tracksPanel = null;
		}
		// Constructing MultiGraphsPanel assigns speedZoom and speedScrollPane, and also
		// tracksVsSpeedsSplitPane when other panels exist. It must therefore run before the zoom
		// key listeners are attached below.
		graphsPanel = new MultiGraphsPanel(speedPanels, graphPanels);
		// The panel is made focusable so the zoom key listener receives key events.
		speedPanel.setFocusable(true);
		speedZoom.addZoomKeyListenerTo(speedPanel);
		if (errorPanel != null) {
			speedZoom.addZoomKeyListenerTo(errorPanel);
		}
		// Replacing the right component can move the divider, so its position is read first and
		// restored afterwards.
		int divLoc = horizontalSplitPane.getDividerLocation();
		horizontalSplitPane.setRightComponent(graphsPanel);
		horizontalSplitPane.setDividerLocation(divLoc);
	}
	
	public void statusMsg(String msg) {
		statusLabel.setText(msg);
	}
	
	public void setOpenFileMsg(String msg) {
		openFileLabel.setText(msg);
	}

	public AlignedSpeeds getAlignedSpeeds() {
		return alignedSpeeds;
	}

	/*
	 * Called by various components when the selected rows change.
	 */
	public void selectionChanged(int selectedRow1, int selectedRow2, Object source) {
		// Rows are normalised first: the end row is clamped to the last data row, and the pair is
		// swapped if reversed. For example, (120, 30) with 100 rows becomes (30, 99). The plots,
		// graph panels and data table then show that range, but the data table is skipped when it
		// is the source, so it is not told to reselect itself. If either row is negative, only the
		// clearing, focus and averages steps run, and showAverages then prints nothing.
		if (selectedRow1 >= 0 && selectedRow2 >= 0) {
			if (selectedRow2 >= alignedSpeeds.size()) {
				selectedRow2 = alignedSpeeds.size() - 1;
			}
			if (selectedRow1 > selectedRow2) {
				int h = selectedRow1;
				selectedRow1 = selectedRow2;
				selectedRow2 = h;
			}
			for (SpeedPanel speedPanel : speedPanels) {
				speedPanel.showRows(selectedRow1, selectedRow2);
			}
			if (alignedSpeedsTable != null && alignedSpeedsTable != source) {
				alignedSpeedsTable.showRows(selectedRow1, selectedRow2);
			}
			if (graphPanels != null) {
				for (GraphPanel graphPanel : graphPanels) {
					graphPanel.showRows(selectedRow1, selectedRow2);

				}
			}
		}
		// The results table selection is cleared unless the change came from the results table.
		if (resultsTable != null && resultsTable != source) {
			resultsTable.clearSelection();
		}
		// Focus moves to the data table only when neither table started the change, such as a
		// click in a plot.
		if (alignedSpeedsTable != null && source != alignedSpeedsTable && source != resultsTable) {
			alignedSpeedsTable.requestFocusInWindow();
		}
		showAverages(selectedRow1, selectedRow2);
	}
	
	/**
	 * Show the current selection's average speed and speed error in the status line.
	 * @param row1 Start of data, 1-based
	 * @param row2 End of data (same thing), 1-based
	 */
	private void showAverages(int row1, int row2) {
		// For each dataset, the status text shows the duration, the speed computed as distance
		// covered over elapsed time, and the mean SDOP as its +/- figure. Rows with a negative
		// Doppler speed are left out of the SDOP mean.
		if (row1 >= 0 && row2 >= 0 && alignedSpeeds != null) {
			StringBuilder sb = new StringBuilder();
			// The start time is taken from the row before row1, clamped at 0, so the interval runs
			// from the previous sample. For example, rows 5 to 9 measure time from row 4 to row 9.
			long start = alignedSpeeds.getTimeMs(Math.max(0, row1 - 1));	// Row is 1-based
			row2 = Math.min(row2, alignedSpeeds.size()-1);	// just in case (single-image case)
			long end = alignedSpeeds.getTimeMs(row2);
			for (int ds = 0; ds < alignedSpeeds.getNumDatasets(); ds++) {
				double totalSpeed = 0;
				double totalSDOP = 0;
				// Note: rows -- counting from 1! (First data row is labeled row 1.)
				int n = 0;
				for (int r = row1; r <= row2; r++) {
					int speed = alignedSpeeds.getDopplerSpeed(ds, r);
					if (speed >= 0) {
						totalSpeed += speed;
						totalSDOP += alignedSpeeds.getSDOP(ds, r);
						n++;
					}
				}
				// values are in mm/sec; convert to knots and then knots +/- precision
				double aveSpeed = Util.STD_TO_KNOTS * totalSpeed / Math.max(n, 1);
				double aveSdop = Util.STD_TO_KNOTS * totalSDOP / Math.max(n, 1);
				
				double dt = (end - start)/1000.0;
				// The distance uses the same boundary rows as the times: the cumulative distance
				// at row2 minus the cumulative distance at row1-1 (or row 0).
				long distance = alignedSpeeds.getTotalDistance(ds, row2) - alignedSpeeds.getTotalDistance(ds, Math.max(0, row1-1));
				// This is internal distance units per millisecond, which Util.speedInKnots
				// converts to knots.
				double aveByDistanceDouble = (double)distance / (end - start);	// raw computation of speed
				double aveByDistanceKnots = Util.speedInKnots(aveByDistanceDouble);	// knots
				sb.append(Util.format1(dt)).append(" s ");
				// Dataset numbers are shown 1-based, and only when several datasets are compared.
				// The distance in meters is appended only when there is a single dataset.
				if (alignedSpeeds.getNumDatasets() > 1) {
					sb.append("(").append(ds+1).append(") ");
				}
				sb.append(Util.format3(aveByDistanceKnots)).
				   append(" +/- ").append(Util.format3(aveSdop)).
				   append(" kn  ");
				if (alignedSpeeds.getNumDatasets() == 1) {
					double distanceMeters = Util.internalDistanceToMeters(distance);
					sb.append(Util.format1(distanceMeters)).append(" m");
				}
			}
			statusMsg(sb.toString());
		}
		
	}
	
	public void setAlignedSpeeds(AlignedSpeeds alignedSpeeds) {
		// Loading new data resets the table selection and scroll position; see the two-argument
		// version.
		setAlignedSpeeds(alignedSpeeds, true);
	}
	
	/**
	 * Caps the error plot's scale at 3 knots, expressed in internal units. The result is the
	 * smaller of 3/STD_TO_KNOTS and the data's maximum SDOP, so data with small errors fills the
	 * plot while data with larger errors is shown against the 3-knot scale.
	 */
	private int maxSdopScale(int maxSdop) {
		double maxToShow = 3;	// knots, fixed
		return (int) Math.min(maxToShow/Util.STD_TO_KNOTS, alignedSpeeds.getMaxSDOP());
	}
	
	/**
	 * Pushes the data into every plot and rebuilds both tables. With newDataSet false, as in the
	 * zeroing methods below, the previous table selection and visible area carry over to the new
	 * table. With true, the old window layout and column widths are saved first, provided there
	 * was previous data. The other windows are refreshed last, and then the frame is revalidated.
	 */
	public void setAlignedSpeeds(AlignedSpeeds alignedSpeeds, boolean newDataSet) {
		if (newDataSet && this.alignedSpeeds != null) {
			saveWindowState();
		}
		this.alignedSpeeds = alignedSpeeds;
		// Index 0 is always the main speed panel. Index 1 exists only while error estimates are
		// shown.
		speedPanels.get(0).setAlignedSpeeds(alignedSpeeds.getDopplerSpeeds(), alignedSpeeds.getLowerHzRates(), alignedSpeeds.getNumDatasets(), alignedSpeeds.getMaxSpeed(), newDataSet);
		if (showPositionalSpeeds) {
			speedPanels.get(0).setPosSpeeds(alignedSpeeds.getPositionalSpeeds());
		}
		if (speedPanels.size() > 1) {
			speedPanels.get(1).setAlignedSpeeds(alignedSpeeds.getSDOPs(), alignedSpeeds.getLowerHzRates(), alignedSpeeds.getNumDatasets(), maxSdopScale(alignedSpeeds.getMaxSDOP()), newDataSet);
		}
		for (GraphPanel graphPanel : graphPanels) {
			graphPanel.setData(alignedSpeeds);
		}
		// The selection and the visible rectangle are read from the old table before it is
		// replaced.
		int firstRowSel = firstSelectedRow();
		int lastRowSel = lastSelectedRow();

		Rectangle visible = alignedSpeedsTable == null ? null : alignedSpeedsTable.getVisibleRect();
		alignedSpeedsTable = new AlignedSpeedsTable(alignedSpeeds);
		// A last selected row of 0 or less is treated as no selection to restore.
		if (!newDataSet && lastRowSel > 0) {
			alignedSpeedsTable.setRowSelectionInterval(firstRowSel, lastRowSel);
		}
		tableScrollPane.setViewportView(alignedSpeedsTable);
		if (!newDataSet && visible != null) {
			alignedSpeedsTable.scrollRectToVisible(visible);
		}

		// Listeners are attached after the selection has been restored, so restoring it does not
		// trigger selectionChanged.
		alignedSpeedsTable.getSelectionModel().addListSelectionListener(
		        new AlignedSpeedsTableSelectionListener(alignedSpeedsTable));
		resultsTable = new ResultsTable(alignedSpeeds);
		resultsTable.getSelectionModel().addListSelectionListener(
		        new ResultsTableSelectionListener(resultsTable));
		resultsTable.addMouseListener(new ResultsTableMouseListener());
		// Wraps the table's own transfer handler so that copying one results row also copies the
		// current data-table content; see TableTransferHandler.
		resultsTable.setTransferHandler(new TableTransferHandler(resultsTable.getTransferHandler()));
		resultsScrollPane.setViewportView(resultsTable);
		
		updateOtherWindows();
		
		validate();
	}
	
	public static void updateSettingsChange() {
		// Refreshes settings without rebuilding the graph panels.
		updateSettingsChange(false);	// No change
	}
	
	public void updateDataTable() {
		if (alignedSpeedsTable != null) {
			alignedSpeedsTable.repaint();
		}
	}

	public static void updateSettingsChange(boolean panelsChanged) {
		// Util reloads its settings first. When panelsChanged is set, the layout is saved, the
		// graph area is rebuilt so that shown or hidden panels take effect, and the tracks panel
		// is refilled with the current data. The data table is then updated in place. getMainFrame
		// creates the frame if it does not exist yet.
		Util.updateSettings();
		MainFrame mainFrame = MainFrame.getMainFrame(); // checks for null
		if (panelsChanged) {
			mainFrame.saveWindowState();
			mainFrame.addGraphPanels();
			if (mainFrame.getTracksPanel() != null) {
				mainFrame.getTracksPanel().setData(mainFrame.alignedSpeeds);
			}
		}
		if (mainFrame.alignedSpeedsTable != null) {
			mainFrame.alignedSpeedsTable.updateData(mainFrame.alignedSpeeds);
		}
		mainFrame.validate();
		mainFrame.repaint();
	}
	
	private static void updateOtherWindows() {
		// Feeds the current data to the turn analysis, sorted speeds and polar plot windows.
		// setAlignedSpeeds and updateFilterChange call it after data changes.
		MainFrame mainFrame = MainFrame.getMainFrame();
		TurnAnalysisPanel.updateData(mainFrame.alignedSpeeds);
		SortedSpeedsWindow.setData(mainFrame.alignedSpeeds);
		PolarPlot.getPolarPlot().setData(mainFrame.alignedSpeeds);
	}

	public static void updateFilterChange() {
		// Speeds are recomputed under the new filter, then the results table and other windows are
		// refreshed. Without data, only the settings refresh runs.
		MainFrame mainFrame = MainFrame.getMainFrame();
		if (mainFrame.alignedSpeeds != null) {
			mainFrame.alignedSpeeds.recalculateSpeeds();
			mainFrame.resultsTable.updateData(mainFrame.alignedSpeeds);
			updateOtherWindows();
		}
		updateSettingsChange();
	}

	public void speedPanelScaleChanged() {
		// Each plot first recomputes its size for the new scale and then re-centres on the current
		// selection.
		for (SpeedPanel speedPanel : speedPanels) {
			speedPanel.handleResize();
			speedPanel.centerSelection();
		}
	}

	private void selectionChangedToTimes(DateTime firstSelectedTime, DateTime lastSelectedTime) {
		// Converts a results-table time range into data rows, adding 1 to the first row as noted.
		// The range is applied only when both rows are non-negative. The results table is passed
		// as the source, so it keeps its own selection and focus stays where it is.
		if (this.alignedSpeeds == null) {
			return;
		}
		// Plus 1 for the times rows version
		int firstRow = this.alignedSpeeds.rowForTime(firstSelectedTime) + 1;
		int lastRow = this.alignedSpeeds.rowForTime(lastSelectedTime);
		if (firstRow >= 0 && lastRow >= 0) {	// The results table can include times that do not match speed data?!
			selectionChanged(firstRow, lastRow, resultsTable);
		}
	}
	
	/**
	 * Forwards data-table selection changes with the table itself as source, so selectionChanged
	 * does not reselect the table that triggered the change.
	 */
	private class AlignedSpeedsTableSelectionListener implements ListSelectionListener
	{
		private SpeedTableInterface table;

		private AlignedSpeedsTableSelectionListener(SpeedTableInterface table)
		{
			this.table = table;
		}

		public void valueChanged(ListSelectionEvent event)
		{
			selectionChanged(table.getFirstSelectedIdx(), table.getLastSelectedIdx(), table);
		}
	} // class AlignedSpeedsTableSelectionListener
	
	/**
	 * Re-applies the results selection on mouse release. This also covers a click that leaves the
	 * selection unchanged, which fires no list selection event.
	 */
	private class ResultsTableMouseListener extends MouseAdapter
	{
		public void mouseReleased(MouseEvent e)
		{
			selectionChangedToTimes(resultsTable.getFirstSelectedTime(), resultsTable.getLastSelectedTime());
		}
	} // class ResultsTableMouseListener 

	private class ResultsTableSelectionListener implements ListSelectionListener
	{
		private ResultsTable table;

		private ResultsTableSelectionListener(ResultsTable table)
		{
			this.table = table;
		}

		public void valueChanged(ListSelectionEvent event)
		{
			selectionChangedToTimes(table.getFirstSelectedTime(), table.getLastSelectedTime());
		}
	} // class ResultsTableSelectionListener
	
	public int firstSelectedRow()
	{
		// Returns 0 when no table exists yet, that is, before any data is loaded.
		return (alignedSpeedsTable == null) ? 0 : alignedSpeedsTable.getFirstSelectedIdx();
	}
	
	public int lastSelectedRow()
	{
		// AlignedSpeed's indexes start at 1 (because row 0 is sometimes used for pretend speed packet)
		return (alignedSpeedsTable == null) ? 0 : alignedSpeedsTable.getLastSelectedIdx();
	}

	public int numRows()
	{
		return (alignedSpeedsTable == null) ? 0 : alignedSpeedsTable.getRowCount();
	}

	public void zeroRows(int firstRow, int lastRow)
	{
		// The rows' speeds are zeroed in place, and the views are rebuilt as the same data set, so
		// the selection and scroll position are kept.
		alignedSpeeds.zeroSpeeds(firstRow, lastRow);
		setAlignedSpeeds(alignedSpeeds, false);
	}
	
	public int zeroFilteredSpeeds()
	{
		// Returns the count reported by AlignedSpeeds after the views are rebuilt as the same data
		// set.
		int zeroed = alignedSpeeds.zeroFilteredSpeeds();
		setAlignedSpeeds(alignedSpeeds, false);
		return zeroed;
	}

	public void deleteRows(int firstRow, int lastRow)
	{
		// Rows can only be trimmed from either end: a range that starts after row 0 and ends
		// before the last row is refused with a message. The kept range is the complement. For
		// example, with 100 rows, deleting 0..19 keeps 20..99, and deleting 80..99 keeps 0..79.
		if (firstRow > 0 && lastRow < (numRows()-1)) {
			GPS_Speedreader.message("deleteRows must include first or last row " + firstRow + " " + lastRow + " of " + numRows());
			return;
		}
		// The turn analysis is given null data before the rows change.
		TurnAnalysisPanel.updateDataImmediately(null);
		// Range of rows to keep
		int idx1;
		int idx2;
		if (firstRow <= 0) {
			idx1 = lastRow + 1;
			idx2 = numRows() - 1;
		}
		else {
			idx1 = 0;
			idx2 = firstRow - 1;
		}
		// The kept range is expressed as times, because row indexes change once the rows are
		// rebuilt. The speed data is trimmed, offsets are adjusted and the time-sorted rows are
		// rebuilt, all for that time interval, and then updateSettingsChange(true) rebuilds the
		// graph panels.
		DateTime toKeepStart = alignedSpeeds.getDateTime(idx1);
		DateTime toKeepEnd = alignedSpeeds.getDateTime(idx2);
		GPS_Speedreader.message("Trimming; leaving idx " + idx1 + " " + toKeepStart.timeString() + " to idx " + idx2 + " " + toKeepEnd.timeString());
		alignedSpeeds.trimTo(toKeepStart, toKeepEnd, alignedSpeeds.speedData);
		alignedSpeeds.adjustXYOffsets();
		alignedSpeeds.buildTimeSortedRows(toKeepStart, toKeepEnd, false);
		alignedSpeeds.setTrimmed(true);
		updateSettingsChange(true);
	}
	
	@Override
	public void handleAbout() {
		AboutAction.getAction().actionPerformed(null);	
	}

	/*
	 * Opens a single file, or compares several files.
	 */
	@Override
	public void handleOpenFiles(List<File> files) {
		// The flag is set for every open request, dropped or not, and is not cleared here. One
		// file goes to OpenAction, and any other count goes to CompareAction.
		handlingDroppedFileAtStart = true;
		if (files.size() == 1) {
			File file = files.get(0);
			GPS_Speedreader.message("Opening files '" + file.getAbsolutePath() + "' ...");
			OpenAction.getAction().openFiles(files);
		} else {
			GPS_Speedreader.message("Comparing " + files.size() + " files ...");
			CompareAction.getAction().openFiles(files);
		}
	}
	
	public boolean handlingDroppedFileAtStart() {
		return handlingDroppedFileAtStart;
	}

	@Override
	public void handlePreferences() {
		PreferencesAction.getAction().actionPerformed(null);
	}

	@Override
	public void handleQuit() {
		// The window state is saved first. Any error there is only printed, so the exit action
		// still runs.
		try {
			saveWindowState();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		ExitAction.getAction().actionPerformed(null);
	}

	@Override
	public void handleReOpened() {
	}

	public ResultsTable getResultsTable() {
		return resultsTable;
	}
	
	public TracksPanel getTracksPanel() {
		return tracksPanel;
	}
	
	/**
	 * Replaces the results table's copy behaviour; only exportToClipboard is overridden. Nothing
	 * is written to the clipboard when no data table exists.
	 */
	public class TableTransferHandler extends TransferHandler {
		private TransferHandler originalHandler;
		public TableTransferHandler(TransferHandler originalHandler) {
			this.originalHandler = originalHandler;
		}
		
		/*
		 * It's not clear how to concatenate two separate copy records
		 * but for a single results table selection, that is not likely.
		 * So do both transfers (if possible) and concatenate the strings
		 * separated by a newline (except leaving out empty strings).
		 */
		@Override
		public void exportToClipboard(JComponent comp, Clipboard clip,
				int aAction) throws IllegalStateException {
			if (alignedSpeedsTable != null) {
				if (resultsTable.getSelectedRowCount() == 1) {
					// Each handler is run against the real clipboard and its text is read back, so
					// the clipboard briefly holds each partial copy before the combined string
					// replaces it. For example, results text A and data text B give A, a newline,
					// then B; a null data part gives just A.
					String resultsContent = getCopyContents(originalHandler, clip, resultsTable, aAction);
					String speedContent = getCopyContents(alignedSpeedsTable.getTransferHandler(), clip, alignedSpeedsTable, aAction);
					String combined = resultsContent == null ? speedContent :
									  (resultsContent + (speedContent == null ? "" : "\n" + speedContent));
					if (combined != null) {
						clip.setContents(new StringSelection(combined), null);
					} else {
						// When neither part yielded text, the original copy is repeated so the
						// clipboard holds its default content.
						originalHandler.exportToClipboard(resultsTable, clip, aAction);
					}
				} else {	// For multiple results rows, the original default scheme is fine
					originalHandler.exportToClipboard(resultsTable, clip, aAction);
				}
			}
		}
		
		/**
		 * Returns the string form of whatever the handler placed on the clipboard, or null when no
		 * string flavor is available or reading fails.
		 */
		String getCopyContents(TransferHandler handler, Clipboard clip, JComponent speedTable, int aAction) {
			handler.exportToClipboard(speedTable, clip, aAction);
			String resultsContent = null;
			try {
				resultsContent = (String) clip.getData(DataFlavor.stringFlavor);
			} catch (UnsupportedFlavorException e) {} catch (IOException e) {
			}
			return resultsContent;
		}

	}
	
	private class MultiGraphsPanel extends JPanel {
		/**
		 * With other panels present, a vertical split places them above the speed plots. Its
		 * divider comes from preferences (default 300 pixels), and one third of any extra height
		 * goes to the top. Without other panels, the speed container fills the whole panel.
		 */
		MultiGraphsPanel(List<SpeedPanel> speedPanels, List<GraphPanel> otherPanels) {
			super(new BorderLayout());
			setBorder(null);
			int numOtherPanels = otherPanels == null? 0 : otherPanels.size();
			if (numOtherPanels > 0) {	// Still defaults to two-way split
				tracksVsSpeedsSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
				tracksVsSpeedsSplitPane.setBorder(null);
				int dividerLocation =Settings.getPrefs().getInt(TRACKS_VS_SPEEDS_SPLIT, 300);
				tracksVsSpeedsSplitPane.setDividerLocation(dividerLocation);
				tracksVsSpeedsSplitPane.setTopComponent(makeGraphPanelsContainer(otherPanels));
				tracksVsSpeedsSplitPane.setBottomComponent(makeSpeedPanelsContainer(speedPanels));
				tracksVsSpeedsSplitPane.setResizeWeight(0.33);
				add(tracksVsSpeedsSplitPane, BorderLayout.CENTER);
			}
			else {
				add(makeSpeedPanelsContainer(speedPanels));
			}
		}
		
		// Try to force the scroll pane to repaint properly after moving dividers
		@Override
		public boolean isOptimizedDrawingEnabled() {
			// Returning false tells Swing that children may overlap, so it repaints every child in
			// a dirty area instead of assuming one child covers it.
			return false;
		}
		
		private Component makeSpeedPanelsContainer(List<SpeedPanel> speedPanels) {
			// A single speed panel is scrolled directly. Two panels are stacked in a split that
			// gives 70 percent of the height, and the same share of extra height, to the top plot.
			// Any other count throws. The zoom slider is overlaid on the scroll pane in a
			// TwoLayeredPane.
			int numSpeedPanels = speedPanels.size();
			if (numSpeedPanels == 1) {
				speedScrollPane = new JScrollPane(speedPanels.get(0));
				speedScrollPane.setBorder(null);
			}
			else if (numSpeedPanels == 2) {	// Also two-way split for now
				JSplitPane speedSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
				speedSplitPane.setBorder(null);
				speedSplitPane.setTopComponent(speedPanels.get(0));
				speedSplitPane.setBottomComponent(speedPanels.get(1));
				speedSplitPane.setDividerLocation(0.7);		// Fraction of the height
				speedSplitPane.setResizeWeight(0.7);

				speedScrollPane = new JScrollPane(speedSplitPane);
				speedScrollPane.setBorder(null);
				// Simple scroll mode repaints the whole view on every scroll instead of copying
				// pixels, in line with the repaint override above.
				speedScrollPane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
			}
			else {
				throw new RuntimeException("Not supporting " + numSpeedPanels + " speed panels yet");
			}
		
			speedZoom = SpeedPanel.getZoomScale();	// Connects speed panel with zoom scale
			JSlider speedSlider = speedZoom.getSlider();
			
			TwoLayeredPane layeredPane = new TwoLayeredPane();
			layeredPane.add(speedScrollPane);
			layeredPane.addOverlayComponent(speedSlider);
			return layeredPane;
		}
		
		private Component makeGraphPanelsContainer(List<GraphPanel> graphPanels) {
			// Exactly one other panel is supported; any other count throws.
			int numOtherPanels = graphPanels.size();
			if (numOtherPanels != 1) {
				throw new RuntimeException("Not supporting " + numOtherPanels + " graph panels yet");
			}
			JPanel graphContainer = new JPanel(new BorderLayout());
			graphContainer.add(graphPanels.get(0), BorderLayout.CENTER);
			return graphContainer;
		}
	} // class MultiGraphsPanel
	
	// In case MainFrame gets closed via Keystroke or implicitly by Mac-specific keys, 
	// save preferences as part of the close
	
	private class WindowClosingListener extends WindowAdapter {
		@Override
		public void windowClosing(WindowEvent e) {
			saveWindowState();
		}
	}
	
	private void saveWindowState() {	// Technically also incrementally saves state before updating data...
		// Writes the window size, both fixed dividers, the tracks divider only while that split
		// exists and is visible, and the column widths of both tables. The layout code and
		// MultiGraphsPanel read these values back.
		Preferences prefs = Settings.getPrefs();
		prefs.putInt(WINDOW_HEIGHT, getHeight());
		prefs.putInt(WINDOW_WIDTH, getWidth());
		prefs.putInt(HORIZONTAL_SPLIT, horizontalSplitPane.getDividerLocation());
		prefs.putInt(NUMBERSPANEL_SPLIT, numbersSplitPane.getDividerLocation());
		if (tracksVsSpeedsSplitPane != null && tracksVsSpeedsSplitPane.isVisible()) {
			int dividerLocation = tracksVsSpeedsSplitPane.getDividerLocation();
			prefs.putInt(TRACKS_VS_SPEEDS_SPLIT, dividerLocation);
		}
		if (resultsTable != null) {
			resultsTable.saveColumnWidths();
		}
		if (alignedSpeedsTable != null) {
			alignedSpeedsTable.saveColumnWidths();
		}
	}
}
