/*
 * Holds the setup of one logger connection: its type (one of the five constants below), an ordered
 * list of sensor ids with a parallel list of active flags, and the rate and sample-count indexes
 * chosen in the setup screens. setSensors, the constructor or setTypeFromName fill the sensor
 * slots. A short bit mask, with bit i for slot i, converts to and from the active flags and drives
 * byte counts, icons and expanded id lists. Rate and sample indexes map to string resources and
 * sampling periods that differ by type. User changes go out through the Handler only for LABDISC,
 * and logger state comes back as a Bundle in updateState.
 */
package com.pelvedex.globilab.device;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.pelvedex.datahub.GlobiLab;
import com.pelvedex.datahub.R;

import java.util.ArrayList;
import java.util.Arrays;

public class GlobiDevice {	
	
	public String		 		devname;  
	public int			 		samplesIndex;  
	public int			 		rateIndex;
	public short		 		sensorBits;
	/**
	 * sensorIDs and activeSensors are parallel by slot; setSensors grows both together, and
	 * setTypeFromName replaces both with lists of equal length.
	 */
	public ArrayList<Integer> 	sensorIDs = new ArrayList<Integer>();
	public ArrayList<Boolean> 	activeSensors = new ArrayList<Boolean>();
	public int 					samplesNum;
	public double 				dT;
	public int					nExp;
	public int					nSamp;
	private final Handler mHandler;
	/**
	 * Slots holding the first and second external sensor; clear sets both to -1, meaning no such
	 * slot.
	 */
	int extPos2;
	int extPos1;
	
	public static final int DEMO = 0;
	public static final int LABDISC = 1;
	public static final int DYMO = 2;
	public static final int MINI_LABDISC = 3;
	public static final int TABLET_ONLY = 4;
	/**
	 * Chosen from the static flag when the object is built; clear(true) applies the same rule
	 * again.
	 */
	private int type = GlobiLab.internalSensorsEnabled ? TABLET_ONLY : DEMO;
	
	
	/**
	 * Rejects any name with a space, so "Labdisc_12" passes and "Labdisc 12" fails; a null name
	 * throws NullPointerException.
	 */
	public static boolean isValidDeviceName(String devName) {
		return !devName.contains(" ") && 
				(devName.contains("Labdisc_") || devName.contains("DataHub_") || devName.contains("Forceacc_"));
	}
	
	public GlobiDevice(Handler han) {
		mHandler = han;
		
		if (!GlobiLab.internalSensorsEnabled) {
			
			setSensors(new byte[] {
					Sensors.AIRPRESSURE, 
					Sensors.DISTANCE,
					Sensors.VOLTAGE, 
					Sensors.CURRENT, 
					Sensors.LIGHT, 
					Sensors.EXTERNAL, 
					Sensors.PH,
					Sensors.AMB_TEMP, 
					Sensors.EXT_TEMP,
					Sensors.HUMIDITY_ANALOG, 
					Sensors.GPS,
					Sensors.SOUND, 
					Sensors.MICROPHONE
			});
			
			
			// Index 2 gives 1000 samples through getSamplesNum, and rate index 3 is
			// rate_10_per_sec in the DEMO label list.
			samplesIndex = 2;
			rateIndex = 3;
			
			// sensors at positions 4 and 9 are active by default
			for (int i = 0; i < sensorIDs.size(); i++) {
				// set() needs the slots that setSensors just appended; the positions count only
				// ids that setSensors kept.
				activeSensors.set(i, i == 4 || i == 9);
			}
		}
	}
	
	/**
	 * Any name without "Forceacc_" ends up LABDISC. For DYMO the five fixed sensors all start
	 * active, with rate and sample index 1 and nSamp 100 to match.
	 */
	public void setTypeFromName(String devname) {
		this.devname = devname; 
		if (devname.contains("Labdisc_") || devname.contains("DataHub_"))
			this.type = GlobiDevice.LABDISC;	
		else if (devname.contains("Forceacc_"))
			this.type = GlobiDevice.DYMO;	
		else 
			this.type = GlobiDevice.LABDISC;	
		
		Log.d("Yuvalal", String.format("device type set to %d", type));
		
		if (this.type == DYMO) {
			sensorIDs = new ArrayList<Integer>(Arrays.asList(Sensors.FA_FORCE50, Sensors.FA_FORCE5, Sensors.FA_ACC_X, Sensors.FA_ACC_Y, Sensors.FA_ACC_Z));
	    	activeSensors = new ArrayList<Boolean>(Arrays.asList(true, true, true, true, true));
	    	rateIndex = 1;
	    	samplesIndex = 1;
	    	nSamp = 100;
		}
    }
	
	public void setType(int type) { this.type = type; }
	public int getType() { return type; }
	public boolean isTabletOnly() { return type == TABLET_ONLY; }
	public boolean isLogger() { return type == LABDISC || type == DYMO || type == MINI_LABDISC; }
	public boolean isLabdisc() { return type == LABDISC; }
	public boolean isDymo() {return type == DYMO;}
	
	
	/**
	 * clear(false) keeps the type and both indexes; clear(true) also resets them to samples index
	 * 3 (10000 samples) and rate index 2.
	 */
	public void clear(boolean completely) {
		sensorIDs.clear();
		activeSensors.clear();
		extPos1 = extPos2 = -1;
		if (completely) {
			type = GlobiLab.internalSensorsEnabled ? TABLET_ONLY : DEMO;
			samplesIndex = 3;
			rateIndex = 2;
		}
	}
	
	public void setSensors(byte[] sensID) {
		clear(false);
				
		// Java bytes are signed, so a table byte above 127 reads as negative and is skipped
		// together with zero. The first external id sets extPos1, and every later external id
		// overwrites extPos2.
		for (int i = 0; i < sensID.length; i++) {
			int id = sensID[i];
			if (id > 0) {
				sensorIDs.add(id);
				activeSensors.add(false);
				if (Sensors.isExternal(id)) { 
					if (extPos1 < 0) extPos1 = sensorIDs.size() - 1;
					else 			 extPos2 = sensorIDs.size() - 1;
				}			
			}
		}
				
	}
	
	public void setExtSensors(int ext1, int ext2) {
		// A zero id is swapped for Sensors.EXTERNAL or Sensors.EXTERNAL_B before being written into
		// the slot.
		if (ext1 == 0) ext1 = Sensors.EXTERNAL;
		if (ext2 == 0) ext2 = Sensors.EXTERNAL_B;
		
		// When no external slot was recorded the position is -1, and the given id is dropped.
		if (extPos1 >= 0) {
			sensorIDs.set(extPos1,  ext1);
		}
		if (extPos2 >= 0) {
			sensorIDs.set(extPos2,  ext2);
		}	
	}
	
	public void updateStateFromSetup(int rateIndex, int samplesIndex) {
		
		// A negative argument keeps the current index, so a caller can update just one of them.
		if (samplesIndex >= 0) this.samplesIndex = samplesIndex;
		if (rateIndex >= 0) 	this.rateIndex = rateIndex;
		Log.d("Yuvalal", "Got from setup: rate=" + this.rateIndex + " samples=" + samplesIndex);
		sensorBits = 0;
		// Bit i is set for active slot i; with slots 4 and 9 active, sensorBits = 16 + 512 = 528.
		// The short holds slots 0 to 15.
		for (int i = 0; i < sensorIDs.size(); i++) {
			if (activeSensors.get(i))
				sensorBits = (short) (sensorBits + (1 << i));
		}
		
		if (isLabdisc()) {
			Bundle b = new Bundle();
			b.putInt("rateIndex", this.rateIndex);
			b.putInt("samplesIndex", this.samplesIndex);
			b.putShort("sensorBits", sensorBits);
			// Only a Labdisc sends its setup onward, as MESSAGE_UPDATE_LOGGER_OF_SETUP_CHANGE with the
			// bundle attached.
			mHandler.obtainMessage(GlobiLab.MESSAGE_UPDATE_LOGGER_OF_SETUP_CHANGE, -1, -1, b).sendToTarget();
		}
		else if (isDymo()) {
			// DYMO sends nothing out; it only recomputes its sample count from the new index.
			nSamp = getSamplesNum();
		}
	}
	
	/**
	 * The search always runs over the expanded list. The comparison unboxes the Integer, so ids
	 * match by value. The result is -1 when the id is absent.
	 */
	public int posOfSensID(int ID, boolean inExpandedList) {
		// returns index in the expanded sensor list or -1 if not found
		int pos = 0;
		
		ArrayList<Integer> sensID = getSensors(true);
		while (pos != sensID.size() && sensID.get(pos) != ID)
			pos++;
		if (pos >= sensID.size())
			pos = -1;			

		return pos;
	}
		
	
	/**
	 * Reads an unsigned big-endian 16-bit value: bytes 0x01, 0x2C give 1*256 + 44 = 300. i + 1
	 * must be inside the array.
	 */
	static public int getWordFrom2Bytes(byte[] b, int i) {
		int b1 = b[i] & 0xFF;
		int b2 = b[i+1] & 0xFF;
		return b1*256 + b2;
	}
	
	
	
	//////////////////////////
	// *** Rates labels *** //
	//////////////////////////

	public ArrayList<Integer> getRatesID() {
		ArrayList<Integer> rates = new ArrayList<Integer>();

		// A rate index means a position in this list, so its order must match rateId2Dt and
		// rate2ms. MINI_LABDISC matches no case and gets an empty list.
		switch (type) {
		case DEMO:		
		case LABDISC:
			rates.add(R.string.rate_manual);
			rates.add(R.string.rate_1_per_min);
			rates.add(R.string.rate_1_per_sec);
			rates.add(R.string.rate_10_per_sec);
			rates.add(R.string.rate_25_per_sec);
			rates.add(R.string.rate_100_per_sec);
			rates.add(R.string.rate_1000_per_sec);
			rates.add(R.string.rate_25K_per_sec);
			break;			
		case DYMO:
			rates.add(R.string.rate_1_per_sec); 
			rates.add(R.string.rate_10_per_sec);
			rates.add(R.string.rate_25_per_sec);
			rates.add(R.string.rate_100_per_sec);
			rates.add(R.string.rate_500_per_sec);
			break;
		case TABLET_ONLY:
			rates.add(R.string.rate_1_per_min);
			rates.add(R.string.rate_1_per_sec);
			rates.add(R.string.rate_10_per_sec);
			rates.add(R.string.rate_25_per_sec);
			break;
		}
		return rates;
	}
	
	// get the time period between samples for a given rate index, in seconds 
	public double rateId2Dt(int rateId) {
		
		final double dT[] = {
				0,			// Manual
				60,			// 1 per minute
				1,			// 1 per second
				0.1024,		// 10 per second
				40.96e-3,	// 25 per second
				10.24e-3,	// 100 per second
				1.024e-3, 	// 1000 per second
				4.2e-05		// 25K per second
		};
		
		final double dTdymo[] = {
			1,			// 1 per second
			0.1024,		// 10 per second
			40.96e-3,	// 25 per second
			10.24e-3,	// 100 per second
			2.048e-3, // 500 per second
		};
		
		double d;
		
		// An index past the end of a table clamps to its last entry, and a negative one throws.
		// Every type other than LABDISC and DYMO gets a 1-second period.
		switch (type) {
		case LABDISC:
			d = dT[rateId >= dT.length ? dT.length - 1 : rateId];
			break;
		case DYMO:
			d = dTdymo[rateId >= dTdymo.length ? dTdymo.length - 1 : rateId];
			break;
		default:
			d = 1;
		}
		
		return d;
	}
	
	public int rate2ms(int rateId) {
		int dtms[] = {60000, 1000, 100, 40};
		
		// Only TABLET_ONLY uses the table, one entry per label in its rate list, so index 2 gives
		// 100 ms; indexes above 3 throw.
		return type == TABLET_ONLY ? dtms[rateId] : 1000;
	}
	
	
	// convert period in seconds to index in the labels list. When dT doesn't match anything, the
	// search stops at index 10. For a Labdisc, a period of 0 maps to the manual mode (index 0).
	public int dT2rateID(double dT) {

		int idx = 0;

		if (type == LABDISC) {
			if (dT == 0) return 0;
			else		 idx = 1;
		}
		
		// Matches within a relative tolerance of dT/1000. For LABDISC with dT = 0.1024, index 1
		// gives 60 and index 2 gives 1, both too far, and index 3 matches. Indexes past the table
		// clamp to its last period, so with no match the loop ends at 10, which getRateStringRes
		// turns into rate_1_per_sec.
		while (Math.abs(rateId2Dt(idx) - dT) > dT / 1000 && idx < 10) {
			idx++;
		}
		
		Log.d("Yuvalal", String.format("convert: %f --> %d", (float)dT, idx));

		return idx;
	}
	
	public int dT2RateStringRes(double dT) {
		return getRateStringRes(dT2rateID(dT));
	}
	
	public ArrayList<Integer> getSensors(boolean expand) {
		ArrayList<Integer> ids = new ArrayList<Integer>();

		for (Integer ID : sensorIDs) {			
			// With expand set, a split sensor X with split count 3 is replaced by X+1, X+2 and
			// X+3.
			int sp = Sensors.getSplitCount(ID);
			if (sp == 0 || !expand)
				ids.add(ID);
			else {
				for (int c = 1; c <= sp; c++) {
					ids.add(ID + c);
				}
			}
		}
		return ids;
	}
	
	public int getRateStringRes(int rateID) {	
		ArrayList<Integer> ratesID = getRatesID();
		// Any index past the current label list falls back to the 1-per-second label.
		if (rateID >= ratesID.size())
			return R.string.rate_1_per_sec;
		else
			return ratesID.get(rateID);
	}

	// string resources for the samples count options
	public ArrayList<Integer> getSamplesID() {
		ArrayList<Integer> strings = new ArrayList<Integer>();
		// Positions line up with the cases in getSamplesNum; only DYMO offers index 4, for 30000
		// samples. MINI_LABDISC gets an empty list.
		switch (type) {
		case TABLET_ONLY:
		case LABDISC:
		case DEMO:
			strings.add(R.string.samples_10);
			strings.add(R.string.samples_100);
			strings.add(R.string.samples_1000);
			strings.add(R.string.samples_10000);
			break;
		case DYMO:
			strings.add(R.string.samples_10);
			strings.add(R.string.samples_100);
			strings.add(R.string.samples_1000);
			strings.add(R.string.samples_10000);
			strings.add(R.string.samples_30000);
			break;
		}
		return strings;
	}	
	
	public int getSamplesNum() {
		int np = 100;
		// An unknown index falls back to 100 samples.
		switch (samplesIndex) {
		case 0: np = 10; break;
		case 1: np = 100; break;
		case 2: np = 1000; break;
		case 3: np = 10000; break;
		case 4: np = 30000; break;
		}
		return np;
	}
	

	public ArrayList<Boolean> bitsToActiveList(short bits) {
		ArrayList<Boolean> active = new ArrayList<Boolean>();
					
		// Produces one flag per current slot, and mask bits past sensorIDs.size() are ignored. The
		// shift binds tighter than &, so this tests bit i.
		for (int i = 0; i < sensorIDs.size(); i++) {
			active.add((1 << i & bits) != 0);
		}

		return active;
	}
	
	/**
	 * Same expansion as getSensors(true), but applied only to slots whose bit is set.
	 */
	public ArrayList<Integer> bitsToSensorIDs(short bits) {
		ArrayList<Integer> IDs = new ArrayList<Integer>();		
		ArrayList<Boolean> aList = bitsToActiveList(bits);
		for (int i = 0; i < aList.size(); i++) {
			if (aList.get(i)) {
				int ID = sensorIDs.get(i);
				
				int sp = Sensors.getSplitCount(ID);
				
				if (sp == 0)
					IDs.add(ID);
				else {					
					for (int c = 1; c <= sp; c++) {
						IDs.add(ID + c);					
					}
				}
			}
				
		}

		return IDs;
	}

	/**
	 * Uses the stored flags rather than a mask, and leaves split sensors unexpanded.
	 */
	public ArrayList<Integer> activeSensorIDs() {
		ArrayList<Integer> IDs = new ArrayList<Integer>();
		for (int i = 0; i < activeSensors.size(); i++) {
			if (activeSensors.get(i))
				IDs.add(sensorIDs.get(i));
		}
		return IDs;
	}
	
	public ArrayList<Integer> bitsToSensorIconsID(short bits) {
		ArrayList<Boolean> alist = bitsToActiveList(bits);  
		ArrayList<Integer> iconList = new ArrayList<Integer>();
		
		for (int i = 0; i < alist.size(); i++) {
			if (alist.get(i)) {
				int sid = sensorIDs.get(i);
				iconList.add(Sensors.getIconID(sid));
			}
		}
		return iconList;
	}
	
	
	/**
	 * Each active slot adds Sensors.getNBytes for its id, which gives the length of one sample
	 * record for this mask.
	 */
	public int bytesPerSample(short sbits) {

		ArrayList<Boolean> alist = bitsToActiveList(sbits);
		int nBytes = 0;
		
		for (int i = 0; i < alist.size(); i++) {
			if (alist.get(i)) {
				nBytes = nBytes + Sensors.getNBytes(sensorIDs.get(i));
			}
		}
		
		return nBytes;
	}

	public void updateActiveSensors(short sbits) {
		// The new list has one flag per current slot, so sensorIDs must already be set before this
		// call.
		activeSensors = bitsToActiveList(sbits);
		this.sensorBits = sbits;
		
		for (int i = 0; i < activeSensors.size(); i++) {
			if (activeSensors.get(i))
				Log.d("Yuvalal", "setup: sensor " + i + " is set");
		}
		
	}

	public void updateState(Bundle b) {
		// Only LABDISC reads the Bundle. A missing key gives the default shown, and a missing
		// "mode", "ext1" or "ext2" reads as 0. setExtSensors then turns such a 0 into the generic
		// external ids. It runs after the active flags are set and rewrites ids in place, so slot
		// positions stay the same.
		switch (type) {
		case LABDISC:
			nExp = b.getInt("nExp", 0);
			dT = b.getDouble("dT", 0.1);
			sensorBits = b.getShort("sensorBits");  // active bits ! 
			rateIndex = b.getInt("rateIndex", 3);
			samplesIndex = b.getInt("samplesIndex", 2);
			updateActiveSensors( b.getShort("sensorBits") );
			updateTimeMode(b.getInt("mode"));
			setExtSensors(b.getInt("ext1"), b.getInt("ext2"));
			break;
		}
	}
	

	private void updateTimeMode(int mode) {
		// The logger's time mode travels as arg1 of the message.
		mHandler.obtainMessage(GlobiLab.MESSAGE_UPDATE_SETUP_OF_CHANGE_FROM_LOGGER, mode, -1).sendToTarget();
	}

	
	/**
	 * Entries follow getSensors(true). Each valid sensor reads its value at byte offset bidx and
	 * then moves bidx on by its byte size, so vals must be packed in that order. Other types, and
	 * ids that are not positive, leave 0.0.
	 */
	public double[] convertSnapValues(byte[] vals) {
		double[] res;
	
		ArrayList<Integer> sensID = getSensors(true);

		res = new double[sensID.size()];		
		int bidx = 0;

		if (type == LABDISC) {

			for (int i = 0; i < sensID.size(); i++) {
				if (sensID.get(i) > 0) { //valid sensor
					res[i] = Sensors.getPhysicalValue(vals, bidx, sensID.get(i));
					bidx = bidx + Sensors.getNBytes(sensID.get(i));
				}

			}
		}
		else if (type == DYMO) {
			int posHigh = vals[8] & 0xFF;
			int posLow = vals[9] & 0xFF;
			int samplePos = posHigh*256 + posLow;
			
			for (int i = 0; i < sensID.size(); i++) {
				if (sensID.get(i) > 0) { //valid sensor
					res[i] = Sensors.getPhysicalValue(vals, bidx, sensID.get(i));
					bidx = bidx + Sensors.getNBytes(sensID.get(i));
				}

			}
		}
		
		return res;
	}

	

}
