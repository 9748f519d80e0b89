/*
 * A start command (0x22) sets the rate index and a 16-bit sample count; after that, tick sends one
 * packet of PER_PACKET readings each time its due time passes and sends a 0x33 status once the
 * count is reached.
 */
package com.pelvedex.host;

import java.io.IOException;

/**
 * Stands in for a Forceacc force and acceleration logger (a device, not rebuilt here): answers the
 * app's '>y' protocol from state of its own. Its five channels (force 50 N, force 5 N,
 * acceleration x, y, z) are raw 12-bit readings of slow sine waves.
 */
public class Forceacc extends Logger {
	// per rate index: readings per online packet, its id and length, seconds between readings
	private static final int[] PER_PACKET = {1, 1, 4, 10, 50};
	private static final int[] ID = {0xF0, 0xF0, 0xF1, 0xF2, 0xF3};
	private static final int[] LENGTH = {12, 12, 36, 84, 254};
	private static final double[] DT = {1, 0.1024, 0.04096, 0.01024, 0.002048};

	public volatile int rateIndex = 1;
	public volatile int force50Offset = 2048, force5Offset = 2048;
	public volatile boolean running;
	public volatile int lastOp;
	private final long born = System.currentTimeMillis();
	private int sample;
	/** Readings a run sends, as its command asks. */
	private int samples;
	private long due;

	public Forceacc(String name) {
		super(name, 0x67, 0x24, '>', 'y');
	}

	protected int commandLength(byte id) {
		return id == 0x22 ? 7 : 4;
	}

	protected void command(byte[] c) throws IOException {
		switch (c[2]) {
		case 0x10:
			status(0x10);
			break;
		case 0x55:
			int[] r = readings((System.currentTimeMillis() - born) / 1000.0);
			byte[] f = frame(0x81, 14);
			for (int i = 0; i < r.length; i++)
				word(f, 3 + 2 * i, r[i]);
			send(f);
			break;
		case 0x22:
			rateIndex = c[3] - 1;
			samples = (c[4] & 0xFF) << 8 | c[5] & 0xFF;
			sample = 0;
			due = System.currentTimeMillis();
			running = true;
			break;
		case 0x33:
			running = false;
			status(0x33);
			break;
		}
	}

	protected void tick() throws IOException {
		if (!running || System.currentTimeMillis() < due)
			return;
		byte[] f = frame(ID[rateIndex], LENGTH[rateIndex]);
		for (int i = 0; i < PER_PACKET[rateIndex]; i++, sample++) {
			int[] r = readings(sample);
			if (rateIndex == 4) {
				// 5 bytes a reading: force 50 N, acceleration x and z only
				put12(f, 3 + 5 * i, r[0], true);
				put12(f, 5 + 5 * i, r[2], false);
				put12(f, 6 + 5 * i, r[4], true);
			} else {
				// 8 bytes a reading, five 12-bit values
				int o = 3 + 8 * i;
				put12(f, o, r[0], true);
				put12(f, o + 2, r[1], false);
				put12(f, o + 3, r[2], true);
				put12(f, o + 5, r[3], false);
				put12(f, o + 6, r[4], true);
			}
		}
		send(f);
		due += pace(PER_PACKET[rateIndex] * DT[rateIndex]);
		if (sample >= samples) {
			running = false;
			status(0x33);
		}
	}

	protected void linkEnded() {
		running = false;
	}

	private void status(int op) throws IOException {
		lastOp = op;
		byte[] f = frame(0x83, 16);
		f[3] = (byte) op;
		f[6] = (byte) (running ? 1 : 0);
		f[7] = (byte) (rateIndex + 1);
		word(f, 10, force50Offset);
		word(f, 12, force5Offset);
		send(f);
	}

	private int[] readings(double t) {
		return new int[] {
				force50Offset + (int) (300 * Math.sin(t / 6)),
				force5Offset + (int) (500 * Math.sin(t / 9 + 1)),
				acc(0.5 * Math.sin(t / 5)),
				acc(0.3 * Math.cos(t / 7)),
				acc(1 + 0.2 * Math.sin(t / 4))};
	}

	// g in steps of 3.9 mg, 12 bits two's complement
	private static int acc(double g) {
		return (int) Math.round(g / 0.0039) & 0xFFF;
	}

	// a 12-bit value in the low (or high) 12 bits of the two bytes at f[at]
	private static void put12(byte[] f, int at, int value, boolean low) {
		if (low) {
			f[at] = (byte) (f[at] & 0xF0 | value >> 8);
			f[at + 1] = (byte) value;
		} else {
			f[at] = (byte) (value >> 4);
			f[at + 1] = (byte) (f[at + 1] & 0x0F | value << 4);
		}
	}
}
