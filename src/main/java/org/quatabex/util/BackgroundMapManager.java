/*
 * Keeps the registry of calibrated background maps for the tracks view, read once from the
 * preferences when the single shared instance is created and written back after each change. Maps
 * whose image file exists go in backgroundMaps; the rest stay in fileNotFoundMaps, so they are
 * still written to the preferences and can be forgotten. Map lookup intersects each usable map's
 * rectangle with the current tracks rectangle and picks the one covering the most, which is then
 * handed to the tracks panel. New definitions are saved as a .srmp file beside the image, with the
 * image extracted when it sits in a zip, and registered in the same step.
 */
package org.quatabex.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.quatabex.GPS_Speedreader;
import org.quatabex.data.LongLatRectangle;
import org.quatabex.data.Settings;
import org.quatabex.data.Util;
import org.quatabex.gui.BackgroundScaleInfo;
import org.quatabex.gui.MainFrame;
import org.quatabex.gui.TracksPanel;

/**
 * This class does the work of finding the corrects maps and their data
 * It also persists the map data to the preferences ("Settings")
 */

public class BackgroundMapManager {
    public static final String MAP_EXTENSION = ".srmp";
    public static final String ZIP_EXTENSION = ".zip";
    /**
     * Prefix of the preference keys; entries are numbered from 0 with no gaps, because reading
     * stops at the first missing number.
     */
    public static final String BG_IMAGE = "Tracks_BG_IMAGE";

    /**
     * Created lazily by getMapManager.
     */
    private static BackgroundMapManager mapManager;

    // A map from name to BackgroundScaleInformation
    private final Map<String, BackgroundScaleInfo> backgroundMaps = new LinkedHashMap<>();
    /**
     * Maps read from the preferences whose image file was not found. The insertion order of both
     * maps sets the order of preference entries and of the dialog lists.
     */
    private final Map<String, BackgroundScaleInfo> fileNotFoundMaps = new LinkedHashMap<>();

    private int deletedMaps = 0;  // number of forgotten maps whose preference entries must be removed

    private BackgroundMapManager() {
        readBackgroundMapInfo();
    }

    /**
     * The first call creates the instance, which is when the preferences are read; later calls
     * return the same instance.
     */
    public static BackgroundMapManager getMapManager(){
        if (mapManager==null) {
            mapManager = new BackgroundMapManager();
        }
        return mapManager;
    }

    /**
     * The extension test ignores case, so 'Bay.SRMP' and 'maps.ZIP' both match.
     */
    public static boolean isMapFile(File file){
        String fn = file.getName().toLowerCase();
        return fn.endsWith(MAP_EXTENSION) || fn.endsWith(ZIP_EXTENSION);
    }

    /**
     * Starts defining a new map from an image: the fresh info holds only the absolute image path,
     * goes to the tracks panel, and is flagged as being defined before the repaint.
     */
    public void setBackgroundImageFile(File backgroundImageFile) {
        BackgroundScaleInfo bgScaleInfo = new BackgroundScaleInfo();
        bgScaleInfo.setImageFilePath(backgroundImageFile.getAbsolutePath());
        passBgInfoToTracksPanel(bgScaleInfo);
        bgScaleInfo.definingBackgroundImage = true;
        MainFrame.getMainFrame().repaint();
    }

    /**
     * Does nothing when the main frame has no tracks panel.
     */
    public void clearBackgroundImage(){
        TracksPanel tracksPanel = MainFrame.getMainFrame().getTracksPanel();
        if (tracksPanel!=null) {
            tracksPanel.clearBackgroundImage();
            MainFrame.getMainFrame().repaint();
        }
    }

    /**
     * A map with the same name replaces the earlier entry, and all entries are rewritten to the
     * preferences at once.
     */
    public void addMap(BackgroundScaleInfo bgScaleInfo) {
        backgroundMaps.put(bgScaleInfo.getName(),bgScaleInfo);
        saveBackgroundMapsToPrefs();
    }

    /**
     * Ends definition mode on the panel first, then writes whatever scale info the panel holds as
     * a map file.
     */
    public void saveBackgroundMapData(){
        TracksPanel tracksPanel = MainFrame.getMainFrame().getTracksPanel();

        if (tracksPanel!=null) {
            tracksPanel.doneDefiningBackgroundImage();
        }
        
        BackgroundScaleInfo bgScaleInfo =  TracksPanel.getBgScaleInfo();
        writeMapInfoFile(bgScaleInfo);
    }

    private void writeMapInfoFile(BackgroundScaleInfo bgScaleInfo){
        // The map file takes the image name with its extension replaced; for a zip source it goes
        // in the folder holding the zip, otherwise in the image's own folder.
        String mapFileName= Util.replaceExtension(bgScaleInfo.getName(),MAP_EXTENSION);
        File mapFolder= new File(bgScaleInfo.getImageFolderOrZipFile());
        if (bgScaleInfo.isInZipFile()){
            mapFolder = mapFolder.getParentFile();
        }
        File mapFile = new File(mapFolder,mapFileName);
        // If the user declines to replace an existing file, nothing is written and the map is not
        // registered.
        if (dontOverWriteExisting(mapFile,"map")){
            GPS_Speedreader.message("Not overwriting existing map file '"+mapFileName+"'");
        } else {
            // A missing folder or an unsupported encoding raises an IOException here, which ends
            // up as a message in the catch below.
            try (PrintWriter writer = new PrintWriter(mapFile, "UTF-8")) {
                writer.println(bgScaleInfo.relativePathSaveInfoString());
                GPS_Speedreader.message("Wrote map information to file '"+mapFile+"'");
                // If inZipFile, copy the actual image file from the zip file
                if (bgScaleInfo.isInZipFile()) {
                    // Puts the image beside the new map file; a refusal or failure here is only
                    // reported, and the map is still registered.
                    copyMapImageFileFromZip(bgScaleInfo, mapFolder);
                }
                addMap(bgScaleInfo);
                GPS_Speedreader.message("Added map '" + bgScaleInfo.getName() +"'");

            } catch (IOException e) {
                GPS_Speedreader.message("Error writing map file: " + e);
            }
        }
    }

    /**
     * Returns true only when the file exists and the dialog result is anything but 0 (the Replace
     * button); a missing file never prompts.
     */
    private boolean dontOverWriteExisting(File file, String type) {
        if ( file.exists()) {
            String title = "Replace Existing File?";
            String msg = "The " + type + " file '" + file.getName() + "' already exists. \n" +
                    "Do you want to replace it? ";
            int dialogResult = GPS_Speedreader.showWarningDialog(title, msg,
                    new String[]{"Replace", "Cancel"}, 0);
            return dialogResult != 0 ;
        }
        return false;
    }

    private void copyMapImageFileFromZip(BackgroundScaleInfo bgScaleInfo, File mapFolder) {
        File imageFile = new File(mapFolder,bgScaleInfo.getName());
        if (dontOverWriteExisting(imageFile,"image")){
            GPS_Speedreader.message("Not overwriting existing map image file '"+bgScaleInfo.getName()+"'");
            return;
        }
        Path zipFile = FileSystems.getDefault().getPath(bgScaleInfo.getImageFolderOrZipFile());

        // Opens the zip as an NIO file system, looks up the entry named after the map at its root
        // and copies it out; REPLACE_EXISTING applies because the user has already agreed to
        // overwrite. Any exception is reported instead of thrown.
        try (FileSystem fileSystem = FileSystems.newFileSystem(zipFile, (ClassLoader) null)) {
            Path fileToExtract = fileSystem.getPath(bgScaleInfo.getName());
            Path outputFile =  FileSystems.getDefault().getPath(imageFile.getAbsolutePath());
            Files.copy(fileToExtract, outputFile, StandardCopyOption.REPLACE_EXISTING);
            GPS_Speedreader.message("Copied image file from ZIP file to '"+outputFile+"'");
        } catch (Exception e) {
            GPS_Speedreader.message("Error copying image file from ZIP archive: "+e);
        }
    }

    /**
     * Store all background maps in the preferences.
     */
    public void saveBackgroundMapsToPrefs() {
        // Writes usable maps first, then missing ones not shadowed by a usable map of the same
        // name, at consecutive numbers from 0.
        int cnt = 0;
        for (BackgroundScaleInfo map : backgroundMaps.values()) {
            String s = map.saveInfoString();
            String settingsTag = BG_IMAGE + cnt++;
            Settings.getPrefs().put(settingsTag, s);
        }
        for (BackgroundScaleInfo map : fileNotFoundMaps.values()) {
            if (backgroundMaps.containsKey(map.getName())) continue;
            String s = map.saveInfoString();
            String settingsTag = BG_IMAGE + cnt++;
            Settings.getPrefs().put(settingsTag, s);
        }
        // After a map is forgotten the list is shorter, so the stale entries just past the last
        // written number are removed; e.g. three stored maps with one forgotten write entries 0
        // and 1 and remove entry 2.
        if (deletedMaps>0){
            for (int i=0;i<deletedMaps;i++) {
                String settingsTag = BG_IMAGE + cnt++;
                Settings.getPrefs().remove(settingsTag);
            }
        }
    }

    /**
     * Read in all background maps that are properly defined.
     */
    private void readBackgroundMapInfo() {
        int cnt = 0;
        BackgroundScaleInfo bgScaleInfo;
        do {
            // Reset on each pass so the loop ends at the first missing number.
            bgScaleInfo = null;
            String settingsTag = BG_IMAGE + cnt++;
            String imageInfo = Settings.getPrefs().get(settingsTag, null);
            if (imageInfo != null) {
                bgScaleInfo = new BackgroundScaleInfo(imageInfo);
                // Entries are kept even when their image is missing; a later entry with the same
                // name replaces the earlier value.
                if (bgScaleInfo.imageFileExists()) {
                    backgroundMaps.put(bgScaleInfo.getName(), bgScaleInfo);
                } else {
                    fileNotFoundMaps.put(bgScaleInfo.getName(), bgScaleInfo);
                    GPS_Speedreader.message("Background map file '" + bgScaleInfo.getName() + "' can not be found.");
                }
            }
        } while (bgScaleInfo != null);
    }

    /**
     * Picks the best covering map for the tracks now shown and hands it to the panel; when nothing
     * overlaps, findBestMap's null is passed on as well. Repaints whenever a panel exists.
     */
    public void showBestBackgroundMap() {
        // Looking at the current tracks Rectangle
        LongLatRectangle tracksRectangle=null;
        TracksPanel tracksPanel = MainFrame.getMainFrame().getTracksPanel();
        if (tracksPanel!=null) {
            tracksRectangle = tracksPanel.getLongLatRectangle();

            if (tracksRectangle!=null) {
                BackgroundScaleInfo backgroundScaleInfo = findBestMap(tracksRectangle);
                passBgInfoToTracksPanel(backgroundScaleInfo);
            }
            MainFrame.getMainFrame().repaint();
        }
    }

    public void passBgInfoToTracksPanel(BackgroundScaleInfo bgScaleInfo) {
        TracksPanel tracksPanel = MainFrame.getMainFrame().getTracksPanel();
        if (tracksPanel!=null){
            tracksPanel.setBgScaleInfo(bgScaleInfo);
        }
    }

    /** whether we should load sr maps automatically or not */
    public boolean autoLoadMaps(){
        // Defaults to true when never set.
        return Settings.getPrefs().getBoolean("Tracks_AutoLoadMaps",true);
    }

    /** Store settings for loading maps automatically */
    public void setAutoLoadMaps(boolean autoLoadMaps){
        Settings.getPrefs().putBoolean("Tracks_AutoLoadMaps",autoLoadMaps);
    }

    /**
     * Find the best map for this area.
     * @param tracksRectangle the area for which to find the maps
     * @return the map, or null if it doesn't exist.
     */
    public BackgroundScaleInfo findBestMap(LongLatRectangle tracksRectangle){

        Map<BackgroundScaleInfo,LongLatRectangle> possibleMaps= findMapsForRegion(tracksRectangle);

        if (possibleMaps.size()==0){
            return null;
        }

        return bestMap(possibleMaps,tracksRectangle);
    }

    /**
     * @param tracksRectangle the area to find background maps for
     * @return a map from background map to intersections with track rectangle
     */
    private Map<BackgroundScaleInfo, LongLatRectangle> findMapsForRegion(LongLatRectangle tracksRectangle) {
        // Only maps with a found image are considered. An intersection of zero width or height,
        // such as two rectangles that only share an edge, does not count as overlap.
        Map<BackgroundScaleInfo,LongLatRectangle> possibleMaps= new LinkedHashMap<>();
        for (String name : backgroundMaps.keySet()) {
            BackgroundScaleInfo backgroundScaleInfo = backgroundMaps.get(name);
            LongLatRectangle rect = backgroundScaleInfo.getLongLatRectangle();
            LongLatRectangle intersection = rect.createIntersection(tracksRectangle);
            if (intersection.getWidth()>0.d && intersection.getHeight()>0.d){
                possibleMaps.put(backgroundScaleInfo,intersection);
            }
        }
        return possibleMaps;
    }

    /**
     * @param possibleMaps a map from possible background maps to intersection
     * @param tracksRectangle the area to get the maps for
     * @return the map that covers most of the area
     */
    private BackgroundScaleInfo bestMap(Map<BackgroundScaleInfo, LongLatRectangle> possibleMaps,
                                        LongLatRectangle tracksRectangle) {
        BackgroundScaleInfo bestMapInfo=null;
        // The starting value is only a placeholder; the null check below accepts the first
        // candidate whatever its area.
        double largestCoveredArea=Integer.MIN_VALUE;

        for (BackgroundScaleInfo currentMapInfo : possibleMaps.keySet()) {
            LongLatRectangle rect = possibleMaps.get(currentMapInfo);
            double currentCovered= rect.areaEstimate();
            // The largest intersection wins; on an exact tie the map with the smaller total area
            // is kept, e.g. covered areas 4 and 4 with map areas 10 and 6 choose the second. On a
            // full tie the earlier one stays.
            if (bestMapInfo==null || currentCovered>largestCoveredArea){
                bestMapInfo=currentMapInfo;
                largestCoveredArea=currentCovered;
            } else if (currentCovered==largestCoveredArea){
                // Use area of map instead
                if (currentMapInfo.getLongLatRectangle().areaEstimate()<
                        bestMapInfo.getLongLatRectangle().areaEstimate()){
                    bestMapInfo=currentMapInfo;
                }
            }
        }
        return bestMapInfo;
    }

    /**
     * The dialog opens when at least one map is stored, with or without its image file. Missing
     * maps are listed first, marked by ExtendedMapInfo.toString.
     */
    public void deleteBackgroundMap() {
        if (backgroundMaps.size()==0 && fileNotFoundMaps.size()==0){
            GPS_Speedreader.showErrorDialog("No maps defined","No background maps are defined yet.\n " +
                    "You need to define background maps from image files first.");
            return;
        }
        Vector<ExtendedMapInfo> mapVector = new Vector<>();

        if (fileNotFoundMaps.size()>0) {
            for (BackgroundScaleInfo bgi: fileNotFoundMaps.values()) {
                mapVector.add(new ExtendedMapInfo(bgi));
            }
        }
        if (backgroundMaps.size()>0) {
            for (BackgroundScaleInfo bgi: backgroundMaps.values()) {
                mapVector.add(new ExtendedMapInfo(bgi));
            }
        }
        ExtendedMapInfo[] maps=new ExtendedMapInfo[mapVector.size()];
        maps = mapVector.toArray(maps);

        String msg = "Select a background map to forget (this will not delete the image file)\n";
        Object selected = JOptionPane.showInputDialog(MainFrame.getMainFrame(), msg, "Forget background map", JOptionPane.PLAIN_MESSAGE, null, maps,
                null);

        if (selected!=null){
            // The cast holds because every option offered is an ExtendedMapInfo.
            BackgroundScaleInfo selectedMap= ((ExtendedMapInfo)selected).backgroundScaleInfo;
            String mapName= selectedMap.getName();
            // A name found in both maps is removed only from fileNotFoundMaps.
            if (fileNotFoundMaps.containsKey(mapName)) {
                fileNotFoundMaps.remove(mapName);
                deletedMaps++;
            }else if (backgroundMaps.containsKey(mapName)) {
                // The map's info file is written first, with the usual overwrite prompt;
                // writeMapInfoFile also re-adds the map and saves the preferences, so the removal
                // from backgroundMaps has to follow it.
                writeMapInfoFile(selectedMap);
                backgroundMaps.remove(mapName);
                deletedMaps++;
            }
            // Saving while deletedMaps is set drops the now surplus preference entry; clearing the
            // counter afterwards means later saves remove nothing.
            saveBackgroundMapsToPrefs();
            deletedMaps=0;
        }
    }

    /**
     * Wraps a map so the dialog label says whether its image was found; the label reads the outer
     * backgroundMaps, so it follows the current state.
     */
    private class ExtendedMapInfo{
        BackgroundScaleInfo backgroundScaleInfo;
        ExtendedMapInfo(BackgroundScaleInfo backgroundScaleInfo){
            this.backgroundScaleInfo=backgroundScaleInfo;
        }
        public String toString(){
            if (backgroundMaps.containsKey(backgroundScaleInfo.getName())) {
                return backgroundScaleInfo.getName()+" (in "+backgroundScaleInfo.getImageFolderOrZipFile()+")";
            } else {
                return backgroundScaleInfo.getName()+" (file missing from "+backgroundScaleInfo.getImageFolderOrZipFile()+")";
            }
        }
    }

    public void selectBackgroundImage() {
        // Requires at least one usable map, which also keeps maps[0] below valid.
        if (backgroundMaps.size()==0){
            GPS_Speedreader.showErrorDialog("No maps defined","No background maps are defined yet.\n " +
                    "You need to define background maps from image files first.");
            return;
        }
        if (!MainFrame.isShowTracks()){
            GPS_Speedreader.showErrorDialog("Tracks not showing","Tracks are currently not being shown.\n " +
                    "Change your settings to show tracks first.");
            return;
        }
        Object initialSelectionValue=null;
        LongLatRectangle tracksRectangle=null;
        Map<BackgroundScaleInfo, LongLatRectangle> possibleMaps=null;
        // Finding the default is best-effort: any exception while reading the tracks panel is
        // printed and the dialog still opens, with the first map preselected.
        try {
            tracksRectangle = MainFrame.getMainFrame().getTracksPanel().getLongLatRectangle();

            if (tracksRectangle != null) {
                possibleMaps = findMapsForRegion(tracksRectangle);

                if (possibleMaps.size() > 0) {
                    initialSelectionValue = bestMap(possibleMaps, tracksRectangle);
                }
            }
        } catch (Exception e){
            e.printStackTrace(System.out);
        }

        // The warning appears only when the tracks have a region but no map overlaps it; the list
        // still offers all usable maps.
        if (tracksRectangle!=null && initialSelectionValue==null) {
            GPS_Speedreader.showErrorDialog("No maps for this region","No background maps are defined yet for this region.\n" +
                    "Use 'Create map from JPG...' to define a map from an image file.");
        }

        // The options are the BackgroundScaleInfo objects themselves, so the dialog labels them by
        // their own toString and the result can be cast directly.
        Object[] maps = backgroundMaps.values().toArray();
        if (initialSelectionValue==null){
            initialSelectionValue=maps[0];
        }

        Object selected = JOptionPane.showInputDialog(MainFrame.getMainFrame(), "Select a background map", "Background map", JOptionPane.PLAIN_MESSAGE, null, maps,
                initialSelectionValue);

        if (selected!=null){
            BackgroundScaleInfo selectedMap= (BackgroundScaleInfo)selected;
            // Warns about a non-overlapping choice only when some overlapping map existed; the
            // chosen map is applied anyway.
            if (possibleMaps!=null && possibleMaps.size()> 0 && !possibleMaps.containsKey(selectedMap)) {
                GPS_Speedreader.showErrorDialog("No overlap",
                        "The background map you chose (" + selectedMap.getName() + ")\n" +
                        "does not cover the region of the current tracks, so you may not see it at all.");
            }
            try {
                MainFrame.getMainFrame().getTracksPanel().setBgScaleInfo(selectedMap);
            }catch (Exception e){
                e.printStackTrace(System.out);
            }
        }

    }

}
