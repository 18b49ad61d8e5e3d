/*
 * Writes the first of SpeedData's record list to a compact GNSS file through GpyFileWriter: a
 * header, then one data record per writable speed record. The writer is closed in a finally block,
 * so the file is closed even when a write fails.
 */
package org.quatabex.io;

import java.io.File;
import java.io.IOException;

import org.mellatia.GpyFileWriter;
import org.mellatia.VariableLengthRecord;
import org.quatabex.data.SpeedData;
import org.quatabex.data.SpeedRecord;

/**
 * Writes SpeedData as a MellaTia file, keeping the original device details when a header is
 * present.
 */
public class CompactGnnsWriter extends GPSFileWriter {

    private GpyFileWriter gpyFileWriter;

    @Override
    public void writeFile(SpeedData speedData, File exportFile) throws IOException {
        gpyFileWriter = new GpyFileWriter(exportFile);
        try {
        // Write out the standard speed records.
        short deviceType = (speedData.isUblox()) ?
            (short) 2 // u-blox
            :
            (speedData.hasSdop()) ? (short) 1
                :
            (short) 0  ;

        int bytesWritten = 0;
        GPSFileHeader header = speedData.getFileHeader();
        if (header == null) {
            // Without a source header, the export file's name stands in as the device name, with
            // fixed serial and firmware text.
            bytesWritten = gpyFileWriter.writeHeader(deviceType, "File copy",
                exportFile.getName(), "alpha1", "not applicable");
        }
        else {
            bytesWritten = gpyFileWriter.writeHeader(deviceType, "File copy",
                header.getDeviceName(), header.getSerialNumber(), header.getFirmwareVersion());

        }
        int recordsWritten = 0;
        int addExtraRecordsForTesting = 0;
        // Null records and records whose shouldWrite is false are skipped but still counted in
        // recordsWritten.
        for (SpeedRecord speedRecord : speedData.getSpeedRecords()) {
            if (speedRecord != null && speedRecord.shouldWrite()) {
                bytesWritten += writeSpeedRecord(speedRecord);
            }
            ++recordsWritten;
            // With the interval set to 0, this branch is never taken.
            if (addExtraRecordsForTesting > 0 &&
                (recordsWritten % addExtraRecordsForTesting) == 0) {
                bytesWritten += writeExtraRecord(recordsWritten, addExtraRecordsForTesting);
            }
        }
        } finally {
        gpyFileWriter.close();
        }
    }

    private int writeExtraRecord(int recordsWritten, int addExtraRecordsForTesting) throws IOException {
        byte type;
        short len;
        // Make some extra records for testing.
        // This logic means we write two types of records,
        // one short and one longer, alternating.
        if ((recordsWritten % (2 * addExtraRecordsForTesting)) == 0) {
            type = (byte) 0x40;
            len = 16;
        }
        else {
            type = (byte) 0xde;
            len = 24;
        }

        VariableLengthRecord record =
            VariableLengthRecord.makeTestRecord(type, len);
        int recordBytes = record.write(gpyFileWriter.getOutput());
        System.out.println("Wrote extra record of length "
            + len + " after " + recordsWritten + " records ");
        return recordBytes;
    }

    private int writeSpeedRecord(SpeedRecord speedRecord) throws IOException {
        // Latitude and longitude are cast to int, and course is multiplied by 1000 to match the
        // reader's division.
        return gpyFileWriter.writeDataRecord(
            (byte) 0, (short) speedRecord.hdop, speedRecord.dateTime.getTimeInMillis(),
            speedRecord.dopplerSpeed, speedRecord.sdop,
            (int) speedRecord.latitude,  (int) speedRecord.longitude,  speedRecord.course * 1000,
            (byte) speedRecord.numSats, speedRecord.gnssFix);
    }

}
