/*
 * Shows the turns found in the first speed data set of the main frame's aligned speeds as a
 * sortable table, with a text summary above it and a turn-type filter below it. One shared panel
 * instance is created on the first opening and reused by every later window, and each opening
 * recalculates it from the current data. A recalculation replaces the table model and row sorter,
 * then rebuilds the summary, which reads the model's filtered list. The chosen filter is a static
 * string read by the model, so a filter change refilters the model first and then refreshes the
 * summary. Selecting rows reports the sample index range of the selected results to the main
 * frame.
 */
package org.quatabex.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

import org.quatabex.GPS_Speedreader;
import org.quatabex.data.AlignedSpeeds;
import org.quatabex.data.AverageSpeed;
import org.quatabex.data.Settings;
import org.quatabex.data.SpeedData;
import org.quatabex.data.Util;

public class TurnAnalysisPanel extends JPanel {

    /**
     * Settings key under which handleWindowClosing saves the window bounds and positionWindow
     * reads them back.
     */
    private static final String TURN_WINDOW_BOUNDS = "TurnWindowBounds";
    private static final String JIBES_AND_TACKS = "jibes and tacks";
    private static final String JIBES_TACKS_CRASHES = "jibes, tacks and crashes";
    private static final String JIBES = "only jibes";
    private static final String TACKS = "only tacks";
    private static final String CRASHES = "only straight line crashes";
    /**
     * Static, so the chosen filter survives closing and reopening the window, and every table
     * model reads it when it filters.
     */
    private static String turnTypesToShow = JIBES_AND_TACKS;
    private final JTable table;
    /**
     * Unfiltered results of the last analysis, or null after a recalculation without data;
     * turnsAbove counts nothing while this is null.
     */
    private AverageSpeed[] turnResults;
    private final SummaryPanel summaryPanel;
    private JComboBox<String> turnTypeCB;
    /**
     * Assigned only in getTurnAnalysisPanel and never cleared, so the static update methods still
     * act on it after its window is closed.
     */
    private static TurnAnalysisPanel singletonPanel;
    private TurnAnalysisTableModel tableModel;

    private final ResultsUpdater resultsUpdater = new ResultsUpdater();

    private TurnAnalysisPanel() {
        setLayout(new BorderLayout());
        // openTurnAnalysisWindow rejects a null result here before this constructor runs; only the
        // first speed data set is analyzed.
        AlignedSpeeds alignedSpeeds = MainFrame.getMainFrame().getAlignedSpeeds();
        SpeedData speedData = alignedSpeeds.speedData[0];
        turnResults = speedData.analyzeTurns();
        // The model must exist before the SummaryPanel is built further down, because that
        // constructor already reads the model's filtered results.
        tableModel = new TurnAnalysisTableModel(turnResults);
        //Create a table with a sorter.
        table = new JTable(tableModel);
        table.setPreferredScrollableViewportSize(new Dimension(500, 70));
        table.setFillsViewportHeight(true);

        // listen to table line selections
        table.getSelectionModel().addListSelectionListener(new TableSelectionListener());

        setupTableSorting(tableModel);

        //Add the scroll pane to this panel.
        JScrollPane scrollPane = new JScrollPane(table);
        add(scrollPane, BorderLayout.CENTER);
        summaryPanel = new SummaryPanel();
        add(summaryPanel, BorderLayout.NORTH);

        add(makeWhatToShowPanel(), BorderLayout.SOUTH);
        setOpaque(true); //content panes must be opaque

    }

    private JPanel makeWhatToShowPanel() {
        JPanel whatToShowPanel = new JPanel();
        whatToShowPanel.add(new JLabel("Show "));
        String[] types = {
            JIBES_AND_TACKS,
            JIBES,
            TACKS,
            JIBES_TACKS_CRASHES,
            CRASHES};
        turnTypeCB = new JComboBox<>(types);
        // Preselects the static choice, so a reopened window shows the filter that was last used.
        turnTypeCB.setSelectedItem(turnTypesToShow);
        turnTypeCB.addActionListener(this::handleTypeSelection);
        whatToShowPanel.add(turnTypeCB);
        return whatToShowPanel;
    }

    private void handleTypeSelection(ActionEvent e) {
        String selected = (String) turnTypeCB.getSelectedItem();
        // Refilters only on a real change; the model must be refiltered before the summary is
        // rebuilt, since the summary reads the model's filtered list.
        if (!selected.equals(turnTypesToShow)) {
            turnTypesToShow = selected;
            tableModel.filterTypesShown();
            summaryPanel.updateSummaryText();
            repaint();
        }
    }

    private void setupTableSorting(AbstractTableModel tableModel) {
        // all columns hold strings, so sort numeric values by number
        TableRowSorter trs = new TableRowSorter(tableModel);
        NumberComparator numberComparator = new NumberComparator();
        // Every column gets the same comparator, because getColumnClass reports String for all of
        // them.
        for (int col = 0; col < tableModel.getColumnCount(); col++) {
            trs.setComparator(col, numberComparator);
        }
        table.setRowSorter(trs);
    }

    /**
     * Orders cell strings by number when both parse as doubles, so "9" sorts before "10", which
     * plain string order would reverse; if either fails to parse, as text like "jibe" or "port"
     * does, it falls back to String.compareTo.
     */
    static class NumberComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            try {
                double d1 = Double.parseDouble((String) o1);
                double d2 = Double.parseDouble((String) o2);
                // Taking the sign of the difference gives -1, 0 or 1, e.g. 4.5 against 4.25 gives
                // 1, where casting the raw difference 0.25 to int would give 0.
                return (int) Math.signum(d1 - d2);
            } catch (Exception e) {
                return ((String) o1).compareTo((String) o2);
            }
        }
    }

    /**
     * schedules ane update of the results for the given alignedSpeeds. Call
     * this when the speed data has changed or was removed.
     *
     * @param alignedSpeeds the speeds to analyze, or null to clear the results
     */
    public static void updateData(AlignedSpeeds alignedSpeeds) {
        // Does nothing until a panel exists. Stopping first clears the pending data and restarts
        // the 400 ms delay, so a burst of calls leads to one recalculation with the data passed
        // last.
        if (hasTurnAnalysisPanel()) {
            singletonPanel.resultsUpdater.stop();
            singletonPanel.resultsUpdater.start(alignedSpeeds);
        }
    }

    public static void updateDataImmediately(AlignedSpeeds alignedSpeeds) {
        if (hasTurnAnalysisPanel()) {
            // Cancels any pending delayed update so it cannot overwrite this result later, then
            // recalculates on the calling thread.
            singletonPanel.resultsUpdater.stop();
            singletonPanel.recalculate(alignedSpeeds);
        }
    }

    /**
     * Builds a new model from fresh results, or an empty model when alignedSpeeds is null, and
     * swaps it into the table; turnResults must be set before the summary update, which checks it
     * for null.
     */
    private void recalculate(AlignedSpeeds alignedSpeeds) {
        AverageSpeed[] newResults = null;
        if (alignedSpeeds != null) {
            newResults = alignedSpeeds.speedData[0].analyzeTurns();
        }
        tableModel = new TurnAnalysisTableModel(newResults);
        turnResults = newResults;
        table.setModel(tableModel);
        setupTableSorting(tableModel);  //else the new model will not be sortable
        summaryPanel.updateSummaryText();
    }

    /**
     * a helper which updates the displayed results after a small delay
     */
    private class ResultsUpdater extends Timer implements ActionListener {

        /**
         * Data for the next timer firing; stop clears it, so a stopped updater keeps no reference
         * to the speed data.
         */
        private AlignedSpeeds alignedSpeeds;

        ResultsUpdater() {
            // Fires once, 400 ms after start; this cannot be passed to the super constructor, so
            // the updater registers itself as listener right afterwards.
            super(400, null);
            addActionListener(this);
            setRepeats(false);
        }

        /**
         * Callers call stop first, so the delay restarts from zero and the data set here is not
         * cleared by a later stop.
         */
        void start(AlignedSpeeds alignedSpeeds) {
            this.alignedSpeeds = alignedSpeeds;
            start();
        }

        @Override
        public void stop() {
            super.stop();
            alignedSpeeds = null;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Swing timers fire on the event dispatch thread, so the table model is replaced on
            // that thread.
            recalculate(alignedSpeeds);
        }
    }

    private class SummaryPanel extends JPanel {

        private final JTextArea textArea;

        private SummaryPanel() {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            textArea = new JTextArea();
            updateSummaryText();
            textArea.setEditable(false);
            add(textArea);
        }

        /**
         * Counts come from the model's filtered list, so they follow the chosen filter; straight
         * line crashes are reported separately and are not counted as turns.
         */
        private void updateSummaryText() {
            StringBuilder sb = new StringBuilder();
            List<AverageSpeed> filteredResults = tableModel.getFilteredResults();
            int numCrashes = countCrashes(filteredResults);
            // For example, 12 filtered results of which 2 are crashes give 10 turns.
            int numTurns = filteredResults == null ? 0 : filteredResults.size() - numCrashes;
            sb.append("Total # of turns: ").append(numTurns);
            if (numCrashes > 0) {
                sb.append(" (plus ").append(numCrashes).append(" straight line crash").append(numCrashes == 1 ? "" : "es").append(")");
            }
            sb.append("\n");
            // Three thresholds: 9, 5 and 1 knots. Percentages are of numTurns, e.g. 4 of 10 turns
            // above 9 knots gives 40.0%, and no turns gives 0.
            for (int minSpeed = 9; minSpeed > 0; minSpeed -= 4) {
                TurnAboveCounts turnAboveCounts = turnsAbove(minSpeed, filteredResults);
                double pct = numTurns == 0 ? 0 : 100.0 * turnAboveCounts.above / numTurns;
                sb.append("Above ").append(minSpeed).append(" knots min. speed: ").append(turnAboveCounts.description());
                sb.append(" (").append(Util.format1(pct)).append("%)\n");
            }
            textArea.setText(sb.toString());
        }

        private int countCrashes(List<AverageSpeed> filteredResults) {
            int crashes = 0;
            for (AverageSpeed result : filteredResults) {
                if ("crash".equals(result.getAttribute("type"))) {
                    crashes++;
                }
            }
            return crashes;
        }

        /**
         * Counts turns (no crashes) whose min. speed in knots is at least minSpeed. Any side other than
         * "port", including a missing one, counts as starboard. Returns all zeros when there are
         * no results.
         */
        private TurnAboveCounts turnsAbove(int minSpeed, List<AverageSpeed> filteredResults) {
            TurnAboveCounts counts = new TurnAboveCounts();
            if (turnResults != null) {
                for (AverageSpeed thisResult : filteredResults) {
                    double speedInKnots = Util.speedInKnots(thisResult.getSpeed());
                    // The crash test matters when the filter includes crashes: without it they
                    // would add to above, while numTurns leaves them out.
                    if (speedInKnots >= minSpeed && !"crash".equals(thisResult.getAttribute("type"))) {
                        counts.above++;
                        String side = thisResult.getAttribute("side");
                        if ("port".equals(side)) {
                            counts.port++;
                        } else {
                            counts.starboard++;
                        }
                    }
                }
            }
            return counts;
        }

    }

    /**
     * Tally for one threshold; starboard plus port always equals above, since each counted result
     * adds to exactly one side.
     */
    private class TurnAboveCounts {

        private int above;
        private int starboard;
        private int port;

        private String description() {
            return "" + above + " (" + starboard + " starboard, " + port + " port)";
        }
    }

    public static boolean hasTurnAnalysisPanel() {
        return singletonPanel != null;
    }

    /**
     * Creates the shared panel on the first call and otherwise reanalyzes the current data, since
     * the panel's results were cleared when its last window closed or may be out of date.
     */
    private static TurnAnalysisPanel getTurnAnalysisPanel() {
        if (singletonPanel == null) {
            singletonPanel = new TurnAnalysisPanel();
        } else {
            singletonPanel.recalculate(MainFrame.getMainFrame().getAlignedSpeeds());
        }
        return singletonPanel;
    }

    /**
     * The model which represents all formatted values of the data from the
     * table.
     */
    static class TurnAnalysisTableModel extends AbstractTableModel {

        /**
         * The order here fixes the column numbers used in getValueAt.
         */
        private final String[] columnNames = {"#",
            "Rank",
            "Min. speed",
            "% speed kept",
            "Speed in",
            "Speed out",
            "Width",
            "Type",
            "Side"};

        private final AverageSpeed[] allResults;
        /**
         * Rows in model order; the constructor's call to filterTypesShown always assigns it, so it
         * is not null afterwards.
         */
        private List<AverageSpeed> filteredResults;

        public TurnAnalysisTableModel(AverageSpeed[] allResults) {
            this.allResults = allResults;
            filterTypesShown();
        }

        /**
         * Rebuilds the rows from allResults according to the static turnTypesToShow and tells the
         * table that the data changed.
         */
        synchronized void filterTypesShown() {
            if (allResults == null || allResults.length == 0) {
                // An empty result set gives no rows, whatever the filter.
                filteredResults = Collections.EMPTY_LIST;
                return;
            }
            if (JIBES_TACKS_CRASHES.equals(turnTypesToShow)) {
                // A fixed-size list view backed by the array itself.
                filteredResults = Arrays.asList(allResults);
            } else if (JIBES_AND_TACKS.equals(turnTypesToShow)) {
                // filter out crashes
                ArrayList<AverageSpeed> filtered = new ArrayList<>(allResults.length);
                for (AverageSpeed result : allResults) {
                    if (!"crash".equals(result.getAttribute("type"))) {
                        filtered.add(result);
                    }
                }
                filteredResults = filtered;
            } else {
                String toShow;
                switch (turnTypesToShow) {
                    case JIBES:
                        toShow = "jibe";
                        break;
                    case TACKS:
                        toShow = "tack";
                        break;
                    // Reached for the crashes-only choice, the one combo box option left.
                    default:
                        toShow = "crash";
                        break;
                }
                ArrayList<AverageSpeed> filtered = new ArrayList<>(allResults.length);
                for (AverageSpeed result : allResults) {
                    if (toShow.equals(result.getAttribute("type"))) {
                        filtered.add(result);
                    }
                }
                filteredResults = filtered;

            }
            fireTableDataChanged();
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public synchronized int getRowCount() {
            return filteredResults == null ? 0 : filteredResults.size();
        }

        @Override
        public synchronized String getColumnName(int col) {
            return columnNames[col];
        }

        /**
         * JTable passes model indexes, so Rank is the position in the filtered list, not in the
         * current sort order; rows past the end of the list give empty cells.
         */
        @Override
        public Object getValueAt(int row, int col) {
            if (filteredResults != null && row < filteredResults.size()) {
                AverageSpeed averageSpeed = filteredResults.get(row);
                switch (col) {
                    case 0:
                        return averageSpeed.getAttribute("number");
                    case 1:
                        return "" + (row + 1);
                    case 2:
                        return Util.format(Util.speedInKnots(averageSpeed.getSpeed()), 2);
                    case 3:
                        return Util.format1(Util.speedInKnots(averageSpeed.getTwoSigmaError()))+"%";
                    case 4:
                        return averageSpeed.getAttribute("speed_in");
                    case 5:
                        return averageSpeed.getAttribute("speed_out");
                    case 6:
                        return averageSpeed.getAttribute("width");
                    case 7:
                        return averageSpeed.getAttribute("type");
                    case 8:
                        return averageSpeed.getAttribute("side");
                    default:
                        return "???";
                }
            } else {
                return "";
            }
        }

        @Override
        public Class getColumnClass(int c) {
            return String.class;
        }

        public List<AverageSpeed> getFilteredResults() {
            return filteredResults;
        }

        /**
         * row must be a model index; getSelectedResult converts it from the view index first.
         */
        public AverageSpeed getResultForRow(int row) {
            return filteredResults.get(row);
        }
    }

    /**
     * Each call opens a new frame, but all frames share the one panel; with no session open, only
     * an error dialog is shown.
     */
    public static void openTurnAnalysisWindow() {
        AlignedSpeeds alignedSpeeds = MainFrame.getMainFrame().getAlignedSpeeds();
        if (alignedSpeeds == null) {
            GPS_Speedreader.showErrorDialog("No Session", "Please open a GPS file first!");
        } else {
            if (alignedSpeeds.speedData.length > 1) {
                GPS_Speedreader.showInfoDialog("Multiple Sessions", "Only turns from the first file\nwill be analyzed.");
            }
            JFrame frame = new JFrame("Turn Analysis");
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent we) {
                    TurnAnalysisPanel.handleWindowClosing(we);
                }
            });
            //Create and set up the content pane.
            frame.setContentPane(getTurnAnalysisPanel());

            JMenuBar menuBar = new Menus();
            frame.setJMenuBar(menuBar);
            //Display the window.
            frame.pack();
            // Runs after pack, so the bounds set there replace the packed size.
            positionWindow(frame);

        }

    }

    private static void positionWindow(JFrame frame) {
        Rectangle bounds = new Rectangle(0, 0, 600, 600);

        Component mainWindow = MainFrame.getMainFrame();
        // The default x sits right of the main window but leaves room for the 600-pixel width,
        // e.g. a 1920-wide screen and a main window at x 100 with width 800 give min(1320, 901) =
        // 901; y stays 0.
        Rectangle mwb = mainWindow.getBounds();
        Dimension screenDim = mainWindow.getToolkit().getScreenSize();

        // place right of the main window
        bounds.x = Math.min(screenDim.width - bounds.width, mwb.x + mwb.width + 1);
        // make sure it is not beyond the left edge
        bounds.x = Math.max(0, bounds.x);

        // place window from Settings if available
        bounds = Settings.getBounds(TURN_WINDOW_BOUNDS, bounds);

        // Applied after the lookup under TURN_WINDOW_BOUNDS, the same key that handleWindowClosing
        // writes.
        frame.setBounds(bounds);
        frame.setMinimumSize(new Dimension(200, 200));
        frame.setVisible(true);

    }

    /**
     * Saves the window bounds for the next opening and drops the results so the panel no longer
     * refers to the speed data; the panel itself stays the shared instance.
     */
    private static void handleWindowClosing(WindowEvent we) {
        if (we.getSource() instanceof Window) {
            Window window = (Window) we.getSource();
            Settings.putBounds(TURN_WINDOW_BOUNDS, window.getBounds());
            updateDataImmediately(null);   // set null to release the speed data
        }
    }

    /**
     * Passes the sample index range of the selection to the main frame, with -1 for both ends when
     * nothing is selected.
     */
    private class TableSelectionListener implements ListSelectionListener {

        @Override
        public void valueChanged(ListSelectionEvent e) {
            int r1 = getFirstSelectedIdx();
            int r2 = getLastSelectedIdx();
            MainFrame.getMainFrame().selectionChanged(r1, r2, table);
        }
    }

    /**
     * row is a view index, -1 when nothing is selected; it is converted to a model index because
     * the table may be sorted.
     */
    private AverageSpeed getSelectedResult(int row) {
        if (row < 0) {
            return null;
        }
        row = table.convertRowIndexToModel(row);
        return tableModel.getResultForRow(row);
    }

    private int getFirstSelectedIdx() {
        int row = table.getSelectedRow();

        AverageSpeed result = getSelectedResult(row);
        if (result == null) {
            return -1;
        }
        return result.getFromIdx();
    }

    private int getLastSelectedIdx() {
        // The highest selected view row gives the end index and getSelectedRow, the lowest, gives
        // the start, so with sorting the range runs from the result shown first to the one shown
        // last.
        int row = table.getSelectionModel().getMaxSelectionIndex();
        AverageSpeed result = getSelectedResult(row);
        if (result == null) {
            return -1;
        }
        return result.getToIdx();
    }

}
