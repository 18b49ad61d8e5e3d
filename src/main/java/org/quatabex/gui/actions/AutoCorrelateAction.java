/*
 * Holds one shared action labelled "Show autocorrelation", created when the class loads and
 * returned by getAction for use in menus.
 */
package org.quatabex.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class AutoCorrelateAction extends AbstractAction {
	
	private static AutoCorrelateAction	action = 
			new AutoCorrelateAction("Show autocorrelation");
	
	public AutoCorrelateAction(String name) {
		super(name);
	}
	
	public static AutoCorrelateAction getAction() {
		return action;
	}
	
	@Override
	public void actionPerformed(ActionEvent actionEvent) {
		System.out.println("TODO");
	}

}
