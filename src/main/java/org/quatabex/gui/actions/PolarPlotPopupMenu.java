/*
 * Popup menu with six dot-size items and five transparency items. Each item calls a static setter
 * on PolarPlot, so the choice applies to the plot as a whole rather than to one menu instance.
 */
package org.quatabex.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;

import org.quatabex.gui.PolarPlot;

/** Popup menu for the polar plot: dot size and transparency */

public class PolarPlotPopupMenu extends JPopupMenu {

  public PolarPlotPopupMenu() {
    for (int ds=1; ds<=6; ds++) {
      add(new DotSizeAction(ds));
    }
    add(new Separator());
    // Alpha runs 250, 200, 150, 100, 50; the loop stops before reaching 0.
    for (int alpha=250; alpha>0; alpha-=50) {
      add(new AlphaAction(alpha));
    }
  }

  private static class DotSizeAction extends AbstractAction {
    private int dotsize;
    private DotSizeAction(int ds) {
      super("Dot size: " + ds);
      this.dotsize = ds;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      PolarPlot.setDotSize(dotsize);
    }

  }

  private static class AlphaAction extends AbstractAction {
    private int alpha;

    private AlphaAction(int alpha) {
      // The label turns alpha into a percentage: 250 gives 0%, 150 gives (100*4)/10 = 40%, and 50
      // gives 80%.
      super("Transparancy: " + (250-alpha)*4/10 + "%");
      this.alpha = alpha;
    }
    public void actionPerformed(ActionEvent e) {
      PolarPlot.setAlpha(alpha);
    }
  }

}
