/*
 * Robolectric tests that connect the app to Bluetooth loggers played by BluetoothHost. They cover
 * the connect submenu, the pairing wizard, reconnecting on resume, the meters page and the
 * DiscSetup dialog. Before each test the loggers are paired and the default locale becomes German;
 * after each test the locale is restored and all three host links are dropped, so the next test
 * starts unlinked. The app handles connection, readings and timers away from the test thread, so
 * the helpers idle the driver in short steps until a title, toast or URL appears, with a cap,
 * before asserting. Meter output is read back as the last URL loaded into the page's WebView;
 * loading about:blank first makes sure the next match is new.
 */
package com.pelvedex.datahub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.pelvedex.globilab.communication.myMessageParser;
import com.pelvedex.globilab.device.GlobiDevice;
import com.pelvedex.globilab.dialogs.BTWizard;
import com.pelvedex.globilab.dialogs.DiscSetup;
import com.pelvedex.globilab.dialogs.MeterSetup;
import com.pelvedex.host.BluetoothHost;
import com.pelvedex.host.Labdisc;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large-land")
public class LoggerConnectTest {
	private AppDriver d;
	/**
	 * The locale at construction, put back in dropLinks so the German locale does not leak into
	 * other tests.
	 */
	private final Locale locale = Locale.getDefault();

	@Before
	public void pairLoggers() throws IOException {
		BluetoothHost.pairLoggers(RuntimeEnvironment.getApplication());
		// a phone whose language writes decimal commas
		Locale.setDefault(Locale.GERMANY);
	}

	@After
	public void dropLinks() throws IOException {
		Locale.setDefault(locale);
		BluetoothHost.labdisc().drop();
		BluetoothHost.forceacc().drop();
		BluetoothHost.foundLabdisc().drop();
	}

	@Test
	public void connectsFromTheSubmenuSetsTheMetersAndEndsByDisconnectOrADroppedLink() throws Exception {
		d = new AppDriver();
		// the line view hides the meters, so no snapshot replaces what the connection set
		d.select(R.id.Line);
		// Waits for the first meters setup before connecting, and the blank page makes the next
		// setAllMeters come from the connection.
		meters("javascript:setAllMeters(");
		web().loadUrl("about:blank");
		d.select("Labdisc_0001");
		assertTitle(d.app, "Science Lab (Labdisc_0001)");
		d.idle(200);
		assertEquals("Connected to Labdisc_0001", d.toast());
		GlobiDevice logger = d.fragment(MetersFragment.class).logger;
		assertEquals(Arrays.asList(26, 25, 27, 28, 20, 32, 2, 12, 13, 29, 7, 21, 33), logger.sensorIDs);
		assertEquals(0x490, logger.sensorBits);
		// an empty slot before the external socket: the external sensor's id goes to that socket
		GlobiDevice other = new GlobiDevice(new Handler(Looper.getMainLooper()));
		other.setSensors(new byte[] {26, 0, 32, 20});
		other.setExtSensors(0x65, 0);
		// Four slot bytes give three ids: the zero slot takes 0x65 and the 32 after it does not
		// appear.
		assertEquals(Arrays.asList(26, 0x65, 20), other.sensorIDs);
		String url = meters("javascript:setAllMeters(");
		// Although the locale writes decimal commas, the numbers in the URL use points.
		assertTrue(url, url.startsWith("javascript:setAllMeters('radial', 'Ambient temperature', '°C', 1,"));
		assertTrue(url, url.contains("'radial', 'pH', 'pH', 2, 0.000000, 14.000000, 7.000000,") && url.contains("'display', 'Light', 'lx', 0,"));

		assertTrue(d.menu().findItem(R.id.action_disconnect).isVisible());
		// A disconnect resets the title, shows the lost-connection toast and hides the disconnect
		// item again.
		d.select(R.id.action_disconnect);
		assertTitle(d.app, "Science Lab");
		assertEquals("Lost connection to Labdisc_0001", d.toast());
		assertFalse(d.menu().findItem(R.id.action_disconnect).isVisible());

		d.select("Labdisc_0001");
		assertTitle(d.app, "Science Lab (Labdisc_0001)");
		// A link dropped from the logger's side ends the connection the same way as the menu
		// action.
		BluetoothHost.labdisc().drop();
		assertTitle(d.app, "Science Lab");
		assertEquals("Lost connection to Labdisc_0001", d.toast());
	}

	@Test
	public void reconnectsByItselfWhenResumedAfterTheLinkDroppedDuringAPause() throws Exception {
		d = new AppDriver();
		d.select("Labdisc_0001");
		assertTitle(d.app, "Science Lab (Labdisc_0001)");

		d.controller.pause();
		BluetoothHost.labdisc().drop();
		// The title still follows the link while paused.
		assertTitle(d.app, "Science Lab");
		// no lost-connection toast while the app means to reconnect
		assertEquals("Connected to Labdisc_0001", ShadowToast.getTextOfLatestToast());
		// Only the toast from connecting has been shown.
		assertEquals(1, ShadowToast.shownToastCount());

		d.controller.resume();
		assertTitle(d.app, "Science Lab (Labdisc_0001)");
		// Resuming reconnects and shows a second toast.
		assertEquals(2, ShadowToast.shownToastCount());
		d.idle(200);

		// a logger paired in the wizard is the one a resume connects again
		d.select("Forceacc_0001");
		assertTitle(d.app, "Science Lab (Forceacc_0001)");
		d.select("Find more devices...");
		BluetoothHost.answerDiscovery(RuntimeEnvironment.getApplication());
		d.idle(100);
		Dialog wizard = d.fragment(BTWizard.class).getDialog();
		ListView list = (ListView) wizard.findViewById(R.id.bt_device_list);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// The first next pairs the chosen device and the second connects to it.
		wizard.findViewById(R.id.bt_next).performClick();
		wizard.findViewById(R.id.bt_next).performClick();
		assertTitle(d.app, "Science Lab (Labdisc_0002)");
		d.controller.pause();
		BluetoothHost.foundLabdisc().drop();
		assertTitle(d.app, "Science Lab");
		d.controller.resume();
		// The logger reconnected on resume is the last one connected, here the one paired in the
		// wizard.
		assertTitle(d.app, "Science Lab (Labdisc_0002)");
	}

	@Test
	public void withNothingPairedConnectFindsALoggerAndTheWizardPairsIt() throws Exception {
		// An empty bonded set leaves the connect submenu empty.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<BluetoothDevice>());
		d = new AppDriver();
		assertEquals(0, d.menu().findItem(R.id.action_connect).getSubMenu().size());
		// With nothing paired the connect item opens the wizard at once, searching.
		d.select(R.id.action_connect);
		Dialog wizard = d.fragment(BTWizard.class).getDialog();
		TextView prompt = (TextView) wizard.findViewById(R.id.bt_title);
		assertEquals("Searching for loggers...", prompt.getText().toString());

		BluetoothHost.answerDiscovery(RuntimeEnvironment.getApplication());
		d.idle(100);
		assertEquals("Select a logger for pairing", prompt.getText().toString());
		ListView list = (ListView) wizard.findViewById(R.id.bt_device_list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Labdisc_0002", list.getAdapter().getItem(0));
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		wizard.findViewById(R.id.bt_next).performClick();
		// After the first next the prompt names the chosen logger.
		assertTrue(prompt.getText().toString().contains("Labdisc_0002"));
		wizard.findViewById(R.id.bt_next).performClick();
		assertTitle(d.app, "Science Lab (Labdisc_0002)");
		// The wizard closes itself once the connection is made.
		assertNull(d.fragment(BTWizard.class));
		assertEquals("Connected to Labdisc_0002", d.toast());
	}

	@Test
	public void metersShowTheLoggerValuesAndATappedMeterTakesTheChosenSensorAndStyle() throws Exception {
		// Timer threads already running before the app starts, kept to check later that the app
		// left none behind.
		Set<Thread> timers = timers();
		d = new AppDriver();
		d.select(R.id.Meters);
		meters("javascript:setAllMeters(");
		Menu menu = d.menu();
		assertTrue(menu.findItem(R.id.Meters1).isVisible() && menu.findItem(R.id.Meters2).isVisible()
				&& menu.findItem(R.id.Meters3).isVisible());
		// Meters1 to Meters3 are visible but Meters6 is not.
		assertFalse(menu.findItem(R.id.Meters6).isVisible());
		d.select(R.id.Meters3);
		// The meter count goes to the page as a setMetersNumber call.
		assertEquals("javascript:setMetersNumber(3);", meters());
		d.select(R.id.Line);
		assertFalse(d.menu().findItem(R.id.Meters1).isVisible());
		d.select(R.id.Meters);

		d.select("Labdisc_0001");
		// ambient temperature, humidity, sound, pH, light, air pressure
		double[] v = values();
		assertEquals(23.3, v[0], 2.1);
		assertEquals(7, v[3], 1.6);
		assertEquals(101.3, v[5], 2.1);

		// back from the background, the meters go on
		d.controller.pause().stop().restart().resume();
		assertTrue(d.menu().findItem(R.id.Meters1).isVisible());
		assertEquals(7, values()[3], 1.6);

		// a meter whose sensor alone is changed keeps its style
		Dialog dialog = meterSetup(4);
		assertTrue(dialog.findViewById(R.id.radio_meter_digital).isPressed());
		((NumberPicker) dialog.findViewById(R.id.sensor_picker)).setValue(0);
		dialog.findViewById(R.id.dismiss_meters).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The fifth meter keeps its display style.
		assertTrue(meters(), meters().startsWith("javascript:setMeterSensor(4, 'display', 'Air pressure', 'kPa', 1, 0.000000, 300.000000,"));

		dialog = meterSetup(0);
		NumberPicker sensor = (NumberPicker) dialog.findViewById(R.id.sensor_picker);
		assertEquals("Air pressure", sensor.getDisplayedValues()[0]);
		sensor.setValue(0);
		long now = SystemClock.uptimeMillis();
		// The radio button is pressed by a down event without an up, so it shows as pressed.
		dialog.findViewById(R.id.radio_meter_digital)
				.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		dialog.findViewById(R.id.dismiss_meters).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(meters(), meters().startsWith("javascript:setMeterSensor(0, 'display', 'Air pressure',"));
		// the first and fifth meters now get the air pressure, as the sixth does
		v = values();
		assertEquals(v[5], v[0], 0);
		assertEquals(v[5], v[4], 0);

		// the meters' timer ends with the app
		d.controller.pause().stop().destroy();
		// After destroy, only timers from before the app may still be waiting for a task.
		assertTrue(onlyTimers(timers));
	}

	@Test
	public void loggerSetupSendsEachChangeFollowsTheLoggerAndStopsTheMetersUntilClosed() throws Exception {
		d = new AppDriver();
		d.select(R.id.Meters);
		d.select("Labdisc_0001");
		assertTitle(d.app, "Science Lab (Labdisc_0001)");
		d.idle(200);
		// The snapshot is taken once connected, so the meters' timer already counts and closing
		// the setup must start no new one.
		Set<Thread> timers = timers();
		d.toolbar(R.id.toolbar_setup);
		DiscSetup setup = d.fragment(DiscSetup.class);
		Dialog dialog = setup.getDialog();
		ListView list = (ListView) dialog.findViewById(R.id.setup_sensor_list);
		// Fifteen rows, sorted by name, with the device's own sound entries last.
		assertEquals(15, list.getAdapter().getCount());
		assertEquals("Air pressure", sensorName(list, 0));
		assertEquals("Microphone", sensorName(list, 12));
		assertEquals("Device sound level", sensorName(list, 13));
		assertEquals("Device sound pitch", sensorName(list, 14));

		Labdisc labdisc = BluetoothHost.labdisc();
		NumberPicker rate = (NumberPicker) dialog.findViewById(R.id.setup_rate_picker);
		NumberPicker samples = (NumberPicker) dialog.findViewById(R.id.setup_samples_picker);
		CheckBox airPressure = (CheckBox) list.getChildAt(0).findViewById(R.id.sensor_switch);
		assertFalse(airPressure.isChecked());
		airPressure.performClick();
		d.idle(200);
		// One click sends the new sensor set at once: the bits go from 0x490 to 0x491 while rate
		// and samples stay at the logger's indices.
		assertEquals(0x491, labdisc.sensorBits);
		assertEquals(2, labdisc.rateIndex);
		assertEquals(1, labdisc.samplesIndex);
		// The pickers show what the logger holds.
		assertEquals(2, rate.getValue());
		assertEquals(1, samples.getValue());

		// the pickers tell their listener as a scroll that came to rest does
		rate.setValue(3);
		// setValue does not call the listener, so onValueChange is called by hand as a real scroll
		// would.
		setup.onValueChange(rate, 2, 3);
		samples.setValue(2);
		setup.onValueChange(samples, 1, 2);
		d.idle(200);
		// Changing rate and samples leaves the sensor set alone.
		assertEquals(0x491, labdisc.sensorBits);
		assertEquals(3, labdisc.rateIndex);
		assertEquals(2, labdisc.samplesIndex);

		// no snapshots while the setup is open; they come again once it is closed
		web().loadUrl("about:blank");
		// 1.2 s with no setValues call shows the snapshots are stopped.
		d.idle(1200);
		assertFalse(meters(), meters().startsWith("javascript:setValues("));
		dialog.cancel();
		d.idle(100);
		// Cancelling removes the setup fragment.
		assertNull(d.fragment(DiscSetup.class));
		assertTrue(meters(), meters("javascript:setValues(").startsWith("javascript:setValues("));
		assertTrue(onlyTimers(timers));
	}

	@Test
	public void forceaccConnectsAsItsOwnTypeAndItsMetersGetItsReadings() throws Exception {
		d = new AppDriver();
		d.select(R.id.Line);
		d.select("Forceacc_0001");
		assertTitle(d.app, "Science Lab (Forceacc_0001)");
		GlobiDevice logger = d.fragment(MetersFragment.class).logger;
		// The connection sees the device as its own type and lists its five sensors.
		assertTrue(logger.isDymo());
		assertEquals(Arrays.asList(250, 251, 252, 253, 254), logger.sensorIDs);
		// a stray byte before a Forceacc frame is skipped alone
		assertEquals(1, myMessageParser.checkIfMessageReady(new byte[] {0, '>', 'y', (byte) 0x83}, 4));
		String url = meters();
		assertTrue(url, url.startsWith("javascript:setAllMeters('radial', 'Force 5', 'N',"));
		assertTrue(url, url.contains("'Force 50', 'N'") && url.contains("'Acceleration Z', 'g'"));

		d.select(R.id.Meters);
		// force 5 N, force 50 N, force 5 N, acceleration x, y, z: forces near their offsets
		double[] v = values();
		// Forces are compared near zero and acceleration Z near 1, each with its own tolerance.
		assertEquals(0, v[0], 1.8);
		assertEquals(0, v[1], 10.6);
		assertEquals(1, v[5], 0.25);
	}

	@Test
	public void withLoggersPairedOnlyFindMoreDevicesStartsADiscovery() throws Exception {
		d = new AppDriver();
		Menu connect = d.menu().findItem(R.id.action_connect).getSubMenu();
		assertEquals(3, connect.size());
		assertEquals("Labdisc_0001", connect.getItem(0).getTitle().toString());
		assertEquals("Forceacc_0001", connect.getItem(1).getTitle().toString());
		assertEquals("Find more devices...", connect.getItem(2).getTitle().toString());
		d.select(R.id.action_connect);
		// With loggers paired, the connect item alone starts no discovery and no wizard.
		assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		assertNull(d.fragment(BTWizard.class));
		d.select("Find more devices...");
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		assertNotNull(d.fragment(BTWizard.class));

		// a device whose name holds a per cent sign is listed as it is
		BluetoothDevice speaker = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:0A:0B:00:00:09");
		shadowOf(speaker).setName("Speaker 100%");
		// The found-device broadcast is sent by hand with the renamed remote device.
		d.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker));
		d.idle(100);
		ListView list = (ListView) d.fragment(BTWizard.class).getDialog().findViewById(R.id.bt_device_list);
		// The name is listed unchanged.
		assertEquals("Speaker 100%", list.getAdapter().getItem(0));
	}

	@Test
	public void aFailedConnectionAndASetupChangeWhileTheLoggerRunsAreRefused() throws Exception {
		d = new AppDriver();
		BluetoothHost.labdisc().outOfReach = true;
		d.select("Labdisc_0001");
		String failed = d.app.getString(R.string.unable_to_connect_device_) + "Labdisc_0001";
		// Waits up to 40 steps of 50 ms, 2 s in all, for the failure toast.
		for (int i = 0; i < 40 && !failed.equals(d.toast()); i++)
			d.idle(50);
		assertEquals(failed, d.toast());
		assertTitle(d.app, "Science Lab");
		BluetoothHost.labdisc().outOfReach = false;
		d.select("Labdisc_0001");
		assertTitle(d.app, "Science Lab (Labdisc_0001)");
		d.idle(200);
		d.toolbar(R.id.toolbar_run);
		// Waits up to 1 s for the logger to report that it runs before opening the setup.
		for (int i = 0; i < 20 && !BluetoothHost.labdisc().running; i++)
			d.idle(50);
		d.toolbar(R.id.toolbar_setup);
		ListView list = (ListView) d.fragment(DiscSetup.class).getDialog().findViewById(R.id.setup_sensor_list);
		list.getChildAt(0).findViewById(R.id.sensor_switch).performClick();
		d.idle(200);
		assertEquals("Cannot set while the logger is running", d.toast());
		// The refused change leaves the logger's sensor set unchanged.
		assertEquals(0x490, BluetoothHost.labdisc().sensorBits);
	}

	/** Threads of timers with a task to come: a timer whose one task ran waits without a due time. */
	private static Set<Thread> timers() {
		Set<Thread> timers = new HashSet<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("Timer-") && t.getState() != Thread.State.WAITING)
				timers.add(t);
		return timers;
	}

	/** Lets the app run until no timer runs that did not run before, 1 s at most. */
	private boolean onlyTimers(Set<Thread> before) {
		// Polls 20 times for 50 ms each until every running timer was already in before.
		for (int i = 0; i < 20 && !before.containsAll(timers()); i++)
			d.idle(50);
		return before.containsAll(timers());
	}

	/** Taps the meter on the page and returns its setup dialog. */
	private Dialog meterSetup(int gauge) {
		((MetersFragment.JavaScriptInterface) shadowOf(web()).getJavascriptInterface("Android")).gaugeTouched(gauge);
		d.idle(300);
		// The meter setup is a child fragment of MetersFragment, found by its tag.
		return ((MeterSetup) d.fragment(MetersFragment.class).getChildFragmentManager().findFragmentByTag("meterSetup")).getDialog();
	}

	private WebView web() {
		return (WebView) d.app.findViewById(R.id.webPage);
	}

	private String meters() {
		return shadowOf(web()).getLastLoadedUrl();
	}

	/** Lets the app run until the meters' last url starts with prefix, 4 s at most, and returns it. */
	private String meters(String prefix) {
		// Polls 40 times for 100 ms each; returns the last URL even if the prefix never came.
		for (int i = 0; i < 40 && !meters().startsWith(prefix); i++)
			d.idle(100);
		return meters();
	}

	/** The next values the meters get. */
	private double[] values() {
		// Blanking first makes the URL that follows a new setValues call, not an old one.
		web().loadUrl("about:blank");
		String url = meters("javascript:setValues(");
		// Parses the arguments between the first parentheses; Double.parseDouble ignores the
		// locale, so the values must use decimal points.
		String[] s = url.substring(url.indexOf('(') + 1, url.indexOf(')')).split(",");
		double[] v = new double[s.length];
		for (int i = 0; i < s.length; i++)
			v[i] = Double.parseDouble(s[i]);
		return v;
	}

	/** Lets the app run until its title is the expected one, 2 s at most. */
	private void assertTitle(GlobiLab app, String expected) {
		// Polls 40 times for 50 ms each, 2 s in all.
		for (int i = 0; i < 40 && !expected.equals(app.getActionBar().getTitle().toString()); i++)
			d.idle(50);
		assertEquals(expected, app.getActionBar().getTitle().toString());
	}

	private static String sensorName(ListView list, int position) {
		// Builds the row through the adapter so that rows not laid out can be read too.
		TextView name = (TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.sensor_name);
		return name.getText().toString();
	}
}
