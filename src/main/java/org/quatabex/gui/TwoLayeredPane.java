package org.quatabex.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.OverlayLayout;

/**
 * A JLayeredPane with the bottom layer in position 0 and the overlay in position 1.
 * However, the position for adding an overlay is JLayeredPane.PALETTE_LAYER!
 *
 * Each component added to the bottom layer should be set to alignmentX = 0 and alignmentY = 0
 * 
 */
public class TwoLayeredPane extends JLayeredPane {

    /**
     * The overlay sits in PALETTE_LAYER, above the default layer. Both layers are stacked by
     * OverlayLayout.
     */
    JPanel overlayPanel = new JPanel();

    public TwoLayeredPane() {
        setLayout(new OverlayLayout(this));
        setBorder(null);
        overlayPanel = new JPanel();
        overlayPanel.setOpaque(false);
        overlayPanel.setBorder(null);
        // With a null layout, components added as overlays must set their own bounds. The maximum
        // size and zero alignments pin the overlay to the top-left corner.
        overlayPanel.setLayout(null);
        overlayPanel.setMaximumSize(new Dimension(150, 30));
        overlayPanel.setAlignmentX(0);
        overlayPanel.setAlignmentY(0);
        add(overlayPanel, javax.swing.JLayeredPane.PALETTE_LAYER);
    }

    /**
     * adds the conponent to the default layer
     * and resets the alignmentX and alignmentY
     * @param comp the component to add
     * @return the added component
     */
    public Component add(JComponent comp) {
        comp.setAlignmentX(0);
        comp.setAlignmentY(0);
        return super.add(comp);
    }

    public void addOverlayComponent(JComponent component) {
        overlayPanel.add(component);
    }

    @Override
    public void setLayout(LayoutManager mgr) {
        // do not allow setting some other layout which would freak out the overlay!
        if ((mgr != null) && !(mgr instanceof OverlayLayout)) {
            throw new RuntimeException("TwoLayeredPane.setLayout is not allowed since it looses the OverlayLayout!");
        }
        super.setLayout(mgr);
    }
}
