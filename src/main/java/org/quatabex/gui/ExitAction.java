/*
 * A shared "Exit" action, reached through getAction, that ends the whole JVM with status 0
 * whenever it is performed.
 */
package org.quatabex.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

@SuppressWarnings("serial")
public class ExitAction extends AbstractAction {
	private static ExitAction action = new ExitAction("Exit");
	boolean canceledReading = false;
	
	public ExitAction(String name) {
		super(name);
	}
	
	public static ExitAction getAction() {
		return action;
	}
	
	public void actionPerformed(ActionEvent e) {
		System.exit(0);
	}
}
