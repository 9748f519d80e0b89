/*
 * Starts the app on a large landscape screen and on a small screen and checks the layout each one
 * gets. The large one has the toolbar fragment, a view menu that shows exactly one view at a time,
 * and a setup dialog. The small one has no toolbar fragment and puts the toolbar buttons in a
 * drawer.
 */
package com.pelvedex.datahub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.pelvedex.globilab.dialogs.DiscSetup;
import com.pelvedex.globilab.dialogs.MyListFrag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	@Config(qualifiers = "large-land")
	public void startsWithToolbarAndViewsAndEachViewItemShowsItsView() {
		AppDriver d = new AppDriver();
		assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
		assertNotNull(d.fragment(ToolbarFragment.class));
		assertNotNull(d.app.findViewById(R.id.toolbar_run));
		assertEquals("Science Lab", d.app.getActionBar().getTitle().toString());
		// Gives the web page time to load, so the meters call is the last URL it loaded.
		d.idle(2500);
		String url = shadowOf((WebView) d.app.findViewById(R.id.webPage)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("javascript:setAllMeters("));

		// items and views pair by index, so after selecting item i only view i is visible.
		int[] items = {R.id.Line, R.id.Bar, R.id.Table, R.id.Meters, R.id.Map};
		Class<?>[] views = {LineGraphFragment.class, BarGraphFragment.class, TableFragment.class,
				MetersFragment.class, MyMapFragment.class};
		for (int i = 0; i < items.length; i++) {
			d.select(items[i]);
			for (int j = 0; j < views.length; j++) {
				Fragment view = d.fragment(views[j].asSubclass(Fragment.class));
				// The view's class name is the failure message, and isVisible must equal i == j.
				assertEquals(views[j].getSimpleName(), i == j, view.isVisible());
			}
		}
		assertTrue(d.menu().findItem(R.id.action_set_map).isVisible());

		// with no logger, the setup's first 13 rows are the default logger's, two of them active
		d.toolbar(R.id.toolbar_setup);
		ListView rows = (ListView) d.fragment(DiscSetup.class).getDialog().findViewById(R.id.setup_sensor_list);
		int checked = 0;
		// Only the first 13 rows are counted.
		for (int pos = 0; pos < 13; pos++)
			if (((CheckBox) rows.getAdapter().getView(pos, null, rows).findViewById(R.id.sensor_switch)).isChecked())
				checked++;
		assertEquals(2, checked);
	}

	@Test
	@Config(qualifiers = "small")
	public void smallScreenStartsWithTheDrawerAndItsToolbarButtons() {
		AppDriver d = new AppDriver();
		assertNull(d.fragment(ToolbarFragment.class));
		assertTrue(d.app.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
		View drawer = d.app.findViewById(R.id.left_drawer);
		assertNotNull(drawer.findViewById(R.id.toolbar_run));
		// The action bar's home-as-up option is set on the small screen.
		assertTrue((d.app.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		// The button is clicked on its view directly, without opening the drawer.
		drawer.findViewById(R.id.toolbar_activities).performClick();
		d.idle(100);
		assertNotNull(d.fragment(MyListFrag.class));
	}
}
