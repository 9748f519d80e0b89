/*
 * Sensors turns the numeric sensor IDs used across the app into display metadata, and turns raw
 * reading bytes into physical values. A reading normally enters through getPhysicalValue. That
 * method decodes the four-byte GPS coordinate itself; for any other ID it reads a big-endian
 * unsigned 16-bit word and hands it to convert, which applies either a linear formula or one of
 * the calibrate* table interpolations. format then renders the value with the precision from
 * getSensorData, and getName, getMax, getSplitCount and getIconID each rebuild that Bundle. The
 * static ctx must be assigned before any call that reaches a named case of getSensorData,
 * including convert for AIRPRESSURE and format for any named ID, and the FA force offsets are
 * mutable state that convert reads.
 */
package com.pelvedex.globilab.device;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.pelvedex.datahub.R;

public class Sensors {

	/**
	 * Every ID lives in one int space: device channels from 0x00, phone sensors from
	 * ANDROID_FIRST, Pelvedex channels from PELVEDEX_FIRST, Vernier probes from VERNIER_FIRST, the
	 * 0xFA to 0xFE block and the SIM values 200 to 203. The values are not in source order;
	 * EXTERNAL_B sits among higher codes. A new ID must not equal any value already used as a case
	 * label below. isAndroid and isExternal test the FIRST/LAST bounds, so an ID placed inside
	 * those ranges changes their answer. GPS, COLORIMETER, HEARTRATE and ACCELERATION are the only
	 * IDs given a nonzero splitCount in getSensorData.
	 */
	public static final int NO_SENS = 0x00,
		UV = 0x01,
		PH = 0x02,
		CO = 0x03,
		BAROMETER = 0x04,
		IR_TEMP = 0x05,
		HUMIDITY = 0x06,
		GPS = 0x07,
		GPS_LAT = 0x08,
		GPS_LONG = 0x09,
		GPS_SPEED = 0x0A,
		GPS_ANGLE = 0x0B,
		AMB_TEMP = 0x0C,
		EXT_TEMP = 0x0D,
		COLORIMETER = 0x0E,
		COLORIMETER_R = 0x0F,
		COLORIMETER_G = 0x10,
		COLORIMETER_B = 0x11,
		AMB_TEMP_NTC = 0x12,
		EXT_TEMP_NTC = 0x13,
		LIGHT = 0x14,
		SOUND = 0x15,
		HEARTRATE = 0x16,
		HEARTRATE_RATE = 0x17,
		HEARTRATE_WAVE = 0x18,
		DISTANCE = 0x19,
		AIRPRESSURE = 0x1A,
		VOLTAGE = 0x1B,
		CURRENT = 0x1C,
		HUMIDITY_ANALOG = 0x1D,
		AMB_TEMP_NTC_CALC = 0x1E,
		TURBIDITY = 0x1F,
		EXTERNAL = 0x20,
		MICROPHONE = 0x21,
		VOLTAGE_LOW = 0x22,
		ACCELERATION = 0x23,
		ACCELERATION_X = 0x24,
		ACCELERATION_Y = 0x25,
		ACCELERATION_Z = 0x26,
		DISSOLVED_OXYGEN = 0x28,
		CONDUCTIVITY = 0x29,
		THERMOCOUPLE = 0x2A,
		EXTERNAL_B = 0x27,
		BAROMETER_KPA = 0x2F,
		ION = 0x30,
	
		ANDROID_FIRST = 0x5A,
		ANDROID_LIGHT = ANDROID_FIRST + 0x00,
		ANDROID_TEMPERATURE = ANDROID_FIRST + 0x01,
		ANDROID_MIC_LEVEL = ANDROID_FIRST + 0x02,
		ANDROID_MIC_PITCH = ANDROID_FIRST + 0x03,
		ANDROID_ACCELERATION_X = ANDROID_FIRST + 0x04,
		ANDROID_ACCELERATION_Y = ANDROID_FIRST + 0x05,
		ANDROID_ACCELERATION_Z = ANDROID_FIRST + 0x06,
		ANDROID_LAST = ANDROID_FIRST + 0x07,
		
		PELVEDEX_FIRST = 0x65,
		PELVEDEX_CURRENT = PELVEDEX_FIRST + 0x00,
		PELVEDEX_RESPIRATION = PELVEDEX_FIRST + 0x01,
		PELVEDEX_VOLTAGE = PELVEDEX_FIRST + 0x02,
		PELVEDEX_MAGNETIC10 = PELVEDEX_FIRST + 0x03,
		PELVEDEX_MAGNETIC02 = PELVEDEX_FIRST + 0x04,
		PELVEDEX_HEARTRATE = PELVEDEX_FIRST + 0x05,
		PELVEDEX_TEMPERATURE = PELVEDEX_FIRST + 0x06,
		PELVEDEX_CO2 = PELVEDEX_FIRST + 0x07,
		PELVEDEX_LAST = PELVEDEX_CO2,

		VERNIER_CODE = 0x12B,
		
		VERNIER_FIRST = 0x12C, // vernier first
		VERNIER_3DACC = VERNIER_FIRST + 0x00,
		VERNIER_ANEMOMETER = VERNIER_FIRST + 0x01,
		VERNIER_BAROMETER = VERNIER_FIRST + 0x02,
		VERNIER_BLOOD_PRESSURE = VERNIER_FIRST + 0x03,
		VERNIER_CHARGE100 = VERNIER_FIRST + 0x04,
		VERNIER_CO2_10000 = VERNIER_FIRST + 0x05,
		VERNIER_CO2_100000 = VERNIER_FIRST + 0x06,
		VERNIER_COLORIMETER = VERNIER_FIRST + 0x07,
		VERNIER_CONDUCTIVITY200 = VERNIER_FIRST + 0x08,
		VERNIER_CONDUCTIVITY2000 = VERNIER_FIRST + 0x09,
		VERNIER_CONDUCTIVITY20000 = VERNIER_FIRST + 0x0a,
		VERNIER_CURRENT = VERNIER_FIRST + 0x0b,
		VERNIER_DISSOLVED_OXYGEN = VERNIER_FIRST + 0x0c,
		VERNIER_EKG = VERNIER_FIRST + 0x0d,
		VERNIER_ELECTRODE_AMPLIFIER = VERNIER_FIRST + 0x0e,
		VERNIER_FLOW_RATE = VERNIER_FIRST + 0x0f,
		VERNIER_FORCE10 = VERNIER_FIRST + 0x10,
		VERNIER_FORCE50 = VERNIER_FIRST + 0x11,
		VERNIER_GAS_PRESSURE = VERNIER_FIRST + 0x12,
		VERNIER_LIGHT600 = VERNIER_FIRST + 0x13,
		VERNIER_LIGHT6000 = VERNIER_FIRST + 0x14,
		VERNIER_LIGHT150000 = VERNIER_FIRST + 0x15,
		VERNIER_MAGNETIC_FIELD_03 = VERNIER_FIRST + 0x16,
		VERNIER_MAGNETIC_FIELD_64 = VERNIER_FIRST + 0x17,
		VERNIER_MICROPHONE = VERNIER_FIRST + 0x18,
		VERNIER_O2_GAS_SENSOR = VERNIER_FIRST + 0x19,
		VERNIER_ORP = VERNIER_FIRST + 0x1a,
		VERNIER_PH = VERNIER_FIRST + 0x1b,
		VERNIER_PHOTOGATE = VERNIER_FIRST + 0x1c,
		VERNIER_RELATIVE_HUMIDITY= VERNIER_FIRST + 0x1d,
		VERNIER_RESPIRATION = VERNIER_FIRST + 0x1e,
		VERNIER_SALINITY = VERNIER_FIRST + 0x1f,
		VERNIER_SPIROMETER = VERNIER_FIRST + 0x20,
		VERNIER_SOUND_LEVEL = VERNIER_FIRST + 0x21,
		VERNIER_SOIL_MOISTURE = VERNIER_FIRST + 0x22,
		VERNIER_UVA = VERNIER_FIRST + 0x23,
		VERNIER_UVB = VERNIER_FIRST + 0x24,
		VERNIER_VOLTAGE = VERNIER_FIRST + 0x25,
		VERNIER_LAST = VERNIER_VOLTAGE, // vernier last

		FA_FORCE50 = 0xFA,
		FA_FORCE5 = 0xFB,
		FA_ACC_X = 0xFC,
		FA_ACC_Y = 0xFD,
		FA_ACC_Z = 0xFE,

		SIM_DISTANCE = 200,
		SIM_SPEED = 201,
		SIM_ENERGY = 202,
		SIM_ANGLE = 203;
	
	/**
	 * These equal the bounds convert clamps FA_FORCE5 and FA_FORCE50 to, but convert writes those
	 * bounds as literals, so changing a limit here does not move the clamp.
	 */
	public static final double FA_FORCE5_LIMIT = 5.0, 
			FA_FORCE50_LIMIT = 50.0; 
	
	/**
	 * Raw counts subtracted in convert before the FA force channels are scaled. They are public
	 * and mutable, so each assignment shifts every later conversion; with FA_FORCE5_OFFSET at 100,
	 * raw 385 gives (385 - 100) / 285 = 1.0.
	 */
	public static int FA_FORCE5_OFFSET = 0, 
			FA_FORCE50_OFFSET = 0; 
	
	/**
	 * Shared context for the string lookups in getSensorData. It stays null until assigned, and
	 * every case that sets a name calls ctx.getString, so only NO_SENS and IDs without a case work
	 * while it is null.
	 */
	public static Context ctx = null;
	
	/**
	 * Builds a fresh Bundle of display metadata for one ID on every call. Each case overrides only
	 * what differs from the defaults declared first, and the fixed set of keys is written at the
	 * end. getName, getMax, getSplitCount, getIconID and format read values back by those key
	 * strings, so renaming a key breaks them. NO_SENS and IDs with no case come back with null
	 * name and unit, range 0 to 100, typical 50, precision 2, the general-input icon and
	 * splitCount 0.
	 */
	public static Bundle getSensorData(int ID) {
		// splitCount stays 0 except for the four composite IDs; prec is the number of digits
		// format prints after the decimal point.
		int splitCount = 0;
		int prec = 2;
		int iconID = R.drawable.sensor_general_input;
		String name = null;
		String unit = null;
		double min = 0;
		double max = 100;
		double typical = 50;
		
		switch(ID) {
			case NO_SENS:
				break;
				
			case UV:
				name = ctx.getString(R.string.sensor_name_uv);
				unit = ctx.getString(R.string.sensor_unit_uv);
				min = 0;
				max = 12.5;
				typical = 1.5;
				iconID = R.drawable.sensor_uv;
				break;
			case PH:
				name = ctx.getString(R.string.sensor_name_ph);
				unit = ctx.getString(R.string.sensor_unit_ph);
				min = 0;
				max = 14;
				typical = 7;
				iconID = R.drawable.sensor_ph;
				break;
			case CO:
				name = ctx.getString(R.string.sensor_name_co);
				unit = ctx.getString(R.string.sensor_unit_co);
				min = 0;
				max = 30;
				typical = 5;
				iconID = R.drawable.sensor_co;
				break;
			case BAROMETER:
				name = ctx.getString(R.string.sensor_name_barometer);
				unit = ctx.getString(R.string.sensor_unit_barometer);
				min = 500;
				max = 1150;
				typical = 1000;
				prec = 1;
				iconID = R.drawable.sensor_air_pressure;
				break;
			case IR_TEMP:
				name = ctx.getString(R.string.sensor_name_ir);
				unit = ctx.getString(R.string.sensor_unit_ir);
				min = -70;
				max = 380;
				typical = 22.5;
				prec = 1;
				iconID = R.drawable.sensor_ir; 
				break;
			case HUMIDITY:
				name = ctx.getString(R.string.sensor_name_humidity);
				unit = ctx.getString(R.string.sensor_unit_humidity);
				min = 0;
				max = 100;
				typical = 50;
				prec = 1;
				iconID = R.drawable.sensor_rh;
				break;
			// Composite GPS sets no unit and no range, so it keeps 0 to 100 and its combined
			// labels end in "[null]".
			case GPS:
				name = ctx.getString(R.string.sensor_name_gps);
				splitCount = 4;
				iconID = R.drawable.sensor_gps;
				break;
			// Eight digits of precision are stored, but format ignores prec for this ID and
			// GPS_LONG and prints degrees, minutes and seconds instead. The icon is left at the
			// general-input default, as for GPS_SPEED and the colour channels.
			case GPS_LAT:
				name = ctx.getString(R.string.sensor_name_gps_latitude);
				unit = ctx.getString(R.string.sensor_unit_gps_longlat);
				min = -90;
				max = 90;
				typical = 32;
				prec = 8;
				break;
			case GPS_LONG:
				name = ctx.getString(R.string.sensor_name_gps_longitude);
				unit = ctx.getString(R.string.sensor_unit_gps_longlat);
				min = -180;
				max = 180;
				typical = 34;
				prec = 8;
				break;
			case GPS_SPEED:
				name = ctx.getString(R.string.sensor_name_gps_speed);
				unit = ctx.getString(R.string.sensor_unit_gps_speed);
				min = 0;
				max = 200;
				typical = 10;
				prec = 1;
				break;
			case GPS_ANGLE:
				name = ctx.getString(R.string.sensor_name_gps_angle);
				unit = ctx.getString(R.string.sensor_unit_gps_angle);
				min = 0;
				max = 360;
				typical = 0;
				prec = 1;
				break;
			case AMB_TEMP:
				name = ctx.getString(R.string.sensor_name_amb_temp);
				unit = ctx.getString(R.string.sensor_unit_temperature);
				min = -10;
				max = 50;
				typical = 23;
				prec = 1;
				iconID = R.drawable.sensor_tmp_int;
				break;
			case EXT_TEMP:
				name = ctx.getString(R.string.sensor_name_ext_temp);
				unit = ctx.getString(R.string.sensor_unit_temperature);
				min = -20;
				max = 125;
				typical = 30;
				prec = 1;
				iconID = R.drawable.sensor_tmp_ext;
				break;
			// Composite colorimeter: splitCount 3, no unit, and the default 0 to 100 range.
			case COLORIMETER:
				name = ctx.getString(R.string.sensor_name_colorimeter);
				splitCount = 3;
				iconID = R.drawable.sensor_prisma;
				break;
			case COLORIMETER_R:
				name = ctx.getString(R.string.sensor_name_colorimeter_red);
				unit = ctx.getString(R.string.sensor_unit_colorimeter);
				min = 0;
				max = 100;
				typical = 50;
				prec = 1;
				break;
			case COLORIMETER_G:
				name = ctx.getString(R.string.sensor_name_colorimeter_green);
				unit = ctx.getString(R.string.sensor_unit_colorimeter);
				min = 0;
				max = 100;
				typical = 50;
				prec = 1;
				break;
			case COLORIMETER_B:
				name = ctx.getString(R.string.sensor_name_colorimeter_blue);
				unit = ctx.getString(R.string.sensor_unit_colorimeter);
				min = 0;
				max = 100;
				typical = 50;
				prec = 1;
				break;
			case AMB_TEMP_NTC:
				name = ctx.getString(R.string.sensor_name_amb_temp);
				unit = ctx.getString(R.string.sensor_unit_temperature);
				min = -10;
				max = 50;
				typical = 23;
				prec = 1;
				iconID = R.drawable.sensor_tmp_int;
				break;
			case EXT_TEMP_NTC:
				name = ctx.getString(R.string.sensor_name_ext_temp);
				unit = ctx.getString(R.string.sensor_unit_temperature);
				min = -20;
				max = 125;
				typical = 30;
				prec = 1;
				iconID = R.drawable.sensor_tmp_ext;
				break;
			case LIGHT:
				name = ctx.getString(R.string.sensor_name_light);
				unit = ctx.getString(R.string.sensor_unit_light);
				min = 0;
				max = 55000;
				typical = 10000;
				prec = 0;
				iconID = R.drawable.sensor_light;
				break;
			case SOUND:
				name = ctx.getString(R.string.sensor_name_sound);
				unit = ctx.getString(R.string.sensor_unit_sound);
				min = 0;
				max = 100;
				typical = 20;
				prec = 1;
				iconID = R.drawable.sensor_mic;
				break;
			// HEARTRATE sets splitCount 2 and restates the default 0 to 100 range; typical stays
			// 50 and unit stays null.
			case HEARTRATE:
				name = ctx.getString(R.string.sensor_name_pulse);
				splitCount = 2;
				min = 0;
				max = 100;
				iconID = R.drawable.sensor_ekg;
				break;
			case HEARTRATE_RATE:
				name = ctx.getString(R.string.sensor_name_heart_rate);
				unit = ctx.getString(R.string.sensor_unit_heart_rate);
				min = 0;
				max = 200;
				typical = 80;
				prec = 0;
				break;
			case HEARTRATE_WAVE:
				name = ctx.getString(R.string.sensor_name_heart_wave);
				unit = ctx.getString(R.string.sensor_unit_heart_wave);
				min = 0;
				max = 3.3;
				typical = 1.5;
				prec = 3;
				break;
			// The max of 10 matches convert, which zeroes raw above 10000 and divides by 1000, so
			// a converted distance never exceeds 10.0.
			case DISTANCE:
				name = ctx.getString(R.string.sensor_name_distance);
				unit = ctx.getString(R.string.sensor_unit_distance);
				min = 0;
				max = 10;
				iconID = R.drawable.sensor_distance;
				break;
			// The max set here, 300, is also the cap convert applies to this channel through
			// getMax, so editing it changes conversion as well as display.
			case AIRPRESSURE:
				name = ctx.getString(R.string.sensor_name_air_pressure);
				unit = ctx.getString(R.string.sensor_unit_air_pressure);
				min = 0;
				max = 300;
				prec = 1;
				typical = 2;
				iconID = R.drawable.sensor_baromatic;
				break;
			case VOLTAGE:
				name = ctx.getString(R.string.sensor_name_voltage);
				unit = ctx.getString(R.string.sensor_unit_voltage);
				min = -30;
				max = 30;
				typical = 30;
				prec = 5;
				iconID = R.drawable.sensor_v; 
				break;
			case CURRENT:
				name = ctx.getString(R.string.sensor_name_current);
				unit = ctx.getString(R.string.sensor_unit_current);
				min = -1;
				max = 1;
				typical = 0.1;
				prec = 3;
				iconID = R.drawable.sensor_current;
				break;
			case HUMIDITY_ANALOG:
				name = ctx.getString(R.string.sensor_name_humidity);
				unit = ctx.getString(R.string.sensor_unit_humidity);
				min = 0;
				max = 100;
				typical = 20;
				prec = 1;
				iconID = R.drawable.sensor_rh;
				break;
			case AMB_TEMP_NTC_CALC:
				name = ctx.getString(R.string.sensor_name_amb_temp);
				unit = ctx.getString(R.string.sensor_unit_temperature);
				min = -10;
				max = 50;
				typical = 23;
				prec = 1;
				iconID = R.drawable.sensor_tmp_int;
				break;
			case TURBIDITY:
				name = ctx.getString(R.string.sensor_name_turbidity);
				unit = ctx.getString(R.string.sensor_unit_turbidity);
				min = 0;
				max = 200;
				typical = 5;
				prec = 1;
				iconID = R.drawable.sensor_turbidity;
				break;
			// EXTERNAL and EXTERNAL_B share all metadata; convert scales them the same way and
			// isExternal accepts both.
			case EXTERNAL:
			case EXTERNAL_B:
				name = ctx.getString(R.string.sensor_name_external_analog);
				unit = ctx.getString(R.string.sensor_unit_external_analog);
				min = 0;
				max = 5;
				typical = 2;
				iconID = R.drawable.sensor_general_input;
				break;
			case MICROPHONE:
				name = ctx.getString(R.string.sensor_name_microphone);
				unit = ctx.getString(R.string.sensor_unit_microphone);
				min = 0;
				max = 3.3;
				typical = 1.2;
				iconID = R.drawable.sensor_mic_v;
				break;
			case VOLTAGE_LOW:
				name = ctx.getString(R.string.sensor_name_voltage_low);
				unit = ctx.getString(R.string.sensor_unit_voltage);
				min = -500;
				max = 500;
				typical = 100;
				prec = 1;
				iconID = R.drawable.sensor_v_x10; 
				break;
			// Composite acceleration: splitCount 3 only; the X, Y and Z cases below carry the ±8
			// range and precision 3.
			case ACCELERATION:
				name = ctx.getString(R.string.sensor_name_acceleration);
				splitCount = 3;
				iconID = R.drawable.sensor_acceleration;
				break;
			case ACCELERATION_X:
				name = ctx.getString(R.string.sensor_name_acceleration_x);
				unit = ctx.getString(R.string.sensor_unit_acceleration);
				min = -8;
				max = 8;
				typical = 1;
				prec = 3;
				iconID = R.drawable.sensor_acceleration;
				break;
			case ACCELERATION_Y:
				name = ctx.getString(R.string.sensor_name_acceleration_y);
				unit = ctx.getString(R.string.sensor_unit_acceleration);
				min = -8;
				max = 8;
				typical = 1;
				prec = 3;
				iconID = R.drawable.sensor_acceleration;
				break;
			case ACCELERATION_Z:
				name = ctx.getString(R.string.sensor_name_acceleration_z);
				unit = ctx.getString(R.string.sensor_unit_acceleration);
				min = -8;
				max = 8;
				typical = 1;
				prec = 3;
				iconID = R.drawable.sensor_acceleration;
				break;
			case DISSOLVED_OXYGEN:
				name = ctx.getString(R.string.sensor_name_dissolved_oxygen);
				unit = ctx.getString(R.string.sensor_unit_dissolved_oxygen);
				min = 0;
				max = 100;
				typical = 21;
				prec = 1;
				iconID = R.drawable.sensor_do2;
				break;
			case CONDUCTIVITY:
				name = ctx.getString(R.string.sensor_name_conductivity);
				unit = ctx.getString(R.string.sensor_unit_conductivity);
				min = 0;
				max = 24;
				typical = 10;
				prec = 1;
				iconID = R.drawable.sensor_conductivity;
				break;
			case THERMOCOUPLE:
				name = ctx.getString(R.string.sensor_name_thermocouple);
				unit = ctx.getString(R.string.sensor_unit_temperature);
				min = -200;
				max = 1300;
				typical = 25;
				prec = 1;
				iconID = R.drawable.sensor_thermocouple;
				break;
			case BAROMETER_KPA:
				name = ctx.getString(R.string.sensor_name_barometer);
				unit = ctx.getString(R.string.sensor_unit_barometer_kpa);
				min = 50;
				max = 115;
				typical = 100;
				iconID = R.drawable.sensor_air_pressure;
				break;
			// ANDROID_LIGHT equals ANDROID_FIRST, so this case also answers for ANDROID_FIRST.
			// ANDROID_LAST has no case and gets the defaults, even though isAndroid counts it.
			case ANDROID_LIGHT:
				name = ctx.getString(R.string.sensor_name_android_light);
				unit = ctx.getString(R.string.sensor_unit_light);
				min = 0;
				max = 55000;
				typical = 10000;
				prec = 0;
				iconID = R.drawable.sensor_light;
				break;
			case ANDROID_TEMPERATURE:
				name = ctx.getString(R.string.sensor_name_android_temperature);
				unit = ctx.getString(R.string.sensor_unit_temperature);
				min = -10;
				max = 50;
				typical = 23;
				prec = 1;
				iconID = R.drawable.sensor_tmp_ext;
				break;
			case ANDROID_MIC_LEVEL:
				name = ctx.getString(R.string.sensor_name_android_sound_level);
				unit = ctx.getString(R.string.sensor_unit_sound);
				min = 0;
				max = 100;
				typical = 20;
				prec = 1;
				iconID = R.drawable.sensor_mic;
				break;
			case ANDROID_MIC_PITCH:
				name = ctx.getString(R.string.sensor_name_android_pitch);
				unit = ctx.getString(R.string.sensor_unit_android_pitch);
				min = 100;
				max = 1200;
				typical = 20;
				prec = 1;
				iconID = R.drawable.sensor_mic;
				break;
			case ANDROID_ACCELERATION_X:
				name = ctx.getString(R.string.sensor_name_android_acceleration_x);
				unit = ctx.getString(R.string.sensor_unit_acceleration);
				min = -2;
				max = 2;
				typical = 1;
				prec = 3;
				iconID = R.drawable.sensor_acceleration;
				break;
			case ANDROID_ACCELERATION_Y:
				name = ctx.getString(R.string.sensor_name_android_acceleration_y);
				unit = ctx.getString(R.string.sensor_unit_acceleration);
				min = -2;
				max = 2;
				typical = 1;
				prec = 3;
				iconID = R.drawable.sensor_acceleration;
				break;
			case ANDROID_ACCELERATION_Z:
				name = ctx.getString(R.string.sensor_name_android_acceleration_z);
				unit = ctx.getString(R.string.sensor_unit_acceleration);
				min = -2;
				max = 2;
				typical = 1;
				prec = 3;
				iconID = R.drawable.sensor_acceleration;
				break;
			case PELVEDEX_CURRENT: /* 101 */
				name = ctx.getString(R.string.sensor_name_current);
				unit = ctx.getString(R.string.sensor_unit_current);
				min = -250;
				max = 250;
				typical = 100;
				prec = 1;
				iconID = R.drawable.sensor_current;
				break;
			case PELVEDEX_RESPIRATION:
				name = ctx.getString(R.string.sensor_name_respiration);
				unit = ctx.getString(R.string.sensor_unit_respiration);
				min = -220;
				max = 220;
				typical = 123;
				prec = 1;
				iconID = R.drawable.sensor_respiration;
				break;
			case PELVEDEX_VOLTAGE:
				name = ctx.getString(R.string.sensor_name_voltage);
				unit = ctx.getString(R.string.sensor_unit_voltage);
				min = -10;
				max = 10;
				typical = 5;
				prec = 2;
				iconID = R.drawable.sensor_v; 
				break;
			case PELVEDEX_MAGNETIC10:
				name = ctx.getString(R.string.sensor_name_magnetic_field_10);
				unit = ctx.getString(R.string.sensor_unit_magnetic_field);
				min = -10;
				max = 10;
				typical = 1.5;
				prec = 2;
				iconID = R.drawable.sensor_magnet;
				break;
			case PELVEDEX_MAGNETIC02:
				name = ctx.getString(R.string.sensor_name_magnetic_field_0_2);
				unit = ctx.getString(R.string.sensor_unit_magnetic_field);
				min = -0.3;
				max = 0.3;
				typical = 0.1;
				prec = 4;
				iconID = R.drawable.sensor_magnet;
				break;
			case PELVEDEX_HEARTRATE:
				name = ctx.getString(R.string.sensor_name_heart_wave);
				unit = ctx.getString(R.string.sensor_unit_heart_wave);
				min = 0;
				max = 5;
				typical = 2;
				prec = 2;
				iconID = R.drawable.sensor_ekg;
				break;
			case PELVEDEX_CO2:
				name = ctx.getString(R.string.sensor_name_co2);
				unit = ctx.getString(R.string.sensor_unit_co2);
				min = 0;
				max = 5000;
				typical = 123;
				prec = 0;
				iconID = R.drawable.sensor_co2;
				break;
			case PELVEDEX_TEMPERATURE:
				name = ctx.getString(R.string.sensor_name_temperature);
				unit = ctx.getString(R.string.sensor_unit_temperature);
				min = -10;
				max = 110;
				typical = 23;
				prec = 1;
				iconID = R.drawable.sensor_tmp_int;
				break;
			// None of the Vernier cases set prec or iconID, so every Vernier ID shows two decimals
			// and the general-input icon. convert has no Vernier case either, so their raw words
			// are divided by 100 in its default branch.
			case VERNIER_3DACC:
				name = ctx.getString(R.string.sensor_name_3d_accelerometer); 
				unit = ctx.getString(R.string.sensor_unit_3d_accelerometer);
				min = -76.62;
				max = 75.68;
				typical = 10;
				break;
			case VERNIER_ANEMOMETER:
				name = ctx.getString(R.string.sensor_name_anemometer);
				unit = ctx.getString(R.string.sensor_unit_anemometer);
				min = -10;
				max = 40;
				typical = 5;
				break;
			case VERNIER_BAROMETER:
				name = ctx.getString(R.string.sensor_name_barometer);
				unit = ctx.getString(R.string.sensor_unit_barometer_atm);
				min = 0.809;
				max = 1.194;
				typical = 1;
				break;
			case VERNIER_BLOOD_PRESSURE:
				name = ctx.getString(R.string.sensor_name_blood_pressure);
				unit = ctx.getString(R.string.sensor_unit_blood_pressure);
				min = 0;
				max = 280.55;
				typical = 90;
				break;
			case VERNIER_CHARGE100:
				name = ctx.getString(R.string.sensor_name_charge_100);
				unit = ctx.getString(R.string.sensor_unit_charge_100);
				min = -82.5;
				max = 82.5;
				typical = 10;
				break;
			case VERNIER_CO2_10000:
				name = ctx.getString(R.string.sensor_name_co2_10000);
				unit = ctx.getString(R.string.sensor_unit_co2_ppm);
				min = 0;
				max = 12500;
				typical = 350;
				break;
			case VERNIER_CO2_100000:
				name = ctx.getString(R.string.sensor_name_co2_100000);
				unit = ctx.getString(R.string.sensor_unit_co2_ppm);
				min = 0;
				max = 125000;
				typical = 350;
				break;
			case VERNIER_COLORIMETER:
				name = ctx.getString(R.string.sensor_name_colorimeter);
				unit = ctx.getString(R.string.sensor_unit_colorimeter);
				min = 0;
				max = 142.855;
				typical = 34;
				break;
			case VERNIER_CONDUCTIVITY200:
				name = ctx.getString(R.string.sensor_name_conductivity_200);
				unit = ctx.getString(R.string.sensor_unit_conductivity_us);
				min = 0;
				max = 328.5;
				typical = 100;
				break;
			case VERNIER_CONDUCTIVITY2000:
				name = ctx.getString(R.string.sensor_name_conductivity_2000);
				unit = ctx.getString(R.string.sensor_unit_conductivity_us);
				min = 0;
				max = 4800;
				typical = 100;
				break;
			case VERNIER_CONDUCTIVITY20000:
				name = ctx.getString(R.string.sensor_name_conductivity_20000);
				unit = ctx.getString(R.string.sensor_unit_conductivity_us);
				min = 0;
				max = 45000;
				typical = 100;
				break;
			case VERNIER_CURRENT:
				name = ctx.getString(R.string.sensor_name_current);
				unit = ctx.getString(R.string.sensor_unit_current);
				min = -0.625;
				max = 0.625;
				typical = 0.2;
				break;
			case VERNIER_DISSOLVED_OXYGEN:
				name = ctx.getString(R.string.sensor_name_dissolved_oxygen);
				unit = ctx.getString(R.string.sensor_unit_dissolved_oxygen_mg_L);
				min = -0.327;
				max = 0.327;
				typical = 0.1;
				break;
			case VERNIER_EKG:
				name = ctx.getString(R.string.sensor_name_ekg);
				unit = ctx.getString(R.string.sensor_unit_ekg);
				min = 0;
				max = 5;
				typical = 1.2;
				break;
			case VERNIER_ELECTRODE_AMPLIFIER:
				name = ctx.getString(R.string.sensor_name_electrode_amplifier);
				unit = ctx.getString(R.string.sensor_unit_electrode_amplifier);
				min = -559.793;
				max = 1774.582;
				typical = 123;
				break;
			case VERNIER_FLOW_RATE:
				name = ctx.getString(R.string.sensor_name_flow_rate);
				unit = ctx.getString(R.string.sensor_unit_flow_rate);
				min = 0;
				max = 5;
				typical = 1.2;
				break;
			case VERNIER_FORCE10:
				name = ctx.getString(R.string.sensor_name_force_10);
				unit = ctx.getString(R.string.sensor_unit_force);
				min = -12.25;
				max = 12.25;
				typical = 10;
				break;
			case VERNIER_FORCE50:
				name = ctx.getString(R.string.sensor_name_force_50);
				unit = ctx.getString(R.string.sensor_unit_force);
				min = -61.25;
				max = 61.25;
				typical = 10;
				break;
			case VERNIER_GAS_PRESSURE:
				name = ctx.getString(R.string.sensor_name_gas_pressure);
				unit = ctx.getString(R.string.sensor_unit_gas_pressure);
				min = -25.86;
				max = 232.69;
				typical = 10;
				break;
			case VERNIER_LIGHT600:
				name = ctx.getString(R.string.sensor_name_light_600);
				unit = ctx.getString(R.string.sensor_unit_light_lux);
				min = 0;
				max = 770;
				typical = 123;
				break;
			case VERNIER_LIGHT6000:
				name = ctx.getString(R.string.sensor_name_light_6000);
				unit = ctx.getString(R.string.sensor_unit_light_lux);
				min = 0;
				max = 8460;
				typical = 1234;
				break;
			case VERNIER_LIGHT150000:
				name = ctx.getString(R.string.sensor_name_light_15000);
				unit = ctx.getString(R.string.sensor_unit_light_lux);
				min = 0;
				max = 192120;
				typical = 12345;
				break;
			case VERNIER_MAGNETIC_FIELD_03:
				name = ctx.getString(R.string.sensor_name_magnetic_field_0_3);
				unit = ctx.getString(R.string.sensor_unit_magnetic_field);
				min = -0.32;
				max = 0.48;
				typical = 0.1;
				break;
			case VERNIER_MAGNETIC_FIELD_64:
				name = ctx.getString(R.string.sensor_name_magnetic_field_6_4);
				unit = ctx.getString(R.string.sensor_unit_magnetic_field);
				min = -8.063;
				max = 8.062;
				typical = 1.2;
				break;
			case VERNIER_MICROPHONE:
				name = ctx.getString(R.string.sensor_name_microphone);
				unit = ctx.getString(R.string.sensor_unit_microphone);
				min = 0;
				max = 5;
				typical = 1.2;
				break;
			case VERNIER_O2_GAS_SENSOR:
				name = ctx.getString(R.string.sensor_name_O2_gas);
				unit = ctx.getString(R.string.sensor_unit_O2_gas);
				min = 0;
				max = 32.8125;
				typical = 1.2;
				break;
			case VERNIER_ORP:
				name = ctx.getString(R.string.sensor_name_ORP);
				unit = ctx.getString(R.string.sensor_unit_ORP);
				min = -559.793;
				max = 1774.582;
				typical = 123;
				break;
			case VERNIER_PH:
				name = ctx.getString(R.string.sensor_name_ph);
				unit = ctx.getString(R.string.sensor_unit_ph);
				min = -5.47;
				max = 13.72;
				typical = 7;
				break;
			case VERNIER_PHOTOGATE:
				name = ctx.getString(R.string.sensor_name_photogate);
				unit = ctx.getString(R.string.sensor_unit_photogate);
				min = 0;
				max = 5;
				typical = 1.2;
				break;
			case VERNIER_RELATIVE_HUMIDITY:
				name = ctx.getString(R.string.sensor_name_relative_humidity);
				unit = ctx.getString(R.string.sensor_unit_humidity);
				min = -25.81;
				max = 126.34;
				typical = 50;
				break;
			case VERNIER_RESPIRATION:
				name = ctx.getString(R.string.sensor_name_respiration);
				unit = ctx.getString(R.string.sensor_unit_respiration);
				min = 0;
				max = 1935;
				typical = 123;
				break;
			case VERNIER_SALINITY:
				name = ctx.getString(R.string.sensor_name_salnity);
				unit = ctx.getString(R.string.sensor_unit_salinity);
				min = 0;
				max = 81.5;
				typical = 40;
				break;
			case VERNIER_SPIROMETER:
				name = ctx.getString(R.string.sensor_name_spirometer);
				unit = ctx.getString(R.string.sensor_unit_spirometer);
				min = -17.9672;
				max = 17.9673;
				typical = 5;
				break;
			case VERNIER_SOUND_LEVEL:
				name = ctx.getString(R.string.sensor_name_sound_level);
				unit = ctx.getString(R.string.sensor_unit_sound);
				min = 0;
				max = 500;
				typical = 50;
				break;
			case VERNIER_SOIL_MOISTURE:
				name = ctx.getString(R.string.sensor_name_soil_moisture);
				unit = ctx.getString(R.string.sensor_unit_soil_moisture);
				min = -42;
				max = 498;
				typical = 123;
				break;
			case VERNIER_UVA:
				name = ctx.getString(R.string.sensor_name_uva);
				unit = ctx.getString(R.string.sensor_unit_uv_vernier);
				min = 0;
				max = 19700;
				typical = 1234;
				break;
			case VERNIER_UVB:
				name = ctx.getString(R.string.sensor_name_uvb);
				unit = ctx.getString(R.string.sensor_unit_uv_vernier);
				min = 0;
				max = 1020;
				typical = 123;
				break;
			case VERNIER_VOLTAGE:
				name = ctx.getString(R.string.sensor_name_voltage);
				unit = ctx.getString(R.string.sensor_unit_voltage);
				min = -6.25;
				max = 6.25;
				typical = 1.2;
				break;
				
			// FA acceleration uses the same ±8 range as ACCELERATION_X/Y/Z but two decimals
			// instead of three; convert decodes both groups with one formula.
			case FA_ACC_X:
				name = ctx.getString(R.string.sensor_name_acceleration_x);
				unit = ctx.getString(R.string.sensor_unit_acceleration);
				min = -8;
				max = 8;
				typical = 1.0;
				prec = 2;
				iconID = R.drawable.sensor_acceleration;
				break;
			case FA_ACC_Y:
				name = ctx.getString(R.string.sensor_name_acceleration_y);
				unit = ctx.getString(R.string.sensor_unit_acceleration);
				min = -8;
				max = 8;
				typical = 1.0;
				prec = 2;
				iconID = R.drawable.sensor_acceleration;
				break;
			case FA_ACC_Z:
				name = ctx.getString(R.string.sensor_name_acceleration_z);
				unit = ctx.getString(R.string.sensor_unit_acceleration);
				min = -8;
				max = 8;
				typical = 1.0;
				prec = 2;
				iconID = R.drawable.sensor_acceleration;
				break;
			// The ±50 and ±5 ranges here match the clamps convert applies to the two FA force
			// channels.
			case FA_FORCE50:
				name = ctx.getString(R.string.sensor_name_force_50);
				unit = ctx.getString(R.string.sensor_unit_force);
				min = -50;
				max = 50;
				typical = 1;
				prec = 1;
				iconID = R.drawable.sensor_force_x10;
				break;
			case FA_FORCE5:
				name = ctx.getString(R.string.sensor_name_force_5);
				unit = ctx.getString(R.string.sensor_unit_force);
				min = -5;
				max = 5;
				typical = 1;
				prec = 2;
				iconID = R.drawable.sensor_force;
				break;
			// Unlisted IDs, including ION, VERNIER_CODE, ANDROID_LAST and the SIM values, keep
			// every default.
			default:
				break;
		}
		
		// String concatenation turns a null name or unit into the text "null", so composite and
		// unlisted IDs get labels such as "null [null]" rather than null; only the plain name and
		// unit keys hold real nulls.
		Bundle b = new Bundle();
		b.putDouble("min", min);
		b.putDouble("max", max);
		b.putDouble("typical", typical);
		b.putString("name", name);
		b.putString("unit", unit);
		b.putString("name [unit]", name + " [" + unit + "]");
		b.putString("name<nl>[unit]", name + "\n[" + unit + "]");
		b.putInt("iconID", iconID);
		b.putInt("splitCount", splitCount);
		b.putInt("prec", prec);
		// isAndroid is derived from the ID range, not set per case.
		b.putBoolean("isAndroid", isAndroid(ID));
		
		return b;
	}	
	
	/**
	 * Returns null for NO_SENS and for IDs with no case, and needs ctx set like getSensorData.
	 */
	public static String getName(int ID) {
		return getSensorData(ID).getString("name");
	}

	/**
	 * Byte width of one reading; unlike the other getters it does not touch getSensorData or ctx.
	 * Most IDs, including ACCELERATION and every Vernier ID, take the two-byte default that
	 * getWordFrom2Bytes reads. GPS_LAT, GPS_LONG and HEARTRATE take 4, COLORIMETER 6, GPS 12 and
	 * NO_SENS 0. The coordinate width matches getPhysicalValue, which reads four bytes for those
	 * IDs.
	 */
	public static int getNBytes(int ID) {
		int nBytes = 2; // default
		switch(ID) {
			case GPS_LAT:
			case GPS_LONG:
			case HEARTRATE:
				nBytes = 4;
				break;
			case COLORIMETER:
				nBytes = 6;
				break;
			case GPS:
				nBytes = 12;
				break;
			// NO_SENS is the last label and has no break, so a case placed after it would also run
			// for NO_SENS.
			case NO_SENS:
				nBytes = 0;
		}
		
		return nBytes;
	}
	
	/**
	 * Rebuilds the whole Bundle on each call; convert uses it for the AIRPRESSURE cap.
	 */
	public static double getMax(int ID) {
		return getSensorData(ID).getDouble("max");
	}
	
	/**
	 * Nonzero only for GPS (4), COLORIMETER (3), HEARTRATE (2) and ACCELERATION (3).
	 */
	public static int getSplitCount(int ID) {
		return getSensorData(ID).getInt("splitCount");
	}
	
	public static int getIconID(int ID) {
		return getSensorData(ID).getInt("iconID");
	}	

	/**
	 * The Pelvedex range is inclusive, 0x65 to 0x6C.
	 */
	public static boolean isExternal(int ID) {
		// EXTERNAL (0x20) and EXTERNAL_B (0x27) are matched one by one; other IDs lie between
		// them, so a range test there would catch those too. The upper Pelvedex bound is
		// PELVEDEX_LAST, which is bound to PELVEDEX_CO2.
		return (ID == EXTERNAL || ID == EXTERNAL_B || 
				(ID >= PELVEDEX_FIRST && ID <= PELVEDEX_LAST));
	}
	
	/**
	 * Inclusive range 0x5A to 0x61, so ANDROID_LAST itself counts.
	 */
	public static boolean isAndroid(int ID) {
		return (ID >= ANDROID_FIRST && ID <= ANDROID_LAST);
	}
	
	/**
	 * Exactly the two IDs that getPhysicalValue decodes from four bytes and that format prints as
	 * degrees, minutes and seconds.
	 */
	public static boolean isLatLong(int ID) {
		return (ID == GPS_LONG || ID == GPS_LAT);
	}
	
	/**
	 * Reads b[pos] as the high byte and b[pos+1] as the low byte, both unsigned, so the result
	 * runs 0 to 65535; bytes 0x12 0x34 give 18 * 256 + 52 = 4660.
	 */
	public static int getWordFrom2Bytes(byte[] b, int pos) {
		int ans = 0;
		try {
			int i1 = (b[pos] & 0xFF);
			int i2 = (b[pos+1] & 0xFF);
			ans = i1*256+i2;
		} catch (ArrayIndexOutOfBoundsException e) {
			// If either index is out of range, the stack trace is printed and 0 is returned, the
			// same as a real zero word. A null array is not caught here.
			e.printStackTrace();
		}
		return ans;
	}
	
	/**
	 * Coordinates take four bytes: an unsigned whole-degree byte, a big-endian word of thousandths
	 * of a minute, and a direction character. Bytes 32, 0x75 0x30 and 'S' give 32 + 30000 / 1000 /
	 * 60 = 32.5, which is then negated to -32.5. Every other ID goes through a two-byte word and
	 * convert.
	 */
	public static double getPhysicalValue(byte[] bytesIn, int pos, int ID){
		double res;
		
		if (ID == GPS_LAT || ID == GPS_LONG) {
			// The log reads all four bytes first, so a buffer shorter than pos + 4 throws
			// ArrayIndexOutOfBoundsException here, uncaught, before getWordFrom2Bytes could catch
			// it.
			Log.d("Kestrel", String.format("ID=%d. [%02x %02x %02x %02x]", 
					ID, bytesIn[pos], bytesIn[pos+1], bytesIn[pos+2], bytesIn[pos+3]));
			res = bytesIn[pos]&0xFF;
			res += getWordFrom2Bytes(bytesIn, pos + 1)/1000.0/60.0;
			// Only an exact 'S' or 'W' byte negates the value; any other byte, lowercase included,
			// leaves it positive.
			if(bytesIn[pos+3] == 'S' || bytesIn[pos+3] == 'W') res = -res;

		} else {
			int val = getWordFrom2Bytes(bytesIn, pos);
			res = convert(val, ID);
		}
		
		return res;
	}
	
	// Return physical values as string
	public static String format(int sensorID, double val) {
		// The full Bundle is built just to read prec, so ctx must be set even for the coordinate
		// branch, which never uses prec.
		int prec = getSensorData(sensorID).getInt("prec");
		
		String ans = "";
		
		if(sensorID == GPS_LONG || sensorID == GPS_LAT) {
			// format the GPS
			if (val == 0) {
				// Exactly 0.0 prints as dashes, so a coordinate lying on the equator or the prime
				// meridian shows as "----".
				ans = "----";
			} else {
				// The direction comes from the sign: positive longitude gives E and anything else
				// W; positive latitude gives N and anything else S.
				char dir = ' ';
				if (sensorID == GPS_LONG) {
					if (val > 0) dir = 'E';
					else dir = 'W';
				}
				if (sensorID == GPS_LAT) {
					if (val > 0) dir = 'N';
					else dir = 'S';
				}
				// Degrees, minutes and seconds come from taking the fraction and multiplying by 60
				// twice. Latitude -32.5 gives S, 32 degrees, 0.5 * 60 = 30 minutes and 0 seconds,
				// printed as "32°30'0.0''S". Seconds are rounded to one decimal but never carried
				// into minutes, so 59.96 seconds prints as 60.0.
				val = Math.abs(val);
				int degs = (int)Math.floor(val);
				double decimal = val - degs;
				decimal *= 60;
				int mins = (int)Math.floor(decimal);
				decimal = decimal - mins;
				decimal *= 60;
				double secs = decimal;
				ans = String.format("%d°%d'%.1f''%c", degs, mins, secs, dir);
			}
		} else {
			// Builds a pattern such as "%.2f" from prec. String.format without a Locale uses the
			// default locale, so the decimal separator may be a comma.
			ans = String.format("%." + prec + "f", val);
		}
		
		return ans;
	}

	/**
	 * Maps one raw 16-bit word to a physical value by ID. GPS_LAT and GPS_LONG have no case here,
	 * so a direct call for them divides by 100 like any unlisted ID; getPhysicalValue never routes
	 * them here.
	 */
	public static double convert(int val, int ID){
		
		double res = 0;
		// valD is the unsigned word, 0 to 65535 when it comes from getWordFrom2Bytes.
		double valD = val;
		// the same word read as signed, for the channels that go below zero
		double valS = (short) val;
		
		switch(ID) {
			case NO_SENS:
				res = 0;
				break;
			case UV:
				// UV index from the raw reading, clamped at zero
				double max = 150;
				double slope = 458;
				double sensorOffset = 21845; //0x5555
				double supplyRef = 100;
				double UVReading;
                // Raw 31845 is 10000 above the offset and gives 10000 * 458 / 10^6 * 150 / 100 =
                // 6.87; raw at or below 21845 gives 0.
                UVReading = ((valD-sensorOffset)*slope/1000000)*max/supplyRef; 
                res = Math.max(0, UVReading);
				break;
			case PH:
			case CO:
				// Thousandths: raw 7000 gives 7.0.
				res = valD/1000;
				break;
			case BAROMETER:
			case HUMIDITY:
			case GPS_SPEED:
			case GPS_ANGLE:
			case SOUND:
			case TURBIDITY:
				// Tenths: raw 10132 gives 1013.2 for BAROMETER.
				res = valD/10.0;
				break;
			case IR_TEMP:
				// Raw is in fiftieths of a kelvin: 14658 / 50 = 293.16, giving 20.01.
				res = valD / 50 - 273.15; // Kelvin-->Celsius
				break;
			case AMB_TEMP:
				// Raw 6000 gives 60 - 39.7 = 20.3.
				res = 0.01 * valD - 39.7;
				break;
			case EXT_TEMP:
				// EXT_TEMP, AMB_TEMP_NTC and EXT_TEMP_NTC use lookup tables rather than a formula.
				res = calibrateExtTemp(val);
				break;
			case AMB_TEMP_NTC:
				res = calibrateAmbTempNTC(val);
				break;
			case EXT_TEMP_NTC:
				res = calibrateExtTempNTC(val);
				break;
			case COLORIMETER_R:
			case COLORIMETER_G:
			case COLORIMETER_B:
				res = valD/100.0;
				break;
			case LIGHT:
				res = calibrateLight(val);
				break;
			case DISTANCE:
				// Raw above 10000 is forced to 0; raw 2500 gives 2.5.
				if (val > 10000) res = 0.0;
				else res = (valD/1000);
				break;
			case HEARTRATE_WAVE:
				// Maps the full 16-bit span onto 0 to 3.3: raw 32768 gives 1.65.
				res = 3.3*valD/65536.0;
				break;
			case HEARTRATE_RATE:
				// Raw passes through as the rate unless it exceeds 1000, in which case it becomes
				// 0.
				if(valD > 1000) res = 0.0;
				else res = valD;
				break;
			case AIRPRESSURE:
				// getMax builds a Bundle through ctx on every call, so this channel also needs ctx
				// set. Raw 3500 gives min(350.0, 300) = 300.
				res = Math.min(valD/10.0, getMax(AIRPRESSURE)); 
				break;
			case VOLTAGE:
				// Offset binary around 32768 at 0.00174 per count: raw 42768 gives 17.4, and raw
				// 32768 gives 0.
				res = (valD - 32768)*1740/10000/100;
				break;
			case CURRENT:
				// Same centre at 0.0000542 per count: raw 42768 gives 0.542.
				res = (valD - 32768)*542/10000/1000;
				break;
			case HUMIDITY_ANALOG:
				double maxValue = 56848;
				double minValue = 12288;
				// Raw is clamped to 12288 to 56848 before scaling at 0.00224 per count, so the
				// output runs 0 to 44560 * 0.00224 = 99.81. Raw 34568 gives 49.91.
				res = (Math.min(maxValue, Math.max(minValue, valD)) - minValue)*224/10000/10; 
				break;
			case BAROMETER_KPA:
				res = valD/100.0;
				break;
			case ION:
			case AMB_TEMP_NTC_CALC:
			case THERMOCOUPLE:
				// Two's complement: raw 65436 is -100 as a short, giving -10.0.
				res = valS/10.0;
				break;
			case VOLTAGE_LOW:
				// 0.0284 per count around 32768: raw 42768 gives 284.0.
				res = (valD - 32768)*2840/10000/10;
				break;
			case EXTERNAL:
			case EXTERNAL_B:
				// 92 * raw / 10^6, so raw 65535 gives about 6.03; PELVEDEX_HEARTRATE uses the same
				// formula.
				res = 92.0*valD/10000/100;
				break;
			case MICROPHONE:
				// Raw 65535 maps to exactly 3.3, whereas HEARTRATE_WAVE divides by 65536.
				res = valD*3.3/65535;
				break;
	        // A set sign bit adds a fixed -7.987 instead of negating the magnitude. Raw 0x805
	        // gives (-7987 + 5 * 3.9) / 1000 = -7.9675, and 0x100 gives 0.9984. Bits above bit 11
	        // are dropped by the masks.
	        case ACCELERATION_X:
	        case ACCELERATION_Y:
	        case ACCELERATION_Z:
	        case FA_ACC_X:
	        case FA_ACC_Y:
	        case FA_ACC_Z:
	            // bit 11 is the sign, the lower 11 bits the magnitude
	            res = ((((val & 0x800) != 0) ? -7987 : 0) + 3.9 * (val & 0x7ff))/1000;
	            break;
	        case DISSOLVED_OXYGEN:
	        case CONDUCTIVITY:
				// Hundredths: raw 2100 gives 21.0.
				res = valD/100.0;
	        	break;
			// Per-count scales: PELVEDEX_CURRENT 0.01161, PELVEDEX_RESPIRATION 0.00805,
			// PELVEDEX_VOLTAGE 0.000415, PELVEDEX_MAGNETIC10 0.000458 and PELVEDEX_MAGNETIC02
			// 0.0000077. Raw below 27306 gives negative readings.
			case PELVEDEX_CURRENT:
				// All five Pelvedex linear channels read 0 at raw 27306. Example for voltage:
				// 37306 gives 10000 * 415 / 10^6 = 4.15.
				res = (valD - 27306)*1161/10000/10;
				break;
			case PELVEDEX_RESPIRATION:
				res = (valD - 27306)*805/10000/10;
				break;
			case PELVEDEX_VOLTAGE:
				res = (valD - 27306)*415/10000/100;
				break;
			case PELVEDEX_MAGNETIC10:
				res = (valD - 27306)*458/10000/100;
				break;
			case PELVEDEX_MAGNETIC02:
				res = (valD - 27306)*77/10000/1000;
				break;
			case PELVEDEX_HEARTRATE:
				res = (92.0*valD/10000/100);
				break;
			case PELVEDEX_TEMPERATURE:
				res = calibratePelvedexTemp(val);
				break;
			case PELVEDEX_CO2:
				// 0.183 per count, capped at 5000, the max set in getSensorData; every raw of
				// 27323 or more gives 5000.
				res = Math.min(5000, 0.183*valD);
				break;
			case FA_FORCE50:
				// The offset is removed, the result divided by 28.5 counts per unit and clamped to
				// ±50: raw 570 with offset 0 gives 20.0.
				res = Math.max(Math.min((valD-FA_FORCE50_OFFSET)/28.5, 50.0), -50.0);
				break;
			case FA_FORCE5:
				// Ten times finer than FA_FORCE50, at 285 counts per unit and clamped to ±5: raw
				// 1425 gives 5.0.
				res = Math.max(Math.min((valD-FA_FORCE5_OFFSET)/285, 5.0), -5.0);
				break;
			default:
				// Hundredths for every unlisted ID, including all Vernier, Android and SIM IDs and
				// the four composite IDs.
				res = valD/100.0;
				break;
		}
		
		return res;	
	}
	
	/**
	 * The table holds rows of threshold raw count, temperature at that threshold, and degrees per
	 * count, with thresholds falling as temperature rises; a final lone threshold closes the last
	 * row. Raw at or above the first threshold returns -40, and raw below the closing threshold
	 * returns 120 without interpolation.
	 */
	private static double calibrateExtTemp(int raw) {
		final double TABLE[] = {62587, -40, 5.6201E-3,
				61698, -35, 4.6082E-3,
				60613, -30, 3.8338E-3,
				59309, -25, 3.2394E-3,
				57765, -20, 2.7826E-3,
				55968, -15, 2.4331E-3,
				53913, -10, 2.1680E-3,
				51607, -5, 1.9704E-3,
				49069, 0, 1.8274E-3,
				46333, 5, 1.7310E-3,
				43445, 10, 1.6739E-3,
				40458, 15, 1.6514E-3,
				37430, 20, 1.6621E-3,
				34422, 25, 1.7029E-3,
				31486, 30, 1.7738E-3,
				28667, 35, 1.8773E-3,
				26003, 40, 2.0116E-3,
				23518, 45, 2.1819E-3,
				21226, 50, 2.3894E-3,
				19134, 55, 2.6435E-3,
				17242, 60, 2.9314E-3,
				15537, 65, 3.2898E-3,
				14017, 70, 3.6839E-3,
				12659, 75, 4.1677E-3,
				11460, 80, 4.6932E-3,
				10394, 85, 5.3328E-3,
				9457, 90, 6.0505E-3,
				8630, 95, 6.8394E-3,
				7899, 100, 7.8301E-3,
				7261, 105, 8.8086E-3,
				6693, 110, 1.01603E-2,
				6201, 115, 1.14695E-2,
				5765, 120, 1.28549E-2,
				5376};

		int iStep = 0;
		if (raw >= TABLE[0]) return TABLE[1];
		if (raw < TABLE[99]) return TABLE[97];
		
		// The loop stops at the first threshold not above raw, and the row before it supplies
		// the base temperature. Example: raw 49069 uses row (51607, -5), giving -5 + 2538 *
		// 0.0019704 = 0.0.
		while(TABLE[iStep*3] > raw) {
			iStep++;
		}
		
		double LowVal = TABLE[(iStep-1)*3 + 1];
		double Multiplier = TABLE[(iStep-1)*3 + 2];
		// Counts run downward, so the count is the row threshold minus raw. Raw just above the
		// closing threshold gives about 125, not 120.
		int notches = (int) TABLE[(iStep-1)*3] - raw;
			
		return notches*Multiplier + LowVal;
	}
	
	/**
	 * Same descending layout as calibrateExtTemp, but the third column is an integer slope scaled
	 * by 10^-7. Raw at or above 53873 returns -10, and raw below 18738 returns 45.
	 */
	private static double calibrateAmbTempNTC(int raw) {
		final double TABLE[] = {53873, -10, 20202,
			51398, -5, 18245,
			48657, 0, 16857,
			45691, 5, 15931,
			42552, 10, 15403,
			39306, 15, 15221,
			36021, 20, 15366,
			32769, 25, 15817,
			29606, 30, 16576,
			26590, 35, 17652,
			23757, 40, 19091,
			21135, 45, 20858,
			18738};

		int iStep = 0;
		if (raw >= TABLE[0]) return TABLE[1];
		if (raw < TABLE[3*12]) return TABLE[3*11 + 1];
		
		while(TABLE[iStep*3] > raw) {
			iStep++;
		}
		
		double LowVal = TABLE[(iStep-1)*3 + 1];
		// Raw 30000 stops at threshold 29606 and uses row (32769, 25, 15817), giving 25 + 2769 *
		// 0.0015817 = 29.38.
		double Multiplier = TABLE[(iStep-1)*3 + 2]/10000000;
		int notches = (int) TABLE[(iStep-1)*3] - raw;
			
		return notches*Multiplier + LowVal;
	}
	
	/**
	 * Same descending scheme over -40 to 120 with slopes scaled by 10^-7. Raw at or above 63772
	 * returns -40, and raw below 4226 returns 120.
	 */
	private static double calibrateExtTempNTC(int raw) {
		final double TABLE[] = {63772, -40, 76172,
			63116, -35, 58802,
			62265, -30, 45907,
			61176, -25, 36750,
			59816, -20, 29891,
			58143, -15, 24959,
			56140, -10, 21232,
			53785, -5, 18606,
			51097, 0, 16690,
			48102, 5, 15422,
			44860, 10, 14606,
			41436, 15, 14249,
			37927, 20, 14263,
			34422, 25, 14612,
			31000, 30, 15314,
			27735, 35, 16410,
			24688, 40, 17862,
			21889, 45, 19760,
			19358, 50, 22105,
			17097, 55, 25076,
			15103, 60, 28624,
			13356, 65, 32893,
			11836, 70, 38107,
			10524, 75, 44296,
			9395, 80, 51149,
			8417, 85, 59727,
			7580, 90, 69437,
			6860, 95, 80817,
			6241, 100, 94093,
			5710, 105, 109290,
			5253, 110, 126751,
			4858, 115, 146877,
			4518, 120, 171320,
			4226};

		int iStep = 0;
		if (raw >= TABLE[0]) return TABLE[1];
		if (raw < TABLE[3*33]) return TABLE[3*32 + 1];
		
		while(TABLE[iStep*3] > raw) {
			iStep++;
		}
		
		double LowVal = TABLE[(iStep-1)*3 + 1];
		// Raw 36000 stops at threshold 34422 and uses row (37927, 20, 14263), giving 20 + 1927 *
		// 0.0014263 = 22.75.
		double Multiplier = TABLE[(iStep-1)*3 + 2]/10000000;
		int notches = (int) TABLE[(iStep-1)*3] - raw;
			
		return notches*Multiplier + LowVal;
	}
	
	/**
	 * Thresholds here rise with the reading. Read the array in threes from index 0 rather than by
	 * its printed lines: row n is threshold, value at that threshold, and slope scaled by 10^-5
	 * for the segment starting there, so row 0 is (0, 0, 54). Raw at or below 0 gives 0, and raw
	 * above 35280 gives 55000.
	 */
	private static double calibrateLight(int raw) {
		final double TABLE[] = {0, 0,
			54, 3714, 2,
			215, 7427, 10,
			269, 11141, 20,
			2154, 14855, 100,
			2693, 18568, 200,
			21542, 22282, 1000,
			26928, 25996, 2000,
			215400, 29709, 10000,
			269300, 33423, 20000,
			1884900, 35280, 55000};

		int iStep = 0;
		// Both early returns must stay ahead of the loop. Raw above 0 makes iStep at least 1.
		// Raw at or below 35280 stops the loop by iStep 10, so iStep-1 never goes below 0.
		if (raw <= TABLE[0]) return TABLE[1];
		if (raw > TABLE[3*10]) return TABLE[3*10 + 1];
		
		// Finds the first threshold at or above raw, then interpolates up from the row before
		// it. Example: raw 3714 stops at iStep 1 and uses row 0, giving 0 + 3714 * 0.00054 =
		// 2.006.
		while(TABLE[iStep*3] < raw) {
			iStep++;
		}
		
		double LowVal;
		try {
			LowVal = TABLE[(iStep-1)*3 + 1];
		} catch (ArrayIndexOutOfBoundsException err) {
			Log.d("Kestrel", String.format("*** calibrateLight index=%d iStep=%d", raw, iStep));
			Log.w("Kestrel", "Error= " + err.getMessage());
			return 0;
		}
		double Multiplier = TABLE[(iStep-1)*3 + 2]/100000;
		// Counts are taken upward from the row's threshold. Raw 20000 stops at threshold 22282
		// (iStep 6) and uses row (18568, 200, 21542), giving 200 + 1432 * 0.21542 = 508.48.
		int notches = raw - (int) TABLE[(iStep-1)*3];
			
		return notches*Multiplier + LowVal;
	}
	
	/**
	 * Same descending scheme over -25 to 120 with slopes scaled by 10^-7. Raw at or above 52465
	 * returns -25, and raw below 4756 returns 120.
	 */
	private static double calibratePelvedexTemp(int raw) {
		final double TABLE[] = {52465, -25, 36619,
			51100, -20, 31455,
			49510, -15, 27505,
			47692, -10, 24508,
			45652, -5, 22274,
			43408, 0, 20658,
			40987, 5, 19567,
			38432, 10, 18922,
			35789, 15, 18668,
			33111, 20, 18789,
			30450, 25, 19250,
			27853, 30, 20052,
			25359, 35, 21221,
			23003, 40, 22740,
			20804, 45, 24665,
			18777, 50, 27010,
			16926, 55, 29883,
			15253, 60, 33138,
			13744, 65, 37189,
			12399, 70, 41644,
			11199, 75, 41644,
			10137, 80, 53053,
			9195, 85, 60284,
			8366, 90, 68397,
			7635, 95, 77315,
			6988, 100, 88514,
			6423, 105, 99576,
			5921, 110, 114855,
			5486, 115, 129656,
			5100, 120, 145316,
			4756};

		int iStep = 0;
		if (raw >= TABLE[0]) return TABLE[1];
		if (raw < TABLE[3*30]) return TABLE[3*29 + 1];
		
		while(TABLE[iStep*3] > raw) {
			iStep++;
		}
		
		double LowVal = TABLE[(iStep-1)*3 + 1];
		// Raw 40000 stops at threshold 38432 and uses row (40987, 5, 19567), giving 5 + 987 *
		// 0.0019567 = 6.93.
		double Multiplier = TABLE[(iStep-1)*3 + 2]/10000000;
		int notches = (int) TABLE[(iStep-1)*3] - raw;
			
		return notches*Multiplier + LowVal;
	}
}
