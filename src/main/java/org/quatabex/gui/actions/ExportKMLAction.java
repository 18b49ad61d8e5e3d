/*
 * Exports the first loaded GPS track as a KML document and optionally opens it. By default the
 * document is zipped as one entry in a .kmz file. actionPerformed checks for data and takes its
 * settings either from the settings dialog or straight from stored preferences. It then builds a
 * color scheme and gets a target path from a file dialog or a temp file. createResultsFile filters
 * the records once into recordsToUse, which also sets the view center, then builds the whole
 * document in one StringBuilder: header and styles, one colored line per segment, top speed lines,
 * a legend and, when time stamps are on, a time-indexed track with speed arrays. Settings live in
 * static fields shared by every export, while colorScheme and recordsToUse hold state for a single
 * export only.
 */
package org.quatabex.gui.actions;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractAction;

import org.quatabex.GPS_Speedreader;
import org.quatabex.data.AlignedSpeeds;
import org.quatabex.data.AverageSpeed;
import org.quatabex.data.OneCategoryResult;
import org.quatabex.data.Settings;
import org.quatabex.data.SpeedData;
import org.quatabex.data.SpeedRecord;
import org.quatabex.data.SpeedResults;
import org.quatabex.data.Util;
import org.quatabex.gui.MainFrame;
import org.quatabex.gui.OpenDialog;
import org.quatabex.gui.colors.ColorScheme;

/**
 * Only one instance exists: the constructor is private and the static field below creates it when
 * the class loads.
 */
public class ExportKMLAction extends AbstractAction
{
   // All KML action settings:
   public static final String SHOW_PREFDIALOG = "KMLShowPrefsDialog";
   /**
    * Preference keys. The same keys are registered with KmlDialogAction in initializeSettings and
    * read back in updateSettings and actionPerformed, so renaming one must change all three uses.
    */
   public static final String SHOW_FILEDIALOG = "KMLShowFileDialog";
   public static final String OPEN_FILE = "KMLOpenFile";
   public static final String COLOR_SCHEME = "KMLColorScheme";
   public static final String MIN_SPEED = "KMLMinSpeed";
   public static final String LINE_WIDTH = "KMLLineWidth";
   public static final String MOUSE_OVERS = "KMLMouseOvers";
   public static final String SHOW_TOP_SPEEDS = "KMLTopSpeeds";
   public static final String ADD_SPEEDS_DATA = "KMLAddSpeedData";
   public static final String ADD_TIME_STAMPS = "KMLTimeStamps";
   
   /**
    * Group labels passed to KmlDialogAction to sort the settings into two sections.
    */
   public static final String SAVE_PREF_GROUP = "File settings";
   public static final String DRAW_PREF_GROUP = "Drawing options";
   
   
   
   private static boolean writeCompressed = true;
   /**
    * Computed once when the class loads; writeCompressed is true, so the extension is ".kmz" and
    * createResultsFile takes the zip branch.
    */
   private static final String fileExtension = writeCompressed ? ".kmz" : ".kml";

   
   /**
    * Created eagerly; getAction always returns this same object.
    */
   private static ExportKMLAction action = new ExportKMLAction();
   

   public static ExportKMLAction getAction()
   {
      return action;
   }
   
   /**
    * Set in actionPerformed after settings are final, and used for every line, legend and top
    * speed color; null between exports.
    */
   private ColorScheme colorScheme;
   /**
    * Records kept by useRecord for the current export. createResultsFile sets this before any page
    * content is built, because startKmlPage, the track lines and the elevation profile all read
    * it.
    */
   private List<SpeedRecord> recordsToUse;
   
   // only ones needed from GUI:
   private static boolean showSettingsDialog = true; // if dialog should be shown
   private static boolean showFileDialog = false;    // if show a file dialog, for where to save file
   private static boolean openFile = true;           // open the file after export
   private static String colorSchemeName;            // name of the color scheme to use
   /**
    * Also the lowest legend value and the threshold above which track segments get a drawOrder.
    */
   private static int minSpeedKnots = 8;             // minimal speed to display
   private static int lineWidth = 2;                 // line with, used for all normal color lines
   private static boolean showTopSpeeds = true;      // also add top speed lines
   private static boolean addTimeStamps = false;     // add time stamps for each trackpoint
   /**
    * These two always follow addTimeStamps: initializeSettings and updateSettings reset them from
    * it, so neither can be turned on separately.
    */
   private static boolean enableMouseOvers = addTimeStamps;    // enable mouse over popup info
   private static boolean appendDataForElevationGraphs = addTimeStamps; // add Doppler speed and SDoP data
   
   
   /**
    * View center in degrees, written by recordsToUse as the midpoint of the kept records' bounding
    * box and read by startKmlPage.
    */
   double centerLongitude;
   double centerLatitude;
   
   private ExportKMLAction()
   {
      // Text shown for the action in the GUI.
      super("Export to Google Earth...");
   }

   @Override
   public void actionPerformed(ActionEvent ignored)
   {
      AlignedSpeeds alignedSpeeds = MainFrame.getMainFrame().getAlignedSpeeds();
      // Only speedData[0] is exported later, so a null or empty array means there is nothing to
      // write.
      if (alignedSpeeds == null || alignedSpeeds.speedData == null || alignedSpeeds.speedData.length ==0)
      {
         System.out.println("No data to write!");
         return;
      }

      // Read as stored, so a change made in Settings > KML Export Settings... counts at once.
      if (Settings.getPrefs().getBoolean(SHOW_PREFDIALOG, showSettingsDialog))
      {
         // Cancel leaves all settings as they were and writes no file.
         boolean okPressed = showSettingsDialog();
         if (!okPressed)
         {
            return; // return to GUI, will do nothing
         }
      }
      else
      {
         // Without the dialog, the static fields are refreshed from stored preferences so this
         // export uses their latest values.
         updateSettings();
      }
      // Built after the settings are read, since it depends on colorSchemeName and minSpeedKnots.
      colorScheme = ColorScheme.getColorScheme(colorSchemeName, minSpeedKnots);
      
      try
      {
         String fileName = fileNameFromDialogOrTempFile();
         // Null only when the file dialog was canceled; the message has already been shown.
         if (fileName == null)
         {
            return;
         }
         GPS_Speedreader.message("Writing KML file '" + fileName + "'");
         createResultsFile(alignedSpeeds, fileName);
         // A failure to open is only reported; the file already written stays in place.
         if (openFile)
         {
            try
            {
               Util.openInBrowser(fileName);
            }
            catch (IOException e)
            {
               GPS_Speedreader.message("Error trying to open browser: " + e);
            }
         }
      }
      catch (IOException e)
      {
         // Reached by any failure in choosing the path or writing, including the "no positions to
         // export" case thrown by createResultsFile.
         GPS_Speedreader.message("Error creating KML file: " + e);
      }
      
      // discard, for gc
      colorScheme = null;
      recordsToUse =  null;
   }
   
   /**
    * Returns an absolute path to an existing empty file, or null if the dialog is canceled. The
    * suggested name is today's date in yyyy-MM-dd form followed by the extension.
    */
   public String fileNameFromDialogOrTempFile() throws IOException
   {
      String fileName = null;
      
      if (showFileDialog)
      {
         OpenDialog fd = new OpenDialog(MainFrame.getMainFrame());
         SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
         String suggestedName = simpleDateFormat.format(new Date()) + fileExtension;
         fd.setFile(suggestedName);

         fd.setVisible(true);
   
         // fileName and folder will have been chosen now, unless canceled:
         fileName = fd.getFile();
         if (fileName == null)
         {
            GPS_Speedreader.message("File dialog for saving KML file canceled");
         }
         else
         {
            String folder = fd.getDirectory();
            Path resultFilePath = Paths.get(folder, fileName);
            // The chosen file is replaced by a new empty one, so the later write starts from
            // empty; createFile throws if the file exists again by then.
            Files.deleteIfExists(resultFilePath); // should not need be there
            Files.createFile(resultFilePath);
            fileName = resultFilePath.toFile().getAbsolutePath();
         }
      }
      else
      {
         // The system temp folder gets a new file with the GPSReader prefix, a random middle part
         // and the .kmz extension.
         Path resultFilePath = Files.createTempFile("GPSReader", fileExtension);
         fileName = resultFilePath.toFile().getAbsolutePath();
      }
      return fileName;
   }
   
   /**
    * Builds the complete document in memory, then writes it in one step, either as a single zip
    * entry or as plain text.
    */
   private void createResultsFile(AlignedSpeeds alignedSpeeds, String fileName) throws IOException
   {
      final StringBuilder sb  = new StringBuilder(256000); // avoid resizing
      
      // Only the first file's data is exported, even when several are aligned.
      SpeedData speedData = alignedSpeeds.speedData[0];
      // Must run before startKmlPage, which reads the first and last kept record and the center
      // fields set here. Without a kept record there is nothing to export.
      recordsToUse = recordsToUse(speedData);
      if (recordsToUse.isEmpty())
      {
         throw new IOException("no positions to export");
      }
      
      // The aligned data's largest extent decides the camera range in startKmlPage.
      startKmlPage(sb, alignedSpeeds.getMaxExtendXY());
      
      addOneTrack(sb, speedData);
      
      finishKmlPage(sb);
      
      if (writeCompressed)
      {
         FileOutputStream fos = new FileOutputStream(fileName);
         ZipOutputStream zos = new ZipOutputStream(fos);
         try
         {
         // The archive entry takes the file's own name with .kmz turned into .kml; for example,
         // track.kmz holds track.kml.
         String entryName = new File(fileName).getName().replace(".kmz", ".kml");
         zos.putNextEntry(new ZipEntry(entryName));
         
         // UTF-8 matches the encoding named in the XML declaration written by startKmlPage.
         byte[] bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
         zos.write(bytes, 0, bytes.length);
         zos.closeEntry();
         }
         finally
         {
         // Closing the zip stream finishes the archive and also closes fos; without it the KMZ
         // would be incomplete.
         zos.close();
         }
      }
      else
      {
         List<String> contents = new ArrayList<>();
         contents.add(sb.toString());
         Path path = Paths.get(fileName);
         // Files.write adds a line separator after the single element. With no CREATE option the
         // file must already exist, which fileNameFromDialogOrTempFile ensures.
         Files.write(path, contents, StandardCharsets.UTF_8, StandardOpenOption.TRUNCATE_EXISTING);
      }
   } 


   /**
    * Writes the XML header, the starting camera view and the shared styles that later placemarks
    * refer to by id (#hiddenIcon, #track, #legend, #mouseOver, #schema).
    */
   private void startKmlPage(final StringBuilder sb, double maxExtendXY)
   {
      sb.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\n");
      sb.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\"  xmlns:gx=\"http://www.google.com/kml/ext/2.2\">\n");
      sb.append("<Document>\n");
      sb.append(" <name>GPS_Speedreader</name>\n");
      
      // The list is known to be non-empty here, because createResultsFile checks it first.
      SpeedRecord firstRecord = recordsToUse.get(0);
      SpeedRecord lastRecord = recordsToUse.get(recordsToUse.size()-1);
      sb.append("<LookAt>");
      
      if (addTimeStamps)
      {
         // The span runs from the first to the last kept record, so the time slider covers exactly
         // the exported part.
         sb.append("  <gx:TimeSpan>"); // time span to enable time line 'play'
         sb.append("  <begin>").append(firstRecord.dateTime.googleEarthDateString()).append("</begin>\n");
         sb.append("  <end>").append(lastRecord.dateTime.googleEarthDateString()).append("</end>\n");
         sb.append("  </gx:TimeSpan>");
      }
      sb.append("  <longitude>").append(Util.format(centerLongitude, 7)).append("</longitude>\n");
      sb.append("  <latitude>").append(Util.format(centerLatitude, 7)).append("</latitude>\n");
      
      // The range is 1.2 times the extent, with a floor of 500. For example, an extent of 2000
      // gives 2400, and an extent of 300 gives 500.
      int viewWidthNeeded = (int)Math.max(500, maxExtendXY * 1.2); // view width
      sb.append("  <range>").append(viewWidthNeeded).append("</range>\n");
      
      sb.append("</LookAt>\n");
      sb.append(" <open>1</open>\n");
      // Style used for point labels, e.g. for top speed names
      sb.append("<Style id=\"hiddenIcon\">");
      // KML colors are aabbggrr; alpha 00 makes the icon invisible while the label still shows.
      sb.append("<IconStyle><color>00eeeeee</color><scale>0.1</scale></IconStyle>"); // icon should be mostly invisible
      sb.append("<LabelStyle><color>eeffffff</color><scale>0.8</scale></LabelStyle>"); // scale 1 = default
      sb.append("</Style>\n");
         
      // Used by the gx:Track placemark in appendSpeedForElevationProfile.
      sb.append("<Style id=\"track\">");
      sb.append("<LineStyle><color>22FFFFFF</color><width>1</width></LineStyle>\n"); // white faint lines
      // make start / and end more visible
      sb.append("<IconStyle><Icon><href>https://earth.google.com/images/kml-icons/track-directional/track-0.png</href></Icon></IconStyle>\n");
      sb.append("</Style>\n");
      
      // legend
      sb.append("<Style id=\"legend\"><IconStyle><Icon><href>https://maps.google.com/mapfiles/kml/pal2/icon26.png</href></Icon></IconStyle></Style>\n");
      
      // In the normal state, label scale 0 hides the names and the dot is almost transparent. On
      // hover, the highlight state shows the label, which writeOneLine sets to the segment speed.
      if (enableMouseOvers)
      {
         String mouseOverStyles =  
            "  <Style id=\"normalState\">\n" +
            "    <IconStyle><scale>0.5</scale><color>01c00101</color></IconStyle>\n" +
            "    <LabelStyle><scale>0</scale></LabelStyle>\n" +
            "  </Style>\n" +
            "  <Style id=\"highlightState\">\n" +
            "    <IconStyle><scale>0.6</scale><color>ddffffff</color></IconStyle>\n" +
            "    <LabelStyle><color>eeffffff</color></LabelStyle>\n" +
            "  </Style>\n" +
            "  <StyleMap id=\"mouseOver\">\n" +
            "    <Pair>\n" +
            "      <key>normal</key>\n" +
            "      <styleUrl>#normalState</styleUrl>\n" +
            "    </Pair>\n" +
            "    <Pair>\n" +
            "      <key>highlight</key>\n" +
            "      <styleUrl>#highlightState</styleUrl>\n" +
            "    </Pair>\n" +
            "  </StyleMap>\n";
         sb.append(mouseOverStyles);
      }
      if (appendDataForElevationGraphs)
      {
         // Schema for Doppler speed and SDoP, so Google Earth's elevation profile
         // can be used to graph speed.
         sb.append("<Schema id=\"schema\">\n");
         // The field names doppler and SDoP must match the gx:SimpleArrayData names in
         // appendSpeedForElevationProfile, and the id must match its schemaUrl #schema.
         sb.append("<gx:SimpleArrayField name=\"doppler\" type=\"float\"><displayName>Doppler speed (kn)</displayName></gx:SimpleArrayField>\n");
         sb.append("<gx:SimpleArrayField name=\"SDoP\" type=\"float\"><displayName>SDoP</displayName></gx:SimpleArrayField>\n");
         sb.append("</Schema>\n");
      }
   
   }

   /**
    * Writes one folder for the file, holding the track lines, top speeds, legend and, with time
    * stamps on, the speed graph track, in that order.
    */
   private void addOneTrack(final StringBuilder sb, SpeedData speedData)
   {
      sb.append("<Folder id=\"GPS File\">\n");
      // CDATA keeps characters such as & or < in the file name from breaking the XML.
      sb.append("  <name><![CDATA[").append(speedData.getFileName()).append("]]></name>\n");
      sb.append("  <open>1</open>\n");
      
      sb.append("  <Folder id=\"Tracks\">\n");
      sb.append("    <name>Tracks</name>\n");
      appendColoredTrackpoints(sb, speedData);
      sb.append("  </Folder>\n");
      
      sb.append("  <Folder id=\"Top speeds\">\n");
      sb.append("    <name>Top speeds</name>\n");
      if (!showTopSpeeds)
      {
         // The folder is hidden rather than left out, so it can still be switched on in the
         // viewer.
         sb.append("    <visibility>0</visibility>\n"); 
      }
      appendTopSpeeds(speedData, sb);
      sb.append("  </Folder>\n");

      sb.append("  <Folder id=\"Legend\">\n");
      sb.append("    <name>Legend (speed in knots)</name>\n");
      // The legend gets the maximum speed in internal units; appendLegend converts it to knots.
      appendLegend(speedData.getMaxSpeed(), sb);
      sb.append("  </Folder>\n");
      
      if (appendDataForElevationGraphs)
      {
         sb.append("  <Folder id=\"Speeds\">\n");
         sb.append("    <name>Speed graphs</name>\n");
         sb.append("    <description>Right click and select 'Show Elevation Profile'</description>\n");
         // checkHideChildren keeps the track placemark out of the list, so the folder shows as one
         // entry.
         String style = "    <Style><ListStyle><listItemType>checkHideChildren</listItemType></ListStyle></Style>";
         sb.append(style);
         appendSpeedForElevationProfile(sb);
         sb.append("  </Folder>\n");
      }
      
      sb.append("</Folder>\n"); // one track
   }

   /**
    * Writes ten evenly spaced speeds from minSpeedKnots up to the file's maximum. Each is a
    * placemark whose name is tinted with the color a track line of that speed gets. For example,
    * min 8 and max 35 kn give a step of 27 / 9 = 3.0, so the values are 8, 11, ... 35.
    */
   private void appendLegend(int maxSpeed, final StringBuilder sb)
   {
      int nSteps;
      nSteps = 10;
      
      double maxSpeedKnots = Util.speedInKnots(maxSpeed);
      double perStep = (maxSpeedKnots - minSpeedKnots) / (nSteps - 1);
      for (int i = 0; i < nSteps; i++)
      {
         double speedInKnots = minSpeedKnots + i * perStep;
         // Converted back to internal units, because colorScheme.getColor takes the same units
         // that writeOneLine passes.
         int speed = Util.knotsToInternal(speedInKnots);
         Color color = colorScheme.getColor(speed, maxSpeed);
         
         sb.append("<Placemark>\n");
         sb.append("<name><![CDATA[<span style=\"color:#");
         // htmlColorString gives rrggbb order for the HTML label, unlike the bbggrr order of KML
         // colors.
         sb.append(htmlColorString(color)).append("\"><b>");
         sb.append(Util.format1(speedInKnots)).append("</b></span>]]></name>");
         sb.append("<styleUrl>#legend</styleUrl>");
         sb.append("</Placemark>\n");
      }
   }
   
   /**
    * drawOrder starts at 98 and drops by one per line, so earlier lines lie on top. With five 10 s
    * results, #5 gets 97 and #1 gets 93; alpha 500 and the 1852 m (one nautical mile) line then
    * both use 92. All of these are above the cap of 55 used for track segments.
    */
   private void appendTopSpeeds(SpeedData speedData, final StringBuilder sb)
   {
      SpeedResults speedResults = speedData.speedResults;
      
      int drawOrder = 99;
      drawOrder--;
      OneCategoryResult categoryResult = speedResults.getCategoryResult(SpeedResults.TIMED_SPEED, 2);
      // Only the 2 s result passes a non-null pointLabelStart, so only it gets a label point.
      appendOneTopSpeed(speedData, categoryResult, 0, "2 s",
         colorScheme.getHighlightColor(0), drawOrder, sb);
      
      categoryResult = speedResults.getCategoryResult(SpeedResults.TIMED_SPEED, 10);
      // up to 5 top 10 s results, lower ranked ones first
      int num10secs = categoryResult == null ? 0 :  Math.min(categoryResult.numValidResults(), 5);
      for (int i = num10secs - 1; i >= 0; i--)
      {
         drawOrder--;
         appendOneTopSpeed(speedData, categoryResult, i, null,
            colorScheme.getHighlightColor(1), drawOrder, sb);
      }
      
      categoryResult = speedResults.getCategoryResult(SpeedResults.ALPHA, 500);
      drawOrder--;
      appendOneTopSpeed(speedData, categoryResult, 0, null,
         colorScheme.getHighlightColor(2), drawOrder, sb);
      
      categoryResult = speedResults.getCategoryResult(SpeedResults.DISTANCE_SPEED, 1852);
      // drawOrder is not lowered again here, so this line shares the alpha line's value.
      appendOneTopSpeed(speedData, categoryResult, 0, null,
         colorScheme.getHighlightColor(3), drawOrder, sb);
   }

   /**
    * Draws one ranked result as a line through records fromIdx..toIdx. Returns at once when the
    * category has no result.
    */
   private void appendOneTopSpeed(SpeedData speedData, OneCategoryResult categoryResult,
        int idx, String pointLabelStart, Color lineColor, int drawOrder, final StringBuilder sb)
   {
      if (categoryResult == null)
      {
         return;
      }

      // One pixel wider than track segments, so top speed runs stand out over them.
      int topSpeedLineWith = lineWidth+1;
      AverageSpeed averageSpeed = categoryResult.topSpeed(idx);
      sb.append("<Placemark>\n");
      sb.append("  <name>");
      
      // top 10 seconds might have several separate entries; add #1, #2 ...
      String name = categoryResult.description()+ " ";
      // Only the 10 s category gets a rank; for example, the third result is named "<description>
      // #3 <speed>".
      if (categoryResult.getType() == SpeedResults.TIMED_SPEED &&
          categoryResult.getSecsOrDistance() == 10)
      {
         name += "#"+(idx+1) + " ";
      }
      name += Util.speedAsString(averageSpeed.getSpeed());
      sb.append(name);
      sb.append("</name>\n");
      if (!showTopSpeeds)
      {
         sb.append("    <visibility>0</visibility>\n");
      }
      sb.append(" <Style>\n");
      sb.append("  <LineStyle>\n");
      sb.append("   <width>").append(topSpeedLineWith).append("</width>\n");
      sb.append("   <color>").append(colorString(lineColor)).append("</color>\n");
      sb.append("  </LineStyle>\n");
      sb.append(" </Style>\n");

      sb.append(" <LineString><gx:drawOrder>").append(drawOrder).append("</gx:drawOrder>\n");
      sb.append("  <coordinates>");
      // The indexes refer to the full record list, not the filtered recordsToUse, so every record
      // in the run is drawn.
      List<SpeedRecord> speedRecords = speedData.getSpeedRecords();
      
      for (int i = averageSpeed.getFromIdx(); i <= averageSpeed.getToIdx(); i++)
      {
         SpeedRecord speedRecord =  speedRecords.get(i);
         sb.append(speedRecord.longitudeString()).append(",").append(speedRecord.latitudeString()).append(" ");
      }
      sb.append("\n</coordinates>\n");
      sb.append(" </LineString>\n");
      sb.append("</Placemark>\n");
      
      // The label point uses the hiddenIcon style, so only the speed text, with one decimal,
      // appears at the start of the run.
      if (pointLabelStart != null)
      {
         SpeedRecord speedRecord = speedRecords.get(averageSpeed.getFromIdx());
         sb.append("<Placemark>\n");
         sb.append("  <name>").append(Util.speedAsString(averageSpeed.getSpeed(), 1)).append(" kn</name>");

         sb.append("  <styleUrl>#hiddenIcon</styleUrl>\n");
         sb.append(" <Point><coordinates>");
         sb.append(speedRecord.longitudeString()).append(",").append(speedRecord.latitudeString()).append(" ");
         sb.append("</coordinates></Point>\n");
         sb.append("</Placemark>\n");
      }
   }

   /**
    * Each pair of consecutive kept records becomes one line, so n records give n - 1 lines and a
    * single record draws none.
    */
   private void appendColoredTrackpoints(final StringBuilder sb, SpeedData speedData)
   {
      SpeedRecord lastRecord = null;
      int maxSpeed = speedData.getMaxSpeed();
      
      for (SpeedRecord speedRecord : recordsToUse) 
      {
         if (lastRecord != null)
         {
            // Doppler speeds are used for the whole file when it has them; otherwise each segment
            // uses the position-derived speed.
            writeOneLine(sb, lastRecord, speedRecord, maxSpeed, speedData.hasDopplerSpeeds());
         }
         lastRecord = speedRecord;
      }
   }

   /**
    * gx:Track needs the when list, the coord list and each value array in the same order and with
    * the same length. All four loops walk recordsToUse, so the counts always match.
    */
   private void appendSpeedForElevationProfile(final StringBuilder sb)
   {
      sb.append("<Placemark>");
      sb.append("  <styleUrl>#track</styleUrl>"); //  show track icon
      sb.append("  <gx:Track>");
      
      for (SpeedRecord speedRecord : recordsToUse) 
      {
         sb.append("<when>").append(speedRecord.dateTime.googleEarthDateString()).append("</when>\n");
      }
      for (SpeedRecord speedRecord : recordsToUse) 
      {
         // gx:coord separates longitude and latitude with a space, not the comma used inside
         // <coordinates>.
         sb.append("<gx:coord>").append(speedRecord.longitudeString()).append(" ").append(speedRecord.latitudeString()).append("</gx:coord>\n");
      }

      sb.append("<ExtendedData>\n");
      sb.append("<SchemaData schemaUrl=\"#schema\">\n");
      sb.append("<gx:SimpleArrayData name=\"doppler\">\n");
      for (SpeedRecord speedRecord : recordsToUse) 
      {
         // Each Doppler value goes through the same formatter used for the line names.
         sb.append("<gx:value>"+Util.speedAsString(speedRecord.dopplerSpeed)+"</gx:value>\n");
      }
      sb.append("</gx:SimpleArrayData> \n");
      sb.append("<gx:SimpleArrayData name=\"SDoP\">\n");
      for (SpeedRecord speedRecord : recordsToUse) 
      {
         // SDoP goes through the speed formatter too, so it shares that formatting.
         sb.append("<gx:value>"+Util.speedAsString(speedRecord.sdop)+"</gx:value>\n");
      }
      sb.append("</gx:SimpleArrayData> \n");
      sb.append("</SchemaData>\n");
      sb.append("</ExtendedData>\n");
      sb.append("</gx:Track>\n");
      sb.append("</Placemark>\n");
   }

   
   /**
    * Keeps the records that useRecord accepts and tracks their bounding box, so the center fields
    * describe only what is exported.
    */
   private List<SpeedRecord> recordsToUse(SpeedData speedData)
   {
      List<SpeedRecord> speedRecords = speedData.getSpeedRecords();
      
      // if positions are fast enough, get one per second
      boolean downsampleTo1Sec = speedData.getTypicalDt() < 1000;
      
      // Starting from the int extremes lets the first kept record set all four bounds. If none is
      // kept the center stays meaningless, but createResultsFile throws before using it.
      double minLat = Integer.MAX_VALUE;
      double maxLat = Integer.MIN_VALUE;
      double minLon = Integer.MAX_VALUE;
      double maxLon = Integer.MIN_VALUE;
      
      // The capacity is only a starting guess; the list still grows as needed.
      ArrayList<SpeedRecord> toUse = new ArrayList<SpeedRecord>(speedRecords.size() / 5); // minimum size guess
      for (SpeedRecord speedRecord : speedRecords)
      {
         if (useRecord(speedRecord, downsampleTo1Sec))
         {
            toUse.add(speedRecord);
            // track min/max positions, for 'look at' center
            double latitude = speedRecord.getLatitude();
            minLat = Math.min(minLat, latitude);
            maxLat = Math.max(maxLat, latitude);
            
            double longitude = speedRecord.getLongitude();
            minLon = Math.min(minLon, longitude);
            maxLon = Math.max(maxLon, longitude);
         }      
      }
      
      // The midpoint of the bounding box; for example, longitudes 10.0 to 10.2 give 10.1.
      centerLongitude = (minLon + maxLon) / 2;
      centerLatitude = (minLat + maxLat) / 2;
      
      return toUse;
   }

   /**
    * Writes the segment from lastRecord to speedRecord, colored and named by speedRecord's speed.
    */
   private void writeOneLine(StringBuilder sb, SpeedRecord lastRecord, SpeedRecord speedRecord, int maxSpeed, boolean useDoppler)
   {
      // The position speed is cast to int so both sources share the internal int units.
      int speed = useDoppler ? speedRecord.dopplerSpeed : (int)speedRecord.posSpeed;
   
      sb.append("<Placemark>\n");
      sb.append("  <name>").append(Util.speedAsString(speed)).append("</name>\n");
      
      if (addTimeStamps)
      {
         sb.append("<TimeStamp><when>").append(speedRecord.dateTime.googleEarthDateString()).append("</when></TimeStamp>\n");
      }
      sb.append(" <Style>\n");
      sb.append("  <LineStyle>\n");
      sb.append("   <width>").append(lineWidth).append("</width>\n");
      sb.append("   <color>").append(colorString(colorScheme.getColor(speed, maxSpeed))).append("</color>\n");
      sb.append("  </LineStyle>\n");
      sb.append(" </Style>\n");
   
      sb.append(" <LineString>\n");
      // important speeds draw later, later drawn are on top:
      double speedKn = Util.speedInKnots(speed);
      // Only segments faster than minSpeedKnots get a drawOrder: the whole knots, capped at 55.
      // For example, 23.7 kn gives 23 and 70 kn gives 55. Slower segments keep the default and lie
      // underneath, and the cap keeps every segment below the top speed lines at 92 to 98.
      if (speedKn > minSpeedKnots)
      {
         int drawOrder = (int)Math.min(55, speedKn);
         sb.append("<gx:drawOrder>").append(drawOrder).append("</gx:drawOrder>");
      }
      
      sb.append("  <coordinates>");
      sb.append(lastRecord.longitudeString()).append(",").append(lastRecord.latitudeString()).append(" ");
      sb.append(speedRecord.longitudeString()).append(",").append(speedRecord.latitudeString()).append(" ");
      sb.append("</coordinates>\n");
      sb.append(" </LineString>\n");
      sb.append("</Placemark>\n");
   
      // The hover point sits at the segment's end. Its time stamp is written regardless of
      // addTimeStamps, since mouse-overs are only on when that flag is.
      if (enableMouseOvers)
      {
         sb.append("<Placemark>\n");
         sb.append("  <name>").append(Util.speedAsString(speed)).append(" kn</name>\n");
         sb.append("<TimeStamp><when>").append(speedRecord.dateTime.googleEarthDateString()).append("</when></TimeStamp>\n");
         sb.append(" <styleUrl>#mouseOver</styleUrl>\n");
         sb.append(" <Point>\n");
         sb.append("  <coordinates>");
         sb.append(speedRecord.longitudeString()).append(",").append(speedRecord.latitudeString()).append(" ");
         sb.append("</coordinates>\n");
         sb.append(" </Point>\n");
         sb.append("</Placemark>\n");
      }
   }

   /**
    * Returns a KML color in aabbggrr order with ff for fully opaque; for example, pure red (255,
    * 0, 0) gives ff0000ff.
    */
   private String colorString(Color color)
   {
      return String.format("ff%02x%02x%02x", color.getBlue(), color.getGreen(), color.getRed());
   }
   private String colorString(Color color, String opaqueNess)
   {
      return opaqueNess + String.format("%02x%02x%02x", color.getBlue(), color.getGreen(), color.getRed());
   }
   
   /**
    * For example, pure red gives ff0000.
    */
   private String htmlColorString(Color color)
   {
      return String.format("%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
   }

   /**
    * Rejects null, interpolated and deleted records. When downsampling, it also rejects any record
    * more than 1 ms past a full second.
    */
   private boolean useRecord(SpeedRecord speedRecord, boolean downsampleTo1Sec)
   {
      if (speedRecord == null)
      {
         // cannot normally happen
         return false;
      }
      if (speedRecord.isInterpolated() || speedRecord.isDeleted())
      {
         return false;
      }
      // For example, a 5 Hz log with a typical dt of 200 ms keeps only the records near each full
      // second, about one per second.
      if (downsampleTo1Sec && speedRecord.dateTime.getMs() > 1) // not exactly the full second, allow for imprecise read
      {
         return false;
      }
      return true;
   }

   private void finishKmlPage(final StringBuilder sb)
   {
      sb.append("</Document>\n");
      sb.append("</kml>\n");
   }
   
   /**
    * Registers each setting with KmlDialogAction under its group, label and current default, plus
    * ranges of 0..100 knots for min speed and 1..10 for line width. Each returned value is stored
    * in the matching static field.
    */
   public static void initializeSettings()
   {
      // Settings dialog
      showSettingsDialog = KmlDialogAction.getAction().addBoolean(SAVE_PREF_GROUP, 
            SHOW_PREFDIALOG, "Show settings dialog before exporting", showSettingsDialog);
      openFile = KmlDialogAction.getAction().addBoolean(SAVE_PREF_GROUP, 
         OPEN_FILE, "Open file after export", openFile);
      showFileDialog = KmlDialogAction.getAction().addBoolean(SAVE_PREF_GROUP, 
         SHOW_FILEDIALOG, "Ask where to save file", showFileDialog);
      
      colorSchemeName = KmlDialogAction.getAction().addString(DRAW_PREF_GROUP, 
         COLOR_SCHEME, "Color scheme", "Rainbow (red -> magenta)", ColorScheme.KML_COLOR_SCHEME_NAMES);
      minSpeedKnots = KmlDialogAction.getAction().addInt(DRAW_PREF_GROUP, 
         MIN_SPEED, "Min. speed", minSpeedKnots, 0, 100); // knots
      lineWidth = KmlDialogAction.getAction().addInt(DRAW_PREF_GROUP, 
         LINE_WIDTH, "Line width", lineWidth, 1, 10);
      showTopSpeeds = KmlDialogAction.getAction().addBoolean(DRAW_PREF_GROUP, 
         SHOW_TOP_SPEEDS, "Show top speeds", showTopSpeeds);
      String tooltip = "<html>Adds additional data to enable time line 'play',<br>"
         + "elevation graphs, and 'mouse overs'.<br><br>"
         + "This creates <b>larger files</b> and therefore<br>"
         + "<b>can slow down Google Earth</b>.</html>"
      ;
      addTimeStamps = KmlDialogAction.getAction().addBoolean(DRAW_PREF_GROUP,
            ADD_TIME_STAMPS, "Include time stamps and speeds", addTimeStamps,
            tooltip);
      // The two derived flags are reset so they match the time stamp choice.
      enableMouseOvers = addTimeStamps;
      appendDataForElevationGraphs = addTimeStamps;
   }
   
   /**
    * Reads every key with the field's current value as the default, so a preference that was never
    * stored keeps the field as it is.
    */
   private void updateSettings()
   {
      System.out.println();
      showSettingsDialog = Settings.getPrefs().getBoolean(SHOW_PREFDIALOG, showSettingsDialog);
      showFileDialog = Settings.getPrefs().getBoolean(SHOW_FILEDIALOG, showFileDialog);
      openFile = Settings.getPrefs().getBoolean(OPEN_FILE, openFile);
      colorSchemeName = Settings.getPrefs().get(COLOR_SCHEME, colorSchemeName);
      minSpeedKnots = Settings.getPrefs().getInt(MIN_SPEED, minSpeedKnots);
      lineWidth= Settings.getPrefs().getInt(LINE_WIDTH, lineWidth);
      showTopSpeeds = Settings.getPrefs().getBoolean(SHOW_TOP_SPEEDS, showTopSpeeds);
      addTimeStamps = Settings.getPrefs().getBoolean(ADD_TIME_STAMPS, addTimeStamps);
      enableMouseOvers = addTimeStamps;
      appendDataForElevationGraphs = addTimeStamps;
   }
   
   
   /**
    * Settings are reloaded only on OK; cancel leaves the fields untouched, and actionPerformed
    * then stops.
    */
   private boolean showSettingsDialog()
   {
      KmlDialogAction action = KmlDialogAction.getAction();
      boolean okPressed = action.showDialog();
      if (okPressed)
      {
         updateSettings();
      }
      return okPressed; 
   }
}
