/*
 * Builds a push button drawn as a translucent rounded rectangle painted by its icon, with the text
 * centered over it. updateUI resets border, margin and transparency and installs a fresh icon,
 * which takes its size from the button and margins at each paint.
 */
package org.quatabex.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;

public class TranslucentButton extends JButton {

    public TranslucentButton(final String title){
        super(title);
    }

    @Override
    public void updateUI(){
        // JButton's constructor calls updateUI, so these settings apply from construction and
        // again after each look-and-feel change.
        super.updateUI();

        setVerticalAlignment(CENTER);
        setVerticalTextPosition(CENTER);
        setHorizontalAlignment(CENTER);
        setHorizontalTextPosition(CENTER);
        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        setMargin(new Insets(2, 2, 2, 2));
        setContentAreaFilled(false);
        setFocusPainted(false);
        setOpaque(false);
        setForeground(Color.DARK_GRAY);
        setIcon(new TranslucentButtonIcon());
    }

    private class TranslucentButtonIcon implements Icon {
        private static final int R = 8;

        private int width;
        private int height;

        public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
            if( c instanceof AbstractButton ){
                AbstractButton b = (AbstractButton)c;
                Insets insets = b.getMargin();
                System.out.println("Button insets: " + insets + " x: " +x + " y: " + y);

                int w = c.getWidth();
                int h = c.getHeight();
                // These fields feed getIconWidth and getIconHeight; e.g. a 100x30 button with
                // 2-pixel margins reports 96x26 after painting.
                width = w - insets.left - insets.right;
                height = h - insets.top - insets.bottom;

                // Working on a copy and disposing it keeps the antialiasing hint and paint off the
                // caller's Graphics.
                Graphics2D g2 = (Graphics2D)g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);

                Shape area = new RoundRectangle2D.Float(x-insets.left,y-insets.top, w-1, h-1, R, R);
                Color color = new Color(1.0f, 1.0f, 1.0f, 0.6f);
                ButtonModel m = b.getModel();

                // Pressed is checked first, so a pressed button under the cursor shows dark, not
                // red.
                if (m.isPressed()) {
                    color = new Color(0.0f, 0.0f, 0.0f, 0.5f);
                } else if( m.isRollover()) {
                    color = new Color(1.0f, 0.0f, 0.0f, 0.3f);
                }
                g2.setPaint(color);
                g2.fill(area);
                g2.setPaint(Color.DARK_GRAY);
                g2.draw(area);
                g2.dispose();
            }
        }

        public int getIconWidth(){
            // Before the first paint width is zero, so a 12-pixel minimum is reported.
            return Math.max(width, 12);
        }

        public int getIconHeight(){
            return Math.max(height,12);
        }
    }

}
