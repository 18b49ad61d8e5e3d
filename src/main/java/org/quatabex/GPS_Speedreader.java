/*
 * Starts the Swing application. The constructor installs an event queue that catches exceptions
 * thrown during event dispatch and initializes the settings of several components. It then creates
 * the main and message windows and either opens the files named on the command line or queues a
 * startup action on the event thread. Static helpers send text to the message window and status
 * bar and show error, warning and info dialogs. handleException shows permission errors as plain
 * dialogs and may exit, while it prints other throwables and shows them. main or startTestGui sets
 * the static startupAction before the constructor runs.
 */
package org.quatabex;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.quatabex.data.SpeedFilters;
import org.quatabex.data.Util;
import org.quatabex.gui.MainFrame;
import org.quatabex.gui.MessageWindow;
import org.quatabex.gui.TracksPanel;
import org.quatabex.gui.actions.ExportKMLAction;
import org.quatabex.gui.actions.OpenAction;
import org.quatabex.gui.colors.ColorScheme;
import org.quatabex.io.GpsFileReader;
import org.quatabex.util.MacApplicationUtils;

public class GPS_Speedreader {
	public static final String APPNAME = "GPS Speedreader";
	public static final String SHORT_VERSION = "2.2.3";
	public static final String VERSION = SHORT_VERSION + " Mar 19, 2024";

	private static MessageWindow messageWindow;
	/**
	 * Set before construction; null, as in the test GUI, means nothing runs at startup when no
	 * files are given.
	 */
	private static AbstractAction startupAction;

	static {
		// Set system properties here, to be early
		System.setProperty("apple.laf.useScreenMenuBar", "true"); // Mac Menu
																	// bar
		if (!Util.isMacOS() && !Util.isWindows())
			System.setProperty("sun.java2d.opengl", "true"); // OpenGL
	}

	public static void main(String args[]) {
		startupAction = OpenAction.getAction(); // Default is to open a file
		new GPS_Speedreader(args);
	}

	public static void startTestGui() {
		startupAction = null;
		new GPS_Speedreader(null);
	}

	private GPS_Speedreader(String[] args) {
		// Pushed first, so exceptions from every later event dispatch reach
		// ExceptionWatchEventQueue instead of escaping dispatchEvent.
		Toolkit.getDefaultToolkit().getSystemEventQueue()
				.push(new ExceptionWatchEventQueue());

		initializePreferenceDialogs();

		MainFrame mainFrame = MainFrame.getMainFrame();
		messageWindow = MessageWindow.getMessageWindow();
		SwingUtilities.invokeLater(() -> {
			MainFrame.getMainFrame().toFront();
		});

		if (Util.isMacOS())
			MacApplicationUtils.installMacEventHandlers(mainFrame);

		// Only when smoothing is on; the filter width is 2*smoothDx+1, so smoothDx 2 gives a
		// 5-point filter. invokeAndWait blocks until the dialog is dismissed, and an interruption
		// or a failure inside the dialog is ignored.
		if (GpsFileReader.smoothDx > 0) {
			try {
				SwingUtilities.invokeAndWait(() -> {
					String title = "Smoothing Speeds";
					String message = "Speeds are being smoothing using \na "
							+ (GpsFileReader.smoothDx * 2 + 1) + "-point average filter";
					JOptionPane.showMessageDialog(MainFrame.getMainFrame(), message, title, JOptionPane.INFORMATION_MESSAGE);
				});
			} catch (InterruptedException | InvocationTargetException e) {
			}
		}

		ArrayList<File> filesToOpen = new ArrayList<File>();
		if (args != null) {
			int i = 0;
			for (String arg : args) {
				try {
					File file = new File(arg);
					// Missing paths and directories are skipped with no message; only an exception
					// thrown while building or checking the File is reported.
					if (file.exists() && file.isFile())
						filesToOpen.add(file);
				} catch (Exception e) {
					message("Command line argument not a valid file: '" + arg + "' " + e.getMessage());
				}
			}
		}
		// Files found on the command line are opened directly and the startup action is skipped;
		// otherwise the action is queued on the event thread.
		if (filesToOpen.size() > 0) {
			MainFrame.getMainFrame().handleOpenFiles(filesToOpen);
		} else {
			SwingUtilities.invokeLater(this::doStartupAction);
		}
	}

	private void doStartupAction() {
		// Skipped when a file was dropped at startup, so the default action doesn't run on top of
		// it; actionPerformed receives a null event.
		if (!MainFrame.getMainFrame().handlingDroppedFileAtStart() && startupAction != null)
			startupAction.actionPerformed(null);
	}

	private void initializePreferenceDialogs() {

		MainFrame.initializeSettings();
		TracksPanel.initializeSettings();
		OpenAction.initializeSettings();
		Util.initializeSettings();
		SpeedFilters.initializeSettings();
		ExportKMLAction.initializeSettings();
		ColorScheme.initializeSettings();

	}

	/**
	 * Text is dropped when no message window exists yet.
	 */
	public static void message(String s) {
		if (messageWindow != null)
			messageWindow.println(s);
	}

	public static void statusMessage(String s) {
		MainFrame.getMainFrame().statusMsg(s);
		if (messageWindow != null)
			messageWindow.println(s);
	}

	public static void handleException(Throwable e) {
		// Check if this is a permission error
		if (e instanceof PermissionExpection || e.getCause() instanceof PermissionExpection) {
			PermissionExpection pe = (PermissionExpection) ((e instanceof PermissionExpection) ? e : e.getCause());
			showErrorDialog("Error", pe.getMessage());
			// The modal dialog has already been closed when status 66 ends the process.
			if (pe.isFatal())
				System.exit(66); // fatal error
		} else {
			// The trace goes to both standard error and standard output.
			e.printStackTrace(); // do logging
			e.printStackTrace(System.out);
			showErrorDialog("Error", "The following exception occurred:\n" + e);
		}
	}

	public static void showErrorDialog(String title, String message) {
		JOptionPane.showMessageDialog(MainFrame.getMainFrame(), message, title, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * The static cnt counts instances made with the one-argument constructor and is shared by all
	 * instances, so once more than two exist, every instance reports fatal.
	 */
	public static class PermissionExpection extends RuntimeException {
		private boolean fatal = false;
		private static int cnt = 0;

		public PermissionExpection(String msg) {
			super(msg);
			cnt++;
		}

		public PermissionExpection(String msg, boolean fatal) {
			super(msg);
			this.fatal = fatal;
		}

		public boolean isFatal() {
			return fatal || cnt > 2;
		}

		/**
		 * Skips capturing the stack; with the empty printStackTrace overrides below, these
		 * exceptions print no trace.
		 */
		public Throwable fillInStackTrace() {
			return this;
		}

		public void printStackTrace() {
		}

		public void printStackTrace(PrintStream s) {
		}

	}

	public static class ExceptionWatchEventQueue extends EventQueue {
		@Override
		protected void dispatchEvent(AWTEvent event) {
			try {
				super.dispatchEvent(event);
			} catch (Throwable th) {
				// Permission exceptions are swallowed with no output; others are written to
				// standard output and the event is dropped, and the dispatch thread keeps running.
				if (th instanceof PermissionExpection || th.getCause() instanceof PermissionExpection)
					return; // suppressed
				String msg = "Exception in event thread: " + th;
				System.out.println(msg);
				th.printStackTrace(System.out);
			}
		}
	}

	/**
	 * Returns the index of the chosen button in buttons, or JOptionPane.CLOSED_OPTION (-1) if the
	 * dialog is closed; defaultButton must be a valid index into buttons.
	 */
	public static int showWarningDialog(String title, String msg, String[] buttons, int defaultButton) {
		return JOptionPane.showOptionDialog(MainFrame.getMainFrame(), msg, title,
		    JOptionPane.OK_CANCEL_OPTION,
		    JOptionPane.QUESTION_MESSAGE,
		    null,     //do not use a custom Icon
		    buttons,  //the titles of buttons
		    buttons[defaultButton]); //default button title

	}

	public static void showInfoDialog(String title, String msg) {
		JOptionPane.showMessageDialog(MainFrame.getMainFrame(), msg, title, JOptionPane.INFORMATION_MESSAGE, null);

	}

}
