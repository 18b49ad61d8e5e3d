/*
 * Reads a compact GNSS file through GpyFileReader into a new SpeedData, copies its header details
 * into a GPSFileHeader and reports the reader's problems as messages. The header's device type
 * sets the u-blox flag, and each decoded MinimalData becomes one compact record. A checksum
 * failure is rethrown as an IOException, so callers only handle I/O errors.
 */
package org.quatabex.io;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.mellatia.ChecksumException;
import org.mellatia.MellaTiaFileHeader;
import org.mellatia.GpyFileReader;
import org.mellatia.MinimalData;
import org.quatabex.GPS_Speedreader;
import org.quatabex.data.SpeedData;

/**
 * Reads a MellaTia file into SpeedData, and reports the reader's problems and ignored record
 * counts as messages.
 */
public class CompactGnnsReader extends GpsFileReader {

    /**
     * Starts true and is replaced by the header's device type on each successful read, so it
     * reflects the last file read.
     */
    boolean isUblox = true;

    /**
     * This is either an implementation
     * of the abstract method declared in the base class,
     * or it throws an IOException. If you need to catch
     * exceptions in here, you need to catch and re-throw them as an IOException.
     */
    @Override
    protected SpeedData readGPSFileContents(File gpsFile) throws IOException {
        SpeedData speedData = new SpeedData();
        InputStream is = new BufferedInputStream(new FileInputStream(gpsFile));
        DataInputStream dis = new DataInputStream(is);
        GpyFileReader reader = new GpyFileReader();
        try {
            // The whole file is decoded by path before any record is added, and the header is only
            // available after this call.
            List<MinimalData> minimalDataList = reader.readGPSFile(gpsFile);
            MellaTiaFileHeader mellaTiaHeader = reader.getFileHeader();
            GPSFileHeader gpsFileHeader = createGpsFileHeader(mellaTiaHeader);
            speedData.setFileHeader(gpsFileHeader);
        // Read the various record types
             isUblox = mellaTiaHeader.getGnssDeviceType() == 2; // u-blox

            for (MinimalData md : minimalDataList) {
                // Course is divided by 1000 here, reversing the multiplication by 1000 that
                // CompactGnnsWriter applies when writing.
                speedData.addCompactRecord(md.hdop, md.dateTime, md.speed, md.speedErr,
                    md.latitude, md.longitude, md.course / 1000, md.sats, md.fix);
            }
        }
        catch (ChecksumException ce) {
            throw new IOException(ce.getMessage(), ce);
        }
        finally {
            dis.close();
        }

        // Runs only after a successful read, because an exception above leaves the method before
        // it.
        reportProblems(gpsFile.getName(), reader);
        return speedData;
    }

    private GPSFileHeader createGpsFileHeader(MellaTiaFileHeader mellaTiaHeader) {
        GPSFileHeader gpsFileHeader = new GPSFileHeader();
        gpsFileHeader.setDeviceName(mellaTiaHeader.getDeviceName());
        gpsFileHeader.setFirmwareVersion(mellaTiaHeader.getFirmwareVersion());
        gpsFileHeader.setSerialNumber(mellaTiaHeader.getSerialNumber());
        gpsFileHeader.setOriginalHeader(mellaTiaHeader.toByteArray());
        return gpsFileHeader;
    }

    /**
     * With no problems, the number of ignored unknown records is reported only if it is above
     * zero. Otherwise the total from getNumProblems is reported, then each stored message; for
     * example 12 problems with 10 stored messages gives "12 problems reading", ten lines, then the
     * note that more were not shown.
     */
    private void reportProblems(String fileName, GpyFileReader reader) {
        List<String> problems = reader.getProblems();
        if ( problems.size() == 0) {
            GPS_Speedreader.message("No problems reading " + fileName);
            int nrIgnored = reader.getUnknownRecords();
            if ( nrIgnored > 0) {
                GPS_Speedreader.message(nrIgnored + " records of unknown type were ignored ");
            }
        }
        else {
            GPS_Speedreader.message(reader.getNumProblems() + " problems reading " + fileName );
            for (String p : problems) {
                GPS_Speedreader.message(p);
            }
            if (reader.getNumProblems() > problems.size()) {
                GPS_Speedreader.message(" ... additional problems not shown");
            }
        }
    }

    @Override
    public boolean isUblox() {
        return isUblox;
    }
}
