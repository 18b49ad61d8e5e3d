package org.quatabex.gui;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.quatabex.data.LongLatRectangle;
import org.quatabex.data.Util;

/** Keep track of how a background map image is mapped to longitude and latitude.
 * 
 */
public class BackgroundScaleInfo {
	private String imageFilePath;
	private String imageFolderOrZipFile;
	private String name;
	double initialBackgroundScale = 0;
	double initialZoomfactor;
	double x1;
	double y1;
	double x2;
	double y2;
	double lat1;
	double long1;
	double lat2;
	double long2;
	public boolean definingBackgroundImage = false;
	String delim = ",";
	/**
	 * Commas inside the path are stored as this placeholder so that splitting on delim yields
	 * exactly: path, lat1, long1, lat2, long2.
	 */
	String commaReplacement = "$*$#";   // String that replaces any comma in the filename
	
	public BackgroundScaleInfo(String infoString) {
		// Strings of 8 characters or fewer, and null, leave the info empty.
		if (infoString != null && infoString.length() > 8) {
			try {
				String[] subStrings = infoString.split(delim);
				
				// Here, a filename with comma has to be replaced back from a  placeholder
				String fileName = subStrings[0];
				if (fileName.contains(commaReplacement)) 
					fileName = fileName.replace(commaReplacement, delim);
				setImageFilePath( fileName );
				
				lat1 = Double.parseDouble(subStrings[1]);
				long1 = Double.parseDouble(subStrings[2]);
				lat2 = Double.parseDouble(subStrings[3]);
				long2 = Double.parseDouble(subStrings[4]);
			}
			catch (java.lang.RuntimeException e) {
				e.printStackTrace(System.out);
				setImageFilePath( null);
			}
		}
	}
	
	public BackgroundScaleInfo() {
	}

	public boolean isEmpty() {
		return imageFilePath == null || imageFilePath.length() == 0;
	}

	public String toString() {
		return getName();
	}

	/** Create a string that can be saved by Settings.
	 * 
	 * @return
	 */
	public String saveInfoString() {
		String fileName = imageFilePath;
		// Here, a filename with comma has to be replaced by a placeholder
		if (fileName.contains(delim)) 
			fileName = fileName.replace(delim, commaReplacement);
		return fileName + cornerCoordinates();
	}
	
	public String relativePathSaveInfoString() {
		// Only the file name is stored, without its folder or zip file.
		String fileName = name;
		// Here, a filename with comma has to be replaced by a placeholder
		if (fileName.contains(delim)) 
			fileName = fileName.replace(delim, commaReplacement);
		return fileName + cornerCoordinates();
	}

	private String cornerCoordinates() {
		// Each coordinate is written with 7 decimals.
		return delim + Util.format( lat1, 7) + delim + Util.format( long1, 7) + delim + Util.format( lat2, 7) + delim + Util.format( long2,7);
	}

	public String getName()  {
		return name;
	}

	public InputStream getImageStream() throws IOException {
		// When the parent path ends in ".zip" (any case), the image is looked up as an entry with
		// the plain file name inside that zip. The entry is read into memory, so the zip is closed
		// before returning.
		if (isInZipFile()) {
			try( ZipFile zipFile = new ZipFile( imageFolderOrZipFile) ) {
				ZipEntry zipEntry = zipFile.getEntry( name);
				return new ByteArrayInputStream( zipFile.getInputStream( zipEntry).readAllBytes());
			}
		}
		return new FileInputStream( imageFilePath);
	}
	
	public boolean isInZipFile() {
		return imageFolderOrZipFile.toLowerCase().endsWith(".zip");	
	}

	/** Check if the map image file actually exists, which can be important if 
	 * a previous run had used a map background but the user
	 * has moved or deleted the map file in the meanwhile. 
	 * @return
	 */
	public boolean imageFileExists() {
		if (isInZipFile()) {
			try( ZipFile zipFile = new ZipFile( imageFolderOrZipFile) ) {
				ZipEntry zipEntry = zipFile.getEntry( name);
				return zipEntry != null;
			} catch (IOException e) {
				e.printStackTrace(System.out);
				return false;
			}
		}
		return (new File( imageFilePath).exists());
	}

	public String getImageFolderOrZipFile() { return imageFolderOrZipFile; }
	
	public void setImageFilePath( String imageFilePath) {
		this.imageFilePath = imageFilePath;
		// A null path gives empty strings for the name and folder, not null.
		if (imageFilePath == null) {
			name = "";
			imageFolderOrZipFile ="";
		}
		else {
			File imageFile = new File(imageFilePath);
			name = imageFile.getName();
			imageFolderOrZipFile = imageFile.getParent();
		}
	}

	public LongLatRectangle getLongLatRectangle() {
		// The argument order is longitude first, then latitude.
		return new LongLatRectangle( long1, long2, lat1, lat2);
	}
	
	/** Are two BackgroundScaleInfo the same?
	 * @param backGroundInfo2Obj
	 * @return
	 */
	public boolean equals( Object backGroundInfo2Obj) {
		if (backGroundInfo2Obj == null || !(backGroundInfo2Obj instanceof BackgroundScaleInfo))
			return false;
		BackgroundScaleInfo backGroundInfo2 = (BackgroundScaleInfo) backGroundInfo2Obj;
		// Paths are compared null-safely. The coordinates are compared as exact doubles.
		boolean filesFail = (imageFilePath == null)
				? backGroundInfo2.imageFilePath != null
				: !imageFilePath.equals( backGroundInfo2.imageFilePath);
		if (filesFail )
			return false;

		return(long1 == backGroundInfo2.long1 && lat1 == backGroundInfo2.lat1
				&& long2 == backGroundInfo2.long2 && lat2 == backGroundInfo2.lat2);
	}

	public String getImageErrorMessage() {
		String msg = "Unable to read image file '" + imageFilePath  + "'";
		
		// If it is in fact an error that image file wasn't found, make a better message.
		try {
			File imageFile = new File( imageFilePath);
			if ( ! imageFile.exists()) {
				msg = "Cannot find the map image file '" + getName() + "'\nPlease make sure is is in the same folder as the map file.\n";
			}
		}
		catch (Exception e) {}
		
		return msg;
	}

	
}
