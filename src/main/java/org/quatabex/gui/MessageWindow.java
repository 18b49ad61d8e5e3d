package org.quatabex.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.quatabex.data.Settings;
import org.quatabex.data.Util;

/**
 * Scrolling window for displaying status information at run time, rather than
 * in a processing phase oriented manner.
 * It is a singleton class, so there will always be only one instance.  Other classes
 * or menu items can choose to turn it on and off, write messages to it, or close it.
 *
 */
public class MessageWindow
{
	private static final String	MSG_WINDOW_WIDTH = "MsgWindowWidth";
	private static final String MSG_WINDOW_HEIGHT = "MsgWindowHeight";
	private static final String MSG_WINDOW_X = "MsgWindowX";
	private static final String MSG_WINDOW_Y = "MsgWindowY";

	MessagePanel messagePanel;
	private JFrame frame;
	
	/**
	 * Created lazily on first use; after that every caller shares this one window.
	 */
	private static MessageWindow messageWindow;
	
	public static MessageWindow getMessageWindow()
	{
		if (messageWindow == null)
			messageWindow = new MessageWindow();
		return messageWindow;
	}

	public void setVisible(boolean b)
	{
		frame.setVisible(b);
	}
	private MessageWindow()
	{
		try
		{
			// Waits for the event thread, so frame and messagePanel are set by the time the
			// constructor returns.
			Util.runInEventThreadAndWait(() -> 
			{
				frame = new JFrame("Messages");
				// Closing is handled by CloseListener, which hides the frame instead of disposing
				// it. The singleton stays usable and keeps its text.
				frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
				CloseListener closeListener = new CloseListener();
				frame.addWindowListener(closeListener);

				messagePanel = new MessagePanel();
				frame.add(messagePanel);
				frame.pack();
				// Called after pack so the saved size replaces the packed size.
				setSizeAndLocation(frame);
				frame.setVisible(true);
				Menus menuBar = new Menus();
				frame.setJMenuBar(menuBar);
			});
		} catch (InterruptedException | InvocationTargetException e)
		{
			e.printStackTrace();
		}

	}
	
	public boolean isShowing()
	{
		return frame.isShowing();
	}

	private void setSizeAndLocation(JFrame frame)
	{
		Preferences prefs = Settings.getPrefs();
        // Defaults are 600x300 at 400,100 when nothing has been saved.
        int w = prefs.getInt(MSG_WINDOW_WIDTH, 600);
        int h = prefs.getInt(MSG_WINDOW_HEIGHT, 300);
		frame.setSize(new Dimension(w,h));
        // Get the location where the window should appear
        int x = prefs.getInt(MSG_WINDOW_X, 400);
        int y = prefs.getInt(MSG_WINDOW_Y, 100);
        frame.setLocation(x,y);
	}
	private void saveSizeAndLocation()
	{
		Preferences prefs = Settings.getPrefs();
        prefs.putInt(MSG_WINDOW_WIDTH, frame.getWidth());
        prefs.putInt(MSG_WINDOW_HEIGHT, frame.getHeight());
        prefs.putInt(MSG_WINDOW_X, frame.getX());
        prefs.putInt(MSG_WINDOW_Y, frame.getY());
	}

	/**
	 * When we close the window by the user clicking the 'x', we want to save the location
	 * and size and hide the window rather than dispose of it.
	 *
	 */
	private class CloseListener extends WindowAdapter
	{
		@Override
	    public void windowClosing(WindowEvent e)
		{
			// Size and position are saved only when the user closes the window, not when
			// setVisible(false) is called.
			saveSizeAndLocation();
			frame.setVisible(false);
		}
	}

	/**
	 * Write a message to the message window.  The window is scrolled down to show that msg at
	 * the bottom (but many prior messages are stored as well).
	 * @param msg
	 */
	public void println(String msg)
	{
		messagePanel.textArea.append(msg + "\n");
		// Moving the caret to the end scrolls to the newest line.
		messagePanel.textArea.setCaretPosition(messagePanel.textArea.getDocument().getLength());
	}
	private class MessagePanel extends JPanel
	{
		protected JTextArea textArea;

		private MessagePanel() {
			super(new GridBagLayout());
			textArea = new JTextArea(10, 40);
			textArea.setEditable(false);

			JScrollPane scrollPane = new JScrollPane(textArea);
			GridBagConstraints c = new GridBagConstraints();
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1.0;
			c.weighty = 1.0;
			add(scrollPane, c);
		}
	}
}
