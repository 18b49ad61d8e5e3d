package org.quatabex.gui;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * A modal dialog that presents Ok and Cancel buttons.  A subclass extends this and places a details
 * panel between the two buttons, which has a set of entry widgets for specifying the details.
 * (Note that this structure requires that the class of the details panel be created and used
 * within the subclass.)  The subclass must override abstract methods to define the details panel,
 * and to remember the choices that the user made if OK is chosen.
 *
 */
public abstract class OkCancelDialog extends JDialog
{
	/**
	 * Starts true, so closing the dialog any way other than OK counts as a cancel.
	 */
	private boolean wasCanceled = true;
	
	OkCancelDialog(String title)
	{
		// Modal. The details panel is built here, inside the superclass constructor, before the
		// subclass's field initialisers have run.
		super(MainFrame.getMainFrame(), title, true);
		setupDialog(MainFrame.getMainFrame());
	}
	OkCancelDialog()
	{
		// Builds no content. The dialog stays empty unless setupDialog is called later.
		super(MainFrame.getMainFrame(), true);
	}

	void setupDialog(Window parent)
	{
		Container cont = getContentPane();
		cont.setLayout(new GridBagLayout());
		GridBagConstraints gbc = getDefaultConstraints();
			JPanel panel = new JPanel();
				// Populate the panel with the details, specific to this dialog
				panel.setLayout(new GridBagLayout());
				cont.add(panel, gbc);
				setupDetailsPanel(panel);
			// Set up the ok/cancel buttons
		addButtonPanel(cont);
		
		// Packed before centring so the centring uses the final size.
		pack();
		setResizable(false);
		GuiUtils.centerOnWindow(this, parent);		
	}
	
	/**
	 * A subclass must override this method with whatever operations it needs to set up the entry portion of the
	 * dialog.  If ok is selected, the subclass should set a variable that represents the selection made,
	 * based upon the state of the structures created in this method.  The variable must be accessible to calling
	 * classes, instead of having this class keep a reference to all the subclass widgets.
	 * @param panel
	 */
	abstract void setupDetailsPanel(JPanel panel);

	
	void addButtonPanel(Container cont)
	{
		OkAction okAction = new OkAction();
		CancelAction cancelAction = new CancelAction();
		ButtonPanel buttonPanel = new ButtonPanel(getRootPane(), okAction, cancelAction);
		buttonPanel.addToPanel(cont);
	}
	
	public boolean wasCanceled()
	{
		return wasCanceled;
	}
	
	protected GridBagConstraints getDefaultConstraints()
	{
		Insets insets = new Insets(2, 2, 2, 2);
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.insets = insets;
		gbc.gridx = 0;
		gbc.gridy = GridBagConstraints.RELATIVE;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.NORTHWEST;

		return gbc;
		
	}
	
	abstract void rememberSelections();
	
	class OkAction extends AbstractAction
	{		
		public void actionPerformed (ActionEvent ae)
		{
			wasCanceled = false;
			// Selections are copied while the widgets still exist, before dispose.
			rememberSelections();
			dispose();
		}
	}
	
	class CancelAction extends AbstractAction
	  {
	  	CancelAction()
		{  		
	  		String cancelButtonLabel = "Cancel";
			// Binding Escape in the root pane's focused-window map cancels from whichever widget
			// has focus.
			getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
			.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), cancelButtonLabel);
			getRootPane().getActionMap().put(cancelButtonLabel, this);		
		}
	  
	  	public void actionPerformed (ActionEvent ae)
		{
			wasCanceled = true;
			dispose();
		}
	}
}
