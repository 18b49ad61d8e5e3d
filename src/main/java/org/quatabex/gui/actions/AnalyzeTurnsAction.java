/*
 * Offers one shared action, labelled "Turn analysis", that opens the turn analysis window when it
 * is triggered.
 */
package org.quatabex.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.quatabex.gui.TurnAnalysisPanel;

public class AnalyzeTurnsAction extends AbstractAction {
	
	private static AnalyzeTurnsAction	action = 
			new AnalyzeTurnsAction("Turn analysis");
	
	/**
	 * Private, so the instance built at class load and returned by getAction is the only one.
	 */
	private AnalyzeTurnsAction(String name) {
		super(name);
	}
	
	public static AnalyzeTurnsAction getAction() {
		return action;
	}
	
	@Override
	public void actionPerformed(ActionEvent actionEvent) {
		TurnAnalysisPanel.openTurnAnalysisWindow();
	}

}
