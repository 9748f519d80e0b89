/*
 * Manages a single Bluetooth RFCOMM link and reports its progress to the handler as GlobiLab
 * messages. connect() starts a ConnectThread, and once its socket connects that thread calls
 * connected(), which hands the socket to a ConnectedThread that reads and frames incoming bytes.
 * All state changes go through this object's monitor, and each thread checks that it is still the
 * current one before touching shared fields. A link that was replaced or stopped meanwhile
 * therefore ends without changing state or sending messages.
 */
package com.pelvedex.globilab.communication;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import com.pelvedex.datahub.GlobiLab;
import com.pelvedex.datahub.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

//keeps one Bluetooth SPP link: connects on one thread, reads the logger's messages on another
public class myBluetoothService {
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private Activity activity;
	private Handler handler;
	private BluetoothAdapter mAdapter;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState = STATE_NONE;

	public myBluetoothService(Activity ac, Handler mHandler) {
		this.activity = ac;
		this.handler = mHandler;
		mAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	public synchronized int getState() {
		return mState;
	}

	/**
	 * Any earlier link is stopped first. The new thread's call into connected() is synchronized
	 * too, so it waits until this method has set STATE_CONNECTING and sent its message.
	 */
	public synchronized void connect(BluetoothDevice device, boolean secure) {
		stop();
		mConnectThread = new ConnectThread(device, secure);
		mConnectThread.start();
		mState = STATE_CONNECTING;
		handler.obtainMessage(GlobiLab.MESSAGE_CONNECTING).sendToTarget();
	}

	private synchronized void connected(ConnectThread from, BluetoothSocket socket, String name) throws IOException {
		// a connect cancelled meanwhile leaves its socket unused
		if (mConnectThread != from) {
			socket.close();
			return;
		}
		// If getting the streams throws in the ConnectedThread constructor, the exception reaches
		// the ConnectThread's catch, which closes the socket and reports the failure.
		mConnectedThread = new ConnectedThread(socket, name);
		mConnectThread = null;
		mConnectedThread.start();
		mState = STATE_CONNECTED;
		handler.obtainMessage(GlobiLab.MESSAGE_CONNECTED, name).sendToTarget();
	}

	/**
	 * The current thread is read under the lock but written to outside it, so a blocking write
	 * never holds the monitor. A stop in between leaves the write going to a closed socket, which
	 * only logs.
	 */
	public void write(byte[] out) {
		ConnectedThread r;
		synchronized (this) {
			if (mState != STATE_CONNECTED)
				return;
			r = mConnectedThread;
		}
		r.write(out);
	}

	/**
	 * The message is sent before stop() clears mConnectedThread. The reading thread, woken by the
	 * close, then finds it was replaced and sends no second message.
	 */
	public synchronized void disconnect() {
		if (mConnectedThread != null)
			handler.obtainMessage(GlobiLab.MESSAGE_DISCONNECTED, mConnectedThread.name).sendToTarget();
		stop();
	}

	public synchronized void stop() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		mState = STATE_NONE;
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice device;
		private final boolean secure;
		/**
		 * Volatile because cancel() may run on another thread, through stop(), while run() is
		 * still creating the socket.
		 */
		private volatile BluetoothSocket socket;

		ConnectThread(BluetoothDevice device, boolean secure) {
			this.device = device;
			this.secure = secure;
		}

		public void run() {
			String name = device.getName();
			// discovery slows the connection down
			mAdapter.cancelDiscovery();
			try {
				if (secure)
					socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
				else
					socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
				socket.connect();
				connected(this, socket, name);
			} catch (IOException e) {
				Log.d("LabTrace", "BT connect failed: " + e.getMessage());
				cancel();
				// A stop or a newer connect may have replaced this thread; in that case the caller
				// that replaced it owns the state and the messages.
				synchronized (myBluetoothService.this) {
					if (mConnectThread != this)
						return;
					mConnectThread = null;
					mState = STATE_NONE;
				}
				// the app as a link's end leaves it: its own title, no logger
				handler.obtainMessage(GlobiLab.MESSAGE_DISCONNECTED, name).sendToTarget();
				handler.obtainMessage(GlobiLab.MESSAGE_TOAST,
						activity.getString(R.string.unable_to_connect_device_) + name).sendToTarget();
			}
		}

		void cancel() {
			try {
				if (socket != null)
					socket.close();
			} catch (IOException e) {
				Log.d("LabTrace", "BT close failed: " + e.getMessage());
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket socket;
		private final String name;
		private final InputStream in;
		private final OutputStream out;

		ConnectedThread(BluetoothSocket socket, String name) throws IOException {
			this.socket = socket;
			this.name = name;
			in = socket.getInputStream();
			out = socket.getOutputStream();
		}

		public void run() {
			// longer than the longest message (an experiment packet)
			byte[] buffer = new byte[1024];
			int count = 0;
			try {
				while (true) {
					// Reads into the space after the bytes kept from earlier reads.
					int got = in.read(buffer, count, buffer.length - count);
					if (got < 0)
						throw new IOException("end of stream");
					count = frame(buffer, count + got);
					// bytes that never complete a message: drop them
					if (count == buffer.length)
						count = 0;
				}
			} catch (IOException e) {
				synchronized (myBluetoothService.this) {
					// closed by disconnect() or stop()
					if (mConnectedThread != this)
						return;
					mConnectedThread = null;
					mState = STATE_NONE;
				}
				Log.d("LabTrace", "BT connection lost: " + e.getMessage());
				cancel();
				handler.obtainMessage(GlobiLab.MESSAGE_DISCONNECTED, name).sendToTarget();
			}
		}

		/**
		 * Sends each whole message at the start of the buffer to the handler and drops bytes that
		 * start no message. Returns how many bytes are left, moved to the start.
		 */
		private int frame(byte[] buffer, int count) {
			int n;
			// Loops until the parser reports that the bytes at the start are an incomplete
			// message, so one read can deliver several messages.
			while ((n = myMessageParser.checkIfMessageReady(buffer, count)) != myMessageParser.LOGGER_NEED_MORE) {
				// a length byte of 0x80 or more reads as negative: skip this start
				if (n < 0)
					n = 1;
				// checkIfMessageReady also returns the length of unknown data; a valid header
				// needs a fourth byte, so with three bytes only a valid header asks for more
				else if (n >= 4 && myMessageParser.checkIfMessageReady(buffer, 3) == myMessageParser.LOGGER_NEED_MORE) {
					byte[] msg = new byte[n];
					System.arraycopy(buffer, 0, msg, 0, n);
					// The handler gets its own copy because the next read reuses the buffer.
					handler.obtainMessage(GlobiLab.MESSAGE_GOT_LOGGER_MSG, n, -1, msg).sendToTarget();
				}
				// For example, with count 10 and a 6-byte message, 4 bytes remain and move to the
				// start of the buffer.
				count -= n;
				System.arraycopy(buffer, n, buffer, 0, count);
			}
			return count;
		}

		void write(byte[] bytes) {
			try {
				out.write(bytes);
			} catch (IOException e) {
				Log.d("LabTrace", "BT write failed: " + e.getMessage());
			}
		}

		void cancel() {
			try {
				socket.close();
			} catch (IOException e) {
				Log.d("LabTrace", "BT close failed: " + e.getMessage());
			}
			// ends a read that the close leaves waiting
			interrupt();
		}
	}
}
