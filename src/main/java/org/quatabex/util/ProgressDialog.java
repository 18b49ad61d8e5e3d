/*
 * Shows a modeless dialog with a progress bar and an optional Cancel button. setValue,
 * incrementValue or setPercentComplete record progress in currentValue, and it reaches the bar
 * only when updateProgress is called. Cancel sets a flag that the running task polls through
 * isProcessCanceled; nothing here closes the dialog, which stays open until terminate disposes it.
 * setIndeterminate has to come before initialize, which builds the bar, and setMaximum after it.
 */
package org.quatabex.util;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * A modeless dialog with a progress bar, similar to the standard ProgressMonitor class.
 *
 * The typical use model is:
 * 
 * 1. construct it
 * 2. initialize, specifying whether to show the Cancel button
 * 3. set the maximum (starting level is 0)
 * 4. set or increment the value, and call updateProgress to show it
 * 5. check isProcessCanceled
 * 6. at end, terminate
 */
public class ProgressDialog extends JDialog
{
	private int maximum = 100;
	/**
	 * These fields are volatile, so a value written by one thread is seen by the next read on
	 * another.
	 */
	private volatile int currentValue = 0;
	/**
	 * The value last pushed to the bar, so updateProgress can skip the bar when nothing changed.
	 */
	private volatile int lastValue = 0;
	private String dialogTitle = "Progress Dialog";
	private JProgressBar progressBar;
	private volatile boolean processCanceled = false;
	private boolean indeterminate;
	private Window parent;
	
	public ProgressDialog(Window parent, String title)
	{
		super( parent, title, Dialog.ModalityType.MODELESS );
		this.parent = parent;
		setMinimumSize( new Dimension( 200, 50 ) );
		// The window close box does nothing; only terminate closes the dialog.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialogTitle = title;
	}
	public void initialize( boolean showCancelButton )
	{
		boolean hasTextArea = false;
		initialize( showCancelButton, hasTextArea );
	}
	public void initialize( boolean showCancelButton, boolean hasTextArea )
	{
		this.createDialog(showCancelButton, hasTextArea);
		setTitle( dialogTitle );
        setResizable(hasTextArea);
        pack();
        setLocationRelativeTo( parent );
        // Shows the dialog through the override below, which also brings it to the front.
        show();
	}
	private JDialog createDialog(boolean showCancel, boolean hasTextArea)
	{
		JDialog result = this;
		JPanel phasePanel = new JPanel();
		phasePanel.setLayout( new GridBagLayout() );
		JLabel phaseLabel = new JLabel("Completed:");
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = 0;
		// Without a Cancel button the bar gets a 20-pixel bottom margin. With one, the bar's
		// bottom margin is 0 and the button's own 15-pixel top and bottom margins pad the row.
		if( showCancel )
		{
			gbc.insets = new Insets(20, 10, 0, 10);
		} else
		{
			gbc.insets = new Insets(20, 10, 20, 10);
		}
		progressBar = new JProgressBar();
		progressBar.setIndeterminate(indeterminate);
		Dimension size = progressBar.getPreferredSize();
		progressBar.setValue(0);
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		phasePanel.add(progressBar, gbc);
		if( showCancel )
		{
			gbc.weightx = 0.0;
			gbc.fill = GridBagConstraints.NONE;
			gbc.anchor = GridBagConstraints.NORTHEAST;
			// gridwidth 0 is REMAINDER, so the button ends row 0 to the right of the bar.
			gbc.gridwidth = 0;
			gbc.insets = new Insets(15, 10, 15, 10);
			JButton cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(new CancelListener());
			phasePanel.add(cancelButton, gbc);
		}
		result.getContentPane().add( phasePanel );
		result.pack();
		return( result );
		}

	public void setMaximum( int newMax )
	{
		maximum = newMax;
		// Needs progressBar, so this must follow initialize; the default of 100 matches
		// JProgressBar's own maximum.
		progressBar.setMaximum(maximum);
	}
	public void updateProgress()
	{
		// Skips the Swing call when the value has not moved since the last update.
		if( currentValue == lastValue )
			return;
		lastValue = currentValue;
		progressBar.setValue(currentValue);
	}
	public void updateProgress( String msg )
	{
		if( currentValue == lastValue )
			return;
		lastValue = currentValue;
		progressBar.setValue(currentValue);
	}
	/** 
	 * sets the value of the progress
	 */
	public void setValue( int newValue )
	{
		currentValue = newValue;
	}
	public void incrementValue()
	{
		incrementValue( 1 );
	}
	public void setIndeterminate( boolean value )
	{
		indeterminate = value;		
	}

	/** adds to the value of the progress
	 */
	public void incrementValue( int toAdd )
	{
		currentValue += toAdd;
	}
	/**
	 * Sets the same value as setValue. It reads as a percentage only while maximum is 100: a value
	 * of 40 shows 40% by default, but only 8% after setMaximum(500).
	 */
	public void setPercentComplete(int newValue)
	{
		currentValue = newValue;
	}
	public void terminate()
	{
		dispose();
	}

	public boolean isProcessCanceled()
	{
		return processCanceled;
	}

	/**
	 * Has the same effect as pressing Cancel.
	 */
	public void cancel()
	{
		processCanceled = true;			
	}
	@Override
	public void show()
	{
		super.show(); // will cause a window activation
		// Raises and focuses the dialog after it is shown.
		toFront();
		requestFocus();
	}
	class CancelListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent ae)
		{
			processCanceled = true;
		}
	}
	public void setProgressMessage(String text)
	{
	}

}
