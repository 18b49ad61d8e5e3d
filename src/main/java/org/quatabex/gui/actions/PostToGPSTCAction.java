/*
 * Builds an HTML results page for the first loaded track, writes it to a temporary file and opens
 * it in the browser, with an embedded form that can post the category results to the GPSTC site.
 * actionPerformed gets the aligned speeds from the main frame, and createResultsFile assembles the
 * page from two builders. textSb holds the visible page, and formSb holds the form, which
 * addResults fills alongside the category table before it is spliced into textSb. The filter check
 * runs before the page is built so that its outcome can disable the submit button. It is also
 * returned so the caller can warn the user after the file is written.
 */
package org.quatabex.gui.actions;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import javax.swing.AbstractAction;

import org.quatabex.GPS_Speedreader;
import org.quatabex.data.AlignedSpeeds;
import org.quatabex.data.AverageSpeed;
import org.quatabex.data.OneCategoryResult;
import org.quatabex.data.SpeedData;
import org.quatabex.data.SpeedResults;
import org.quatabex.data.Util;
import org.quatabex.gui.MainFrame;

public class PostToGPSTCAction extends AbstractAction
{	
	/**
	 * Single shared instance; the constructor is private, so menus obtain it only through
	 * getAction.
	 */
	private static PostToGPSTCAction action = new PostToGPSTCAction();

	private PostToGPSTCAction()
	{
		super("View results in browser");
	}

	public static PostToGPSTCAction getAction()
	{
		return action;
	}

	@Override
	public void actionPerformed(ActionEvent actionEvent)
	{
		AlignedSpeeds alignedSpeeds = MainFrame.getMainFrame().getAlignedSpeeds();
		// Stops before any temp file is created when nothing is loaded; speedData[0] is read
		// unconditionally later, so an empty array must be rejected here.
		if (alignedSpeeds == null || alignedSpeeds.speedData == null || alignedSpeeds.speedData.length == 0)
		{
			System.out.println("No data to write!");
			return;
		}
		
		try
		{
			// A new, uniquely named temp file on every click; createResultsFile then overwrites it
			// with the page.
			Path path = Files.createTempFile("GPSReader", ".html");
			String fileName = path.toFile().getAbsolutePath();
			GPS_Speedreader.message("Writing results to temp file '" + fileName +"'");
			FilterProblems filterProblems = createResultsFile(alignedSpeeds, fileName);
			// The page has already been written with a disabled button at this point; the dialog
			// only explains why.
			if (filterProblems.hasProblems)
			{
				String msg = "Submitting results to GPSTC will be disabled because\n" +
				"the default filter settings were not used.\n\n" +
				"To enable submission to GPSTC, please change the\n" +
				"filter settings to 'Defaults' (or more stringent).";
				GPS_Speedreader.showErrorDialog("Filter Settings Error", msg);
			}

			// A browser failure is only reported as a message, so the written file stays available
			// at the path logged above.
			try
			{
				Util.openInBrowser(fileName);
			}
			catch (IOException e)
			{
				GPS_Speedreader.message("Error trying to open browser: " + e);
			}
		}
		catch (IOException e)
		{
			GPS_Speedreader.handleException(e);
		}
	}

	/**
	 * Uses only the first track's data for the header, the filter description and the filter
	 * check, while the whole aligned set feeds the results. The file must already exist, because
	 * Files.write given TRUNCATE_EXISTING without CREATE fails on a missing file.
	 */
	private FilterProblems createResultsFile(AlignedSpeeds alignedSpeeds, String fileName)
			throws IOException
	{
		StringBuilder textSb = new StringBuilder(1024);
		StringBuilder formSb = new StringBuilder(1024);
		startHtmlPage(alignedSpeeds.speedData[0], textSb);
		
		SpeedData speedData = alignedSpeeds.speedData[0];
		speedData.getSpeedFilters().appendHtmlDescription(textSb);
		FilterProblems filterProblems = checkForFilterProblems(speedData);
		
		byte[] contents = makeHtmlResults(alignedSpeeds, filterProblems, textSb, formSb);
		
		Path path = Paths.get(fileName);
		Files.write(path, contents, StandardOpenOption.TRUNCATE_EXISTING);
		return filterProblems;
	}

	/**
	 * Result of checkForFilterProblems; hasProblems is true when the filters are not the defaults
	 * or more stringent.
	 */
	private static class FilterProblems
	{
		boolean hasProblems = false;
		String problemDescription;
	}
	
	private FilterProblems checkForFilterProblems(SpeedData speedData)
	{
		FilterProblems filterProblems = new FilterProblems();
		// isUblox decides which default filter set the current filters are compared against.
		if (speedData.getSpeedFilters().defaultOrMoreStringent(speedData.isUblox()))
			filterProblems.hasProblems = false;
		else
			filterProblems.hasProblems = true;
		
		return filterProblems;
	}

	/**
	 * Order matters here: the form is opened before addResults so each category's hidden fields
	 * land inside it, the submit button closes it, and only then is the whole form appended to the
	 * page after the category table.
	 */
	private byte[] makeHtmlResults(AlignedSpeeds alignedSpeeds, FilterProblems filterProblems,
			StringBuilder textSb, StringBuilder formSb)
	{
		SpeedData speedData = alignedSpeeds.speedData[0];
		SpeedResults speedResults = alignedSpeeds.speedResultsForGPSTC();
		String dateString = speedData.startDateStringForGPSTC();
		
		// Start form before writing data to which it can refer
		startForm(formSb, dateString);
		
		textSb.append("<h2>GPS Team Challenge Category Results:</h2>");
		textSb.append("<table cellpadding=\"10\" style=\"text-align: right;\">\n");
		textSb.append("<tr style=\"text-align: center;\"><th>Category</th><th>Speed (kn)</th><th>+/-</th><th>Speed (km/h)</th></tr>\n");
		// Each call adds one table row and the matching hidden form field; these secsOrDistance
		// values must match the ones appendToForm recognises, or the field is named distance.
		addResults(speedResults, 2,    SpeedResults.TIMED_SPEED, textSb, formSb);
		addResults(speedResults, 10,   SpeedResults.AVERAGE5, textSb, formSb);
		addResults(speedResults, 3600, SpeedResults.TIMED_SPEED, textSb, formSb);
		addResults(speedResults, 500,  SpeedResults.ALPHA, textSb, formSb);
		addResults(speedResults, 1852, SpeedResults.DISTANCE_SPEED, textSb, formSb);
		addResults(speedResults, 0,    SpeedResults.DISTANCE, textSb, formSb);
		
		textSb.append("</table>");
		
		// Submission is only offered when the data have satellite counts, accuracy
		// estimates and doppler speeds, the filters are default (or more stringent)
		// and the data do not come from a GPX file.
		if (speedData.hasSats() && speedData.hasSdop() && speedData.hasDopplerSpeeds())
		{
			// Filter problems are checked before the GPX case, so a GPX file with non-default
			// filters shows the filter message.
			if (filterProblems.hasProblems)
				formSb.append("<input type=\"submit\" name=\"Submit\" " +
						"value=\"GPSTC submission disabled - Please use default filters!\" disabled></form>");
			else if (speedData.isGpx())
				formSb.append("<input type=\"submit\" name=\"Submit\" " +
						"value=\"GPSTC submission disabled - No submission from GPX files!\" disabled></form>");
			else
				formSb.append("<input type=\"submit\" name=\"Submit\" " +
						"value=\"Submit this session to the GPS Team Challenge website\"></form>");
		}
		else
		{
			// 'Missing' data section
			String missing = missingDataDescription(speedData);
			// For example, data lacking only doppler speeds give a disabled button reading "Data
			// do not have doppler speeds!".
			formSb.append("<input type=\"submit\" name=\"Submit\" " +
					"value=\"GPSTC submission disabled - Data do not have ").append(missing).append("!\" disabled></form>");
		}
		textSb.append("<span style='color:blue'>");
		textSb.append(formSb);
		textSb.append("</span>");
		
		appendResultsTable(alignedSpeeds, textSb);
		
		textSb.append("</body></html>");
		
		String s = textSb.toString();
		byte[] htmlBytes;
		try
		{
			htmlBytes = s.getBytes(StandardCharsets.ISO_8859_1);
		}
		catch (Exception e)
		{
			htmlBytes = s.getBytes(StandardCharsets.UTF_8);
		}
		return htmlBytes;
	}

	/**
	 * Joins the names of the missing kinds of data into one phrase, choosing between ', ' and '
	 * and ' by which later items are also missing. With all three missing it gives 'doppler
	 * speeds, satellite counts and accuracy estimates'; with only doppler speeds and satellite
	 * counts missing it gives 'doppler speeds and satellite counts'.
	 */
	public static String missingDataDescription(SpeedData speedData)
	{
		String missing = "";
		if (!speedData.hasDopplerSpeeds())
		{
			missing += "doppler speeds";
			// When both later items are missing, a comma is needed because an ' and ' follows
			// before the last one; when exactly one is missing, ' and ' goes here; when none is
			// missing, nothing is added.
			if (!speedData.hasSdop() && !speedData.hasSats())
				missing += ", ";
			else if (!speedData.hasSdop() || !speedData.hasSats())
				missing += " and ";
		}
		if (!speedData.hasSats())
		{
			missing += "satellite counts";
			if (!speedData.hasSdop())
				missing += " and ";
		}
		if (!speedData.hasSdop())
			missing += "accuracy estimates";
		return missing;
	}

	/**
	 * Appends the main frame's results table as HTML, then a footer row that leaves two columns
	 * blank and gives each file name a span of three columns.
	 */
	private void appendResultsTable(AlignedSpeeds alignedSpeeds, StringBuilder sb)
	{
		sb.append("<hr>");
		sb.append("<h2>Detailed results:</h2>\n");
		sb.append("<table cellpadding=\"5\" style=\"text-align: right;\">\n");
		MainFrame.getMainFrame().getResultsTable().appendContentsAsHtmlTable(sb);
		String[] fileNames = alignedSpeeds.getFileNames();
		if (fileNames.length > 0)
		{
			sb.append("<tr><td colspan=\"2\">&nbsp;</td>");
			for (String fn : fileNames)
				sb.append("<td colspan=\"3\">" + fn + "</td>");
			sb.append("</tr>\n");
		}
		sb.append("</table>\n");
	}

	private void startHtmlPage(SpeedData speedData, StringBuilder textSb)
	{
		textSb.append("<html>\n");

		textSb.append("<head>\n");
	    textSb.append("<style>");
		textSb.append("button, input, select, textarea {\n");
	    textSb.append("  font-family : inherit; font-size   : 100%; background : lightblue;\n");
	    textSb.append("}");
		textSb.append("table { border-collapse: collapse; }");
		textSb.append("table, th, td { border: 1px solid black; }");
	    textSb.append("</style>");
	    textSb.append("</head>\n");

	    textSb.append("<body>");
		textSb.append("<h2 align=\"center\">");
		textSb.append("<span style='color:blue'>GPS</span>").append("<span style='color:red; font-style: italic;'>Speed</span>").append("reader");
		textSb.append("</h2>\n");
		textSb.append("<p><span style='color:blue'>GPSSpeedreader version: <b>").append(GPS_Speedreader.VERSION).append("</b></span></p>\n");
		textSb.append("<p>File: <b>").append(speedData.getFileName()).append("</b>");
		// Only missing satellite counts or accuracy estimates trigger this note; missing doppler
		// speeds on their own are reported only on the submit button.
		if (!speedData.hasSats() || !speedData.hasSdop())
			textSb.append(" (file does not have " + missingDataDescription(speedData) + ")");
		textSb.append("</p>\n");
		textSb.append("<p>Time: <b>").append(speedData.getSessionDateString());
		textSb.append("</b></p>\n");
	}

	/**
	 * Writes the opening form tag and the session date field; makeHtmlResults later closes the
	 * form with its submit button.
	 */
	private void startForm(StringBuilder formSb, String dateString)
	{
		formSb.append("<form method=\"POST\" action=\"https://gpsteamchallenge.com.au/sailor_session/post\">");
		formSb.append("<input type=\"hidden\" name=\"load_from_post\" value=\"true\">");
		formSb.append("<input type=\"hidden\" name=\"date\" value=\"").append(dateString).append("\">");
	}

	/**
	 * Looks up the category by type and duration or distance, takes topSpeed(0) and writes one
	 * table row. speedStr, the same text shown in bold, is the value the form submits.
	 */
	private void addResults(SpeedResults speedResults,
			int secsOrDistance, int type, StringBuilder textSb, StringBuilder formSb)
	{
		OneCategoryResult result = speedResults.getCategoryResult(type, secsOrDistance);
		AverageSpeed topSpeed = result.topSpeed(0);
		String speedStr;
		// Add to the table
		textSb.append("<tr><td>").append(result.description()).append("</td><td><b>");
		// Type 4 is the distance category
		if (type == SpeedResults.DISTANCE)
		{
			// For the distance category the value is in metres and is shown in km, so 42500
			// becomes 42500 / 1000. = 42.5 before formatting; this row has no +/- or km/h cells.
			speedStr = Util.format3(topSpeed.getSpeed()/1000.);
			textSb.append(speedStr);
			textSb.append("</b></td><td>km ");
		}
		else
		{
			speedStr = Util.speedAsString(topSpeed.getSpeed());
			textSb.append(speedStr);
			textSb.append("  ");
			// Speed rows show the speed, its two-sigma error, and then the same speed converted to
			// km/h.
			textSb.append("</b></td><td>").append(Util.speedAsString(topSpeed.getTwoSigmaError()));
			textSb.append("</td><td>").append(Util.format3(Util.speedInKmh(topSpeed.getSpeed())));
		}
		textSb.append("</td></tr>\n");
		
		// Now add to the form (field names are hard-wired)
		appendToForm(secsOrDistance, speedStr, formSb);
	}

	/**
	 * Maps secsOrDistance to a fixed form field name; 0 and any unlisted value fall through to
	 * distance. Each category gets a value field plus a companion _calc_method field fixed at D.
	 */
	private void appendToForm(int secsOrDistance, String speedStr, StringBuilder formSb)
	{
		String category;
		if (secsOrDistance == 2)
			category = "2_sec_peak";
		else if (secsOrDistance == 10)
			category = "5x10";
		else if (secsOrDistance == 3600)
			category = "1_hour";
		else if (secsOrDistance == 500)
			category = "alpha_500";
		else if (secsOrDistance == 1852)
			category = "nautical_mile";
		else
			category = "distance";
		
		formSb.append("<input type=\"hidden\" name=\"").append(category);
		formSb.append("\" value=\"").append(speedStr).append("\">");
		formSb.append("<input type=\"hidden\" name=\"").append(category).append("_calc_method\" value=\"D\">");
	}

}
