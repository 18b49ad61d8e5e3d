/*
 * Builds the application's menu bar of File, Tracks, View and Settings menus, filling each menu
 * with shared action instances fetched through their static getAction methods. Accelerators are
 * written with "control", which the item factories turn into "meta" on macOS. Listeners refresh
 * parts of the bar each time a menu opens: the Settings menu is emptied and refilled, the
 * recent-file submenu is removed and added again, and the View menu's two track radio items are
 * re-read from their actions' setting states.
 */
package org.quatabex.gui;

import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.quatabex.data.Settings;
import org.quatabex.data.Util;
import org.quatabex.gui.actions.AboutAction;
import org.quatabex.gui.actions.AnalyzeTurnsAction;
import org.quatabex.gui.actions.AutoLoadMapsAction;
import org.quatabex.gui.actions.CheckboxAction;
import org.quatabex.gui.actions.ClearMapAction;
import org.quatabex.gui.actions.CombineFilesAction;
import org.quatabex.gui.actions.CompareAction;
import org.quatabex.gui.actions.DefineMapAction;
import org.quatabex.gui.actions.DeleteFromStartAction;
import org.quatabex.gui.actions.DeleteSelectionAction;
import org.quatabex.gui.actions.DeleteToEndAction;
import org.quatabex.gui.actions.ExportKMLAction;
import org.quatabex.gui.actions.FilterDialogAction;
import org.quatabex.gui.actions.ForgetMapAction;
import org.quatabex.gui.actions.HelpAction;
import org.quatabex.gui.actions.KmlDialogAction;
import org.quatabex.gui.actions.OpenAction;
import org.quatabex.gui.actions.PolarPlotAction;
import org.quatabex.gui.actions.PostToGPSTCAction;
import org.quatabex.gui.actions.PreferencesAction;
import org.quatabex.gui.actions.RecentFileAction;
import org.quatabex.gui.actions.RecentFileManager;
import org.quatabex.gui.actions.SaveMapAction;
import org.quatabex.gui.actions.SelectColumnsAction;
import org.quatabex.gui.actions.SelectMapAction;
import org.quatabex.gui.actions.ShowAlphaCirclesAction;
import org.quatabex.gui.actions.ShowFullTrackAction;
import org.quatabex.gui.actions.ShowPartialTrackAction;
import org.quatabex.gui.actions.ShowSortedSpeedsAction;
import org.quatabex.gui.actions.SmoothCompareAction;
import org.quatabex.gui.actions.SubsampleAction;
import org.quatabex.gui.actions.TrimToSelection;
import org.quatabex.gui.actions.ViewMessageWindowAction;
import org.quatabex.gui.actions.ZeroFilteredSpeeds;
import org.quatabex.io.ExportAction;

public class Menus extends JMenuBar
{
	/**
	 * Index 1 puts the submenu directly after Open, which is always the File menu's first item
	 * when the submenu is inserted, both at construction and on each rebuild.
	 */
	private final static int RECENTLY_USED_MENU_POSITION = 1;	// index in file menu
	/**
	 * While true, Preferences is listed on every platform; set false, macOS builds leave it out of
	 * the Settings menu.
	 */
	private static boolean showPrefsInSettingsMenuOnMac = true;
	private JMenu fileMenu;
	private JMenu recentMenu;
	private JMenu optionsMenu;
	private JRadioButtonMenuItem fullTracksRBMI;
	private JRadioButtonMenuItem partialTracksRBMI;

	/**
	 * Each make method adds its menu to the bar itself, so call order here is the left-to-right
	 * order of the menus. optionsMenu must be assigned before addOptionMenuItems, which adds to
	 * it.
	 */
	public Menus()
	{
		makeFileMenu();
		makeTracksMenu();
		makeViewMenu();
		optionsMenu = new JMenu("Settings");
		addOptionMenuItems();
		optionsMenu.addMenuListener(new OptionsMenuListener());
		add(optionsMenu);
	}
	public void makeFileMenu()
	{
		fileMenu = new JMenu("File");
		add(fileMenu);
		
		JMenuItem openMenuItem = makeMenuItem(OpenAction.getAction(), "control O");
		fileMenu.add(openMenuItem);
		// Must come right after the Open item so that insertion at RECENTLY_USED_MENU_POSITION
		// lands next to it.
		addRecentFileSubmenu(fileMenu);
		fileMenu.add(makeMenuItem(CombineFilesAction.getAction(), ""));
		fileMenu.addSeparator();
		fileMenu.add(makeMenuItem(CompareAction.getAction(), "control 2"));
		fileMenu.addSeparator();
		fileMenu.add(makeMenuItem(PostToGPSTCAction.getAction(), "control B"));
		fileMenu.add(makeMenuItem(ExportKMLAction.getAction(), ""));
		fileMenu.addSeparator();
		fileMenu.add(makeMenuItem(ExportAction.getAction(), "control S"));
		// Developer actions are added straight from the action, so they get no accelerator.
		if (Settings.showDeveloperItems())
		{
			fileMenu.addSeparator();
			fileMenu.add(SubsampleAction.getAction());
			fileMenu.add(SmoothCompareAction.getAction());
		}
		fileMenu.addSeparator();
		fileMenu.add(HelpAction.getAction());
		if (!Util.isMacOS())
		{
			fileMenu.addSeparator();
			fileMenu.add(makeMenuItem(ExitAction.getAction(), "control Q"));
		}

		// Rebuilding on each open lets files opened after startup show up in the recent submenu.
		fileMenu.addMenuListener(new RecentMenuListener());
	}
	public void makeTracksMenu()
	{
		JMenu tracksMenu = new JMenu("Tracks");
		add(tracksMenu);
		tracksMenu.add(makeMenuItem(ZeroFilteredSpeeds.getAction(), ""));
		tracksMenu.add(makeMenuItem(DeleteSelectionAction.getAction(), ""));
		tracksMenu.addSeparator();
		tracksMenu.add(makeMenuItem(TrimToSelection.getAction(), "control K"));
		tracksMenu.add(makeMenuItem(DeleteFromStartAction.getAction(), ""));
		tracksMenu.add(makeMenuItem(DeleteToEndAction.getAction(), ""));
	}
	public void makeViewMenu()
	{
		JMenu viewMenu = new JMenu("View");
		add(viewMenu);
		viewMenu.add(makeMenuItem(ViewMessageWindowAction.getAction(), ""));
		viewMenu.add(makeMenuItem(PolarPlotAction.getAction(), ""));
		viewMenu.add(makeMenuItem(ShowSortedSpeedsAction.getAction(), ""));
		viewMenu.add(makeMenuItem(AnalyzeTurnsAction.getAction(), "control T"));
		viewMenu.addSeparator();
		// The shared group keeps the full and partial track items mutually exclusive; both items
		// are kept in fields so ViewMenuListener can resync them.
		ButtonGroup trackButtons = new ButtonGroup();
		fullTracksRBMI = makeRadiobuttonMenuItem(ShowFullTrackAction.getAction(), "control F", trackButtons);
		partialTracksRBMI = makeRadiobuttonMenuItem(ShowPartialTrackAction.getAction(), "control P", trackButtons);
		viewMenu.add(fullTracksRBMI);
		viewMenu.add(partialTracksRBMI);
		viewMenu.addSeparator();
		viewMenu.add(makeMenuItem(ShowAlphaCirclesAction.getAction(), ""));
		viewMenu.addSeparator();
		viewMenu.add(makeMenuItem(DefineMapAction.getAction(), ""));
		viewMenu.add(makeMenuItem(SaveMapAction.getAction(), ""));
		viewMenu.add(makeMenuItem(ClearMapAction.getAction(), ""));
		viewMenu.add(makeMenuItem(ForgetMapAction.getAction(), ""));
		viewMenu.addSeparator();
		viewMenu.add(makeMenuItem(SelectMapAction.getAction(), ""));
		// The checkbox starts in the state its action reports from settings.
		viewMenu.add(makeCheckboxMenuItem(AutoLoadMapsAction.getAction(), ""));
		viewMenu.addMenuListener(new ViewMenuListener());
	}
	public void addOptionMenuItems()
	{
		// Under the current static flag this test is true on every platform; the macOS check only
		// matters once the flag is false.
		if (showPrefsInSettingsMenuOnMac  || !Util.isMacOS())
		{
			JMenuItem preferencesItem = makeMenuItem(PreferencesAction.getAction(), "control COMMA");
			optionsMenu.add(preferencesItem);
		}
		JMenuItem selectColMenuItem = makeMenuItem(SelectColumnsAction.getAction(), "alt C");
		optionsMenu.add(selectColMenuItem);
		optionsMenu.add(makeMenuItem(KmlDialogAction.getAction(), ""));
		// Filter dialog is shown only when expert menu items are enabled.
		if (Util.showExpertMenuItems())
		{
			JMenuItem filterDialogMenuItem = makeMenuItem(FilterDialogAction.getAction(), "alt F");
			optionsMenu.add(filterDialogMenuItem);
		}
		optionsMenu.add(AboutAction.getAction());		
	}
	
	/**
	 * With an empty recent list no submenu is made and recentMenu keeps its previous value, so a
	 * rebuild that finds the list empty leaves File with no recent submenu.
	 */
	private void addRecentFileSubmenu(JMenu fileMenu)
	{
		List<RecentFileAction> recentFileActions = RecentFileManager.getManager().getRecentFileActions();
		if (recentFileActions.size() != 0)
		{
			recentMenu = new JMenu("Open recent");
			fileMenu.add(recentMenu, RECENTLY_USED_MENU_POSITION);
			for (RecentFileAction recentFileAction : recentFileActions)
				recentMenu.add(recentFileAction);
		}
	}
	
	/**
	 * A null or empty accelerator gives an item with no shortcut. On macOS "control COMMA" becomes
	 * "meta COMMA" before parsing, so the same shortcut strings serve both platforms.
	 */
	public JMenuItem makeMenuItem(AbstractAction action, String accelerator)
	{
		JMenuItem menuItem = new JMenuItem(action);
		if (accelerator != null && accelerator.length() > 0)
		{
			if (Util.isMacOS())
				accelerator = accelerator.replace("control", "meta");
			KeyStroke keyStroke = KeyStroke.getKeyStroke(accelerator);
			menuItem.setAccelerator(keyStroke);
		}
		return menuItem;
	}
	/**
	 * The initial check state is read from the action's stored setting, not from any earlier item.
	 */
	private JMenuItem makeCheckboxMenuItem(CheckboxAction action, String accelerator)
	{
		JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(action);
		menuItem.setState(action.getSettingState());
		if (accelerator != null && accelerator.length() > 0)
		{
			if (Util.isMacOS())
				accelerator = accelerator.replace("control", "meta");
			KeyStroke keyStroke = KeyStroke.getKeyStroke(accelerator);
			menuItem.setAccelerator(keyStroke);
		}
		return menuItem;
	}
	/**
	 * The item joins the group before it is selected, so selecting it clears the other member of
	 * the group.
	 */
	private JRadioButtonMenuItem makeRadiobuttonMenuItem(CheckboxAction action, String accelerator, ButtonGroup buttonGroup)
	{
		JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(action);
		buttonGroup.add(menuItem);
		menuItem.setSelected(action.getSettingState());
		if (accelerator != null && accelerator.length() > 0)
		{
			if (Util.isMacOS())
				accelerator = accelerator.replace("control", "meta");
			KeyStroke keyStroke = KeyStroke.getKeyStroke(accelerator);
			menuItem.setAccelerator(keyStroke);
		}
		return menuItem;		
	}


	/**
	 * Lets each listener below implement only menuSelected; cancel and deselect do nothing.
	 */
	abstract static class MenuSelectedListener implements MenuListener
	{
		public abstract void menuSelected(MenuEvent event);
		public void menuCanceled(MenuEvent event){}
		public void menuDeselected(MenuEvent event){}
	}
	class OptionsMenuListener extends MenuSelectedListener
	{
		public void menuSelected(MenuEvent event)
		{
			rebuildOptionsMenuItems();
		}
	}
	class RecentMenuListener extends MenuSelectedListener
	{
		public void menuSelected(MenuEvent event)
		{
			rebuildRecentlyUsedMenuItems();
		}
	}
	class ViewMenuListener extends MenuSelectedListener
	{
		public void menuSelected(MenuEvent event)
		{
			// Re-reads both settings whenever View opens, so the radio pair shows the current
			// choice even if the settings changed after the menu was built.
			fullTracksRBMI.setSelected(ShowFullTrackAction.getAction().getSettingState());
			partialTracksRBMI.setSelected(ShowPartialTrackAction.getAction().getSettingState());
		}
	}
	private void rebuildOptionsMenuItems()
	{
		// Clearing and refilling picks up any change in showExpertMenuItems and the macOS
		// Preferences flag since the last build; revalidate then lays out the new item list.
		optionsMenu.removeAll();
		addOptionMenuItems();
		optionsMenu.revalidate();
	}
	private void rebuildRecentlyUsedMenuItems()
	{
		// Any exception from the removal is ignored, so the rebuild always proceeds to insert a
		// fresh submenu at position 1.
		try { fileMenu.remove(recentMenu); } catch(Exception ex){}
		addRecentFileSubmenu(fileMenu);
		fileMenu.revalidate();
	}
}
