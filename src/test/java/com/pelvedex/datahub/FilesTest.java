/*
 * Covers opening, saving, exporting and showing experiments and PDFs, all driven through AppDriver
 * as a user would. Files land under the emulated DCIM directory, so the checks can read what was
 * written and plant their own experiment files. Some cases switch the default locale to German to
 * exercise decimal commas. restoreLocale resets the locale after each case, so later cases start
 * with the locale they expect.
 */
package com.pelvedex.datahub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvedex.globilab.data.ExperimentData;
import com.pelvedex.globilab.dialogs.MyListFrag;
import com.pelvedex.globilab.dialogs.StatTable;
import com.pelvedex.globilab.widgets.MarkerWidget;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large-land")
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class FilesTest {
	/**
	 * The emulated public DCIM directory. Saved experiments and the exported CSV are looked for
	 * under its Globilab folder.
	 */
	private final File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	/**
	 * The list dialog the app is showing: my experiments, the gallery or the activities.
	 */
	private static AlertDialog list(AppDriver d) {
		return (AlertDialog) d.fragment(MyListFrag.class).getDialog();
	}

	/**
	 * The dialog's positive button switches between the gallery and my experiments; the first case
	 * checks both directions.
	 */
	private static void switchList(AppDriver d) {
		list(d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		d.idle(100);
	}

	/**
	 * Types the name into the latest alert dialog's view and confirms it.
	 */
	private static void save(AppDriver d, String name) {
		d.toolbar(R.id.toolbar_save);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dlg).getView()).setText(name);
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		d.idle(100);
	}

	/** The intent the app offered through a chooser. */
	private static Intent chosen(AppDriver d) {
		Intent chooser = shadowOf(d.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private static double[] samples(AppDriver d) {
		ExperimentData data = d.fragment(TableFragment.class).expData;
		// One row per sample: its time, then each sensor's value. For example, 25 samples of 3
		// sensors give 100 doubles.
		double[] out = new double[data.nSamp() * (data.nSens + 1)];
		for (int i = 0, k = 0; i < data.nSamp(); i++) {
			out[k++] = data.getT(i);
			for (int s = 0; s < data.nSens; s++) out[k++] = data.getY(s, i);
		}
		return out;
	}

	@Test
	public void openListsTheGalleryLoadsTheExperimentIntoEveryViewAndSwitchesToMyExperiments() {
		AppDriver d = new AppDriver();
		d.toolbar(R.id.toolbar_open);
		assertEquals("Experiments gallery", shadowOf(list(d)).getTitle());
		assertEquals("GPS walk", list(d).getListView().getAdapter().getItem(0));
		d.choose(0);

		LineGraphFragment line = d.fragment(LineGraphFragment.class);
		assertTrue(line.isVisible());
		assertFalse(d.fragment(BarGraphFragment.class).isVisible());
		// The gallery's first experiment is expected to have three curves, two markers and 25
		// samples, each of them a marker on the map.
		assertEquals(3, line.plot.getSeriesSet().size());
		assertEquals(2, line.markers.size());
		assertEquals("t=15.0sec Val: 24.5", line.markers.get(0).getText());
		assertEquals("Out of the shade into the sun", line.markers.get(1).getText());
		assertEquals(2, d.fragment(BarGraphFragment.class).axisSensor);
		assertEquals(25, ((ListView) d.fragment(TableFragment.class).getView().findViewById(R.id.table_list)).getCount());
		assertEquals(25, d.fragment(MyMapFragment.class).getMap().getMarkers().size());

		// Opening again and pressing the positive button twice goes to my experiments and back to
		// the gallery.
		d.toolbar(R.id.toolbar_open);
		switchList(d);
		assertEquals("My experiments", shadowOf(list(d)).getTitle());
		switchList(d);
		assertEquals("Experiments gallery", shadowOf(list(d)).getTitle());
	}

	@Test
	public void saveWritesTheExperimentWithItsAnnotationImageAndMyExperimentsOpensItBack() {
		// on a phone whose language writes decimal commas
		Locale.setDefault(Locale.GERMANY);
		AppDriver d = new AppDriver();
		d.toolbar(R.id.toolbar_open);
		d.choose(0);
		LineGraphFragment line = d.fragment(LineGraphFragment.class);
		// Giving the annotation marker an image makes the save write a JPEG beside the XML.
		line.markers.get(1).setImage(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		// Bar is made the visible view so the reload can be checked to restore it.
		d.select(R.id.Bar);
		double[] before = samples(d);
		// The leading and trailing spaces are expected to be trimmed from the file names, and the
		// image is expected as Walk 1.1.jpeg, marker 1 being the one that holds it.
		save(d, " Walk 1 ");
		File xml = new File(dcim, "Globilab/User/Walk 1.xml");
		File jpeg = new File(dcim, "Globilab/User/Walk 1.1.jpeg");
		assertTrue(xml.isFile());
		assertTrue(jpeg.isFile());

		// The gallery experiment is opened first, so the saved one has to replace it on reload.
		d.toolbar(R.id.toolbar_open);
		d.choose(0);
		d.toolbar(R.id.toolbar_open);
		switchList(d);
		assertEquals("Walk 1", list(d).getListView().getAdapter().getItem(0));
		d.choose(0);
		assertTrue(d.fragment(BarGraphFragment.class).isVisible());
		// The values must come back within 1e-6 although they were written under a German locale.
		assertArrayEquals(before, samples(d), 1e-6);
		assertEquals(2, line.markers.size());
		MarkerWidget xMarker = line.markers.get(0), note = line.markers.get(1);
		assertEquals(MarkerWidget.TYPE_X_MARKER, xMarker.type);
		assertEquals(15.0, xMarker.xVal, 1e-6);
		assertEquals(2, xMarker.curveIndex);
		assertEquals(MarkerWidget.TYPE_ANNOTATION, note.type);
		assertEquals("Out of the shade into the sun", note.getText());
		assertEquals(8.0, note.xVal, 1e-6);
		assertEquals(0.6225, note.yVal, 1e-4);
		assertTrue(note.hasImage());
		// The reloaded image is expected to be decoded from the JPEG path just written.
		assertEquals(jpeg.getAbsolutePath(), shadowOf(note.getImage()).getCreatedFromPath());
	}

	@Test
	public void statisticsShowEachSensorsMinMaxAverageAndDeviationFromToolbarAndMenu() {
		AppDriver d = new AppDriver();
		d.toolbar(R.id.toolbar_open);
		d.choose(0);
		d.toolbar(R.id.toolbar_statistics);
		AlertDialog dlg = (AlertDialog) d.fragment(StatTable.class).getDialog();
		assertEquals("25 samples", ((TextView) dlg.findViewById(R.id.stat_samples)).getText().toString());
		assertTrue(((TextView) dlg.findViewById(R.id.stat_rate)).getText().toString().startsWith("Rate: "));
		ListView rows = (ListView) dlg.findViewById(R.id.stat_table);
		assertEquals(3, rows.getAdapter().getCount());
		View row = rows.getAdapter().getView(2, null, rows);
		int[] cells = {R.id.stat_sensor, R.id.stat_min, R.id.stat_max, R.id.stat_average, R.id.stat_stdv};
		// Row 2 is the third sensor; its values are shown with one decimal.
		String[] expected = {"Ambient temperature", "22.4", "24.8", "23.7", "0.9"};
		for (int i = 0; i < cells.length; i++)
			assertEquals(expected[i], ((TextView) row.findViewById(cells[i])).getText().toString());
		dlg.dismiss();
		d.idle(100);

		assertTrue(d.menu().findItem(R.id.action_stat).isVisible());
		d.select(R.id.action_stat);
		assertTrue(d.fragment(StatTable.class).getDialog().isShowing());
		// a rotation rebuilds the screen without the statistics, and the app goes on
		d.recreate();
		// The statistics dialog is not restored after recreation.
		assertNull(d.fragment(StatTable.class));
		d.toolbar(R.id.toolbar_open);
		d.choose(0);
		d.toolbar(R.id.toolbar_statistics);
		// After recreation the toolbar still opens an experiment and shows statistics, so the new
		// activity is wired up.
		assertTrue(d.fragment(StatTable.class).getDialog().isShowing());
	}

	@Test
	public void exportWritesTheCsvAndOffersItFromToolbarAndMenu() throws Exception {
		AppDriver d = new AppDriver();
		d.toolbar(R.id.toolbar_open);
		d.choose(0);
		d.toolbar(R.id.toolbar_export);
		File csv = new File(dcim, "Globilab/expdata.csv");
		Intent send = chosen(d);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/csv", send.getType());
		assertEquals(Uri.fromFile(csv), send.getParcelableExtra(Intent.EXTRA_STREAM));
		String[] lines = new String(Files.readAllBytes(csv.toPath()), "UTF-8").split("\n");
		// 26 lines: the header and 25 samples.
		assertEquals(26, lines.length);
		assertTrue(lines[0], lines[0].startsWith("Time [s],GPS latitude ["));
		String[] last = lines[25].split(",");
		assertEquals("24.0", last[0]);
		// Column 3 is the third sensor, after the time and two other sensors.
		assertEquals("24.7", last[3]);

		assertTrue(d.menu().findItem(R.id.action_export).isVisible());
		// a value written with a decimal comma stays one column
		Locale.setDefault(Locale.GERMANY);
		d.select(R.id.action_export);
		assertEquals(Intent.ACTION_SEND, chosen(d).getAction());
		lines = new String(Files.readAllBytes(csv.toPath()), "UTF-8").split("\n");
		// After the German-locale export, the last value is quoted as "24,7".
		assertTrue(lines[25], lines[25].endsWith(",\"24,7\""));
	}

	@Test
	public void activitiesAndHelpOpenTheirPdfInAViewerOrAskToInstallOne() throws Exception {
		AppDriver d = new AppDriver();
		d.toolbar(R.id.toolbar_activities);
		assertEquals("Science Lab activities", shadowOf(list(d)).getTitle());
		assertEquals("Temperature walk", list(d).getListView().getAdapter().getItem(0));
		d.choose(0);
		// With no PDF viewer installed, choosing an activity only shows the toast and starts
		// nothing.
		assertEquals(d.app.getString(R.string.please_install_an_app_to_view_pdf_file), d.toast());
		assertNull(shadowOf(d.app).getNextStartedActivity());

		// Registers a viewer activity that accepts ACTION_VIEW of application/pdf, so the package
		// manager query in PdfHandler finds one.
		ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.Viewer");
		shadowOf(d.app.getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
		pdf.addDataType("application/pdf");
		shadowOf(d.app.getPackageManager()).addIntentFilterForActivity(viewer, pdf);
		d.toolbar(R.id.toolbar_activities);
		d.choose(0);
		Intent view = chosen(d);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		File file = new File(view.getData().getPath());
		assertEquals("Temperature walk.pdf", file.getName());
		// The copied file starts with the PDF header, so the asset was copied from its start.
		assertTrue(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").startsWith("%PDF"));

		d.select(R.id.action_help);
		File help = new File(chosen(d).getData().getPath());
		assertEquals("help.pdf", help.getName());
		// the help tells of no mode that the app can't reach
		assertFalse(new String(Files.readAllBytes(help.toPath()), "ISO-8859-1").contains("own sensors"));
	}

	@Test
	public void unreadableFileShowsCannotOpenAndNothingIsSavedStatedOrExportedWithoutAnExperiment() throws Exception {
		AppDriver d = new AppDriver();
		// With no experiment loaded, statistics and export are hidden in the menu.
		assertFalse(d.menu().findItem(R.id.action_stat).isVisible());
		assertFalse(d.menu().findItem(R.id.action_export).isVisible());
		// Saving, statistics and export are all tried from the toolbar with no experiment; none
		// writes a file, opens a dialog or starts an activity.
		save(d, "Empty");
		d.toolbar(R.id.toolbar_statistics);
		d.toolbar(R.id.toolbar_export);
		assertFalse(new File(dcim, "Globilab/User/Empty.xml").exists());
		assertNull(d.fragment(StatTable.class));
		assertNull(shadowOf(d.app).getNextStartedActivity());

		File broken = new File(dcim, "Globilab/User/Broken.xml");
		broken.getParentFile().mkdirs();
		FileWriter out = new FileWriter(broken);
		// The text ends in the middle of an attribute, so the file cannot be parsed.
		out.write("<ExpDataRoot Rate=\"1.0\" numSamples=");
		out.close();
		d.toolbar(R.id.toolbar_open);
		switchList(d);
		d.choose(0);
		// The toast names the absolute path of the file that could not be opened.
		assertEquals(d.app.getString(R.string.cannot_open_file_) + broken.getAbsolutePath(), d.toast());

		// a fit stored before the samples is skipped; the samples open
		broken.delete();
		out = new FileWriter(new File(dcim, "Globilab/User/Fit first.xml"));
		// The first Sensor is a fit (isRegression 1) that comes before any samples. It is dropped,
		// which leaves one sensor whose second value is 21.
		out.write("<ExpDataRoot Rate=\"1\" numSamples=\"2\" numSensors=\"2\" view=\"Line\" activeSens=\"0\">"
				+ "<Times><T t=\"0\"/></Times><Sensor SensorID=\"12\" isRegression=\"1\" regA=\"0.5\" regB=\"20\"/>"
				+ "<Sensor SensorID=\"12\" isRegression=\"0\"><Samples><V v=\"20.5\"/><V v=\"21\"/></Samples></Sensor></ExpDataRoot>");
		out.close();
		d.toolbar(R.id.toolbar_open);
		d.choose(0);
		ExperimentData data = d.fragment(TableFragment.class).expData;
		assertEquals(1, data.nSens);
		assertEquals(21, data.getY(0, 1), 1e-6);
	}
}
