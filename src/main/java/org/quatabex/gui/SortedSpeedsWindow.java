package org.quatabex.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;

import org.quatabex.data.AlignedSpeeds;
import org.quatabex.data.Settings;
import org.quatabex.data.Util;

/**
 * Plots the speeds of each file sorted from slow to fast, one curve per file, in knots. Every
 * curve spans the same number of rows, with the rows that have no speed record left out at the
 * slow end, so the fastest speeds of all files line up at the right. Only one window exists. It is
 * created when first shown, and it follows changes of the data only while it is visible.
 */
public class SortedSpeedsWindow
{
	private static final String SORTED_SPEEDS_BOUNDS = "SortedSpeedsBounds";
	private static SortedSpeedsWindow sortedSpeedsWindow;

	private JFrame frame;
	/** One array per file, in mm/s, ascending; -1 for a row without a speed record. */
	private List<int[]> sortedSpeeds;

	private SortedSpeedsWindow()
	{
		frame = new JFrame("Sorted Speeds");
		frame.add(new SortedSpeedsPanel());
		frame.setJMenuBar(new Menus());
		frame.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent we)
			{
				Settings.putBounds(SORTED_SPEEDS_BOUNDS, frame.getBounds());
				sortedSpeeds = null;	// release the data while hidden
			}
		});
		// The default 600x400 window sits just right of the main window, pulled left to fit the
		// screen. Saved bounds override this.
		Rectangle mwb = MainFrame.getMainFrame().getBounds();
		Dimension screenDim = frame.getToolkit().getScreenSize();
		Rectangle bounds = new Rectangle(0, 0, 600, 400);
		bounds.x = Math.max(0, Math.min(screenDim.width - bounds.width, mwb.x + mwb.width + 1));
		frame.setBounds(Settings.getBounds(SORTED_SPEEDS_BOUNDS, bounds));
		frame.setMinimumSize(new Dimension(200, 200));
	}

	public static SortedSpeedsWindow getSortedSpeedsWindow()
	{
		if (sortedSpeedsWindow == null)
			sortedSpeedsWindow = new SortedSpeedsWindow();
		return sortedSpeedsWindow;
	}

	/**
	 * Shows the window with the main window's current data.
	 */
	public void show()
	{
		setSpeeds(MainFrame.getMainFrame().getAlignedSpeeds());
		frame.setVisible(true);
	}

	/**
	 * Call this when the speed data has changed. Does nothing unless the window is showing.
	 */
	public static void setData(AlignedSpeeds alignedSpeeds)
	{
		if (sortedSpeedsWindow != null && sortedSpeedsWindow.frame.isVisible())
			sortedSpeedsWindow.setSpeeds(alignedSpeeds);
	}

	private void setSpeeds(AlignedSpeeds alignedSpeeds)
	{
		sortedSpeeds = alignedSpeeds == null ? null : alignedSpeeds.getSortedSpeeds();
		frame.repaint();
	}

	private class SortedSpeedsPanel extends JPanel
	{
		SortedSpeedsPanel()
		{
			setBackground(Color.WHITE);
		}

		@Override
		protected void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			List<int[]> speeds = sortedSpeeds;
			if (speeds == null || speeds.isEmpty() || speeds.get(0).length < 2)
				return;
			int rows = speeds.get(0).length;
			// Each array is sorted, so its last entry is its top speed.
			double maxKnots = 0;
			for (int[] sp : speeds)
				maxKnots = Math.max(maxKnots, Util.speedInKnots(sp[rows - 1]));
			if (maxKnots <= 0)
				return;
			int bottom = getHeight() - 1;
			double xScale = (getWidth() - 1.0) / (rows - 1);
			double yScale = (getHeight() - 15.0) / maxKnots;	// room for the top label

			// A line every 5 knots
			g.setColor(Color.LIGHT_GRAY);
			for (int kn = 5; kn < maxKnots; kn += 5)
			{
				int y = (int) Math.round(bottom - kn * yScale);
				g.drawLine(0, y, getWidth(), y);
				g.drawString(kn + " kn", 2, y - 2);
			}

			for (int ds = 0; ds < speeds.size(); ds++)
			{
				int[] sp = speeds.get(ds);
				// The -1 entries of missing records sort to the front.
				int first = 0;
				while (first < rows && sp[first] < 0)
					first++;
				int n = rows - first;
				int[] xs = new int[n];
				int[] ys = new int[n];
				for (int i = 0; i < n; i++)
				{
					xs[i] = (int) Math.round((first + i) * xScale);
					ys[i] = (int) Math.round(bottom - Util.speedInKnots(sp[first + i]) * yScale);
				}
				g.setColor(SpeedPanel.colors[ds % SpeedPanel.colors.length]);
				g.drawPolyline(xs, ys, n);
			}
		}
	}
}
