/*
 * Parses a FIT binary activity file into SpeedData motion records. readGPSFileContents reads the
 * header and then loops over messages. readNextRecord sends each message, by its header byte, to
 * definition, normal data or compressed-timestamp handling. Definition messages store a Def per
 * local message type in idToDefHashtable, and every later data message needs that Def for its
 * field count, sizes, types and byte order. Field description messages fill fieldDescriptionMap,
 * which gives meaning to developer fields in records, and lastTime, lastDt and lowerEndian carry
 * state between records, so messages must be read in file order.
 */
package org.quatabex.io;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.quatabex.GPS_Speedreader;
import org.quatabex.data.SpeedData;
import org.quatabex.data.SpeedRecord;

public class FitReader extends GpsFileReader {
    private static final int RECORD_ID = 20;
    private static final int TIME_ID = 253;
    private static final int LAT_ID = 0;
    private static final int LONG_ID = 1;
    private static final int DIST_ID = 5;
    private static final int SPEED_ID = 6;
    private static final int ENHANCED_SPEED_ID = 73;
    private static final int FIELD_DESCRIPTION = 206;

    //~ If File is Corrupt tries to Recover Records by returning
    // Sync to first record; for now makes a hard coded definition

    private boolean recoverCorruptFile = false;

    //~ Number of Bytes to skip after header

    private int skipAtStart = 2400;

    /**
     * Keyed by field definition number alone, so a later description with the same number replaces
     * the earlier one; readRecord looks each developer field up here by its id.
     */
    private  Map< Integer , FieldDescription> fieldDescriptionMap = new HashMap<>();

        /**
         * Byte order used by readField for multi-byte values; only readRecord sets it from its
         * Def, so other messages are read with the order left by the last record, true before any
         * record.
         */
        private boolean lowerEndian = true;   //intel endian?


    @Override
    SpeedData readGPSFileContents(File gpsFile) throws IOException {
        final SpeedData speedData = new SpeedData();

        // The BufferedInputStream gives the mark and reset that findNextRecord uses to step back
        // onto a sync byte.
        DataInputStream is = new DataInputStream(new BufferedInputStream(new FileInputStream(gpsFile)));

        try {
        //read header of FIT file
        readHeader(is);

        // Installed after the header so data messages with local id 2 can be decoded even when
        // their definition message was lost.
        if (recoverCorruptFile) {
                 makeCanmoreDef();
            }

        try {
            // Stops with two or fewer bytes left, so the last two bytes are never parsed as a
            // message.
            while (is.available() > 2) {
                try {
                    // A RuntimeException here, such as a ClassCastException from an unexpected
                    // field type or a NullPointerException for a local id with no definition,
                    // either triggers a resync or is rethrown to the outer catch.
                    readNextRecord(is, speedData);
                } catch (RuntimeException re) {
                    if (recoverCorruptFile) {
                         findNextRecord(is);
                    } else {
                        throw re;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including end of file inside a message or a rethrown RuntimeException,
            // stops the loop without propagating; errors from readHeader are outside this try and
            // do propagate, after the finally closes the stream.
            e.printStackTrace();
            // The records read so far are kept; the message tells that the rest is missing.
            GPS_Speedreader.message("Error reading " + gpsFile.getName() + ", only the records before it are read: " + e);
        }

        return speedData;
        } finally {
            is.close();
        }
    }

    private void readNextRecord(DataInputStream is, SpeedData speedData) throws IOException {
        byte byte1 = is.readByte();

        // Bit 7 is tested first, so in a compressed header the other bits are not read as flags;
        // otherwise bit 6 set marks a definition and clear marks a normal data message.
        if ((byte1 & 0x80) > 0) {
            readCompressedMessage(is, byte1, speedData);

        } else if ((byte1 & 0x40) > 0) {
            readDefinitionMessage(is, byte1);

        } else {
            readDataMessage(is, byte1, speedData);
        }
    }

    // uses fields learned by experience to be
    // compatible with a corrupted FIT file

    private void makeCanmoreDef() {
        // Local id 2 matches the 0x02 byte findNextRecord stops on, so the next readNextRecord
        // takes that byte as a normal data header using this definition.
        int localid = 2;
        Def def = new Def();
        def.endian = 0;
        def.globalId = RECORD_ID;
        def.numFields = 7;
        idToDefHashtable.put(localid, def);

        // The seven fields take 4+4+4+4+2+2+2 = 22 bytes per record, read little-endian because
        // endian is 0.
        def.fields = new Field[def.numFields];

        def.fields[0] = new Field(TIME_ID , 4, 134);
        def.fields[1] = new Field(LAT_ID, 4, 133);
        def.fields[2] = new Field(LONG_ID, 4, 133);
        def.fields[3] = new Field(DIST_ID, 4, 134);
        def.fields[4] = new Field(2, 2, 132);
        def.fields[5] = new Field(SPEED_ID, 2, 132);
        def.fields[6] = new Field(51, 2, 132);

    }

    private void readDefinitionMessage(DataInputStream is, byte header) throws IOException {
        int localId = header & 0x0F; //Bits 0--3 - Local Message Type

        //Bit 4 - Reserved
        //Bit 5 - reflects if Message Type contains Developer Fields
        boolean devData = (header & 0x20) > 0;

        //Bit 7 - Definition or Normal Data Message indicator; 1 is Definition. and 0 Normal Data
        //assume Bit 7 is always 1

        Def def = new Def();

        // Stored before it is filled, so it replaces any earlier definition for this id even if
        // the rest of the read fails.
        idToDefHashtable.put(localId, def);

        is.readUnsignedByte();//reserved byte
        def.endian = is.readUnsignedByte();
        
        //Endian must be 0 or 1;
        if (def.endian > 1) {
            // An IOException rather than a RuntimeException, so even with recovery on it reaches
            // the outer catch and ends reading.
            throw new IOException("Invalid endian field: " + def.endian);
        }

        if (def.endian == 0) { // endian field is in LE
            def.globalId = readShortLE(is);

        } else {
            def.globalId = is.readShort();
        }

        def.numFields = is.readUnsignedByte();

        if (def.numFields > 0) {
            def.fields = new Field[def.numFields];

            for (int i = 0; i < def.numFields; i++) {
                Field f = new Field();
                def.fields[i] = f;
                f.id = is.readUnsignedByte();
                f.size = is.readUnsignedByte();
                f.type = is.readUnsignedByte();
            }
        }
        // read dev field definitions
        if (devData) {
            def.numDevFields = is.readUnsignedByte();
            if (def.numDevFields > 0) {
                def.devFields = new Field[def.numDevFields];

                for (int i = 0; i < def.numDevFields; i++) {
                    Field f = def.devFields[i] = new Field();
                    f.id = is.readUnsignedByte();
                    f.size = is.readUnsignedByte();
                    // Developer fields carry a developer data index instead of a base type, so
                    // type stays 0 until readDevField takes it from the matching FieldDescription.
                    f.devDataIdx = is.readUnsignedByte();
                }
            }
        }
    }

    int dataMsgs = 0;
    int printEvery = 10;
    int numRecords = 0;
    /**
     * lastTime is the last full timestamp, which compressed headers extend with their 5-bit
     * offset; lastDt is the previous record's offset, -1 after a normal one.
     */
    long lastTime;
    int lastDt;

    private void readDataMessage(DataInputStream is, byte header, SpeedData speedData) throws IOException {
        dataMsgs++;
        if (dataMsgs % printEvery == 0) {
            if (dataMsgs == 100) {
                printEvery = 100;
            } else if (dataMsgs == 1000) {
                printEvery = 1000;
            } else if (dataMsgs == 10000) {
                printEvery = 10000;
            }
        }

        int localId = header & 0xF; //Bits 0--3 are Local Id
        readDataMessageWithLocalID(localId, is, speedData);
    }

    private void readCompressedMessage(DataInputStream is, byte byte1, SpeedData speedData) throws IOException {
        // Bits 0 to 4 hold a time offset (0 to 31) and bits 5 and 6 a local type, so only local
        // ids 0 to 3 work here; for example 0xA3 gives local id 1 and offset 3.
        int dt = byte1 & 0x1F;
        //Compressed Header
        //Bits 5 &6 are Local Id
        int localMsgType = (byte1>>5) & 0x3;
        readDataMessageWithLocalID(localMsgType, is, speedData, dt);
    }

    private void readDataMessageWithLocalID(int localId, DataInputStream is, SpeedData speedData) throws IOException {
        readDataMessageWithLocalID(localId, is, speedData, -1);
    }

    private void readDataMessageWithLocalID(int localId, DataInputStream is,
                                            SpeedData speedData, int dt)
            throws IOException {
        // A local id with no stored definition leaves def null, and the globalId access throws a
        // NullPointerException.
        Def def = idToDefHashtable.get(localId);
        if (def.globalId == RECORD_ID) { //Record ID
            readRecord(is, def, speedData, dt);

            numRecords++;
        } else if (def.globalId == FIELD_DESCRIPTION) {  //Field Description ID
            FieldDescription fieldDescription = readFieldDescription(is, def);
            fieldDescriptionMap.put(fieldDescription.fieldDefinitionNr, fieldDescription);
        } else {
            // Other message types are still read field by field so the stream stays aligned on the
            // next header; their values are dropped.
            for (int i = 0; i < def.numFields; i++) {
                readField(is, def.fields[i]);
            }
            for (int i = 0; i < def.numDevFields; i++) {
                readField(is, def.devFields[i]);
            }
        }
    }


    /**
     * Metadata for one developer field: readRecord uses name to pick what a value means and
     * readDevField uses type as its base type.
     */
    private class FieldDescription {
        int devDataIdx;
        int fieldDefinitionNr;
        String name;
        String units;
        int type;
    }

    private FieldDescription readFieldDescription(DataInputStream is, Def def) throws IOException {
        FieldDescription description = new FieldDescription();
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < def.numFields; i++) {
            Object val = readField(is, def.fields[i]);
            // The casts sit in a try so a value of an unexpected type leaves that member at its
            // default instead of stopping the read; field ids above 4 are read and dropped.
            try {
                switch (def.fields[i].id) {
                    case 0: { // Developer Data Idx
                        sb.append(" Dev data idx: " + val);
                        description.devDataIdx = (Integer) val;

                        break;
                    }
                    case 1: {
                        sb.append(" field_definition_nr: " + val);
                        description.fieldDefinitionNr = (Integer) val;

                        break;
                    }
                    case 2: {  // base type of the field
                        sb.append(" type: " + val);
                        description.type = (Integer) val;
                        break;
                    }
                    case 3: {
                        sb.append(" field_name: '" + val + "'");
                        description.name = (String) val;
                        break;
                    }
                    case 4: {
                        sb.append(" unit: '" + val + "'");
                        description.units = (String) val;
                        break;
                    }
                }
            } catch (Exception e) {
            }
        }

        //read developer fields
        for (int i = 0; i < def.numDevFields; i++) {
            readField(is, def.devFields[i]);
        }

        return description;
    }


    /**
     * Decodes one record message into speedData; dt is the compressed time offset or -1, and the
     * record is added only when its position is valid.
     */
    private void readRecord(DataInputStream is, Def def, SpeedData speedData, int dt) throws IOException {

        int latitude = 0;
        int longitude = 0;
        int speed = 0;
        int hdop = 2; // default 2;
        // A compressed header replaces the low 5 bits of lastTime with dt, adding 32 when dt is
        // below them because the counter wrapped: lastTime 100 (low bits 4) and dt 2 give 96 + 2 =
        // 98, then 130, the new lastTime.
        long time = ((lastTime & (~0x1F)) + dt);
        if (dt >= 0) {
            if (dt < (lastTime & 0x1F)) {
                time += 0x20;
            } //roll over        
            lastTime = time;
        }
        // A fixed offset is added and the sum scaled by 1000; a TIME_ID field below overwrites
        // this with the same conversion.
        time = (631065600 + time) * 1000;
        int cog = 0;

        int sats = 0;
        lowerEndian = def.endian == 0;

        for (int i = 0; i < def.numFields; i++) {

            Object val = readField(is, def.fields[i]);

            //gps record
            switch (def.fields[i].id) {
                case LAT_ID: {
                    latitude = (Integer) val;
                    break;
                }
                case LONG_ID: {
                    longitude = (Integer) val;
                    break;
                }
                //use enhanced if available
                case SPEED_ID: {
                    // Plain speed is taken only while speed is still 0 and enhanced speed always
                    // overwrites, so a non-zero enhanced value wins in either field order.
                    if (speed == 0) {
                        speed = (Integer) val;
                    }
                    break;
                }
                case ENHANCED_SPEED_ID: {
                    // The Long cast needs the field declared as type 134, the only type readField
                    // returns as a Long.
                    speed = ((Long) val).intValue();
                    break;
                }
                case TIME_ID: {
                    lastTime = (Long) val;
                    // A full timestamp resets lastTime, so later compressed offsets count from it.
                    time = (631065600 + ((Long) val)) * 1000;
                    lastDt = 0;
                    break;
                }
                case DIST_ID: {

                    break;
                }
            }

        }

        boolean valid;
        // Both coordinates must be non-zero, and after conversion within ±90 and ±180 degrees, for
        // the record to be kept.
        if (!(latitude != 0 && longitude != 0)) { // zero latitude or longitude is treated as no fix
            valid = false;
        } else {
            //now do semicircles to deg conversions
            latitude = (int) (latitude * 0.838190296857666);//degrees * 1e7
            longitude = (int) (longitude * 0.838190296857666);//degrees * 1e7

            double lat, longi;
            lat = latitude * SpeedData.LAT_LONG_SCALE_FACTOR;    //degrees
            longi = longitude * SpeedData.LAT_LONG_SCALE_FACTOR;  //degrees


            if (lat > 90 || lat < -90 || longi > 180 || longi < -180) {
                valid = false; //lat and long are bad

            } else {
                valid = true;
            }


        }
        StringBuilder sb = new StringBuilder();

        // Developer fields follow the normal ones in the message; one with no description is still
        // read with its stored type to consume its bytes.
        for (int i = 0; i < def.numDevFields; i++) {
            int fieldId = def.devFields[i].id;
            FieldDescription fd = fieldDescriptionMap.get(fieldId);
            Object val = readDevField(is, def.devFields[i], fd);
            if (fd != null) {
                sb.append(fd.name).append(": ").append(val).append(" ");
                // Only sat (any case), cog and hdop are used; sat and cog must arrive as Long
                // (type 134) and hdop as Float (type 136), or the cast throws.
                if (fd.name.equalsIgnoreCase("sat")) {
                    sats = (int) ((Long) val).longValue();
                } else if (fd.name.equals("cog")) {
                    cog = (int) ((Long) val).longValue() * 100;
                } else if (fd.name.equals("hdop")) {
                    // Scaled by 100 and rounded, e.g. 1.25 becomes 125; without an hdop field the
                    // default 2 stays.
                    hdop = Math.round(((Float) val).floatValue() * 100);
                }
            }
        }
        if (valid) {
            // Consecutive compressed records with the same offset are merged through
            // combineFitRecord instead of being added separately.
            if (dt >= 0 && dt == lastDt) {
                speedData.combineFitRecord(time, speed, cog, 0, 0, hdop, sats,
                        latitude, longitude, SpeedRecord.FIX_3D);

            } else {

                speedData.addMotionRecord(time, speed, cog, 0, 0, hdop, sats,
                        latitude, longitude, SpeedRecord.FIX_3D);
            }
        }
        lastDt = dt;
    }

    /**
     * The Field belongs to the shared Def, so the first matching description fixes its type for
     * all later records.
     */
    private Object readDevField(DataInputStream is, Field f, FieldDescription fd) throws IOException {
        if (fd != null) {
            if (f.type == 0) {
                f.type = fd.type;

            }

        }
        return readField(is, f);
    }

    /**
     * Reads exactly size bytes to keep the stream aligned, dropping zero bytes wherever they occur
     * instead of stopping at the first.
     */
    private String readString(DataInputStream is, int size) throws IOException {
        StringBuilder sb = new StringBuilder(size);
        int index = 0;
        for (index = 0; index < size; index++) {
            byte b = is.readByte();
            if (b != 0) {
                sb.append((char) b);
            }
        }
        return sb.toString();
    }

    /**
     * Returns a String (type 7), Integer (0 to 2, 131 to 133 and unknown types), Long (134) or
     * Float (136); a size not matching the type skips the bytes and returns 0 of that type.
     */
    private Object readField(DataInputStream is, Field f) throws IOException {
        int intVal = 0;
        switch (f.type) {
            case 7: { //strings       
                return readString(is, f.size);
            }
            case 0: //enum types
            case 2: //byte types
            case 1: {// signed char
                if (f.size == 1) {
                    intVal = is.readUnsignedByte();
                } else {  //dummy
                    for (int i = 0; i < f.size; i++) {
                        is.readUnsignedByte();
                    }
                }
                return intVal;
            }
            case 131: { //signed short
                if (f.size == 2) {
                    intVal = lowerEndian ? readShortLE(is) : is.readShort();
                } else {  //dummy
                    for (int i = 0; i < f.size; i++) {
                        is.readUnsignedByte();
                    }
                }
                return intVal;
            }
            case 132: { //unsigned short, called WORD
                if (f.size == 2) {
                    intVal = lowerEndian ? readShortLE(is) : is.readUnsignedShort();
                } else {  //dummy
                    for (int i = 0; i < f.size; i++) {
                        is.readUnsignedByte();
                    }
                }
                return intVal;
            }
            case 133: { //32 bit signed int
                if (f.size == 4) {
                    intVal = lowerEndian ? readI4LE(is) : is.readInt();
                } else {  //dummy
                    for (int i = 0; i < f.size; i++) {
                        is.readUnsignedByte();
                    }
                }
                return intVal;
            }
            case 134: { // unsigned 32 bit int
                long longVal = 0;
                if (f.size == 4) {
                    longVal = (lowerEndian ? readU4LE(is) : readU4(is));
                } else {  //dummy
                    for (int i = 0; i < f.size; i++) {
                        is.readUnsignedByte();
                    }
                }
                return longVal;
            }
            case 136: 
            { // IEEE FLT Float
                float floatVal = 0;
                if (f.size == 4) {
                    floatVal = lowerEndian ? readFloatLE(is) : is.readFloat();
                } else {  //dummy
                    for (int i = 0; i < f.size; i++) {
                        is.readUnsignedByte();
                    }
                }
                return floatVal;
            }
            default: {   //to handle unsupported types dummy
                for (int i = 0; i < f.size; i++) {
                    is.readUnsignedByte();
                }
            }
        }
        return Integer.valueOf(intVal);
    }


    //convert null terminated byte array to String
    private String stringFromCbytes(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length);
        int index = 0;
        for (index = 0; index < bytes.length && bytes[index] != 0; index++) {
            sb.append((char) bytes[index]);
        }
        return sb.toString();
    }
    //inner classes to store definition Data
    private class Def {
        int localId;
        int endian;
        int globalId;
        int numFields;
        Field[] fields;

        public int numDevFields;
        Field[] devFields;


        @Override
        public String toString() {
            return "Def  localId " + localId + " globalId " + globalId + " numFields " + numFields + " numDevFields " + numDevFields;
        }
    }

    /**
     * Maps a local message type to its latest Def; a new definition for the same id changes the
     * layout used by later data messages.
     */
    private Hashtable<Integer, Def> idToDefHashtable = new Hashtable<>();

    private class Field {
        int id;   //field definition number (of field)
        int size;
        int type;
        int devDataIdx;    // developer data index

        private Field() {
        }

        private Field(int id, int size, int type) {
            this.id = id;
            this.size = size;
            this.type = type;
        }

        @Override
        public String toString() {
            return "Field id " + id + " size " + size + " type " + type+" devDataIdx "+devDataIdx;
        }
    }

    private void readHeader(DataInputStream is) throws IOException {
        int len = is.read();

        // protocol version
        is.read();
        // profile version
        readShortLE(is);
        // data size
        readI4LE(is);
        byte signature[] = new byte[4];
        is.readFully(signature);

        // The fixed fields above take 12 bytes counting the length byte; a larger declared length
        // means a 2-byte CRC follows.
        if (len > 12) {
            // header CRC
            is.readShort();
        }
        //skip bytes at start when recovering a corrupt file
        if (recoverCorruptFile) {
            for (int i = 0; (i < skipAtStart && is.available() > 0); i++) {
                is.read();
            }


            // find next record
            findNextRecord(is);

        }
    }

    /**
     * Reads until a 0x02 with more than 10 bytes still available, then resets so that byte is read
     * next; at end of stream it returns with nothing left.
     */
    private static void findNextRecord(DataInputStream is) throws IOException {
        int i = 0;
        while (is.available() > 0) {
            // Marked before every byte so reset goes back exactly to the byte just read.
            is.mark(10);
            int b = is.read();
            if (b == 0x02 && is.available() > 10) {
                is.reset();
                break;
            }
            i++;
        }
    }


}
