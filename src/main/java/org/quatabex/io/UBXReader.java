/*
 * Reads a u-blox UBX binary log and turns its navigation records into SpeedData.
 * readGPSFileContents opens a buffered stream and calls findDataStart to reach the first sync
 * pair. It then loops over readUbxRecord, which reads each frame header and payload, checks the
 * 8-bit Fletcher checksum and hands class-1 payloads to parseData. Only PVT payloads become
 * SpeedRecords, and useData gates them with two latches (foundValidDateTime, hadGNSSFix) that
 * persist for the whole read. Counters, dateTime and ms are instance state shared by these
 * methods, and the static split switch can copy selected PVT frames into two side files.
 */
package org.quatabex.io;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.quatabex.data.DateTime;
import org.quatabex.data.SpeedData;
import org.quatabex.data.SpeedRecord;

public class UBXReader extends GpsFileReader {

    /**
     * Tells findDataStart whether it may discard bytes before the first sync byte.
     */
    private static final boolean ALLOW_SKIP = true, NO_SKIP = false;
    /**
     * A declared length above this, or a negative one, is taken as a misaligned header, and its
     * payload is not read.
     */
    private static final int MAX_PAYLOAD_LENGTH = 1024;
    /**
     * Compared with line as a stop condition; at Integer.MAX_VALUE the comparison always holds, so
     * reading ends only when no bytes remain.
     */
    private final int maxLinesToRead = Integer.MAX_VALUE; // For testing.

    /**
     * Frame sync pair; it is compared with read() results after masking with 0xFF, because (byte)
     * 0xB5 is negative in Java.
     */
    private static final byte UBX1 = (byte) 0xB5, UBX2 = (byte) 0x62;
    private static final int CLASS_NAV = 1;
    private static final int NAV_VELNED = 0x12;
    private static final int NAV_PVT = 7;
    private static final int NAV_SVINFO = 0x30;
    private static final int NAV_SAT = 0x35;
    private static final int NAV_TIMEUTC = 0x21;
    /**
     * Problem-count key outside the 0..255 ID range, so non-NAV checksum failures cannot collide
     * with a real message ID.
     */
    private static final int OTHER_CLASS = 9999;

    /**
     * Counts class-1 payloads read, including those later dropped for a bad checksum; it is used
     * in messages and the loop bound.
     */
    private int line = 0;

    private long maxSpeed = 0;

    private DateTime dateTime;

    // Control writing split off records to separate files for separate processing
    private static boolean split = false;
    /**
     * Split period in milliseconds: PVT frames with ms % 200 == 0 go to even (_1.ubx), those with
     * 100 go to odd (_2.ubx), and the rest are not copied.
     */
    private final static short SPLIT_EVERY = 200;
    private FileOutputStream odd;
    private FileOutputStream even;
    /**
     * Millisecond part of the latest PVT time, or -1 before any PVT is parsed.
     */
    private short ms = -1;

    private ProblemCounts problemCounts = new ProblemCounts();

    /**
     * Once a 3D fix has been accepted, useData accepts every later PVT record.
     */
    private boolean hadGNSSFix = false;

    private int pvtRecords = 0;
    private int velnedRecords = 0;
    private int satRecords = 0;
    private int timeUtcRecords = 0;
    private int otherNavRecords = 0;
    private int noneNavRecords = 0;
    private int maxSats = 0;
    int noFixRecords = 0;
    private int badRecords = 0;
    private int corruptRecords;
    private boolean keepBadRecords = false;
    /**
     * When false, frames that fail the checksum are still parsed, though the failure is still
     * counted and printed.
     */
    private boolean checkTheCheckSum = true; // false for problem analysis.

    @Override
    public boolean isUblox() {
        return true;
    }

    @Override
    public SpeedData readGPSFileContents(File gpsFile) throws IOException {
        if (split) {
            // Example: /data/run.ubx gives /data/run_1.ubx and /data/run_2.ubx.
            String root = gpsFile.getAbsolutePath().replace(".ubx", "_");
            String fn1 = root + "1.ubx";
            String fn2 = root + "2.ubx";
            even = new FileOutputStream(fn1);
            odd = new FileOutputStream(fn2);
        }
        SpeedData speedData = new SpeedData();
        InputStream is = new BufferedInputStream(new FileInputStream(gpsFile));
        try {
            // Only the first frame needs this call, because each readUbxRecord ends by resyncing
            // to the next frame.
            findDataStart(is, ALLOW_SKIP);
            while (is.available() > 0 && line <= maxLinesToRead) {
                try {
                    // An IOException in one frame is printed, and reading continues while bytes
                    // remain.
                    readUbxRecord(is, speedData);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            is.close();
            if (split) {
                even.close();
                odd.close();
            }
        }
        boolean showRecordTypes = false;
        if (showRecordTypes) {
            System.out.println("pvt: " + pvtRecords);
            System.out.println("vel: " + velnedRecords);
            System.out.println("sat: " + satRecords);
            System.out.println("timeUTC: " + timeUtcRecords);
            System.out.println("nav: " + otherNavRecords);
            System.out.println("other: " + noneNavRecords);
            System.out.println("Max. # of sats: " + maxSats);
            System.out.println("noFixRecords: " + noFixRecords);
            System.out.println("speedData.size(): " + speedData.size());
        }
        problemCounts.describeProblems();
        // corruptRecords counts only frames dropped for a bad checksum, while problemCounts above
        // counts every checksum failure.
        System.out.println((corruptRecords == 0 ? "No " : "" + corruptRecords) + " records with check sum violations");
        return speedData;
    }

    /**
     * Read past any leading junk.
     */
    private void findDataStart(InputStream is, boolean allowSkip) throws IOException {
        // At end of stream there is nothing to sync, and the caller's loop then ends.
        if (is.available() == 0) {
            return;
        }
        int skipped = 0;
        // synchChar2 starts at 0, which differs from UBX2, so the loop below runs at least once
        // while bytes remain.
        int synchChar1 = is.read(), synchChar2 = 0;
        if (synchChar1 != (UBX1 & 0xFF) && !allowSkip) {
            throw new IOException("Wrong synch char 1: '" + synchChar1 + "' " + (char) synchChar1);
        }
        while (synchChar2 != UBX2 && is.available() > 0) {
            // Example: the bytes 00 B5 62 read 00 first, this loop reads B5, and the read below
            // gets 62, leaving the stream at the class byte.
            while (allowSkip && synchChar1 != (UBX1 & 0xFF) && is.available() > 1) {
                synchChar1 = is.read();
                skipped++;
            }
            // Reached with a non-sync byte when skipping is off, or when skipping stopped with one
            // byte left.
            if (synchChar1 != (UBX1 & 0xFF) && is.available() > 0) {
                throw new IOException("Could not find synchChar1");
            }
            if (is.available() > 0) {
                synchChar2 = is.read();
                // A first sync byte counts only right before the second; the search goes on from
                // the byte just read, which may itself be a first sync byte.
                if (synchChar2 != UBX2) {
                    synchChar1 = synchChar2;
                }
            }
        }
        if (synchChar2 != UBX2 && is.available() > 0) {
            throw new IOException("Could not find synchChar2");
        }
    }
    /**
     * Checksum messages are printed only while corruptRecords is below this.
     */
    private static final int MAX_ERROR_REPORTS = 20;
    private int badPayloads;
    /**
     * Tallies checksum failures per message ID (or OTHER_CLASS) for the summary printed after
     * reading.
     */
    private class ProblemCounts {
        private Map<Integer, Integer> idToCountMap = new HashMap<>(10);
        void add(int msgId) {
            int count = getCount(msgId);
            idToCountMap.put(msgId, ++count);
        }
        private int getCount(int msgId) {
            Integer cnt = idToCountMap.get(msgId);
            if (cnt == null) {
                return 0;
            } else {
                return cnt;
            }
        }
        void describeProblems() {
            try {
                Set<Integer> keys = idToCountMap.keySet();
                // HashMap order is unspecified, so IDs are not printed in sorted order.
                for (int key : keys) {
                    System.out.println("   " + msgType(key) + ": " + getCount(key));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Expects the stream just past a sync pair. Non-NAV frames and length-rejected headers are not
     * consumed here; findDataStart at the end skips their bytes up to the next sync pair.
     */
    private void readUbxRecord(InputStream is, SpeedData speedData) throws IOException {
        int msgClass = is.read();
        int msgID = is.read();
        int payloadLen = readShortLE(is);

        if (payloadLen > MAX_PAYLOAD_LENGTH || payloadLen < 0) {
            System.out.println("** Likely corrupt record: Class " + msgClass + " ID " + msgID + " payload length: " + payloadLen);
            if (dateTime != null) {
                System.out.println(" after " + dateTime.timeString());
            }
            badPayloads++;
        } else if (msgClass == CLASS_NAV &&
                payloadLen <= MAX_PAYLOAD_LENGTH ){
            byte[] data = new byte[payloadLen];
            is.read(data);
            // Counted before the checksum check, so rejected frames still advance line.
            line++;
            int cs1 = is.read();
            int cs2 = is.read();
            boolean checkSumOk = verifyChecksum(msgClass, msgID, payloadLen, data, cs1, cs2);
            if (checkTheCheckSum && !checkSumOk) {
                corruptRecords++;
            } else {
                int skip = 0;
                if (line >= skip) {
                    // Must run before the split test, because parsePvtRecord sets ms for this
                    // frame.
                    parseData(msgClass, msgID, data, speedData, payloadLen);
                    if (split && msgID == NAV_PVT) {
                        FileOutputStream writeTo = null;
                        // Example: ms 200 goes to even, ms 300 goes to odd (300 % 200 = 100), and
                        // ms 250 is not copied.
                        if (ms % SPLIT_EVERY == 0) {
                            writeTo = even;
                        } else if (ms % SPLIT_EVERY == 100) {
                            writeTo = odd;
                        }
                        if (writeTo != null) {
                            // The frame is rewritten with its original checksum bytes, so each
                            // split file is again a UBX byte stream.
                            writeTo.write(UBX1);
                            writeTo.write(UBX2);
                            writeTo.write(msgClass);
                            writeTo.write(msgID);
                            writeShortLe((short) payloadLen, writeTo);
                            writeTo.write(data);
                            writeTo.write(cs1);
                            writeTo.write(cs2);
                        }
                    }
                }
            }
        }
        // Resyncs after every frame, whatever happened above.
        findDataStart(is, ALLOW_SKIP);
    }

    /**
     * Computes the UBX 8-bit Fletcher sums over class, ID, the length low and high bytes, and the
     * payload, masking each sum to 0..255. Example: class 1, ID 7, length 0 gives ckA 8 and ckB
     * 25.
     */
    private boolean verifyChecksum(int msgClass, int msgID, int payloadLen, byte[] data, int cs1, int cs2) {
        int ckA = 0x000000FF & msgClass, ckB = ckA;
        ckA = 0x000000FF & (ckA + msgID);
        ckB = 0x000000FF & (ckB + ckA);
        ckA = 0x000000FF & (ckA + (payloadLen & 0xFF));
        ckB = 0x000000FF & (ckB + ckA);
        // With lengths capped at 1024 this is the length's high byte.
        ckA = 0x000000FF & (ckA + payloadLen / 256);
        ckB = 0x000000FF & (ckB + ckA);
        for (int i = 0; i < payloadLen; i++) {
            // data[i] is signed, so 0xFF adds -1, and the mask gives the same result as adding
            // 255.
            ckA = 0x000000FF & (ckA + data[i]);
            ckB = 0x000000FF & (ckB + ckA);
        }
        boolean checksumOk = ckA == cs1 && ckB == cs2;
        if (!checksumOk) {
            if (msgClass == CLASS_NAV) {
                problemCounts.add(msgID);
            } else  {
                problemCounts.add(OTHER_CLASS);
            }
            if (corruptRecords < MAX_ERROR_REPORTS) {
                System.out.println("Checksum wrong at line " + line + " msgID " + msgType(msgID) + " " + ckA + " = " + cs1 + ";  " + ckB + "=" + cs2);
            }
        }
        return checksumOk;
    }

    /**
     * Names used in diagnostics; other IDs print as decimal.
     */
    private String msgType(int msgID) {
        switch (msgID) {
            case NAV_VELNED:
                return "NAV_VELNED";
            case NAV_PVT:
                return "NAV_PVT";
            case NAV_SVINFO:
                return "NAV_SVINFO";
            case NAV_SAT:
                return "NAV_SAT";
            case OTHER_CLASS:
                return "not_NAV";
            default:
                return msgID + "";
        }
    }

    /**
     * For testing whether we have binary files.
     */
    int[] counters = new int[256];
    int nZs;
    int nb = 0;
    /**
     * Tallies byte values into counters and nb. nZs ends as the length of the trailing 0x1A run,
     * so 41 1A 1A gives 2.
     */
    private void checkForControlZ(byte[] data) {
        int iv, last = -10;
        nZs = 1;
        for (int i = 0; i < data.length; i++) {
            nb++;
            iv = data[i] & 0xFF;
            counters[iv]++;
            if (data[i] == (byte) 0x1a) {
                nZs++;
                last = i;
            } else {
                nZs = 0;
            }
        }
    }

    /**
     * Only VELNED and PVT payloads are decoded; other IDs are only counted.
     */
    private void parseData(int msgClass, int msgID, byte[] data, SpeedData speedData, int payloadLen) {
        if (msgClass == CLASS_NAV) {
            if (msgID == NAV_VELNED) {
                velnedRecords++;
                parseVelnedRecord(data, speedData);
            } else if (msgID == NAV_PVT) {
                pvtRecords++;
                parsePvtRecord(data, speedData);
            } else if (msgID == NAV_TIMEUTC) {
                timeUtcRecords++;
            } else if (msgID == NAV_SAT) {
                satRecords++;
            } else {
                otherNavRecords++;
            }
        } else {
            noneNavRecords++;
        }
    }

    private void showRecordSize(int payloadLen, int msgID) {
        String type = "?";
        if (msgID == NAV_SAT) {
            type = "SAT";
            // NAV-SAT has an 8-byte header plus 12 bytes per satellite, so length 128 gives 10.
            int numSats = (payloadLen - 8) / 12;
            System.out.println(type + " " + numSats + " " + payloadLen);
        } else if (msgID == NAV_SVINFO) {
            type = "SVI";
        } else {
            type = "???";
        }
    }

    private void parseVelnedRecord(byte[] data, SpeedData speedData) {
        // Multiplied by 10 and used only for maxSpeed; nothing is added to speedData.
        long dopplerSpeed = readU4LE(data, 20) * 10L;
        long dopplerAcc = readU4LE(data, 28) * 10L;
        maxSpeed = Math.max(maxSpeed, dopplerSpeed);
    }

    /**
     * Static, so it is shared by all readers; it is reset for each PVT record and stays 0 if
     * decoding throws first.
     */
    static int lastSpeed = 0;

    private boolean foundValidDateTime = false;

    private void parsePvtRecord(byte[] data, SpeedData speedData) {
        lastSpeed = 0;
        try {
            // Offsets follow the NAV-PVT payload: year 4, month to second 6..10, validity flags
            // 11, signed nanoseconds 16, fix type 20.
            short year = (short)readShortLE(data, 4);
            byte month = (byte)readUInt8(data, 6);
            byte day = (byte)readUInt8(data, 7);
            byte hour = (byte)readUInt8(data, 8);
            byte min = (byte)readUInt8(data, 9);
            byte sec = (byte)readUInt8(data, 10);
            // Keeps the three validity bits, where 7 means all are set.
            byte dateTimeFlags = (byte)(readUInt8(data, 11) & 0x07);
            int ns = readI4LE(data, 16);
            ms = (short)(ns / 1000000);
            int roundError = ns % 1000000;
            // A negative fraction borrows a second: ns -200000000 gives ms -200, so sec drops by
            // one and ms becomes 800.
            if (ms < 0) {
                sec -= 1;
                ms = (short) (1000 + ms);
            }
            byte gnssFix = (byte) readUInt8(data, 20);
            // seems rounded up or down when within 99 of ms/10
            if (ms % 1000 != 0) {
                // Example: ns 99600000 gives ms 99 with remainder 600000, so ms becomes 100; ns
                // 101500000 gives ms 101, which becomes 100.
                if (ms % 100 == 99 && roundError >= 499000) {
                    ms++;
                } else if (ms % 100 == 1 && roundError >= 499000) {
                    ms--;
                }
            }

            dateTime = new DateTime(year, month, day, hour, min, sec, ms);
            if (dateTimeFlags >= 7 && !foundValidDateTime) {
                foundValidDateTime = true;
            }
//          Number of satellites used in Nav Solution
            int numSats = readUInt8(data, 23);
            maxSats = Math.max(maxSats, numSats);
//          Longitude
            int longitude = readI4LE(data, 24);
//          Latitude
            int latitude = readI4LE(data, 28);
//          Height above Ellipsoid, mm
            int height = readI4LE(data, 32);
//          Height above mean sea level mm
            int hMSL = readI4LE(data, 36);
//           Horizontal accuracy estimate, mm
            int hAcc = readI4LE(data, 40);
//           North velocity (mm/s)
            int velN = readI4LE(data, 48);
            int velE = readI4LE(data, 52);
            int velD = readI4LE(data, 56);
//           Heading of motion (1e-5 deg)
            int heading = readI4LE(data, 64) / 1000;
//          Ground speed (2-D)
            int dopplerSpeed = readI4LE(data, 60);
            lastSpeed = dopplerSpeed;
            maxSpeed = Math.max(maxSpeed, dopplerSpeed);

            // Ground Speed Accuracy Estimate
            int dopplerAcc = readI4LE(data, 68);
//          Heading of motion Accuracy Estimate (1e-5)
            int courseAcc = readI4LE(data, 72) / 1000;
            if (line % 100 == 0) {
            }
//          PDOP
            int hdop = readShortLE(data, 76);
            // Rejected records only increase noFixRecords and add nothing to speedData.
            if (useData(dateTimeFlags, gnssFix)) {
                SpeedRecord sr = speedData.addUbxRecord(dateTime, dopplerSpeed, heading,
                        dopplerAcc, hAcc, hdop, numSats,
                        latitude, longitude, velN, velE, velD, gnssFix);
                sr.courseAcc = courseAcc;
                sr.hMSL = hMSL;
            } else {
                noFixRecords++;
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
            badRecords++;
        }
    }

    /**
     * Checks run in order: the latch or keepBadRecords accepts; before any fully valid time, flags
     * below 3 reject; a gnssFix equal to FIX_3D accepts and sets the latch, after which even
     * no-fix records pass.
     */
    private boolean useData(byte dateTimeFlags, byte gnssFix) {
        if (hadGNSSFix || keepBadRecords) {
            return true;
        }
        if (!foundValidDateTime && dateTimeFlags < 3) {
            return false;
        }
        if (gnssFix == SpeedRecord.FIX_3D) {
            hadGNSSFix = true;
            return true;
        }
        return false;
    }

    /**
     * Static, so it affects every reader; it must be set before readGPSFileContents, which opens
     * the split files.
     */
    public static void setSplit(boolean b) {
        split = b;
    }
}
