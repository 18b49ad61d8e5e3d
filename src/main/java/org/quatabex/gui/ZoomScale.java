/*
 * Keeps 200 scale factors spaced by a constant ratio from a minimum to a maximum, with an index
 * that selects the current factor. The index changes by a signed step count, by snapping to the
 * nearest factor, or through an optional slider whose key handler moves the slider value.
 * setCurrentIdx keeps the slider in step without notifying its listeners, while key presses on the
 * slider do notify them.
 */
package org.quatabex.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.event.ChangeListener;

/**
 * defines a number of logarithmically scaled scale factors. There is a discrete
 * journey form the minScale to max scale for the possible scale factor. The
 * scale factor can be obtained, increased or decreased. There is also a Slider
 * which directly reflects the selected scale factor
 */
public class ZoomScale {

    int numScales = 200;
    private double minScale;
    private double maxScale;
    /**
     * Sized from numScales when the object is built, so numScales must not grow afterwards.
     */
    double[] scaleFactors = new double[numScales];
    int currentIdx = 0;
    JSlider slider;

    public ZoomScale(double minScale, double maxScale) {
        this.minScale = minScale;
        this.maxScale = maxScale;
        calcScaleFactors(minScale, maxScale);
    }

    public void calcScaleFactors(double minScale, double maxScale) {
        // Each factor is the previous one times (max/min)^(1/199), e.g. 0.1 to 10 gives a ratio of
        // about 1.0234; the cap at maxScale stops rounding from overshooting at the last steps.
        double changeFactor = Math.pow(maxScale / minScale, (1.0 / (numScales - 1.0)));
        scaleFactors[0] = minScale;
        for (int i = 1; i < numScales; i++) {
            scaleFactors[i] = Math.min(maxScale, scaleFactors[i - 1] * changeFactor);
        }
    }

    public JSlider getSlider() {
        if (slider == null) {
            makeSlider();
        }
        return slider;
    }

    public void addZoomKeyListenerTo(JComponent component) {
        if (component != null) {
            component.addKeyListener(new ZoomKeyHandler());
        }

    }

    void makeSlider() {
        int maxV = numScales - 1;
        slider = new JSlider(JSlider.HORIZONTAL, 0, maxV, getCurrentIdx());
        slider.setBounds(2, 2, 100, 30);
        slider.setUI(new SimpleSliderUI(slider));
        slider.setOpaque(false);
        // add key handler to slider
        slider.addKeyListener(new ZoomKeyHandler());
    }

    void setToClosestScaleFactor(double s) {
        double minDs = Integer.MAX_VALUE;
        // Scans from the top with a strict comparison, so on a tie the larger index wins.
        for (int i = numScales - 1; i >= 0; i--) {
            double ds = Math.abs(scaleFactors[i] - s);
            if (ds < minDs) {
                minDs = ds;
                setCurrentIdx(i);
            }
        }
    }

    /**
     * moves the scale factor up or down the scale list dependent on the sign of
     * the given value
     *
     * @param mouseWheelRotation the number of steps to move
     * @return the new scale factor
     */
    double changeScaleBy(int mouseWheelRotation) {
        // Steps are capped at 20 either way, and a positive count lowers the index: index 50 with
        // 3 gives 47, and with 30 the step is capped, giving 30; the result is clamped to 0..199.
        if (mouseWheelRotation > 0) {
            mouseWheelRotation = Math.min(mouseWheelRotation, numScales / 10);
        } else {
            mouseWheelRotation = -Math.min(-mouseWheelRotation, numScales / 10);
        }
        int newIdx = Math.max(0, getCurrentIdx() - mouseWheelRotation);
        setCurrentIdx(Math.min(newIdx, numScales - 1));

        return scaleFactors[getCurrentIdx()];
    }

    public int getCurrentIdx() {
        return currentIdx;
    }

    public void setCurrentIdx(int idx) {
        currentIdx = idx;
        // Updates the slider only when it exists and shows a different value.
        if ((slider != null) && (slider.getValue() != currentIdx)) {
            setSliderValueWithoutChangeEvent();
        }
    }

    /**
     * Detaches all change listeners around setValue so they are not notified of this change, then
     * attaches them again.
     */
    void setSliderValueWithoutChangeEvent() {
        ChangeListener[] changeListeners = slider.getChangeListeners();
        if ((changeListeners != null) && (changeListeners.length > 0)) {
            for (ChangeListener cl : changeListeners) {
                slider.removeChangeListener(cl);
            }
        }
        slider.setValue(currentIdx);
        if ((changeListeners != null) && (changeListeners.length > 0)) {
            for (ChangeListener cl : changeListeners) {
                slider.addChangeListener(cl);
            }
        }

    }

    public double getScaleFactor(int idx) {
        return scaleFactors[idx];
    }

    public void setMinScale(double newMinScale) {
        if (newMinScale != minScale) {
            // currentIdx is kept, so the factor at the current index changes with the new range.
            minScale = newMinScale;
            calcScaleFactors(minScale, maxScale);
        }
    }

    private class ZoomKeyHandler extends KeyAdapter {

        @Override
        public void keyPressed(KeyEvent e) {
            JSlider slider = getSlider();
            int keyCode = e.getKeyCode();
            // One step per key, ten with Alt, Meta or Control held; JSlider clamps the value to
            // its range and, unlike setCurrentIdx, notifies its listeners.
            int dScale = 1;
            if (e.isAltDown() || e.isMetaDown() || e.isControlDown()) {
                dScale *= 10;
            }
            switch (keyCode) {
                case (KeyEvent.VK_LEFT):
                case (KeyEvent.VK_DOWN):
                case (KeyEvent.VK_MINUS):
                case (KeyEvent.VK_SUBTRACT):
                case (KeyEvent.VK_UNDERSCORE):
                    slider.setValue(slider.getValue() - dScale);

                    break;
                case (KeyEvent.VK_UP):
                case (KeyEvent.VK_RIGHT):
                case (KeyEvent.VK_EQUALS):
                case (KeyEvent.VK_ADD):
                case (KeyEvent.VK_PLUS):
                    slider.setValue(slider.getValue() + dScale);

                    break;
                default:
                    break;
            }

        }
    }

}
