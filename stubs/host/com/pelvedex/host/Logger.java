package com.pelvedex.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Stands in for the serial port of a data logger (a device, not rebuilt here): the logger's end of
 * Robolectric's Bluetooth socket. One thread per link reads the app's commands (two header bytes,
 * the command id, its fields and a checksum) and answers with frames (two lead bytes, the message
 * id, its fields and a checksum that makes all bytes sum to 0). All writes come from that thread,
 * which lives as long as the link, because a pipe whose writer thread died breaks the reader.
 */
public abstract class Logger {
	public final String name;
	/** Switched off or too far away: a connection to it fails. */
	public volatile boolean outOfReach;
	private final byte cmd0, cmd1, lead0, lead1;
	private volatile PipedOutputStream out;

	protected Logger(String name, int cmd0, int cmd1, char lead0, char lead1) {
		this.name = name;
		this.cmd0 = (byte) cmd0;
		this.cmd1 = (byte) cmd1;
		this.lead0 = (byte) lead0;
		this.lead1 = (byte) lead1;
	}

	/** Length of the command with this id, header and checksum included. */
	protected abstract int commandLength(byte id);

	protected abstract void command(byte[] cmd) throws IOException;

	/** Called every few milliseconds while the link is idle, to send what is due. */
	protected abstract void tick() throws IOException;

	protected abstract void linkEnded();

	/** Drops the link from the logger's side: the app reads the end of the stream. */
	public void drop() throws IOException {
		if (out != null)
			out.close();
	}

	/** Serves the socket from the app's connect() until the app closes it or the link drops. */
	void serve(final BluetoothSocket socket) {
		final PipedInputStream in = shadowOf(socket).getOutputStreamSink();
		out = shadowOf(socket).getInputStreamFeeder();
		Thread link = new Thread(name) {
			public void run() {
				byte[] cmd = new byte[32];
				int n = 0;
				try {
					// the app connects right after it made the socket; wait 2 s at most
					for (int i = 0; i < 400 && !socket.isConnected(); i++)
						Thread.sleep(5);
					while (socket.isConnected()) {
						// available() never blocks, so commands written by a thread that has ended since
						// do not break the read
						if (in.available() == 0) {
							synchronized (Logger.this) {
								tick();
							}
							Thread.sleep(5);
							continue;
						}
						cmd[n++] = (byte) in.read();
						if (n == 1 && cmd[0] != cmd0 || n == 2 && cmd[1] != cmd1)
							n = 0;
						else if (n > 2 && n == commandLength(cmd[2])) {
							Log.d("LabTrace", name + String.format(": command %02x", cmd[2]));
							synchronized (Logger.this) {
								command(cmd);
							}
							n = 0;
						}
					}
				} catch (IOException e) {
					Log.d("LabTrace", name + ": link lost: " + e.getMessage());
				} catch (InterruptedException e) {
				}
				synchronized (Logger.this) {
					linkEnded();
				}
			}
		};
		link.setDaemon(true);
		link.start();
	}

	protected byte[] frame(int id, int length) {
		byte[] f = new byte[length];
		f[0] = lead0;
		f[1] = lead1;
		f[2] = (byte) id;
		return f;
	}

	protected void send(byte[] f) throws IOException {
		int sum = 0;
		for (int i = 0; i < f.length - 1; i++)
			sum += f[i];
		f[f.length - 1] = (byte) -sum;
		out.write(f);
		out.flush();
	}

	protected static void word(byte[] f, int at, int value) {
		f[at] = (byte) (value >> 8);
		f[at + 1] = (byte) value;
	}

	/** Real time between samples or packets: a tenth of the logger's, within 20 to 100 ms. */
	protected static long pace(double seconds) {
		return Math.max(20, Math.min(100, (long) (seconds * 100)));
	}
}
