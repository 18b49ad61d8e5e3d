/*
 * Holds one preference: a storage key, a label text and a default value whose runtime type decides
 * both how the value is read from Settings and which widget edits it. makeGuiComponent builds the
 * widget from the stored value and keeps it in buttonOrField, so it has to run before
 * saveGuiState, restoreDefault, setEnabled, getCheckBox or addActionListener, which all use that
 * widget. saveGuiState writes the widget's current value back under the same key, clamping numbers
 * to min and max. Until then, getValue still returns the old stored value.
 */
package org.quatabex.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.quatabex.data.Settings;

/**
 * Represents a single setting in the preferences.
 * The settings tag is the key under which the value is saved and recovered
 * across runs. The description is displayed in the preferences window.
 */
public class OneSetting 
{
	private String settingsTag;
	private String description;
	private Object defaultValue;
	/**
	 * The editing widget made by makeGuiComponent: a check box, text field, combo box or
	 * ColorButton; null until then.
	 */
	private JComponent buttonOrField;
	/**
	 * The component handed to the caller: the check box itself for Boolean, otherwise a
	 * GridBagLayout panel holding the description label and the widget.
	 */
	private JComponent fieldContainer;
	private String tooltipText;
	/**
	 * Bounds applied only when saveGuiState stores an Integer or Double; they must have the same
	 * boxed type as the default, or the cast fails, the exception is printed and nothing is
	 * stored.
	 */
	private Number min;
	private Number max;
	private String[] possibleValues;  // if a String is given a list of possible values, generates a combo box
	/**
	 * Only stored and reported; nothing in this class acts on it.
	 */
	private boolean isDisablingDefault = false;
	public OneSetting(String settingsTag, String description, Object defaultValue)
	{
		this.settingsTag = settingsTag;
		this.description = description;
		this.defaultValue = defaultValue;
	}
	public OneSetting(String settingsTag, String description, Object defaultValue, Number min, Number max)
	{
		this( settingsTag, description, defaultValue );
		this.min = min;
		this.max = max;
	}
	/**
	 * The String default should be one of possibleValues: a value not in the list leaves the
	 * non-editable combo box on its first entry.
	 */
	public OneSetting( String settingsTag, String description, String defaultValue, String[] possibleValues )
	{
		this( settingsTag, description, defaultValue );
		this.possibleValues = possibleValues;
	}
	public void setTooltipText(String tooltipText)
	{
		this.tooltipText = tooltipText;
	}
	/**
	 * @return the stored value for the tag, read with the type of the default value
	 */
	private Object valueFromSettings(String settingsTag, Object defaultValue)
	{
		// The checks run in this order on the default's runtime class. A null default matches none
		// of them and fails at the final throw with a NullPointerException from getClass.
		if(defaultValue instanceof Boolean )
			return Settings.getPrefs().getBoolean( settingsTag, (Boolean)defaultValue );
		else if(defaultValue instanceof Integer)
			return Settings.getPrefs().getInt( settingsTag, (Integer)defaultValue );
		else if(defaultValue instanceof Long)
			return Settings.getPrefs().getLong(settingsTag, (Long)defaultValue );
		else if(defaultValue instanceof Float)
			return Settings.getPrefs().getFloat(settingsTag, (Float)defaultValue );
		else if(defaultValue instanceof Double)
			return Settings.getPrefs().getDouble( settingsTag, (Double)defaultValue );
		else if(defaultValue instanceof String)
		{
			return Settings.getPrefs().get( settingsTag, (String)defaultValue );
		}
		else if( defaultValue instanceof Color )
		{
			// Colors are read through a Settings helper instead of straight from the prefs store.
			return Settings.getColor( settingsTag, (Color)defaultValue );
		}
		else throw new RuntimeException("Unsupported OneSetting type: " + defaultValue.getClass() );
	}
	/**
	 *  Creates a GUI component for the setting, initialized with the stored value.
	 * @return the component containing the label and the editing field
	 */
	public JComponent makeGuiComponent()
	{
		// Only Boolean, Integer, Double, String with possibleValues, and Color get a widget. Long
		// and Float, though valueFromSettings can read them, and a String without possibleValues
		// end in the exception below.
		if( defaultValue instanceof Boolean )
		{
			JCheckBox checkBox = new JCheckBox( description );
			checkBox.setSelected( (Boolean)getValue() );
			buttonOrField = checkBox;
			fieldContainer = checkBox;
		}
		else if( (defaultValue instanceof Integer) 
				|| (defaultValue instanceof Double) )
		{
			makeContainer();
			GridBagConstraints gbc = defaultGridbagConstraints();
			JTextField textField = new JTextField( 5 );
			// Shows the stored value as text: an Integer stored as 12 appears as "12", and a
			// Double appears in its toString form, such as "2.5".
			textField.setText( getValue() + "" );
			fieldContainer.add( textField );
			buttonOrField = textField;
			gbc.weightx = 1.0;
			gbc.fill = GridBagConstraints.BOTH;
			// An empty label with weightx 1 takes all spare width, so the label and field keep
			// their preferred size at the left.
			fieldContainer.add( new JLabel(""), gbc );
		}
		else if( defaultValue instanceof String && possibleValues != null )
		{
			makeContainer();
			GridBagConstraints gbc = defaultGridbagConstraints();
			JComboBox comboBox = new JComboBox<String>( possibleValues );
			comboBox.setEditable(false);
			// On a non-editable combo box, a value missing from possibleValues is ignored and the
			// first entry stays selected.
			comboBox.setSelectedItem( getValue() );
			fieldContainer.add( comboBox, gbc );
			buttonOrField = comboBox;
			gbc.weightx = 1.0;
			gbc.fill = GridBagConstraints.BOTH;
			fieldContainer.add( new JLabel(""), gbc );
		}
		else if( defaultValue instanceof Color )
		{
			GridBagConstraints gbc = defaultGridbagConstraints();
			JLabel label = makeContainer();
			// The label's preferred width becomes that of this prototype text rather than that of
			// the description.
			setPreferredWidth( label, "5x10 seconds " ); // trailing space on the end!
			ColorButton colorButton = new ColorButton( (Color)getValue() );
			fieldContainer.add( colorButton, gbc );
			buttonOrField = colorButton;
			gbc.weightx = 1.0;
			gbc.fill = GridBagConstraints.BOTH;
			fieldContainer.add( Box.createHorizontalGlue(), gbc );
		}
		else throw new RuntimeException("Unsupported OneSetting type: " + defaultValue.getClass() );
		// For a Boolean setting both references are the same check box, so it gets the tooltip
		// twice.
		if( tooltipText != null )
		{
			if( buttonOrField != null )
				buttonOrField.setToolTipText( tooltipText );
			fieldContainer.setToolTipText( tooltipText );
		}
		return fieldContainer;
	}
	/**
	 * Sets the preferred size. The width becomes the pixel width of
	 * prototype in the label's font, and the height stays the label's minimum height.
	 */
	private void setPreferredWidth(JLabel label, String prototype)
	{
		FontMetrics fm = label.getFontMetrics(label.getFont());
		int  minWidth = fm.stringWidth (prototype); 
		Dimension minDim = label.getMinimumSize(); 
		minDim.width = minWidth; 
		label.setPreferredSize( minDim );
	}
	public void addActionListener(ActionListener al)
	{
		// Only check boxes accept listeners here; any other type throws, and calling this before
		// makeGuiComponent fails with a NullPointerException on the null widget.
		if( defaultValue instanceof Boolean )
		{
			((JCheckBox)buttonOrField).addActionListener(al);
		}
		else throw new RuntimeException( "Invalid use of addActionListener" );
	}
	private JLabel makeContainer()
	{
		GridBagConstraints gbc = defaultGridbagConstraints();
		// Each makeGuiComponent call builds a new panel and widget, and later calls on this
		// setting use only the newest pair.
		fieldContainer = new JPanel();
		fieldContainer.setLayout( new GridBagLayout() );
		JLabel label = new JLabel( description );
		fieldContainer.add( label, gbc );
		return label;
	}
	private GridBagConstraints defaultGridbagConstraints()
	{
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		// RELATIVE with a fixed row 0 lays every component added with these constraints left to
		// right in one row, in the order they are added.
		gbc.gridx = GridBagConstraints.RELATIVE;
		gbc.gridy = 0;
		gbc.weightx = 0;
		return gbc;
	}
	public void saveGuiState()
	{
		// Reads the widget, not Settings, so the user's edits since makeGuiComponent are what get
		// stored.
		if( defaultValue instanceof Boolean )
		{
			boolean selected = ((AbstractButton)buttonOrField).isSelected();
			Settings.getPrefs().putBoolean( settingsTag, selected );
		}
		else if( defaultValue instanceof Integer )
		{
			try
			{
				String tfValue = ((JTextField)buttonOrField).getText();
				// Example with min 1 and max 10: "25" is stored as 10 and "0" as 1. "abc" throws
				// NumberFormatException, which is printed and leaves the stored value unchanged.
				int newValue = Integer.parseInt( tfValue );
				if( newValue < (Integer)min )
					newValue = (Integer)min;
				if( newValue > (Integer)max )
					newValue = (Integer)max;
				Settings.getPrefs().putInt(settingsTag, newValue );
			}
			catch( RuntimeException e )
			{
				e.printStackTrace();
			}
		}
		else if( defaultValue instanceof Double )
		{
			try
			{
				String tfValue = ((JTextField)buttonOrField).getText();
				// With min 0.0, "-0.5" is stored as 0.0; unparsable text is printed and not
				// stored.
				Double newValue = Double.parseDouble( tfValue );
				if( newValue < (Double)min )
					newValue = (Double)min;
				if( newValue > (Double)max )
					newValue = (Double)max;
				Settings.getPrefs().putDouble( settingsTag, newValue );
			}
			catch( RuntimeException e )
			{
				e.printStackTrace();
			}
		}
		else if( defaultValue instanceof String )
		{
			try
			{
				// The combo box is not editable, so the selection comes from possibleValues.
				String newValue = (String)((JComboBox<String>)buttonOrField).getSelectedItem();
				Settings.getPrefs().put( settingsTag, newValue );
			}
			catch( RuntimeException e )
			{
				e.printStackTrace();
			}
		}
		else if( defaultValue instanceof Color )
		{
			try
			{
				// The color lives in the button's icon, where the chooser or restoreDefault set
				// it.
				Color newValue = ((ColorButton)buttonOrField).getColor();
				Settings.putColor(settingsTag, newValue );
			}
			catch( RuntimeException e )
			{
				e.printStackTrace();
			}
		}
		else
		{
			System.out.println( "TODO: save state for setting of type " + defaultValue.getClass() + " "+ description );
		}
	}
	public void setIsDisablingDefault()
	{
		isDisablingDefault = true;
	}
	/** return true if when this option is selected, the others should be disabled
	 */
	public boolean isDisablingDefault()
	{
		return isDisablingDefault;
	}
	/**
	 * Casts the widget; valid only for a Boolean setting after makeGuiComponent.
	 */
	public JCheckBox getCheckBox()
	{
		return (JCheckBox)buttonOrField;
	}
	public void setEnabled(boolean enabled)
	{
		buttonOrField.setEnabled(enabled);
	}
	/**
	 * Changes only the widget; the stored value changes when saveGuiState runs.
	 */
	public void restoreDefault()
	{
		// Needs makeGuiComponent first: with no widget yet, every check fails and it throws.
		if( buttonOrField instanceof JTextField )
			((JTextField)buttonOrField).setText(String.valueOf(defaultValue));
		else if( buttonOrField instanceof JComboBox  )
			((JComboBox<String>)buttonOrField).setSelectedItem( defaultValue );
		else if( buttonOrField instanceof JCheckBox  )
			((JCheckBox)buttonOrField).setSelected( (Boolean)defaultValue );
		else if( buttonOrField instanceof ColorButton  )
			((ColorButton)buttonOrField).colorIcon.setColor( (Color)defaultValue );
		else throw( new RuntimeException( "Cannot restoreDefault for "+ buttonOrField ) );
	}
	/**
	 * Reads Settings on every call, so it returns the last saved value and not unsaved edits in
	 * the widget.
	 */
	public Object getValue()
	{
		return valueFromSettings( settingsTag, defaultValue );
	}

	public String getDescription()
	{
		return description;
	}
	/**
	 * A button that shows only a color swatch icon and lets the user pick a new color.
	 */
	private static class ColorButton extends JButton
	{
		private ColorFillIcon colorIcon;
		protected ColorButton(Color color)
		{
			// Border, margin and content fill are removed, and the same icon is used for every
			// state, so only the swatch is drawn whether the button is rolled over, pressed or
			// disabled.
			setBorderPainted(false);
			setBorder(null);
			setMargin(new Insets(0, 0, 0, 0));
	        setContentAreaFilled(false);
	        colorIcon = new ColorFillIcon( color );
	        setIcon( colorIcon );
	        setRolloverIcon( colorIcon );
	        setPressedIcon( colorIcon );
	        setDisabledIcon( colorIcon );
	        addActionListener(e -> { showColorChooser(); } );
		}
		private void showColorChooser()
		{
            // The chooser starts at the current color and returns null on cancel, in which case
            // the color is kept.
            Color newColor = JColorChooser.showDialog( this, "Choose Highlight Color",	colorIcon.getColor() );
            if( newColor != null )
            {
            	colorIcon.setColor( newColor );
            	System.out.println( "Have set color for icon to " + newColor );
            }
		}
		public Color getColor()
		{
			return colorIcon.getColor();
		}
    }
}
