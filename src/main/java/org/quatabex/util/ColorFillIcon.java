package org.quatabex.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A fixed-size rectangle filled with one colour, for use as the colour swatch of a button.
 */
public class ColorFillIcon implements Icon
{
	private static final int WIDTH = 40;
	private static final int HEIGHT = 16;
	private Color color;

	public ColorFillIcon(Color color)
	{
		this.color = color;
	}

	public Color getColor()
	{
		return color;
	}

	/**
	 * Takes effect when the component showing the icon is next painted.
	 */
	public void setColor(Color color)
	{
		this.color = color;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		g.setColor(color);
		g.fillRect(x, y, WIDTH, HEIGHT);
	}

	@Override
	public int getIconWidth()
	{
		return WIDTH;
	}

	@Override
	public int getIconHeight()
	{
		return HEIGHT;
	}
}
