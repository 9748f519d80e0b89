/*
 * Robolectric tests that drive the app through AppDriver on a large landscape screen. Each test
 * loads either the gallery experiment or an experiment XML it writes itself, then sends synthetic
 * gestures (taps, long presses, drags, pinches) to the line and bar graphs and checks markers,
 * fits, curve setup, table and map. Every gesture goes through touch and ends with settle, which
 * drains the main looper so dialogs, redraws and result handling finish before the assertions run.
 * The fields d and line are set only by start, so each test must call start, directly or through
 * openGallery, before any helper. Dialogs are fetched as the latest one shown, so each check must
 * follow the action that opened its dialog.
 */
package com.pelvedex.datahub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.androidplot.ui.widget.Widget;
import com.androidplot.xy.XYPlot;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelvedex.globilab.dialogs.CurveSetup;
import com.pelvedex.globilab.dialogs.MyListFrag;
import com.pelvedex.globilab.widgets.ColorPickerDialog;
import com.pelvedex.globilab.widgets.MarkerWidget;
import com.pelvedex.host.MediaStandIn;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large-land")
public class GraphToolsTest {
	/**
	 * The driver for the activity under test; start replaces it, so no state carries between
	 * tests.
	 */
	private AppDriver d;
	/**
	 * Captured once in start; after d.recreate a new fragment exists, which is why some tests look
	 * the fragment up again instead of using this field.
	 */
	private LineGraphFragment line;

	@Test
	public void lineGraphLongPressMarksCurvesAnnotatesAndDeletes() {
		openGallery();
		// px turns sample 12 of curve 2 into a screen point on the drawn curve.
		PointF onCurve = px(line.plot, 12, line.expData.getNormY(2, 12));
		// The gallery experiment already holds two markers, so the marker made by this press is
		// the third entry, index 2.
		longPress(line.getView(), onCurve);
		MarkerWidget x = line.markers.get(2);
		assertEquals(MarkerWidget.TYPE_X_MARKER, x.type);
		assertEquals(2, x.curveIndex);
		assertEquals("t=12.0sec Val: 23.9", x.getText());

		// Pressing at the curve point shifted back by the marker's offset lands on its label,
		// which opens a prompt instead of adding another marker.
		longPress(line.getView(), new PointF(onCurve.x - x.getOffset().x, onCurve.y - x.getOffset().y));
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete Marker?", shadowOf(dlg).getTitle());
		// Here the negative button removes the marker, as the count falls from three back to two.
		click(dlg, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, line.markers.size());

		// A spot with no curve under it, so a long press there makes an annotation rather than an
		// X marker.
		PointF empty = new PointF(450, 330);
		longPress(line.getView(), empty);
		MarkerWidget note = line.markers.get(2);
		assertEquals(MarkerWidget.TYPE_ANNOTATION, note.type);
		// A second press on the same spot hits the annotation and opens its dialog with photo
		// choices and a text field.
		longPress(line.getView(), empty);
		dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Take photo", shadowOf(dlg).getItems()[0]);
		assertEquals("Choose from gallery", shadowOf(dlg).getItems()[1]);
		((EditText) shadowOf(dlg).getView()).setText("Into the sun");
		click(dlg, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Into the sun", note.getText());

		longPress(line.getView(), empty);
		// Item 1 is "Choose from gallery"; returnPhoto then answers the pick request the app
		// started.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		returnPhoto();
		assertEquals(100, note.getImage().getWidth());

		// The negative button of the annotation dialog deletes the annotation, leaving the two
		// original markers.
		longPress(line.getView(), empty);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, line.markers.size());

		// The first press creates an annotation and the second opens its dialog, so the photo is
		// asked for a fresh marker.
		longPress(line.getView(), empty);
		longPress(line.getView(), empty);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		photoAfterRotation();
		// The fragment is looked up again because the rebuilt screen has a new one; the photo
		// result must not reach a marker there.
		assertEquals(0, d.fragment(LineGraphFragment.class).markers.size());
	}

	@Test
	public void lineGraphTapPicksTheAxisCurveDragScrollsPinchZooms() {
		openGallery();
		View v = line.getView();
		// A tap on curve 0 makes it the curve the range axis belongs to, so the axis label
		// switches to its name and unit.
		tap(v, px(line.plot, 6, line.expData.getNormY(0, 6)));
		assertEquals("GPS latitude\n[\u00b0]", line.plot.getRangeLabel());

		pinch(v);
		double min = line.plot.getCalculatedMinX().doubleValue();
		// The pinch spreads the fingers from 200 to 300 px, a factor of 1.5, so the full 24 s
		// range shrinks to 24 / 1.5 = 16 s.
		assertEquals(16, line.plot.getCalculatedMaxX().doubleValue() - min, 0.01);
		drag(v);
		// The finger moves 100 px left, so the window moves later in time by 100 px times 16 s
		// over the view width.
		assertEquals(min + 100 * 16.0 / v.getWidth(), line.plot.getCalculatedMinX().doubleValue(), 0.01);

		// the time under the fingers stays where it was
		double under = 300.0 / line.plot.getWidth();
		min = line.plot.getCalculatedMinX().doubleValue();
		double t = min + under * (line.plot.getCalculatedMaxX().doubleValue() - min);
		pinch(v);
		min = line.plot.getCalculatedMinX().doubleValue();
		assertEquals(t, min + under * (line.plot.getCalculatedMaxX().doubleValue() - min), 0.001);
	}

	@Test
	public void curveFitNeedsTwoMarkersOnACurveAndDeletingItsMarkerRemovesIt() {
		openGallery();
		// With only the gallery's markers the fit tool refuses with a toast and keeps the fit menu
		// items hidden.
		d.toolbar(R.id.toolbar_curevfit);
		assertEquals(d.app.getString(R.string.in_order_to_fit_a_curve_set_exactly_two_markers_on_a_graph), d.toast());
		assertFalse(d.menu().findItem(R.id.action_linear_fit).isVisible());

		// One more X marker on curve 2 is enough to make both fit items visible.
		longPress(line.getView(), px(line.plot, 6, line.expData.getNormY(2, 6)));
		assertTrue(d.menu().findItem(R.id.action_linear_fit).isVisible());
		assertTrue(d.menu().findItem(R.id.action_quad_fit).isVisible());
		d.toolbar(R.id.toolbar_curevfit);
		assertEquals("Linear", item(0));
		assertEquals("Quadratic", item(1));
		d.choose(0);
		// Three sensor curves plus the fitted one.
		assertEquals(4, line.plot.getSeriesSet().size());
		// The fit's equation is shown by a fourth marker of the curve-fit text type.
		MarkerWidget fit = line.markers.get(3);
		assertEquals(MarkerWidget.TYPE_CURVEFIT_TEXT, fit.type);
		// Only the equation's shape is checked, since the gallery's sample values decide its
		// numbers.
		assertTrue(fit.getText(), fit.getText().matches("val=[0-9.]+ t [+-] [0-9.]+"));

		PointF tip = px(line.plot, fit.xVal, fit.yVal);
		longPress(line.getView(), new PointF(tip.x - fit.getOffset().x, tip.y - fit.getOffset().y));
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete Fitted curve?", shadowOf(dlg).getTitle());
		// Deleting the fit label removes the fitted series and the label together, leaving three
		// series and three markers.
		click(dlg, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(3, line.plot.getSeriesSet().size());
		assertEquals(3, line.markers.size());
	}

	@Test
	public void aFitColoursTheMapAtTheGpsSamples() {
		openGallery();
		longPress(line.getView(), px(line.plot, 6, line.expData.getNormY(2, 6)));
		d.select(R.id.action_linear_fit);
		d.select(R.id.Map);
		d.select(R.id.action_set_map);
		// The fit becomes its own entry in the map's sensor list, after the gallery's three
		// sensors.
		assertEquals("Ambient temperature <fit>", item(3));
		d.choose(3);
		// One map marker for each of the gallery's 25 samples.
		assertEquals(25, d.fragment(MyMapFragment.class).getMap().getMarkers().size());
	}

	@Test
	public void legendTapOpensCurveSetupToHideDotAndColourCurves() {
		openGallery();
		// A tap on the legend opens CurveSetup with one row per curve.
		tap(line.getView(), centre(line.plot.getLegendWidget()));
		ListView rows = (ListView) d.fragment(CurveSetup.class).getDialog().findViewById(R.id.curve_setup_list);
		assertEquals(3, rows.getCount());
		assertEquals("Ambient temperature", ((TextView) rows.getChildAt(2).findViewById(R.id.curve_sensor_name)).getText());

		rows.getChildAt(0).findViewById(R.id.curve_show_hide).performClick();
		// Hiding a curve makes its line paint colour 0, a fully transparent colour, rather than
		// removing the series.
		assertEquals(0, line.formatterList.get(0).getLinePaint().getColor());
		rows.getChildAt(1).findViewById(R.id.curve_dots).performClick();
		// Switching a curve to dots turns its line toggle off, hides the line and draws the
		// vertices in red.
		assertFalse(((ToggleButton) rows.getChildAt(1).findViewById(R.id.curve_line)).isChecked());
		assertEquals(0, line.formatterList.get(1).getLinePaint().getColor());
		assertEquals(Color.RED, line.formatterList.get(1).getVertexPaint().getColor());

		rows.getChildAt(2).findViewById(R.id.curve_color_button).performClick();
		// The colour button opens a ColorPickerDialog; the chosen colour goes both to the curve
		// and to the button text.
		pickColour(Color.MAGENTA);
		assertEquals(Color.MAGENTA, line.formatterList.get(2).getLinePaint().getColor());
		assertEquals(Color.MAGENTA, ((Button) rows.getChildAt(2).findViewById(R.id.curve_color_button)).getCurrentTextColor());
	}

	@Test
	public void curveSetupGivesTheTenthCurveTheFirstCurvesColour() throws IOException {
		start();
		// Ten sensors with three zero samples each are enough to get ten curve rows.
		openMine(new int[] {26, 25, 27, 28, 20, 32, 2, 12, 13, 29}, new float[10][3], "");
		tap(line.getView(), centre(line.plot.getLegendWidget()));
		ListView rows = (ListView) d.fragment(CurveSetup.class).getDialog().findViewById(R.id.curve_setup_list);
		// The row is built through the adapter because getChildAt only returns rows that have been
		// laid out.
		View tenth = rows.getAdapter().getView(9, null, rows);
		assertEquals(Color.BLUE, ((Button) tenth.findViewById(R.id.curve_color_button)).getCurrentTextColor());
	}

	@Test
	public void barLegendSwitchesSensorOrColoursTheBarsAndAnAnnotationTakesAPicture() throws IOException {
		openGallery();
		d.select(R.id.Bar);
		d.draw();
		BarGraphFragment bar = d.fragment(BarGraphFragment.class);
		tap(bar.getView(), centre(bar.plot.getLegendWidget()));
		// The "Change color" entry sits on the row of the sensor the bars show; choosing another
		// row switches the sensor.
		assertEquals("Ambient temperature - Change color", item(2));
		d.choose(0);
		assertEquals("GPS latitude\n[\u00b0]", bar.plot.getRangeLabel());
		tap(bar.getView(), centre(bar.plot.getLegendWidget()));
		assertEquals("GPS latitude - Change color", item(0));
		// Now item 0 belongs to the shown sensor, so it opens the colour picker instead of
		// switching.
		d.choose(0);
		pickColour(Color.MAGENTA);
		assertEquals(Color.MAGENTA, bar.formatter.getFillPaint().getColor());

		PointF p = new PointF(300, 300);
		longPress(bar.getView(), p);
		MarkerWidget note = bar.markers.get(0);
		assertEquals(MarkerWidget.TYPE_ANNOTATION, note.type);
		longPress(bar.getView(), p);
		MediaStandIn.install();
		// Item 0 is "Take photo", which starts an image-capture request.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult take = shadowOf(d.app).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.intent.getAction());
		// The app reads the captured picture from temp.jpg in external storage, so the JPEG must
		// be there before the result arrives with an empty intent.
		FileOutputStream photo = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "temp.jpg"));
		Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
		photo.close();
		shadowOf(d.app).receiveResult(take.intent, Activity.RESULT_OK, new Intent());
		// The 300 px wide photo is shown on the annotation at a width of 100 px.
		assertEquals(100, note.getImage().getWidth());

		longPress(bar.getView(), p);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		photoAfterRotation();
		d.select(R.id.Bar);
		// After the rebuild the bar fragment is a new object, so it is fetched again before
		// checking that no marker took the photo.
		bar = d.fragment(BarGraphFragment.class);
		assertTrue(bar.isVisible());
		assertEquals(0, bar.markers.size());
	}

	@Test
	public void tableShowsARowASampleUnderNamesAndUnitsUpTo1000() throws IOException {
		openGallery();
		d.select(R.id.Table);
		View table = d.fragment(TableFragment.class).getView();
		assertEquals("GPS latitude\n[\u00b0]", text(table, R.id.table_s1));
		assertEquals("Ambient temperature\n[\u00b0C]", text(table, R.id.table_s3));
		// The gallery has three sensors, so the fourth column header stays empty.
		assertEquals("", text(table, R.id.table_s4));
		ListView rows = (ListView) table.findViewById(R.id.table_list);
		assertEquals(25, rows.getCount());
		View last = rows.getAdapter().getView(24, null, rows);
		assertEquals("24", text(last, R.id.table_index));
		assertEquals("24", text(last, R.id.table_time));
		// Latitude and longitude are shown in degrees, minutes and seconds with a hemisphere
		// letter.
		assertEquals("32\u00b04'48.9''N", text(last, R.id.table_s1));
		assertEquals("34\u00b046'49.0''E", text(last, R.id.table_s2));
		assertEquals("24.7", text(last, R.id.table_s3));

		// One sensor with 1001 samples; the table lists at most 1000 rows.
		openMine(new int[] {12}, new float[1][1001], "");
		// The ListView from the earlier lookup is reused, since the table fragment keeps its view
		// when another experiment is opened.
		assertEquals(1000, rows.getCount());
		// Only one sensor exists, so the second column header is empty.
		assertEquals("", text(table, R.id.table_s2));
	}

	@Test
	public void mapShowsAMarkerASampleFitsTheCameraAndRedrawsForAnotherSensor() {
		openGallery();
		d.select(R.id.Map);
		MyMapFragment map = d.fragment(MyMapFragment.class);
		GoogleMap g = map.getMap();
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, g.getMapType());
		assertEquals(25, g.getMarkers().size());
		MarkerOptions first = g.getMarkers().get(0);
		assertEquals(32.08, first.getPosition().latitude, 1e-5);
		assertEquals(34.78, first.getPosition().longitude, 1e-5);
		// The marker title is the shown sensor's value at that sample with its unit.
		assertEquals("22.4 \u00b0C", first.getTitle());
		// The camera is fitted to the bounding box of all sample positions.
		LatLngBounds fit = g.getCameraBounds();
		assertEquals(32.08, fit.southwest.latitude, 1e-5);
		assertEquals(34.779999, fit.southwest.longitude, 1e-5);
		assertEquals(32.080258, fit.northeast.latitude, 1e-5);
		assertEquals(34.780287, fit.northeast.longitude, 1e-5);
		ImageView colorMap = (ImageView) map.getView().findViewById(R.id.colorMap);
		// Kept so that the later check can prove the colour scale was replaced by a new bitmap,
		// not redrawn in place.
		Bitmap bar = ((BitmapDrawable) colorMap.getDrawable()).getBitmap();

		d.select(R.id.action_set_map);
		// Entry 0 is the latitude, so marker titles switch to its degree format.
		d.choose(0);
		assertEquals(25, g.getMarkers().size());
		assertEquals("32\u00b04'48.0''N \u00b0", g.getMarkers().get(0).getTitle());
		assertTrue(bar != ((BitmapDrawable) colorMap.getDrawable()).getBitmap());
		// Tapping the colour scale opens the same sensor list as the menu action.
		colorMap.performClick();
		settle();
		d.choose(1);
		assertEquals("34\u00b046'48.0''E \u00b0", g.getMarkers().get(0).getTitle());
	}

	@Test
	public void revertShowsAllDataAgainBackAsksBeforeClosingAndACaughtCrashToastsOnce() throws InterruptedException {
		openGallery();
		pinch(line.getView());
		d.select(R.id.Bar);
		d.draw();
		BarGraphFragment bar = d.fragment(BarGraphFragment.class);
		drag(bar.getView());
		d.select(R.id.Table);
		ListView rows = (ListView) d.fragment(TableFragment.class).getView().findViewById(R.id.table_list);
		rows.smoothScrollToPosition(24);

		d.select(R.id.revert);
		// Revert scrolls the table back to its first row.
		assertEquals(0, shadowOf(rows).getSmoothScrolledPosition());
		d.select(R.id.Bar);
		d.draw();
		// Bars are centred on sample indices 0 to 24, so the full range reaches half a bar past
		// each end: -0.5 to 24.5.
		assertEquals(-0.5, bar.plot.getCalculatedMinX().doubleValue(), 1e-6);
		assertEquals(24.5, bar.plot.getCalculatedMaxX().doubleValue(), 1e-6);
		d.select(R.id.Line);
		d.draw();
		// The line graph's full range is the sample times 0 to 24 s.
		assertEquals(0, line.plot.getCalculatedMinX().doubleValue(), 1e-6);
		assertEquals(24, line.plot.getCalculatedMaxX().doubleValue(), 1e-6);

		d.app.onBackPressed();
		AlertDialog close = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Closing Science Lab", shadowOf(close).getTitle());
		assertEquals("Are you sure you want to close Science Lab?", shadowOf(close).getMessage());
		assertEquals("Yes", close.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		// The negative button keeps the app open; only the positive "Yes" closes it.
		click(close, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(close.isShowing());
		assertFalse(d.app.isFinishing());

		// keeps the crash report off the network
		ACRA.getErrorReporter().removeAllReportSenders();
		// Toasts counted before the crash, so exactly one more must follow.
		int toasts = ShadowToast.shownToastCount();
		Thread worker = new Thread(new Runnable() {
			public void run() {
				// The crash is reported from a worker thread, so the toast has to reach the main
				// thread through its looper.
				GlobiLab.catchReport(new IllegalStateException("test crash"));
			}
		});
		worker.start();
		worker.join();
		// Polls for up to 50 steps of 100 ms, 5 s in all, until a toast shows.
		for (int i = 0; i < 50 && ShadowToast.shownToastCount() == toasts; i++)
			d.idle(100);
		// The extra half second gives a second toast time to appear, so the next assert proves
		// there is only one.
		d.idle(500);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(d.app.getString(R.string.crash_toast_text_ward), d.toast());
		assertFalse(d.app.isFinishing());
	}

	@Test
	public void fitsAParabolaAndALineBetweenTheMarkedSamples() throws IOException {
		start();
		// The parabola 0.5 t² - 3 t + 20 sampled at t = 0 to 9.
		float[] v = new float[10];
		for (int t = 0; t < v.length; t++)
			v[t] = 0.5f * t * t - 3 * t + 20;
		// The two markers at t=6 and t=2 bound the samples the fits use.
		openMine(new int[] {12}, new float[][] {v}, xMarker(6) + xMarker(2));
		d.toolbar(R.id.toolbar_curevfit);
		d.choose(1);
		MarkerWidget quad = line.markers.get(2);
		assertEquals("val=0.5 t\u00b2 - 3.0 t + 20.0", quad.getText());
		d.select(R.id.action_linear_fit);
		// A least-squares line through samples t=2..6 (16, 15.5, 16, 17.5, 20) has mean 17 at mean
		// t 4 and slope 10 / 10 = 1.0, so the intercept is 17 - 4 = 13.0.
		assertEquals("val=1.0 t + 13.0", line.markers.get(3).getText());

		PointF tip = px(line.plot, quad.xVal, quad.yVal);
		longPress(line.getView(), new PointF(tip.x - quad.getOffset().x, tip.y - quad.getOffset().y));
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		// Removing the quadratic fit leaves the sensor curve and the linear fit, which is stored
		// as a regression at index 1.
		assertEquals(2, line.plot.getSeriesSet().size());
		assertTrue(line.expData.getSensData(1).isLinReg());

		// samples even about t=4 give a flat line
		for (int t = 0; t < v.length; t++)
			v[t] = 0.5f * t * t - 4 * t + 20;
		openMine(new int[] {12}, new float[][] {v}, xMarker(6) + xMarker(2));
		d.select(R.id.action_linear_fit);
		// Samples 14, 12.5, 12, 12.5, 14 are symmetric about t=4, so the slope is 0 and the line
		// sits at their mean, 13.
		assertEquals("val=0.0 t + 13.0", line.markers.get(2).getText());
	}

	@Test
	public void mapSkipsSamplesWithoutAGpsFix() throws IOException {
		start();
		// The middle sample has both coordinates 0, so only the other two get map markers.
		openMine(new int[] {8, 9, 12}, new float[][] {{32.1f, 0, 32.2f}, {34.7f, 0, 34.9f}, {20, 21, 22}}, "");
		d.select(R.id.Map);
		GoogleMap g = d.fragment(MyMapFragment.class).getMap();
		assertEquals(2, g.getMarkers().size());
		// The camera box starts at the first real fix, so the zero sample does not stretch it.
		assertEquals(32.1, g.getCameraBounds().southwest.latitude, 1e-5);
		assertEquals(34.7, g.getCameraBounds().southwest.longitude, 1e-5);
	}

	/** The gallery the app started hands back a picture. */
	private void returnPhoto() {
		ShadowActivity.IntentForResult pick = shadowOf(d.app).getNextStartedActivityForResult();
		// The gallery choice must have started a pick request.
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		Uri photo = Uri.parse("content://media/external/images/media/7");
		// The content resolver serves 100 zero bytes for the returned photo URI.
		shadowOf(d.app.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[100]));
		shadowOf(d.app).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
	}

	/**
	 * The picture the app asked for comes back to a screen rebuilt meanwhile, as after a rotation
	 * while the camera or the gallery showed: the rebuilt screen holds no marker for it.
	 */
	private void photoAfterRotation() {
		ShadowActivity.IntentForResult asked = shadowOf(d.app).getNextStartedActivityForResult();
		// The activity is rebuilt after the request was started, so the result reaches a different
		// screen from the one that asked.
		d.recreate();
		Uri photo = Uri.parse("content://media/external/images/media/8");
		shadowOf(d.app.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[100]));
		// Results are delivered while the activity is paused and before it resumes, matching the
		// platform's order.
		d.controller.pause();
		d.app.onActivityResult(asked.requestCode, Activity.RESULT_OK, new Intent().setData(photo));
		d.controller.resume();
	}

	private void start() {
		d = new AppDriver();
		line = d.fragment(LineGraphFragment.class);
	}

	/** Loads the gallery experiment as the user does: open button, then its entry in the list. */
	private void openGallery() {
		start();
		d.toolbar(R.id.toolbar_open);
		d.choose(0);
		d.draw();
	}

	/** Saves an experiment (1 s rate) in My experiments as Mine and opens it from there. */
	private void openMine(int[] sensorIds, float[][] values, String lineMarkers) throws IOException {
		// numSamples is taken from the first sensor's row, and the last sensor is made the active
		// one.
		StringBuilder xml = new StringBuilder("<ExpDataRoot Rate=\"1\" numSamples=\"" + values[0].length + "\" numSensors=\""
				+ sensorIds.length + "\" view=\"Line\" activeSens=\"" + (sensorIds.length - 1) + "\"><Times><T t=\"0\"/></Times>");
		for (int s = 0; s < sensorIds.length; s++) {
			xml.append("<Sensor SensorID=\"" + sensorIds[s] + "\" isRegression=\"0\"><Samples>");
			for (float v : values[s])
				xml.append("<V v=\"" + v + "\"/>");
			xml.append("</Samples></Sensor>");
		}
		xml.append("<LineMarkers>" + lineMarkers + "</LineMarkers><BarMarkers/></ExpDataRoot>");
		// My experiments is read from DCIM/Globilab/User, so Mine.xml is written there before the
		// open list is shown.
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Globilab/User");
		dir.mkdirs();
		FileWriter out = new FileWriter(new File(dir, "Mine.xml"));
		out.write(xml.toString());
		out.close();
		d.toolbar(R.id.toolbar_open);
		// the list shows the gallery until switched
		if (!"Mine".equals(item(0)))
			click((AlertDialog) d.fragment(MyListFrag.class).getDialog(), AlertDialog.BUTTON_POSITIVE);
		// Mine is the only file in that folder, so it is entry 0 once the list shows My
		// experiments.
		d.choose(0);
		d.draw();
	}

	private String item(int i) {
		// Reads the shown item of the open dialog of MyListFrag; fails if no such dialog is
		// showing.
		return ((AlertDialog) d.fragment(MyListFrag.class).getDialog()).getListView().getAdapter().getItem(i).toString();
	}

	private String xMarker(int t) {
		// A LineMarker of markerType 3 on sensor 0 at time t with a fixed label offset.
		return "<LineMarker markerType=\"3\" iSens=\"0\" xOffset=\"-120\" yOffset=\"-90\" X=\"" + t + "\" Y=\"0\" Text=\"\"/>";
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static PointF centre(Widget w) {
		RectF r = w.getWidgetDimensions().canvasRect;
		return new PointF(r.centerX(), r.centerY());
	}

	/** Taps the swatch of this colour in the colour picker that is showing. */
	private void pickColour(int colour) {
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker instanceof ColorPickerDialog);
		swatch(picker.getWindow().getDecorView(), colour).performClick();
		settle();
	}

	/**
	 * Depth-first search for a TextView whose background is a ColorDrawable of this colour;
	 * returns null when the tree holds none.
	 */
	private static View swatch(View v, int colour) {
		if (v instanceof TextView && v.getBackground() instanceof ColorDrawable && ((ColorDrawable) v.getBackground()).getColor() == colour)
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = swatch(((ViewGroup) v).getChildAt(i), colour);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Where the plot shows time t and normalized value y. */
	private PointF px(XYPlot plot, double t, double y) {
		RectF g = plot.getGraphWidget().getGridRect();
		double x0 = plot.getCalculatedMinX().doubleValue();
		double x1 = plot.getCalculatedMaxX().doubleValue();
		// Maps time linearly across the grid and the normalised value up from its bottom edge; for
		// example grid left 100, width 600 and range 0 to 24 put t=12 at x=400.
		return new PointF((float) (g.left + (t - x0) / (x1 - x0) * g.width()), (float) (g.bottom - y * g.height()));
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		settle();
	}

	/** Two fingers spread from 200 to 300 px apart around x=300. */
	private void pinch(View v) {
		touch(v, MotionEvent.ACTION_DOWN, 300, 200);
		// The pointer index shifted into the action marks the second finger as the one going down.
		touch(v, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 200, 400);
		touch(v, MotionEvent.ACTION_MOVE, 300, 150, 450);
		// The second finger is lifted first, then the first finger alone.
		touch(v, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 150, 450);
		touch(v, MotionEvent.ACTION_UP, 300, 150);
		settle();
		d.draw();
	}

	/** One finger moves 100 px to the left. */
	private void drag(View v) {
		// A drag along y=300 from x=400 to x=300, in two moves.
		touch(v, MotionEvent.ACTION_DOWN, 300, 400);
		touch(v, MotionEvent.ACTION_MOVE, 300, 370);
		touch(v, MotionEvent.ACTION_MOVE, 300, 300);
		touch(v, MotionEvent.ACTION_UP, 300, 300);
		settle();
		d.draw();
	}

	private void settle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** One event with a finger at each x, all at height y. */
	private void touch(View v, int action, float y, float... xs) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = y;
		}
		long t = SystemClock.uptimeMillis();
		// Down time and event time are equal; precision 1, no meta state, buttons or flags.
		MotionEvent e = MotionEvent.obtain(t, t, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		v.dispatchTouchEvent(e);
		// The event is returned to the pool once the view has handled it.
		e.recycle();
	}

	private void longPress(View v, PointF p) {
		touch(v, MotionEvent.ACTION_DOWN, p.y, p.x);
		// Moves the looper clock past the long-press timeout while the finger is down, so the
		// pending long-press callback fires.
		shadowOf(Looper.getMainLooper()).idleFor(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
		touch(v, MotionEvent.ACTION_UP, p.y, p.x);
		settle();
	}

	private void tap(View v, PointF p) {
		touch(v, MotionEvent.ACTION_DOWN, p.y, p.x);
		// No clock advance between down and up, so this counts as a tap, not a long press.
		touch(v, MotionEvent.ACTION_UP, p.y, p.x);
		settle();
	}
}
