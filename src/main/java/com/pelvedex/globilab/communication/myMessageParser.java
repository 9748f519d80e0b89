/*
 * Frames and decodes byte messages from two kinds of data logger: LabDisc frames start with '.'
 * 'i', and DYMO frames start with '>' then 'y' or 'z'. A receive loop first calls
 * checkIfMessageReady on its buffer to learn whether a whole frame is present and how long it is,
 * or how many leading bytes to drop. The complete frame, as a byte array in Message.obj, then goes
 * to parseMessage, which picks the LabDisc or DYMO decoder by device type. The decoders read fixed
 * offsets with the big-endian, 12-bit and BCD helpers and return a Bundle of named fields; the
 * DYMO status decoder also writes two static fields of Sensors.
 */
package com.pelvedex.globilab.communication;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.pelvedex.globilab.device.GlobiDevice;
import com.pelvedex.globilab.device.Sensors;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class myMessageParser {
    /**
     * Total frame lengths in bytes, counting the two-byte prefix and the type byte. The EXP_PACKET
     * non-data counts are the bytes of a packet that are not payload, so packet 0 carries 767 - 20
     * = 747 data bytes and every later packet carries 767 - 7 = 760.
     */
    public static final int LOGGERMSG_LENGTH_STATUS  = 33;
    public static final int LOGGERMSG_LENGTH_SENS_ID = 21;
    public static final int LOGGERMSG_EXP_PACKET0_NON_DATA_BYTES = 20;
    public static final int LOGGERMSG_EXP_PACKET_NON_DATA_BYTES = 7;
    public static final int LOGGERMSG_LENGTH_EXP_DATA = 18;
    public static final int LOGGERMSG_LENGTH_EXP_PACKET = 767;

    /**
     * checkIfMessageReady returns this zero while a recognised frame is still incomplete; any
     * other return tells the caller how many bytes to consume.
     */
    public static final int LOGGER_NEED_MORE = 0;

    /**
     * Each DYMO online frame is 3 header bytes, then 8 bytes per sample group (5 at 500 Hz), then
     * one trailing byte: 3+8*1+1=12, 3+8*4+1=36, 3+8*10+1=84 and 3+5*50+1=254.
     */
    public static final int DYMOMSG_LENGTH_STATUS            = 16;
    public static final int DYMOMSG_LENGTH_ONLINE_SLOW      = 12;
    public static final int DYMOMSG_LENGTH_ONLINE_25HZ      = 36;
    public static final int DYMOMSG_LENGTH_ONLINE_100HZ     = 84;
    public static final int DYMOMSG_LENGTH_ONLINE_500HZ     = 254;
    public static final int DYMOMSG_LENGTH_SNAPSHOT          = 14;

    // ============== Logger ==============
    public static final int LOGGERMSG_CANT_RUN_LOW_BATTERY = 35;
    public static final int LOGGERMSG_CANT_RUN_MANY_EXP = 36;
    public static final int LOGGERMSG_CANT_RUN_NO_MEMORY = 37;

    // *** Messages
    public static final byte LOGGERMSG_STATUS   = (byte) 0x83;
    public static final byte LOGGERMSG_ONLINE   = (byte) 0x84;
    public static final byte LOGGERMSG_SNAPSHOT = (byte) 0x81;
    public static final byte LOGGERMSG_SENS_ID  = (byte) 0x82;
    /**
     * Type codes sit at byte 2 of a LabDisc frame. ONLINE and SNAPSHOT have no fixed length
     * constant, so their frames carry their length in byte 3.
     */
    public static final byte LOGGERMSG_EXP_DATA = (byte) 0x55;
    public static final byte LOGGERMSG_EXP_PACKET = (byte) 0x54;
    public static final byte LOGGERMSG_EXTERNAL_INFO = (byte) 0x85;
    public static final int  LOGGERMSG_LENGTH_EXTERNAL_INFO = 6;

    // ============== Dymo ==============
    // *** Messages
    private static final byte DYMOMSG_STATUS      = (byte) 0x83;
    private static final byte DYMOMSG_SNAPSHOT    = (byte) 0x81;
    public static final byte DYMOMSG_ONLINE_SLOW  = (byte) 0xF0;
    public static final byte DYMOMSG_ONLINE_25HZ  = (byte) 0xF1;
    public static final byte DYMOMSG_ONLINE_100HZ = (byte) 0xF2;
    public static final byte DYMOMSG_ONLINE_500HZ = (byte) 0xF3;

    /**
     * True when byte2 is one of the four DYMO online type codes, which checkIfMessageReady accepts
     * alongside status and snapshot.
     */
    public static boolean isDymoOnline(byte byte2){
        if (byte2 == DYMOMSG_ONLINE_SLOW  ||
            byte2 == DYMOMSG_ONLINE_25HZ  ||
            byte2 == DYMOMSG_ONLINE_100HZ ||
            byte2 == DYMOMSG_ONLINE_500HZ)
            return true;
        else
            return false;
    }

    /**
     * Returns the length of a complete frame at the start of receiveBuffer, or 0 while a
     * recognised frame is still incomplete. When the leading bytes cannot start a frame, it
     * returns the offset of the next '.' or '>' so the caller can discard that many bytes. Only
     * the first gotBytes entries are examined, and the prefix and type are checked one byte at a
     * time, so a partial header such as '.' alone or '.i' alone returns 0.
     */
    public static int checkIfMessageReady(byte[] receiveBuffer, int gotBytes) {
        boolean unknownData = false;
        int msgLength = 0;

        // Messages can begin with '.i'(LabsDiscs) or '>y' / '>z'(DYMO)
        if (gotBytes == 0) {
            // We have no bytes yet
            msgLength = LOGGER_NEED_MORE;
        } else if (receiveBuffer[0] == '.') { // LabDisc?
            if (gotBytes > 1) {
                if (receiveBuffer[1] == 'i') { // LabDisc?

                    // Valid LabDisc?
                    if (gotBytes > 2) {
                        if (!(receiveBuffer[2] == LOGGERMSG_STATUS ||
                            receiveBuffer[2] == LOGGERMSG_ONLINE ||
                            receiveBuffer[2] == LOGGERMSG_SNAPSHOT ||
                            receiveBuffer[2] == LOGGERMSG_SENS_ID ||
                            receiveBuffer[2] == LOGGERMSG_EXP_DATA ||
                            receiveBuffer[2] == LOGGERMSG_EXP_PACKET ||
                            receiveBuffer[2] == LOGGERMSG_EXTERNAL_INFO)) {
                            unknownData = true;
                        } else {
                            // Valid LabDisc! Now we need at least 4 bytes to
                            // parse Multibyte messages
                            if (gotBytes >= 4) {
                                // If a fixed length message - set length here
                                msgLength = receiveBuffer[3];
                                // Byte 3 was taken as the length above. Types with a fixed length
                                // overwrite it here, while ONLINE and SNAPSHOT keep the length
                                // their frame carries.
                                switch (receiveBuffer[2]) {
                                    case LOGGERMSG_STATUS:
                                        msgLength = LOGGERMSG_LENGTH_STATUS;
                                        break;

                                    case LOGGERMSG_SENS_ID:
                                        msgLength = LOGGERMSG_LENGTH_SENS_ID;
                                        break;

                                    case LOGGERMSG_EXP_DATA:
                                        msgLength = LOGGERMSG_LENGTH_EXP_DATA;
                                        break;

                                    case LOGGERMSG_EXP_PACKET:
                                        msgLength = LOGGERMSG_LENGTH_EXP_PACKET;
                                        break;

                                    case LOGGERMSG_EXTERNAL_INFO:
                                        msgLength = LOGGERMSG_LENGTH_EXTERNAL_INFO;
                                        break;
                                }

                                // A frame whose length is known but not yet fully received reports
                                // 0: a STATUS frame with 20 of its 33 bytes returns 0 rather than
                                // 33.
                                if (gotBytes < msgLength) {
                                    msgLength = LOGGER_NEED_MORE;
                                }
                            }
                        }
                    }
                } else {
                    // A '.' followed by anything but 'i' is not a frame start.
                    unknownData = true;
                }
            }
        } else if (receiveBuffer[0] == '>') { // DYMO?
            if (gotBytes > 1) {
                if (receiveBuffer[1] == 'y' || receiveBuffer[1] == 'z') { // DYMO?

                    // valid DYMO?
                    if (gotBytes > 2) {
                        if (!(receiveBuffer[2] == DYMOMSG_STATUS ||
                            (receiveBuffer[2] == DYMOMSG_SNAPSHOT) || isDymoOnline(receiveBuffer[2]))) {
                            unknownData = true;
                        } else {
                            // Valid DYMO message!
                            if (gotBytes >= 4) {
                                msgLength = receiveBuffer[3];
                                // All six accepted DYMO types are listed, so the byte-3 value set
                                // just above is always replaced by a fixed length.
                                switch (receiveBuffer[2]) {
                                    case DYMOMSG_STATUS:
                                        msgLength = DYMOMSG_LENGTH_STATUS;
                                        break;

                                    case DYMOMSG_SNAPSHOT:
                                        msgLength = DYMOMSG_LENGTH_SNAPSHOT;
                                        break;

                                    case DYMOMSG_ONLINE_SLOW:
                                        msgLength = DYMOMSG_LENGTH_ONLINE_SLOW;
                                        break;

                                    case DYMOMSG_ONLINE_25HZ:
                                        msgLength = DYMOMSG_LENGTH_ONLINE_25HZ;
                                        break;

                                    case DYMOMSG_ONLINE_100HZ:
                                        msgLength = DYMOMSG_LENGTH_ONLINE_100HZ;
                                        break;

                                    case DYMOMSG_ONLINE_500HZ:
                                        msgLength = DYMOMSG_LENGTH_ONLINE_500HZ;
                                        break;
                                }
                                if (gotBytes < msgLength) {
                                    msgLength = LOGGER_NEED_MORE;
                                }
                            }
                        }
                    }
                } else {
                    unknownData = true;
                }
            }
        } else {
            unknownData = true;
        }

        // Unknown data: return the offset of the next '.' or '>' (or the byte count)
        if (unknownData) {
            // Resynchronise by scanning from index 1, since index 0 is the byte already rejected,
            // for the next possible frame start. For "ab.i" with gotBytes 4 this returns 2; if no
            // marker is found it returns gotBytes, which discards everything received.
            int loc = 1;
            while (loc < gotBytes && receiveBuffer[loc] != '.' && receiveBuffer[loc] != '>') {
                loc++;
            }
            msgLength = loc;
        }

        return msgLength;
    }

    // *** Helper Functions
    public static int getWordFrom2Bytes(byte[] src, int where) {
        // get unsigned bytes
        int i_high = src[where] & 0xFF;
        // Both bytes are masked with 0xFF so values above 0x7F are not sign-extended. The high
        // byte comes first, so 0x01 0x2C yields 1*256 + 44 = 300.
        int i_low = src[where + 1] & 0xFF;

        // return multiplied words
        return i_high * 256 + i_low;
    }
    
    /**
     * Extracts one 12-bit value from a big-endian word, for data that packs two 12-bit values into
     * three bytes. With bytes 0xAB 0xCD, first=true keeps the low 12 bits 0xBCD (low nibble of the
     * first byte plus the second byte), and first=false shifts right by 4 to keep 0xABC (the first
     * byte plus the high nibble of the second).
     */
    public static int get12bitFrom2Bytes(byte[] src, int where, boolean first) {
        // get unsigned bytes
    	int word = getWordFrom2Bytes(src, where);
    	
    	if (!first)
    		word = word >> 4;
        return word & 0x0FFF;    	
    }    

    /**
     * Returns the byte as an unsigned value from 0 to 255.
     */
    public static int getShortFromByte(byte[] src, int where) {
        return (src[where] & 0xFF);
    }
    
    /**
     * Decodes a packed BCD byte with one decimal digit per nibble: 0x23 gives 2*10 + 3 = 23.
     */
    public static int getIntFromBCD(byte[] src, int where) {
    	int val = getShortFromByte(src, where);
    	int val_h = val / 16;
    	int val_l = val % 16;
        return (val_h*10 + val_l);
    }    
    
    // deviceType: GlobiDevice.LABDISC or GlobiDevice.DYMO
    public static Bundle parseMessage(Message msg, int deviceType) {
    	// Stays null for a device type other than LABDISC or DYMO, so callers can get null both
    	// for an unknown device and for a rejected LabDisc status.
    	Bundle returnedBundle = null;
    	if (deviceType == GlobiDevice.LABDISC)
    		returnedBundle = parseMessageLabdisc(msg);
    	else if (deviceType == GlobiDevice.DYMO)
    		returnedBundle = parseMessageDymo(msg);
    	
    	return returnedBundle;
    }

    /**
     * Decodes a complete LabDisc frame held as a byte array in msg.obj; byte 2 is the type and the
     * payload starts at byte 3. A type with no case returns an empty Bundle, and a STATUS frame
     * too short for its fields returns null.
     */
    public static Bundle parseMessageLabdisc(Message msg) {
        Bundle parsedMsg = new Bundle();

        byte[] msgArr=(byte[])msg.obj;
    
        int loc = 2;
        Log.d("Zorbel", "parseMessage: " +  String.format("%02x ", msgArr[loc]));

        switch (msgArr[loc++]) {
            case LOGGERMSG_EXP_PACKET:
                // Found next experiment packet
                int packNum = getWordFrom2Bytes(msgArr, 4);

                parsedMsg.putInt("expNum",  getShortFromByte(msgArr, 3));
                parsedMsg.putInt("packNum", packNum);

                // Special case for first packet
                int len, start;
                // Packet 0 carries the experiment header (sensorBits at 6-7, rateIndex at 8,
                // samples at 9-10) before its data, which starts at byte 19 and runs 747 bytes.
                // Later packets start their data at byte 6 and run 760 bytes. Both copies end at
                // index 765, leaving the frame's last byte out.
                if (packNum == 0) {
                    parsedMsg.putShort("sensorBits", (short) getWordFrom2Bytes(msgArr, 6));
                    parsedMsg.putInt("rateIndex",    getShortFromByte(msgArr, 8));
                    parsedMsg.putInt("samples",     getWordFrom2Bytes(msgArr, 9));

                    len = LOGGERMSG_LENGTH_EXP_PACKET - LOGGERMSG_EXP_PACKET0_NON_DATA_BYTES;
                    start = 7 + 12;
                } else  {
                    len = LOGGERMSG_LENGTH_EXP_PACKET - LOGGERMSG_EXP_PACKET_NON_DATA_BYTES;
                    start = 6;
                }

                // 	Now copy data bytes
                byte[] downloadBytes = new byte[len];    // make sure there is enough room
                // The copy size follows the fixed packet length, so msgArr must hold at least 766
                // bytes; checkIfMessageReady reports an EXP_PACKET frame only once 767 bytes have
                // arrived.
                System.arraycopy(msgArr, start, downloadBytes, 0, len);

                // Copy data into bundle
                parsedMsg.putByteArray("downloadBytes", downloadBytes);
                break;

            // Experiment table entry: the header fields sit one byte earlier than in packet 0 of
            // EXP_PACKET (sensorBits at 4-5, rateIndex at 6, samples at 7-8). They are followed by
            // six BCD bytes: day, month, two-digit year, hour, minute and second.
            case LOGGERMSG_EXP_DATA:
                parsedMsg.putInt("expNum",   getShortFromByte(msgArr, 3));
                parsedMsg.putShort("sensorBits", (short) getWordFrom2Bytes(msgArr, 4));
                parsedMsg.putInt("rateIndex",    getShortFromByte(msgArr, 6));
                parsedMsg.putInt("samples",     getWordFrom2Bytes(msgArr, 7));

                // BCD to date
                int day = getIntFromBCD(msgArr, 9);
                int month = getIntFromBCD(msgArr, 10);
                // The year byte holds only two BCD digits, so 2000 is added to get a full year.
                int year = getIntFromBCD(msgArr, 11) + 2000;
                int hour = getIntFromBCD(msgArr, 12);
                int min = getIntFromBCD(msgArr, 13);
                int sec = getIntFromBCD(msgArr, 14);

                // GregorianCalendar months are zero-based, hence month - 1: a month byte 0x12
                // decodes to 12 and is stored as 11.
                GregorianCalendar expDate = new GregorianCalendar(year, month - 1, day, hour, min, sec);
                expDate.setTimeZone(TimeZone.getTimeZone("GMT"));

                // The result is a display string in medium date and short time style, so its exact
                // format follows the device's default locale.
                DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

                String dateTime = dateFormat.format(expDate.getTime());
                parsedMsg.putString("dateTime", dateTime);
                break;

            case LOGGERMSG_SNAPSHOT:
                // Got sensor values
                len = msgArr[3] - 5;

                byte[] sensVals = new byte[len];
                System.arraycopy(msgArr, 4, sensVals, 0, len);
                parsedMsg.putByteArray("sensVals", sensVals);
                break;

            case LOGGERMSG_STATUS:
                // Got status message from logger
                Log.d("Zorbel", "Status LastOP: " +  String.format("%02x ", msgArr[3]));
                // Any field offset past the end of a short frame throws, and the catch turns the
                // whole result into null rather than a partial Bundle. A full 33-byte frame fits
                // every offset up to 26.
                try {
                    parsedMsg.putInt("mode", getShortFromByte(msgArr, 7));
                    parsedMsg.putInt("nExp", getShortFromByte(msgArr, 8));
                    parsedMsg.putShort("sensorBits", (short) getWordFrom2Bytes(msgArr, 9));

                    parsedMsg.putInt("rateIndex", getShortFromByte(msgArr, 11));

                    parsedMsg.putInt("samplesIndex", getShortFromByte(msgArr, 12));

                    parsedMsg.putInt("ext1", getShortFromByte(msgArr, 25));
                    parsedMsg.putInt("ext2", getShortFromByte(msgArr, 26));
                }catch (ArrayIndexOutOfBoundsException e) {
                	String aByteStr = "bytes: ";
                    Log.d("Zorbel","*** Exception when getting status from logger ***");
                    Log.d("Zorbel","*** rateIndex=" + getShortFromByte(msgArr, 11));
                    Log.d("Zorbel","*** sampIndex=" + getShortFromByte(msgArr, 12));
                    for (int i = 0; i < LOGGERMSG_LENGTH_STATUS; i++)
                        aByteStr += String.format("%02x ", msgArr[i]);
                    Log.d("Zorbel","*** bytes=" + aByteStr);
                    parsedMsg = null;   // to indicate illegal status
                    	
                }
                break;

            case LOGGERMSG_ONLINE:
                // Got sensor values
                len = msgArr[3] - 9;

                int sensBits = getWordFrom2Bytes(msgArr, 4);
                int nSamp = getWordFrom2Bytes(msgArr, 6);
                sensVals = new byte[len];

                parsedMsg.putShort("sensorBits", (short) sensBits);
                parsedMsg.putInt("nsamp", nSamp);

                System.arraycopy(msgArr, 8, sensVals, 0, len);
                parsedMsg.putByteArray("sensVals", sensVals);
                break;

            case LOGGERMSG_SENS_ID:
                // Got sensor id
                String sensId = "GOT SENS ID: ";

                // Copies the 16 bytes at indices 3 to 18 of the 21-byte frame and builds a hex
                // dump of them for the log.
                byte[] sensIDBytes = new byte[16];    // make sure there is enough room
                for (int i = 0; i < 16; i++) {
                    sensIDBytes[i] = msgArr[3 + i];
                    sensId += String.format("%02x ", msgArr[3 + i]);
                }

                Log.d("Zorbel", sensId);
                parsedMsg.putByteArray("sensID", sensIDBytes);
                break;
            // Both external values are single unsigned bytes at offsets 3 and 4; STATUS frames
            // carry the same two keys at offsets 25 and 26.
            case LOGGERMSG_EXTERNAL_INFO:
                parsedMsg.putInt("ext1", getShortFromByte(msgArr, 3));
                parsedMsg.putInt("ext2", getShortFromByte(msgArr, 4));
                break;                
            }

        return parsedMsg;
    }
    
    /**
     * Estimates how many EXP_PACKET frames a download takes. For 500 samples of 4 bytes: 2000 -
     * 747 = 1253, and 1253 / 760 rounds up to 2, giving 3 packets. Any total from 0 to 747 bytes
     * gives a ratio above -1 that rounds up to 0, so 1 packet.
     */
    public static int expectedNumberOfPackets(int nSamp, int bytesPerSamp) {    	
    	// first packet carry 747 bytes, others 760
    	double rawPackets = 1 + Math.ceil((double)(nSamp * bytesPerSamp - 747) / 760);
    	int nPackets = (int)rawPackets;
    	
    	// Keeps the result at least 1 even when the product is negative.
    	if (nPackets < 1)
    		nPackets = 1;
    	
    	return nPackets;
    }
    
    /**
     * Decodes a complete DYMO frame from msg.obj; byte 2 selects the case and the values start at
     * byte 3. Unknown types return an empty Bundle.
     */
    public static Bundle parseMessageDymo(Message msg) {
        Bundle parsedMsg = new Bundle();

        byte[] msgArr=(byte[])msg.obj;
    
        int loc = 2;
        Log.d("Zorbel", "parseMessage: " +  String.format("%02x ", msgArr[loc]));

        switch (msgArr[loc++]) {
            case DYMOMSG_SNAPSHOT:
                // Got sensor values
                int len = 10;

                // A snapshot is the 10 bytes at indices 3 to 12 of the 14-byte frame, copied raw
                // without decoding.
                byte[] sensVals = new byte[len];
                System.arraycopy(msgArr, 3, sensVals, 0, len);
                parsedMsg.putByteArray("sensVals", sensVals);
                break;

            case DYMOMSG_STATUS:
                // Got status message from logger
                Log.d("Zorbel", "Dymo Status LastOP: " +  String.format("%02x ", msgArr[3]));

                // The device reports the rate one higher than the index used here: getCommand
                // sends rateIndex + 1 in a DYMO RUN command, so subtracting 1 maps it back, and a
                // raw 0 is clamped to index 0.
                int aRateIndex = getShortFromByte(msgArr, 7) - 1;
                if (aRateIndex < 0)
                    aRateIndex = 0;
                parsedMsg.putInt("rateIndex", aRateIndex);
                parsedMsg.putInt("mode", getShortFromByte(msgArr, 6));

                // These overwrite static fields of Sensors with the big-endian words at bytes
                // 10-11 and 12-13, so every later reader of those fields sees the values from the
                // most recent status frame. Nothing is put in the Bundle for them.
                Sensors.FA_FORCE50_OFFSET = getWordFrom2Bytes(msgArr, 10);
                Sensors.FA_FORCE5_OFFSET = getWordFrom2Bytes(msgArr, 12);
                break;

            case DYMOMSG_ONLINE_SLOW:
            case DYMOMSG_ONLINE_25HZ:
            case DYMOMSG_ONLINE_100HZ:
                int nSamp;
                // The three rates share one layout and differ only in how many 8-byte sample
                // groups follow the header: 1, 4 or 10, matching frame lengths 12, 36 and 84.
                if (msgArr[2] == DYMOMSG_ONLINE_25HZ)
                    nSamp = 4;
                else if (msgArr[2] == DYMOMSG_ONLINE_100HZ)
                    nSamp = 10;
                else
                    nSamp = 1;

                // The output is flat, with five values per group: group i fills indices i*5 to
                // i*5+4.
                int dymoVals[] = new int[nSamp*5];

                for (int i = 0 ; i < nSamp ; i ++) {
                	// Each 8-byte group holds five 12-bit values, read with the alternating
                	// first/second pattern of get12bitFrom2Bytes at offsets 0, 2, 3, 5 and 6 of
                	// the group. The high nibble of the group's first byte is not used, and group
                	// 0 reads bytes 3 through 10.
                	dymoVals[i*5+0] = get12bitFrom2Bytes(msgArr, i*8+3, true);
                	dymoVals[i*5+1] = get12bitFrom2Bytes(msgArr, i*8+3 +2, false);
                	dymoVals[i*5+2] = get12bitFrom2Bytes(msgArr, i*8+3 +3, true);
                	dymoVals[i*5+3] = get12bitFrom2Bytes(msgArr, i*8+3 +5, false);
                	dymoVals[i*5+4] = get12bitFrom2Bytes(msgArr, i*8+3 +6, true);
                }
                parsedMsg.putIntArray("dymoVals", dymoVals);
                // length is the number of groups, not of values; dymoVals holds five times as many
                // entries.
                parsedMsg.putInt("length", nSamp);
                break;

            case DYMOMSG_ONLINE_500HZ:
                // At 500 Hz each of the 50 groups is 5 bytes holding three 12-bit values. They go
                // to indices 0, 2 and 4 of each five-value slot, while indices 1 and 3 stay 0,
                // keeping the five-per-group layout of the slower rates.
                nSamp = 50;

                dymoVals = new int[nSamp*5];

                for (int i = 0 ; i < nSamp ; i ++) {
                	// Group i starts at byte i*5+3 and uses bytes up to i*5+7, so the last group,
                	// i = 49, ends at byte 252 of the 254-byte frame.
                	dymoVals[i*5+0] = get12bitFrom2Bytes(msgArr, i*5+3, true);
                	dymoVals[i*5+2] = get12bitFrom2Bytes(msgArr, i*5+3 +2, false);
                	dymoVals[i*5+4] = get12bitFrom2Bytes(msgArr, i*5+3 +3, true);
                }
                parsedMsg.putIntArray("dymoVals", dymoVals);
                parsedMsg.putInt("length", nSamp);
                break;                
            }

        return parsedMsg;
    }

}
