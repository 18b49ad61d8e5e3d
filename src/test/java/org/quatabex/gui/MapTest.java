/*
 * The tests share one GUI and one map manager, so each test writes its own files into the shared
 * temporary directory. Maps are described by lines of the form image,lat,lon,lat,lon, built by
 * mapInfo. These lines are either given to the manager directly or opened as .srmp files, alone or
 * inside a zip. Most tests wait for the shown map's name through shownMap, because actions run
 * later on the event thread.
 */
package org.quatabex.gui;

import static org.junit.Assert.*;
import static org.quatabex.GuiTestSupport.*;
import static org.quatabex.gui.ViewMenuSupport.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;

import org.junit.AfterClass;
import org.junit.Test;
import org.quatabex.data.LongLatRectangle;
import org.quatabex.data.Settings;
import org.quatabex.gui.actions.AutoLoadMapsAction;
import org.quatabex.gui.actions.ClearMapAction;
import org.quatabex.gui.actions.ForgetMapAction;
import org.quatabex.gui.actions.OpenAction;
import org.quatabex.gui.actions.SaveMapAction;
import org.quatabex.gui.actions.SelectMapAction;
import org.quatabex.util.BackgroundMapManager;

/**
 * The View menu's map items and opening maps. Each test uses its own latitude, so its map covers
 * only its own track. Define map and Open... pick their files in AWT file dialogs; these tests call
 * what the actions call after them: BackgroundMapManager.setBackgroundImageFile and
 * OpenAction.openFiles.
 */
public class MapTest {
	/**
	 * A single manager shared by every test, so maps added by one test stay known to the others.
	 */
	private static final BackgroundMapManager manager = BackgroundMapManager.getMapManager();

	/**
	 * Removes the map entries that the tests stored in the user's preferences, so they do not
	 * outlive the test run.
	 */
	@AfterClass
	public static void forgetTestMaps() throws Exception {
		Preferences prefs = Settings.getPrefs();
		for (String key : prefs.keys())
			if (key.startsWith(BackgroundMapManager.BG_IMAGE))
				prefs.remove(key);
	}

	@Test
	public void defineMapShowsTheImageToAlign() throws Exception {
		TracksPanel panel = openTrackAt(20);
		defineMap("define.jpg");
		try {
			assertTrue(TracksPanel.getBgScaleInfo().definingBackgroundImage);
			assertEquals("define.jpg", shownMap());
			assertNotNull(panel.backgroundImage);
		} finally {
			// Clears the map even when an assertion fails, so later tests start with no image
			// shown.
			onEdt(() -> { manager.clearBackgroundImage(); return null; });
		}
	}

	@Test
	public void saveMapWritesWhereTheImageLies() throws Exception {
		openTrackAt(21);
		BackgroundScaleInfo info = defineMap("save.jpg");
		// Waits until the image has been given a position before saving.
		waitUntil("the image placed", () -> info.x2 != 0);
		perform(SaveMapAction.getAction());
		// perform posts the action with invokeLater, and this empty task runs behind it, so the
		// save has finished when this returns.
		onEdt(() -> null);
		File srmp = file("save.srmp");
		assertFalse(info.definingBackgroundImage);
		String line = Files.readAllLines(srmp.toPath()).get(0);
		assertTrue(line, line.startsWith("save.jpg,"));
		// The constructor takes a directory and a separator before the line, as in addMap; "/"
		// stands in for that directory part.
		assertTrue(line, new BackgroundScaleInfo("/" + line).getLongLatRectangle().contains(4.002, 20.9999));
		assertEquals("save.jpg", manager.findBestMap(new LongLatRectangle(4.002, 4.003, 20.999, 21)).getName()); // a known map now
		onEdt(() -> { manager.clearBackgroundImage(); return null; });
	}

	@Test
	public void clearMapRemovesTheImage() throws Exception {
		TracksPanel panel = openTrackAt(22);
		defineMap("clear.jpg");
		perform(ClearMapAction.getAction());
		waitUntil("no map", () -> shownMap() == null);
		assertNull(panel.backgroundImage);
	}

	@Test
	public void openSrmpAddsAndShowsTheMap() throws Exception {
		openTrackAt(23);
		jpg("open.jpg");
		File srmp = file("open.srmp");
		// For latitude 23 the line is "open.jpg,23.01,3.99,22.99,4.02", a box about the track's
		// start.
		Files.write(srmp.toPath(), Collections.singletonList(mapInfo("open.jpg", 23)));
		OpenAction.getAction().openFiles(Collections.singletonList(srmp));
		waitUntil("open.jpg shown", () -> "open.jpg".equals(shownMap()));
		onEdt(() -> null); // the event thread has read the image
		// isOpen reads /proc/self/fd, so this check depends on a Linux process file system.
		assertFalse("the image is closed again", isOpen(file("open.jpg")));
	}

	@Test
	public void openZippedMapShowsTheImageInTheZip() throws Exception {
		openTrackAt(24);
		File zip = zipMap("map.zip", "zip", 24);
		// With no zip.jpg left beside the zip, the image shown can only come from inside the zip.
		file("zip.jpg").delete();
		OpenAction.getAction().openFiles(Collections.singletonList(zip));
		waitUntil("zip.jpg shown", () -> "zip.jpg".equals(shownMap()));
		assertTrue(TracksPanel.getBgScaleInfo().isInZipFile());
		onEdt(() -> null); // the event thread has read the image
		assertFalse("the zip is closed again", isOpen(zip));
	}

	@Test
	public void saveZippedMapReplacesTheImageNextToTheZip() throws Exception {
		openTrackAt(28);
		File zip = zipMap("replace.zip", "replace", 28), image = file("replace.jpg");
		byte[] inZip = Files.readAllBytes(image.toPath());
		// Three bytes that differ from the zipped image, so the final check proves that the save
		// replaced them.
		Files.write(image.toPath(), new byte[] { 1, 2, 3 }); // an older image of the same name
		OpenAction.getAction().openFiles(Collections.singletonList(zip));
		waitUntil("replace.jpg shown", () -> "replace.jpg".equals(shownMap()));
		perform(SaveMapAction.getAction());
		// The file already exists, so the save asks before overwriting it.
		press("Replace Existing File?", "Replace");
		onEdt(() -> null);
		assertArrayEquals(inZip, Files.readAllBytes(image.toPath()));
	}

	@Test
	public void openDialogOffersMapFiles() {
		FilenameFilter filter = onEdt(() -> new OpenDialog(startGui(), "Open GPS file").getFilenameFilter());
		// The upper-case "maps.ZIP" checks that the extension is matched in any case.
		assertTrue(filter.accept(null, "bay.srmp") && filter.accept(null, "maps.ZIP"));
	}

	@Test
	public void forgetMapDropsTheChosenMapAndKeepsItsDefinition() throws Exception {
		addMap("forget.jpg", 25);
		// This lies inside the map's box of 24.99 to 25.01 latitude and 3.99 to 4.02 longitude.
		LongLatRectangle region = new LongLatRectangle(4, 4.001, 25, 25.001);
		assertNotNull(manager.findBestMap(region));
		perform(ForgetMapAction.getAction());
		JComboBox<?> maps = onEdt(() -> find(waitForWindow("Forget background map"), JComboBox.class, c -> true));
		onEdt(() -> {
			// Scans every entry. If several start with forget.jpg, the last one stays selected.
			for (int i = 0; i < maps.getItemCount(); i++)
				if (maps.getItemAt(i).toString().startsWith("forget.jpg"))
					maps.setSelectedIndex(i);
			return null;
		});
		press("Forget background map", "OK");
		assertNull(onEdt(() -> manager.findBestMap(region)));
		// The .srmp definition next to the image is expected to remain after the map is forgotten.
		assertTrue(file("forget.srmp").exists());
		// No stored preference value may still name the forgotten image.
		for (String key : Settings.getPrefs().keys())
			assertFalse(Settings.getPrefs().get(key, "").contains("forget.jpg"));
	}

	@Test
	public void selectMapShowsTheChosenMap() throws Exception {
		openTrackAt(26);
		addMap("select.jpg", 26);
		// Adding a map alone does not show it.
		assertNull(shownMap());
		perform(SelectMapAction.getAction());
		press("Background map", "OK");
		waitUntil("select.jpg shown", () -> "select.jpg".equals(shownMap()));
	}

	@Test
	public void autoLoadMapsItemTurnsLoadingOffAndOn() throws Exception {
		addMap("auto.jpg", 27);
		JMenuItem item = menuItem("View", "Load defined maps automatically");
		try {
			onEdt(() -> { item.doClick(); return null; });
			// The menu item and the action's stored setting must both be off.
			assertFalse(item.isSelected() || AutoLoadMapsAction.getAction().getSettingState());
			openTrackAt(27);
			assertNull(shownMap());
			onEdt(() -> { item.doClick(); return null; });
			assertTrue(item.isSelected());
			assertEquals("auto.jpg", shownMap());
		} finally {
			// Turns loading back on even after a failure, because other tests expect defined maps
			// to load.
			manager.setAutoLoadMaps(true);
		}
	}

	private static TracksPanel openTrackAt(double lat) throws IOException {
		// The file name includes the latitude, for example map20.0.sbp, so each test's track has
		// its own file.
		open(writeTrack(file("map" + lat + ".sbp"), lat, 1));
		return MainFrame.getMainFrame().getTracksPanel();
	}

	/** What DefineMapAction does once its file dialog gives the image. */
	private static BackgroundScaleInfo defineMap(String image) throws IOException {
		File jpg = jpg(image);
		onEdt(() -> { manager.setBackgroundImageFile(jpg); return null; });
		return TracksPanel.getBgScaleInfo();
	}

	private static void addMap(String image, double lat) throws IOException {
		// The image's directory and a separator come before the map line, and the constructor
		// reads the image location from them.
		manager.addMap(new BackgroundScaleInfo(jpg(image).getParent() + File.separator + mapInfo(image, lat)));
	}

	/** A map line of a .srmp file for the image, around the start of the track at lat. */
	private static String mapInfo(String image, double lat) {
		// Gives latitudes 0.01 above and below lat, and longitudes 3.99 to 4.02. For lat 26 the
		// line is "x.jpg,26.01,3.99,25.99,4.02".
		return image + "," + (lat + 0.01) + ",3.99," + (lat - 0.01) + ",4.02";
	}

	/** A zip of name.jpg and name.srmp, for a map around lat; the image is also left next to it. */
	private static File zipMap(String zipName, String name, double lat) throws IOException {
		File zip = file(zipName), image = jpg(name + ".jpg");
		// The zip holds the .srmp entry first, then the image it names.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry(name + ".srmp"));
			out.write(mapInfo(name + ".jpg", lat).getBytes());
			out.putNextEntry(new ZipEntry(name + ".jpg"));
			out.write(Files.readAllBytes(image.toPath()));
		}
		return zip;
	}

	private static File jpg(String name) throws IOException {
		File file = file(name);
		// The image is a plain 200 by 200 picture; its content is not checked, only its file.
		ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}

	private static String shownMap() {
		BackgroundScaleInfo info = TracksPanel.getBgScaleInfo();
		// Both no scale info and empty scale info count as no map shown, so callers can test
		// against null alone.
		return info == null || info.isEmpty() ? null : info.getName();
	}
}
