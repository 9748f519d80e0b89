package com.pelvedex.host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Robolectric shadow of BluetoothDevice that stands in for Android's RFCOMM connection to a remote
 * device: every createRfcommSocketToServiceRecord gives a fresh socket, served by the stand-in
 * logger of that device (Robolectric's own shadow shares one socket among all devices, and a
 * closed socket cannot connect again). Configured with shadows= in robolectric.properties.
 */
@Implements(BluetoothDevice.class)
public class ShadowRemoteDevice extends ShadowBluetoothDevice {
	@RealObject
	private BluetoothDevice device;

	/**
	 * The uuid is ignored here, whereas Android uses it to find the remote service's channel.
	 */
	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		return BluetoothHost.connection(device);
	}
}
