package com.pelvedex.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.robolectric.shadow.api.Shadow;

/**
 * Stands in for the phone's Bluetooth radio and the loggers within its reach: switches
 * Robolectric's adapter on, pairs Labdisc_0001 and Forceacc_0001, answers a discovery with the
 * unpaired Labdisc_0002 and serves each connection (see ShadowRemoteDevice) by the stand-in of its
 * device. A connection to an unpaired logger pairs it, as Android does after asking the user.
 */
public class BluetoothHost {
	private static Labdisc labdisc, foundLabdisc;
	private static Forceacc forceacc;
	private static BluetoothDevice found;
	private static final Map<String, Logger> loggers = new HashMap<String, Logger>();
	private static final Set<BluetoothDevice> bonded = new CopyOnWriteArraySet<BluetoothDevice>();

	public static void pairLoggers(Context context) throws IOException {
		// loggers of an earlier test drop their links
		for (Logger logger : loggers.values())
			logger.drop();
		loggers.clear();
		bonded.clear();
		BluetoothAdapter adapter = adapter(context);
		shadowOf(adapter).setEnabled(true);
		labdisc = new Labdisc("Labdisc_0001");
		forceacc = new Forceacc("Forceacc_0001");
		foundLabdisc = new Labdisc("Labdisc_0002");
		bonded.add(device(adapter, "00:0A:0B:00:00:01", labdisc, BluetoothDevice.BOND_BONDED));
		bonded.add(device(adapter, "00:0A:0B:00:00:02", forceacc, BluetoothDevice.BOND_BONDED));
		found = device(adapter, "00:0A:0B:00:00:03", foundLabdisc, BluetoothDevice.BOND_NONE);
		shadowOf(adapter).setBondedDevices(bonded);
	}

	private static BluetoothAdapter adapter(Context context) {
		return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	private static BluetoothDevice device(BluetoothAdapter adapter, String address, Logger logger, int bondState) {
		BluetoothDevice dev = adapter.getRemoteDevice(address);
		shadowOf(dev).setName(logger.name);
		shadowOf(dev).setBondState(bondState);
		loggers.put(address, logger);
		return dev;
	}

	/** Call after the app started a discovery: the radio finds Labdisc_0002, and the discovery ends. */
	public static void answerDiscovery(Context context) {
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		adapter(context).cancelDiscovery();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static BluetoothSocket connection(BluetoothDevice device) throws IOException {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		Logger logger = loggers.get(device.getAddress());
		// nothing answers a logger out of reach: a closed socket fails to connect
		if (logger != null && logger.outOfReach)
			socket.close();
		else if (logger != null) {
			if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
				shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
				bonded.add(device);
			}
			logger.serve(socket);
		}
		return socket;
	}

	public static Labdisc labdisc() {
		return labdisc;
	}

	public static Forceacc forceacc() {
		return forceacc;
	}

	/** The Labdisc that a discovery finds, Labdisc_0002. */
	public static Labdisc foundLabdisc() {
		return foundLabdisc;
	}
}
