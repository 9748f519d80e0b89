/*
 * Builds the command frames sent to the two device kinds. getFirstCommands returns the single
 * command that opens a session: a sensor-list request for a LabDisc or a status request for a
 * DYMO. getCommand lays out any command as a two-byte device prefix, the command byte, any
 * parameters taken from a Bundle, and a final checksum byte computed by CSByte. The Bundle keys
 * match those myMessageParser fills, such as rateIndex and sensorBits, and a DYMO rate is sent one
 * higher than the index the parser returns.
 */
package com.pelvedex.globilab.communication;

import android.os.Bundle;

import com.pelvedex.globilab.device.GlobiDevice;

import java.util.Vector;

public class myMessageSender {
    // *** Messages
    public static final byte LOGGERCMD_DELETE_ALL       = (byte) 0x99;
    public static final byte LOGGERCMD_RUN              = (byte) 0x22;
    public static final byte LOGGERCMD_DOWNLOAD_EXP     = (byte) 0x44;
    public static final byte LOGGERCMD_SETUP            = (byte) 0x11;
    public static final byte LOGGERCMD_STOP             = (byte) 0x33;
    public static final byte LOGGERCMD_GET_STATUS       = (byte) 0x10;
    /**
     * Same value as LOGGERCMD_SETUP, so getCommand builds the same 17-byte setup frame for it.
     */
    public static final byte LOGGERCMD_SETUP_DEMO       = (byte) 0x11;
    public static final byte LOGGERCMD_GET_SENSOR_LIST  = (byte) 0xAA;
    public static final byte LOGGERCMD_METER_REQUEST    = (byte) 0x55;
    public static final byte LOGGERCMD_GET_EXP_TABLE    = (byte) 0x45;
    public static final byte LOGGERCMD_SEND_NEXT_PACKET = (byte) 0x46;

    // deviceType: GlobiDevice.LABDISC or GlobiDevice.DYMO
    public static Vector<byte[]> getFirstCommands(int deviceType) {          
        // Both frames are built every time, but only the one matching deviceType is added; any
        // other device type returns an empty vector.
        byte[] commandDymo = getCommand(GlobiDevice.DYMO, LOGGERCMD_GET_STATUS, null);
        byte[] commandLabDisc = getCommand(GlobiDevice.LABDISC, LOGGERCMD_GET_SENSOR_LIST, null);
        
        Vector<byte[]> commandVector = new Vector<byte[]>();
        
        switch (deviceType){
        	case GlobiDevice.LABDISC:
        		commandVector.add(commandLabDisc);
        		break;
        		
        	case GlobiDevice.DYMO:
        		commandVector.add(commandDymo);
        		break;        		
        }
        
        return commandVector; 
       
    }
    
    /**
     * Returns the complete frame with its checksum, or null for a device type other than LABDISC
     * or DYMO. SETUP, DOWNLOAD_EXP (LabDisc) and RUN (DYMO) read options, so options must be
     * non-null for them, and a missing key reads as 0 from Bundle. Any other command id gets the
     * bare 4-byte frame for its device.
     */
    public static byte[] getCommand(int deviceType, byte commandId, Bundle options) {
        byte[] msg = null;

        switch (deviceType) {
            case GlobiDevice.LABDISC:
                switch (commandId) {
                    case LOGGERCMD_SETUP:
                        // Setup commands has a few extra bytes
                        msg = new byte[4 + 13];

                        // Set commonly used fields
                        msg[0] = (byte) 0x47;
                        msg[1] = (byte) 0x14;
                        msg[2] = commandId;

                        // msg[3], msg[5] and msg[6] set here are replaced from options below, so
                        // the values sent always come from the bundle. Bytes 7 to 15 stay 0, and
                        // byte 16 holds the checksum.
                        msg[3] = (byte) 0x02;

                        // Defaults, then the fields from the bundle
                        msg[5] = (byte) 0x03;
                        msg[6] = (byte) 0x03;
                        
                        short sensorBits = options.getShort("sensorBits");
                        // sensorBits is split big-endian into bytes 3 and 4, the order
                        // getWordFrom2Bytes reads back.
                        msg[3] = (byte)((sensorBits >> 8) & 0xff);
                        msg[4] = (byte)(sensorBits & 0xff);
                        
                        msg[5] = (byte) options.getInt("rateIndex");
                        msg[6] = (byte) options.getInt("samplesIndex");
                        
                        break;
                    case LOGGERCMD_DOWNLOAD_EXP:
                        msg = new byte[4 + 1];

                        // Set commonly used fields
                        msg[0] = (byte) 0x47;
                        msg[1] = (byte) 0x14;
                        msg[2] = commandId;

                        // Only the low 8 bits of expNum are sent; byte 4 becomes the checksum.
                        msg[3] = (byte) options.getInt("expNum");
                        break;

                    default:
                        // Set commonly used fields
                        msg = new byte[4];

                        msg[0] = (byte) 0x47;
                        msg[1] = (byte) 0x14;
                        msg[2] = commandId;
                        break;
                }
                break;

            case GlobiDevice.DYMO:
                switch (commandId) {
                    case LOGGERCMD_RUN:
                        // Run command has 3 extra bytes
                        msg = new byte[4 + 3];

                        // Set commonly used fields
                        msg[0] = (byte) 0x67;
                        msg[1] = (byte) 0x24;
                        msg[2] = commandId;

                        // The rate is sent as rateIndex + 1, and the DYMO status decoder subtracts
                        // 1 when reading it back.
                        msg[3] = (byte) (options.getInt("rateIndex") + 1);
                        
                        int nSamp = options.getInt("nSamp");
                        
                        // Only the low 16 bits of nSamp are sent, high byte first: 1000 becomes
                        // 0x03 0xE8.
                        msg[4] = (byte) (nSamp >> 8);   // sample # high
                        msg[5] = (byte) (nSamp);

                        break;

                    default:
                        // Set commonly used fields
                        msg = new byte[4];

                        msg[0] = (byte) 0x67;
                        msg[1] = (byte) 0x24;
                        msg[2] = commandId;
                        break;
                }
                break;
        }

        //set checksum; a device type without commands gives null, which the senders check for
        if (msg != null) msg[msg.length - 1] = CSByte(msg);
        return msg;
    }
    
    //Calculate the msg checksum over all bytes but the last one
    public static byte CSByte(byte[] aMsg) {
        // calc checksum byte
        int checksum = 0;
        // Bytes are summed as signed values and the negated sum is truncated to a byte, so all
        // bytes of the frame, checksum included, add up to 0 modulo 256. For a LabDisc GET_STATUS
        // frame, 0x47 + 0x14 + 0x10 = 0x6B, the checksum is 0x95, and 0x6B + 0x95 = 0x100.
        for (int i = 0; i < aMsg.length - 1; i++)
            checksum += aMsg[i];

        return (byte) (0 - checksum);
    }

}
