package org.quatabex.gui;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * When a subwindow is shown, it does not always come to the front.
 * This timer repeatedly sends the main window to the back a few times
 * while the subwindow is showing, so that the subwindow ends up in front.
 */
public class ToFrontTimer {

    private Window window;
    private int timesDone = 0;
    private Timer timer;

    /**
     * First tick after 80 ms, then every delay. With the defaults the fourth and last tick comes
     * at 80 + 3 × 350 = 1130 ms.
     */
    private static final int INITIAL_DELAY = 80;
    private static final int DEFAULT_DELAY = 350;
    private static final int MAX_TIMES = 4;

    /**
     * Starts a timer that does toBack() on the main window a few times
     * while the subwindow is showing.
     * @param window a subwindow which should come to the front
     */
    public ToFrontTimer(Window window) {
        this(window, DEFAULT_DELAY);
    }

    /**
     * Similar to one argument constructor, but with a given delay between repeats.
     * The timer will do at most MAX_TIMES toBack() calls.
     * @param window a subwindow which should come to the front
     * @param delay milliseconds between repeats
     */
    public ToFrontTimer(Window window, int delay) {
        this.window = window;
        timer = new Timer(delay,  null);
        timer.setInitialDelay(INITIAL_DELAY);
        timer.setRepeats(true);
        timer.addActionListener(new RefocusTask());
        timer.start();
    }

    public void terminate() {
        timer.stop();
        // Clearing the window makes any later tick a no-op. This may be called early to stop
        // before MAX_TIMES ticks.
        window = null;
    }

    /**
     * Sends the main frame to the back rather than raising the subwindow.
     */
    public void sendMainFrameToBack() {
        MainFrame mainFrame = MainFrame.getMainFrame();
        if (mainFrame != null) {
            mainFrame.toBack();
        }
    }

    private class RefocusTask implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            if (window != null && window.isShowing()) {
                sendMainFrameToBack();
            }
            // Ticks count even when the window is not showing, so the timer always stops after
            // MAX_TIMES ticks. Swing Timer ticks run on the event dispatch thread.
            ++timesDone;
            if (timesDone >= MAX_TIMES) {
                terminate();
            }
        }
    }
}
