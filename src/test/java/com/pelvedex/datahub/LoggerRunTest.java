package com.pelvedex.datahub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.pelvedex.globilab.data.ExperimentData;
import com.pelvedex.globilab.device.Sensors;
import com.pelvedex.globilab.dialogs.DiscSetup;
import com.pelvedex.globilab.dialogs.ExperimentsTable;
import com.pelvedex.host.BluetoothHost;
import com.pelvedex.host.Labdisc;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large-land")
public class LoggerRunTest {
	// the Labdisc's default setup: light, ambient temperature and the GPS split in four
	private static final List<Integer> WALK = Arrays.asList(20, 12, 8, 9, 10, 11);
	private Labdisc disc;

	@Before
	public void pair() throws IOException {
		BluetoothHost.pairLoggers(RuntimeEnvironment.getApplication());
		disc = BluetoothHost.labdisc();
	}

	@After
	public void silence() {
		// The tone source set in the phone-sensor test is held statically by the shadow, so it is
		// cleared to keep later tests from reading it.
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void runButtonRunsTheLabdiscUntilStoppedOrItsEnd() {
		AppDriver d = connect("Labdisc_0001");
		d.select(R.id.Meters);
		LineGraphFragment line = d.fragment(LineGraphFragment.class);
		ExperimentData data = line.expData;
		d.toolbar(R.id.toolbar_run);
		// Waits for at least three samples, so the series and the table below are checked against
		// a run that has already sent data.
		for (int i = 0; i < 100 && data.nSamp() < 3; i++)
			d.idle(50);
		assertEquals(R.drawable.toolbar_stop, runButton(d));
		assertTrue(line.isVisible());
		assertFalse(d.fragment(MetersFragment.class).isVisible());
		assertEquals(WALK, data.sensors);
		for (int i = 0; i < WALK.size(); i++)
			assertTrue(line.plot.getSeriesSet().contains(data.getSensData(i)));
		assertTrue(d.fragment(BarGraphFragment.class).plot.getSeriesSet().contains(data.getSensData(0)));
		ListView table = (ListView) d.fragment(TableFragment.class).getView().findViewById(R.id.table_list);
		// The table has one row per sample at this moment.
		assertEquals(data.nSamp(), table.getAdapter().getCount());

		d.toolbar(R.id.toolbar_run);
		waitForButton(d, R.drawable.toolbar_run);
		assertEquals(R.drawable.toolbar_run, runButton(d));
		// The stop ends the run; endRun adds it after the two stored experiments, so it sits at
		// index 2.
		assertFalse(disc.running);
		assertEquals(3, disc.experiments.size());
		assertValues(readings(disc.experiments.get(2), WALK), data);

		// a run of 10 samples ends by itself, in a new experiment
		disc.samplesIndex = 0;
		d.toolbar(R.id.toolbar_run);
		// Waiting for the stop icon and then the run icon follows the run from its start to its
		// own end.
		waitForButton(d, R.drawable.toolbar_stop);
		waitForButton(d, R.drawable.toolbar_run);
		assertEquals(R.drawable.toolbar_run, runButton(d));
		assertEquals(10, data.nSamp());
		assertValues(readings(disc.experiments.get(3), WALK), data);
	}

	@Test
	public void forceaccRunsThroughItsOwnPathUntilItsEnd() {
		AppDriver d = connect("Forceacc_0001");
		d.select(R.id.Meters);
		// a run of 10 samples, chosen in the setup
		d.toolbar(R.id.toolbar_setup);
		DiscSetup setup = d.fragment(DiscSetup.class);
		NumberPicker samples = (NumberPicker) setup.getDialog().findViewById(R.id.setup_samples_picker);
		samples.setValue(0);
		// NumberPicker.setValue does not notify the listener, so the change from 1 to 0 is passed
		// to the setup by hand.
		setup.onValueChange(samples, 1, 0);
		setup.dismiss();
		// Gives the app time to send the new setup before the run starts.
		d.idle(100);
		d.toolbar(R.id.toolbar_run);
		waitForButton(d, R.drawable.toolbar_stop);
		assertEquals(R.drawable.toolbar_stop, runButton(d));
		waitForButton(d, R.drawable.toolbar_run);
		assertEquals(R.drawable.toolbar_run, runButton(d));
		LineGraphFragment line = d.fragment(LineGraphFragment.class);
		ExperimentData data = line.expData;
		assertTrue(line.isVisible());
		assertFalse(d.fragment(MetersFragment.class).isVisible());
		assertEquals(Arrays.asList(250, 251, 252, 253, 254), data.sensors);
		assertEquals(10, data.nSamp());
		// The tenth reading lies nine steps after the first: 9 × 0.1024 s = 0.9216 s.
		assertEquals(9 * 0.1024, data.getT(4, 9), 1e-9);
		// the first reading: 0 N and 1.48 N, 0 g, 0.3 g and 1 g
		double[] first = {0, 1.48, 0, 0.3, 1};
		for (int i = 0; i < first.length; i++)
			assertEquals(first[i], data.getY(i, 0), 0.01);
	}

	@Test
	public void phoneSensorsCheckedInSetupAreRecordedBesideTheLoggers() {
		SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor light = addSensor(manager, Sensor.TYPE_LIGHT);
		Sensor temperature = addSensor(manager, Sensor.TYPE_AMBIENT_TEMPERATURE);
		Sensor acc = addSensor(manager, Sensor.TYPE_ACCELEROMETER);
		// a 440 Hz tone of amplitude 10000 at the microphone's 8000 samples a second
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// Counts samples across calls, so the sine wave continues smoothly from one read to
			// the next.
			long n;

			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++, n++)
					data[offset + i] = (short) (10000 * Math.sin(2 * Math.PI * 440 * n / 8000));
				return size;
			}
		});
		AppDriver d = connect("Labdisc_0001");
		d.toolbar(R.id.toolbar_setup);
		// the phone's rows follow the logger's 13: light, microphone level and pitch, temperature,
		// acceleration x, y and z; all but acceleration y are checked
		ListView rows = (ListView) d.fragment(DiscSetup.class).getDialog().findViewById(R.id.setup_sensor_list);
		for (int pos = 13; pos < rows.getCount(); pos++) {
			// getChildAt counts only visible children, so each row is first scrolled into view and
			// laid out during the idle, then reached at pos minus the first visible position.
			rows.setSelection(pos);
			d.idle(50);
			if (pos != 18)
				rows.getChildAt(pos - rows.getFirstVisiblePosition()).findViewById(R.id.sensor_switch).performClick();
		}
		d.fragment(DiscSetup.class).dismiss();
		d.idle(100);

		ExperimentData data = d.fragment(LineGraphFragment.class).expData;
		d.toolbar(R.id.toolbar_run);
		// Waits for the first sample, so the run has started before the sensor events below are
		// sent.
		for (int i = 0; i < 100 && data.nSamp() < 1; i++)
			d.idle(50);
		shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] {321}).build());
		shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(temperature, new float[] {23.5f}).build());
		// The values are m/s²: −0.25, 0.5 and 1 times 9.80665, so x and z should read −0.25 g and
		// 1 g.
		shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] {-2.4516625f, 4.903325f, 9.80665f}).build());
		// the microphone's thread starts after 300 ms
		for (int i = 0; i < 100 && data.getY(8, data.nSamp() - 1) == 0; i++)
			d.idle(50);
		d.toolbar(R.id.toolbar_run);
		waitForButton(d, R.drawable.toolbar_run);

		// Six phone ids follow WALK, one for each checked row.
		assertEquals(Arrays.asList(20, 12, 8, 9, 10, 11, 90, 92, 93, 91, 94, 96), data.sensors);
		int last = data.nSamp() - 1;
		// lux, dB (20 log 10000), Hz within an FFT bin, °C, g
		double[] phone = {321, 80, 440, 23.5, -0.25, 1};
		// The pitch may be off by one bin of 8000/4096 ≈ 1.95 Hz, and the level by half a decibel.
		double[] within = {1e-9, 0.5, 8000 / 4096.0, 1e-9, 1e-6, 1e-6};
		for (int i = 0; i < phone.length; i++) {
			assertEquals(phone[i], data.getY(6 + i, last), within[i]);
			// Every phone column must share the logger's sample times exactly.
			for (int s = 0; s <= last; s++)
				assertEquals(data.getT(0, s), data.getT(6 + i, s), 0);
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void downloadListsTheLoggersExperimentsAndShowsAManualOneAsBars() {
		AppDriver d = connect("Labdisc_0001");
		ListView list = experimentsTable(d);
		assertEquals(2, list.getCount());
		View walk = list.getChildAt(0);
		assertTrue(text(walk, R.id.exp_time).contains("2015"));
		// the date keeps to one line in its column
		assertEquals(1, ((TextView) walk.findViewById(R.id.exp_time)).getLineCount());
		// The walk experiment stores 200 samples at rate index 2.
		assertEquals("200", text(walk, R.id.exp_samples));
		assertEquals(d.app.getString(R.string.rate_1_per_sec), text(walk, R.id.exp_rate));
		int[] icons = {R.drawable.sensor_light, R.drawable.sensor_tmp_int, R.drawable.sensor_gps};
		int[] slots = {R.id.exp_icon1, R.id.exp_icon2, R.id.exp_icon3};
		for (int i = 0; i < icons.length; i++)
			assertEquals(icons[i], shadowOf(((ImageView) walk.findViewById(slots[i])).getDrawable()).getCreatedFromResId());
		// Three sensor bits fill three icon slots; the fourth is hidden but keeps its place.
		assertEquals(View.INVISIBLE, walk.findViewById(R.id.exp_icon4).getVisibility());
		View manual = list.getChildAt(1);
		assertEquals("10", text(manual, R.id.exp_samples));
		assertEquals(d.app.getString(R.string.rate_manual), text(manual, R.id.exp_rate));

		// The manual experiment holds 10 samples of ids 2 and 13, 2 bytes each, so 40 bytes that
		// fit in packet 0's 747 data bytes.
		list.performItemClick(manual, 1, list.getItemIdAtPosition(1));
		BarGraphFragment bar = d.fragment(BarGraphFragment.class);
		LineGraphFragment line = d.fragment(LineGraphFragment.class);
		// Waits until the app has switched away from the line graph.
		for (int i = 0; i < 100 && line.isVisible(); i++)
			d.idle(50);
		assertTrue(bar.isVisible());
		assertFalse(line.isVisible());
		// one packet: no progress dialog
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse(dialog instanceof ProgressDialog);
		List<Integer> phAndTemperature = Arrays.asList(2, 13);
		assertEquals(phAndTemperature, bar.expData.sensors);
		assertEquals(10, bar.expData.nSamp());
		assertValues(readings(disc.experiments.get(1), phAndTemperature), bar.expData);
	}

	@Test
	public void downloadOfSeveralPacketsGivesTheStoredReadings() {
		AppDriver d = connect("Labdisc_0001");
		ListView list = experimentsTable(d);
		// The walk experiment has 16 bytes a sample (two words plus 12 GPS bytes), so 3200 bytes;
		// 747 + 3 × 760 = 3027 is too few, so it takes five packets.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		// A download of several packets shows a progress dialog, which is awaited before the
		// check.
		for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog); i++)
			d.idle(50);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		LineGraphFragment line = d.fragment(LineGraphFragment.class);
		for (int i = 0; i < 100 && progress.isShowing(); i++)
			d.idle(50);
		assertFalse(progress.isShowing());
		assertTrue(line.isVisible());
		assertFalse(d.fragment(BarGraphFragment.class).isVisible());
		assertEquals(WALK, line.expData.sensors);
		assertEquals(200, line.expData.nSamp());
		assertValues(readings(disc.experiments.get(0), WALK), line.expData);
		// a thermocouple's word below zero reads as negative degrees
		assertEquals(-5.5, Sensors.convert(0xFFC9, Sensors.THERMOCOUPLE), 1e-9);
	}

	@Test
	public void deleteErasesTheLoggersExperimentsOnlyWhenConfirmed() {
		AppDriver d = connect("Labdisc_0001");
		d.select(R.id.action_delete);
		// Cancelling first must leave both stored experiments in place.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		d.idle(200);
		assertEquals(2, disc.experiments.size());
		d.select(R.id.action_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 100 && !disc.experiments.isEmpty(); i++)
			d.idle(50);
		assertTrue(disc.experiments.isEmpty());
	}

	@Test
	public void runRefusedByTheLoggerToastsWhy() {
		AppDriver d = connect("Labdisc_0001");
		int[] ops = {35, 36, 37};
		int[] why = {R.string.cannot_start_logging_please_charge_the_logger_,
				R.string.cannot_start_logging_logger_memory_is_full_, R.string.cannot_start_logging_logger_memory_is_full_};
		for (int k = 0; k < ops.length; k++) {
			disc.refuseNextRun(ops[k]);
			// The count is taken before the press, so the wait below ends only on a new toast.
			int toasts = ShadowToast.shownToastCount();
			d.toolbar(R.id.toolbar_run);
			for (int i = 0; i < 100 && ShadowToast.shownToastCount() == toasts; i++)
				d.idle(50);
			assertEquals(d.app.getString(why[k]), d.toast());
			assertFalse(disc.running);
			assertEquals(R.drawable.toolbar_run, runButton(d));
		}
	}

	private AppDriver connect(String name) {
		AppDriver d = new AppDriver();
		d.select(name);
		// until the logger answered the app's status request
		for (int i = 0; i < 100 && disc.lastOp != 0x10 && BluetoothHost.forceacc().lastOp != 0x10; i++)
			d.idle(50);
		d.idle(100);
		return d;
	}

	private static ListView experimentsTable(AppDriver d) {
		d.toolbar(R.id.toolbar_download);
		// Waits for the experiments dialog to exist, then idles once more so the list lays out the
		// child rows that tests read with getChildAt.
		for (int i = 0; i < 100 && d.fragment(ExperimentsTable.class) == null; i++)
			d.idle(50);
		d.idle(50);
		return (ListView) d.fragment(ExperimentsTable.class).getDialog().findViewById(R.id.experiment_table);
	}

	private static Sensor addSensor(SensorManager manager, int type) {
		Sensor sensor = SensorBuilder.newBuilder().setType(type).build();
		shadowOf(manager).addSensor(sensor);
		return sensor;
	}

	private static int runButton(AppDriver d) {
		// Tests tell running from stopped by the drawable the run button was made from.
		return shadowOf(((ImageButton) d.app.findViewById(R.id.toolbar_run)).getDrawable()).getCreatedFromResId();
	}

	private static void waitForButton(AppDriver d, int drawable) {
		for (int i = 0; i < 100 && runButton(d) != drawable; i++)
			d.idle(50);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The stand-in's stored readings of an experiment, converted as the app converts them. */
	private static double[][] readings(Labdisc.Experiment e, List<Integer> ids) {
		byte[] bytes = e.readings.toByteArray();
		double[][] values = new double[ids.size()][e.samples];
		int pos = 0;
		for (int s = 0; s < e.samples; s++)
			for (int i = 0; i < ids.size(); i++) {
				values[i][s] = Sensors.getPhysicalValue(bytes, pos, ids.get(i));
				pos += Sensors.getNBytes(ids.get(i));
			}
		return values;
	}

	/** The app's data holds the first readings, as many as it has samples. */
	private static void assertValues(double[][] readings, ExperimentData data) {
		// Requires at least one sample and no more than are stored; readings must have at least
		// one sensor row.
		assertTrue(data.nSamp() > 0 && data.nSamp() <= readings[0].length);
		for (int i = 0; i < readings.length; i++)
			for (int s = 0; s < data.nSamp(); s++)
				assertEquals("sensor " + i + ", sample " + s, readings[i][s], data.getY(i, s), 1e-9);
	}
}
