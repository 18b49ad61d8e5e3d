/*
 * Builds a one-row panel with OK and Cancel buttons, each wired to the listener passed in, and
 * makes OK the root pane's default button. Cancel takes grid column 0 and OK column 1, so OK is
 * drawn to the right of Cancel; both are anchored east. Each button's preferred size is raised to
 * at least 75 by 25 pixels. addToPanel then puts the whole panel into a GridBagLayout container,
 * right-aligned, on a row after what was added before.
 */
package org.quatabex.gui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRootPane;

/**
 *  A panel containing "OK" and "Cancel" buttons, with actions.
 */

public class ButtonPanel extends JPanel {
	private JButton okButton;
	private JButton cancelButton;
	
	
	/**
	 * Create the panel with two buttons.
	 */
	public ButtonPanel( JRootPane rp, ActionListener okActionListener, ActionListener cancelActionListener ) {
		this.setLayout(new GridBagLayout());

		Dimension dim = new Dimension( 75, 25);
		
		okButton = new JButton("OK");
		// Enter pressed anywhere in that root pane then fires OK; rp must not be null.
		rp.setDefaultButton( okButton);
		okButton.addActionListener( okActionListener);

		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener( cancelActionListener);

		Insets buttonInsets = new Insets(2, 2, 2, 2);
		Insets okInsets = new Insets(2, 2, 2, 2);
		int cancelButtonPosition = 0; 
		int okButtonPosition = cancelButtonPosition + 1;
		// OK is the rightmost button, so this 20-pixel right inset keeps it away from the panel's
		// right edge.
		okInsets = new Insets(2, 2, 2, 20);


		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = getButtonAnchor();
		gbc.insets = okInsets;
		gbc.gridx = okButtonPosition;
		this.add( okButton, gbc);
		adjustButtonSize( okButton, dim);
		gbc.gridx = cancelButtonPosition;
		gbc.insets = buttonInsets;
		this.add( cancelButton, gbc);
		adjustButtonSize( cancelButton, dim);
	}

	public static int getButtonAnchor() {
		return GridBagConstraints.EAST;
	}

	private void adjustButtonSize(JButton button, Dimension minimumSize) {
		Dimension currentPreferred = button.getPreferredSize();
		// Sizes only grow: a button whose label already needs, say, 90 pixels keeps 90 rather than
		// dropping to 75.
		currentPreferred.width = Math.max(currentPreferred.width, minimumSize.width);
		currentPreferred.height = Math.max(currentPreferred.height, minimumSize.height);
		button.setPreferredSize( currentPreferred);
	}

	/**
	 * Add the panel with the buttons to the given container using the default position (at the bottom)
	 * @param cont
	 */
	public void addToPanel(Container cont) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		// RELATIVE places the panel on the row below the component added just before it, so this
		// call should come after the container's other contents.
		gbc.gridy = GridBagConstraints.RELATIVE;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.gridheight = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.EAST;
		
		cont.add( this, gbc);
	}
}
