package org.quatabex.io;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.quatabex.GPS_Speedreader;
import org.quatabex.gui.BackgroundScaleInfo;
import org.quatabex.gui.MainFrame;
import org.quatabex.gui.TracksPanel;
import org.quatabex.util.BackgroundMapManager;

/**
 * Loads a background map from a definition file whose first line describes the map image.
 * Subclasses can change how the stream and the image path are found.
 */
public class BackgroundMapReader {

    File mapFile;

    public BackgroundMapReader(File mapFile) {
        this.mapFile = mapFile;
    }

    public static class BackgroundMapException extends Exception {

        public BackgroundMapException(String message, Exception rootCause) {
            super(message, rootCause);
        }
    }

    public static void importBackgroundMapData(File mapFile) throws BackgroundMapException {
        BackgroundMapReader reader;
        // The ".zip" test ignores case, so "MAP.ZIP" also goes to the zip reader.
        if (mapFile.getName().toLowerCase().endsWith(".zip")) {
            reader = new ZipBackgroundMapReader(mapFile);
        }
        else {
            reader = new BackgroundMapReader(mapFile);
        }
        reader.importBackgroundMaps();
        // If auto-loading is enabled, load the best
        // available background map.
        BackgroundMapManager mapManager
            = BackgroundMapManager.getMapManager();
        // Auto-loading runs only after the new map has been added to the manager, so the new map
        // can be chosen.
        if ( mapManager.autoLoadMaps()) {
            TracksPanel tracksPanel = MainFrame.getMainFrame().getTracksPanel();
            tracksPanel.loadBestBackgroundMap();
        }
    }

    void importBackgroundMaps() throws BackgroundMapException {
        try (BufferedReader mapInfoStream
             = new BufferedReader(
            new InputStreamReader(
                new FileInputStream(mapFile), StandardCharsets.UTF_8))) {
            readBackgroundScaleInfo(mapInfoStream);
        }
        catch (IOException ioe) {
            throw new BackgroundMapException("Error reading map file " + mapFile, ioe);
        }
    }

    void readBackgroundScaleInfo(BufferedReader mapInfoStream)
    throws BackgroundMapException {
        BackgroundScaleInfo bgScaleInfo = null;
        try {
            // Only the first line of the definition file is used; any further lines are ignored.
            String line = mapInfoStream.readLine();
            line = prependSourceInfo(line);
            bgScaleInfo = new BackgroundScaleInfo(line);

            // The image is decoded once as a test, so a map whose image cannot be read is never
            // added to the manager.
            try(InputStream imageInputStream = bgScaleInfo.getImageStream()) {
                BufferedImage testReadImage
                    = ImageIO.read(imageInputStream);
                // ImageIO.read returns null when no installed reader handles the format. Turning
                // that into an IOException reports it through the same image error message.
                if (testReadImage == null) {
                    throw new IOException("testReadImage == null");
                }
                GPS_Speedreader.message("Read map data from file '"
                    + mapFile.getName() + "'");
            }
            catch (IOException iex) {
                throw new BackgroundMapException(
                    bgScaleInfo.getImageErrorMessage(),
                        iex);
            }

        }
        catch (IOException ioe) {
            throw new BackgroundMapException("Error reading map file " + mapFile, ioe);
        }
        // This point is reached only when no exception was thrown.
        if (bgScaleInfo != null) {
            BackgroundMapManager.getMapManager().addMap(bgScaleInfo);
            GPS_Speedreader.message("Added map '" + bgScaleInfo.getName() +"'");
        }
    }

    /**
     * The source info in the
     * definition file is typically just a filename,
     * with the full path assumed to be in the same directory
     * as the map definition. In a zipped input file, the
     * entire stream has no path if it were a normal zip file,
     * so we prepend the full path to the file so it can be
     * found.
     * @param line - the current line from mapInfoStream
     * @return - a line with sourceInfo that has a full path.
     */
    String prependSourceInfo(String line) {
        // Prepend the full path to the img directory
        // That's assumed to be the same as the path to the parent
        // directory of the map file.
        String parentDir = mapFile.getParent();
        // The separator is added only when missing. Parent "/maps" and line "chart.png" give
        // "/maps/chart.png".
        if ( ! parentDir.endsWith(File.separator )) {
            parentDir += File.separator;
        }
        return parentDir + line;
    }

}
