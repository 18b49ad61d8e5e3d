package org.quatabex.gui;

import java.util.function.Function;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

/**
 * Manages a JSlider and a list of labels that goes with it.
 * 
 *
 */
public class LinearSlider extends ZoomScale
{
	/**
	 * Kept as ints for the JSlider bounds, since calcScaleFactors works on doubles.
	 */
	private int minScaleInt, maxScaleInt;
	private String labelText, valueLabelText;
	private JLabel valueLabel;
	private JPanel sliderPanel;
	private Function<Integer, String> getLabelTrailerTextFn = null;
	private boolean createSliderPanel = true;
	
	/**
	 * A slider for values between minScale and maxScale, with a label and a value display
	 * @param minScale Minimum value of the slider range
	 * @param maxScale Maximum value of the slider range
	 * @param labelText Label text to display to the left
	 * @param valueLabelText Trailer text to display beyond the value
	 */
	public LinearSlider(int minScale, int maxScale, String labelText, String valueLabelText)
	{
		super(minScale, maxScale);
		this.minScaleInt = minScale;
		this.maxScaleInt = maxScale;
		this.labelText = labelText;
		// A null trailer becomes empty so the label never ends in "null". For example, 45 would
		// otherwise show as "45null".
		this.valueLabelText = valueLabelText == null ? "" : valueLabelText;
		this.createSliderPanel = true;
	}
	
	/**
	 * A simple slider with no label or value display.
	 * @param minScale  Minimum value of the slider range
	 * @param maxScale	 Maximum value of the slider range
	 * @param createSliderPanel true to add a panel with label, etc. false to just return slider.
	 */
	public LinearSlider(int minScale, int maxScale, boolean createSliderPanel)
	{
		super(minScale, maxScale);
		this.minScaleInt = minScale;
		this.maxScaleInt = maxScale;
		this.labelText = "";
		this.valueLabelText = "";
		this.createSliderPanel = createSliderPanel;
	}

	@Override
	public void calcScaleFactors(double minScale, double maxScale)
	{
		// One entry per integer step, with both ends included. For example, min 0 and max 360
		// gives 361 entries.
		numScales = (int)Math.round(maxScale - minScale + 1);
		scaleFactors = new double[numScales];
		scaleFactors[0] = minScale;
		for (int i=1; i<numScales; i++)
			scaleFactors[i] = minScale + i;	
	}
	
	void makeSlider()
	{
		// When false, sliderPanel stays null, so getSliderPanel calls makeSlider again on every
		// call and returns null.
		if (createSliderPanel)
		{
			sliderPanel = new JPanel();
			sliderPanel.setLayout(new BoxLayout(sliderPanel, BoxLayout.X_AXIS));
			slider = new JSlider(JSlider.HORIZONTAL, minScaleInt, maxScaleInt, minScaleInt + getCurrentIdx());
			slider.setBounds(2, 2, 360, 30);
            slider.setUI(new SimpleSliderUI(slider));
            slider.setOpaque(false);
            slider.setMajorTickSpacing(90);
            slider.setMinorTickSpacing(10);
            slider.setPaintTicks(true);
            slider.setPaintLabels(true);
            // Keeps the value label in step while the slider is dragged.
            slider.addChangeListener(this::handleSliderChange);
			sliderPanel.add(Box.createHorizontalGlue());
			sliderPanel.add(new JLabel(labelText));
			sliderPanel.add(slider);
			// The trailer function is not applied to this first text, only from the first change
			// on.
			valueLabel = new JLabel(slider.getValue() + valueLabelText);
			sliderPanel.add(valueLabel);
			sliderPanel.add(Box.createHorizontalGlue());
		}
		else super.makeSlider();
	}
	
	private void handleSliderChange(ChangeEvent e)
	{
		JSlider source = (JSlider)e.getSource();
        int sliderValue = source.getValue();
        setValueLabelText(sliderValue);
	}
	
	/**
	 * Set the displayed value to the desired new value, which will be formatted appropriately.
	 * @param sliderValue
	 */
	void setValueLabelText(int sliderValue)
	{
		// valueLabel exists only when the panel was built; otherwise this does nothing.
		if (valueLabel != null)
			valueLabel.setText(sliderValue + valueLabelText 
					+ (getLabelTrailerTextFn == null ? "" : " (" + getLabelTrailerTextFn.apply(sliderValue) + ")"));
	}

	/**
	 * Get the panel containing the label, the slider, and a value text
	 * label, if it has been created.
	 * @return
	 */
	public JPanel getSliderPanel() {
		if (sliderPanel == null)
			makeSlider();
		return sliderPanel;
	}

	void setSliderValueWithoutChangeEvent(int value)
	{
		this.currentIdx = value;
		setSliderValueWithoutChangeEvent();
		// The label is refreshed by hand because this path avoids a change event, so
		// handleSliderChange will not run.
		setValueLabelText(slider.getValue());
	}
	
	/**
	 * We have to update the value label manually if it depends on an external value.
	 * Note that the external changes may not have actually taken place yet, but our
	 * display still needs to be updated.
	 * @param getLabelTrailerText Function to return the correct value, based on the
	 * current (requested) slider value.
	 */
	public void setLabelTrailerFunction(Function<Integer, String> getLabelTrailerText)
	{
		// Passing null removes the bracketed suffix from later label updates.
		getLabelTrailerTextFn = getLabelTrailerText;
	}
}
