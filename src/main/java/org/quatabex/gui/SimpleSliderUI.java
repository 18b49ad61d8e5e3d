package org.quatabex.gui;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * A plain look for horizontal sliders that lie over a plot: a thin line as track and a
 * translucent thumb, with no background and no focus mark, so the plot stays visible around and
 * under them. Ticks and labels are painted by the base class. The slider itself must be set
 * non-opaque.
 */
public class SimpleSliderUI extends BasicSliderUI
{
	private static final Color TRACK_COLOR = Color.GRAY;
	private static final Color THUMB_FILL_COLOR = new Color(128, 128, 128, 100);
	private static final Color THUMB_LINE_COLOR = Color.DARK_GRAY;

	public SimpleSliderUI(JSlider slider)
	{
		super(slider);
	}

	@Override
	public void paintTrack(Graphics g)
	{
		int y = trackRect.y + trackRect.height / 2;
		g.setColor(TRACK_COLOR);
		g.drawLine(trackRect.x, y, trackRect.x + trackRect.width - 1, y);
	}

	@Override
	public void paintThumb(Graphics g)
	{
		g.setColor(THUMB_FILL_COLOR);
		g.fillRoundRect(thumbRect.x, thumbRect.y, thumbRect.width - 1, thumbRect.height - 1, 6, 6);
		g.setColor(THUMB_LINE_COLOR);
		g.drawRoundRect(thumbRect.x, thumbRect.y, thumbRect.width - 1, thumbRect.height - 1, 6, 6);
	}

	@Override
	public void paintFocus(Graphics g)
	{
		// No focus rectangle over the plot.
	}
}
