/*
 * A start (0x22) records into a new Experiment, and endRun adds it to experiments only if a run
 * was going, whether it ends by a stop, by reaching SAMPLES[samplesIndex] or by the link ending. A
 * download is chosen by an experiment number counted from 1; each 0x46 request then sends one
 * 767-byte packet, with packet 0 carrying the header and the first 747 data bytes and each later
 * packet the next 760.
 */
package com.pelvedex.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * Stands in for a Labdisc data logger (a device, not rebuilt here): answers the app's '.i' protocol
 * from state of its own: sensor slots, active sensor bits, rate and samples index, a run and the
 * experiments stored in its memory. Readings are raw words of a slow sine wave per sensor; the
 * GPS goes round a circle of about half a kilometre.
 */
public class Labdisc extends Logger {
	// sensor id of each slot, as the app's default list; slot 10 is the GPS
	private static final int[] SLOTS = {26, 25, 27, 28, 20, 32, 2, 12, 13, 29, 7, 21, 33};
	private static final int GPS = 10;
	// middle and swing of each slot's raw word
	private static final int[] MIDDLE = {1013, 1500, 32768, 32768, 20000, 25000, 7000, 6300, 36000, 30000, 0, 450, 32768};
	private static final int[] SWING = {20, 1000, 3000, 5000, 5000, 10000, 1500, 200, 3000, 5000, 0, 150, 10000};
	private static final int[] SAMPLES = {10, 100, 1000, 10000};
	// seconds between samples per rate index, 0 for manual
	private static final double[] DT = {0, 60, 1, 0.1024, 0.04096, 0.01024, 0.001024, 4.2e-05};

	/** Light, ambient temperature and GPS. */
	public volatile short sensorBits = 0x490;
	public volatile int rateIndex = 2;
	public volatile int samplesIndex = 1;
	public volatile boolean running;
	public volatile int lastOp;
	public final Vector<Experiment> experiments = new Vector<Experiment>();
	private final long born = System.currentTimeMillis();
	private int refuse;
	private Experiment run;
	private long due;
	private Experiment download;
	private int downloadNum, packet;

	public static class Experiment {
		public final Calendar date;
		public final short sensorBits;
		public final int rateIndex;
		public int samples;
		public final ByteArrayOutputStream readings = new ByteArrayOutputStream();

		Experiment(Calendar date, short sensorBits, int rateIndex) {
			this.date = date;
			this.sensorBits = sensorBits;
			this.rateIndex = rateIndex;
		}
	}

	public Labdisc(String name) {
		super(name, 0x47, 0x14, '.', 'i');
		// a walk at 1 per second, 5 packets long
		store(new GregorianCalendar(2015, 4, 12, 10, 30, 0), (short) 0x490, 2, 200);
		// pH and external temperature at manual rate
		store(new GregorianCalendar(2015, 4, 13, 9, 5, 0), (short) 0x140, 0, 10);
	}

	private void store(Calendar date, short bits, int rate, int samples) {
		Experiment e = new Experiment(date, bits, rate);
		for (e.samples = 0; e.samples < samples; e.samples++)
			sample(e.readings, bits, e.samples);
		experiments.add(e);
	}

	/** The next run answers its status with this last operation (35, 36 or 37) and does not start. */
	public synchronized void refuseNextRun(int op) {
		refuse = op;
	}

	protected int commandLength(byte id) {
		return id == 0x11 ? 17 : id == 0x44 ? 5 : 4;
	}

	protected void command(byte[] c) throws IOException {
		switch (c[2]) {
		case (byte) 0xAA:
			byte[] f = frame(0x82, 21);
			for (int i = 0; i < SLOTS.length; i++)
				f[3 + i] = (byte) SLOTS[i];
			send(f);
			break;
		case 0x10:
			status(0x10);
			break;
		case 0x55:
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			sample(data, (short) ((1 << SLOTS.length) - 1), (System.currentTimeMillis() - born) / 1000.0);
			send(frame(0x81, 4, data));
			break;
		case 0x11:
			// a running logger keeps its setup; the status says it is running
			if (!running) {
				sensorBits = (short) ((c[3] & 0xFF) << 8 | c[4] & 0xFF);
				rateIndex = c[5];
				samplesIndex = c[6];
			}
			status(0x11);
			break;
		case 0x22:
			if (refuse != 0) {
				status(refuse);
				refuse = 0;
				break;
			}
			if (!running) {
				run = new Experiment(new GregorianCalendar(), sensorBits, rateIndex);
				due = System.currentTimeMillis();
				running = true;
			}
			status(0x22);
			break;
		case 0x33:
			endRun();
			status(0x33);
			break;
		case 0x45:
			for (int i = 1; i <= experiments.size(); i++)
				info(i);
			break;
		case 0x44:
			downloadNum = c[3];
			download = experiments.get(downloadNum - 1);
			packet = 0;
			status(0x44);
			break;
		case 0x46:
			if (download != null)
				packet();
			break;
		case (byte) 0x99:
			experiments.clear();
			status(0x99);
			break;
		}
	}

	protected void tick() throws IOException {
		if (!running || System.currentTimeMillis() < due)
			return;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		sample(data, run.sensorBits, run.samples);
		byte[] f = frame(0x84, 8, data);
		word(f, 4, run.sensorBits);
		word(f, 6, run.samples);
		send(f);
		data.writeTo(run.readings);
		run.samples++;
		due += pace(DT[run.rateIndex]);
		if (run.samples == SAMPLES[samplesIndex]) {
			endRun();
			status(0x33);
		}
	}

	protected void linkEnded() {
		endRun();
	}

	private void endRun() {
		if (running)
			experiments.add(run);
		running = false;
	}

	private void status(int op) throws IOException {
		lastOp = op;
		byte[] f = frame(0x83, 33);
		f[3] = (byte) op;
		f[7] = (byte) (running ? 1 : 0);
		f[8] = (byte) experiments.size();
		word(f, 9, sensorBits);
		f[11] = (byte) rateIndex;
		f[12] = (byte) samplesIndex;
		// the external analog input
		f[25] = 0x20;
		send(f);
	}

	private void info(int num) throws IOException {
		Experiment e = experiments.get(num - 1);
		byte[] f = frame(0x55, 18);
		f[3] = (byte) num;
		word(f, 4, e.sensorBits);
		f[6] = (byte) e.rateIndex;
		word(f, 7, e.samples);
		int[] date = {e.date.get(Calendar.DAY_OF_MONTH), e.date.get(Calendar.MONTH) + 1, e.date.get(Calendar.YEAR) % 100,
				e.date.get(Calendar.HOUR_OF_DAY), e.date.get(Calendar.MINUTE), e.date.get(Calendar.SECOND)};
		for (int i = 0; i < date.length; i++)
			f[9 + i] = (byte) (date[i] / 10 * 16 + date[i] % 10);
		send(f);
	}

	// packet 0 carries the header and 747 data bytes, later ones 760
	private void packet() throws IOException {
		byte[] data = download.readings.toByteArray();
		byte[] f = frame(0x54, 767);
		f[3] = (byte) downloadNum;
		word(f, 4, packet);
		int from = 0, at = 19;
		if (packet == 0) {
			word(f, 6, download.sensorBits);
			f[8] = (byte) download.rateIndex;
			word(f, 9, download.samples);
		} else {
			from = 747 + (packet - 1) * 760;
			at = 6;
		}
		if (from < data.length)
			System.arraycopy(data, from, f, at, Math.min(f.length - 1 - at, data.length - from));
		send(f);
		packet++;
	}

	// a frame of variable length: its length in byte 3, the data at the given offset
	private byte[] frame(int id, int at, ByteArrayOutputStream data) {
		byte[] f = frame(id, at + data.size() + 1);
		f[3] = (byte) f.length;
		System.arraycopy(data.toByteArray(), 0, f, at, data.size());
		return f;
	}

	// the readings of the active slots at time t, in slot order
	private static void sample(ByteArrayOutputStream to, short bits, double t) {
		for (int i = 0; i < SLOTS.length; i++) {
			if ((bits & 1 << i) == 0)
				continue;
			if (i == GPS) {
				// 32°05'N 34°48'E: degrees, thousandths of a minute, hemisphere;
				// then speed in 0.1 km/h and heading in 0.1°
				to.write(32);
				word(to, 5000 + (int) (300 * Math.sin(t / 20)));
				to.write('N');
				to.write(34);
				word(to, 48000 + (int) (300 * Math.cos(t / 20)));
				to.write('E');
				word(to, 100 + (int) (50 * Math.sin(t / 7)));
				word(to, (int) (t * 29) % 3600);
			} else
				word(to, MIDDLE[i] + (int) (SWING[i] * Math.sin(t / (4 + i) + i)));
		}
	}

	private static void word(ByteArrayOutputStream to, int value) {
		to.write(value >> 8);
		to.write(value);
	}
}
