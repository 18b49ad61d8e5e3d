/*
 * Builds a preferences dialog from a PreferenceGroups collection: each group becomes a titled
 * panel holding one GUI component per setting. On confirmation, every setting saves its GUI state
 * and then the preferences store is synced. A setting flagged as disabling default acts as a
 * master checkbox. While it is selected, every other setting is reset to its default and disabled;
 * this is applied once after layout and again whenever the checkbox fires an action.
 */
package org.quatabex.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.BackingStoreException;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.quatabex.GPS_Speedreader;
import org.quatabex.data.Settings;
import org.quatabex.util.OneSetting;
import org.quatabex.util.PreferenceGroup;
import org.quatabex.util.PreferenceGroups;

public class PreferencesDialog extends OkCancelDialog {

	private PreferenceGroups preferenceGroups;
	
	/**
	 * Holds the last setting flagged as disabling default found during layout. It stays null when
	 * no group has one, which skips the initial enable pass in setupDetailsPanel.
	 */
	OneSetting disablingDefault = null;
	
	public PreferencesDialog( String title, PreferenceGroups preferenceGroups ) {
		super();
		setTitle( title );
		this.preferenceGroups = preferenceGroups;
		setupDialog( MainFrame.getMainFrame() );
	}
	
	@Override
	void setupDetailsPanel( JPanel parentPanel ) {
		for( String groupName : preferenceGroups ) {
			PreferenceGroup group = preferenceGroups.get( groupName );
			layoutGroup( group, parentPanel );
		}
		
		if( disablingDefault != null ) {
			// enable or disable the other inputs according to the default checkbox
			enableInputs( ! disablingDefault.getCheckBox().isSelected() );
		}
	}

	private void layoutGroup( PreferenceGroup group, JPanel parentPanel ) {
		GridBagConstraints gbc = getDefaultConstraints();
		JPanel groupPanel = new JPanel( new GridBagLayout() );
		groupPanel.setBorder( BorderFactory.createTitledBorder( group.getName() ) );
		parentPanel.add( groupPanel, gbc );
		for( OneSetting setting : group ) {
			JComponent component = setting.makeGuiComponent();
			groupPanel.add( component, gbc );
			// If several settings carry the flag, each gets its own listener, but only the last
			// one is remembered for the initial enable pass.
			if( setting.isDisablingDefault() ) {
				disablingDefault = setting;
				setting.addActionListener( new DisablingDefaultListener( setting.getCheckBox() ));
			}
		}
		
	}

	@Override
	void rememberSelections() {
		for( String groupName : preferenceGroups ) {
			PreferenceGroup group = preferenceGroups.get( groupName );
			for( OneSetting setting : group ) {
				setting.saveGuiState();
			}
		}
		try {
			// Flushes the saved values to the backing store; a BackingStoreException goes to the
			// application's exception handler instead of propagating.
			Settings.getPrefs().sync();
		} catch( BackingStoreException e ) {
			GPS_Speedreader.handleException( e );
		}
	}
	
	private class DisablingDefaultListener implements ActionListener {
		private JCheckBox checkBox;
		
		private DisablingDefaultListener( JCheckBox checkBox ) {
			this.checkBox = checkBox;
		}

		@Override
		public void actionPerformed( ActionEvent e ) {
			enableInputs( ! checkBox.isSelected() );
		}
		
	}
	
	private void enableInputs( boolean enabled ) {
		for( String groupName : preferenceGroups ) {
			PreferenceGroup group = preferenceGroups.get( groupName );
			for( OneSetting setting : group ) {
				if( ! setting.isDisablingDefault() ) {
					// Defaults are restored before disabling, so a disabled input shows the value
					// that applies while the default checkbox is selected. Enabling leaves the
					// current values untouched.
					if( !enabled ) {
						setting.restoreDefault();
					}
					setting.setEnabled( enabled  );
				}
			}
		}
	}
}
