/*
 * Menu action that loads the main frame's current aligned speeds into the shared polar plot window
 * and shows it.
 */
package org.quatabex.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.quatabex.gui.MainFrame;
import org.quatabex.gui.PolarPlot;

/** Action that shows the polar plot of the current data. */

public class PolarPlotAction extends AbstractAction {
  private static PolarPlotAction action = new PolarPlotAction("Polar plot");

  private PolarPlotAction(String name) {
    super(name);
  }

  public static PolarPlotAction getAction() {
    return action;
  }

  public void actionPerformed(ActionEvent actionEvent) {
    // The data are set on every invocation, so the plot shows whatever files were opened last.
    PolarPlot.getPolarPlot().setData(MainFrame.getMainFrame().getAlignedSpeeds());
    PolarPlot.getPolarPlot().setVisible(true);
  }




}
