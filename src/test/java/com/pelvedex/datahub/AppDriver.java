/*
 * Builds GlobiLab under Robolectric and performs the steps a user would take: opening the menu,
 * tapping toolbar buttons, choosing list dialog entries and rotating. Each action is followed by
 * idle() so posted work and the app's own threads settle before the caller looks at the result.
 * The app field is replaced whenever the activity is recreated.
 */
package com.pelvedex.datahub;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.android.internal.view.menu.MenuBuilder;
import com.pelvedex.globilab.dialogs.MyListFrag;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Drives GlobiLab as Android would: starts it, lets time pass, opens its menu and presses its buttons. */
public class AppDriver {
	public final ActivityController<GlobiLab> controller;
	public GlobiLab app;

	/**
	 * Starts the app as on a device: Bluetooth on, storage mounted, the window drawn once (the
	 * graphs set their grid when they are first drawn).
	 */
	public AppDriver() {
		// Set before the activity is built, so it starts as on a device with Bluetooth on and
		// storage mounted.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		controller = Robolectric.buildActivity(GlobiLab.class).setup();
		app = controller.get();
		draw();
	}

	/** Builds the activity anew from its saved state, as Android does after a rotation. */
	public void recreate() {
		app = controller.recreate().get();
		draw();
	}

	/** Draws the window as the screen does; the graphs find their grids while drawing. */
	public void draw() {
		View w = app.getWindow().getDecorView();
		// Draws into a bitmap the size of the laid-out window.
		w.draw(new Canvas(Bitmap.createBitmap(w.getWidth(), w.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** Lets the app's threads and the main looper run for about ms milliseconds. */
	public void idle(long ms) {
		// The real sleep lets background threads run while the main looper's clock advances by the
		// same 50 ms. For example, ms = 120 gives three steps, 150 ms in all.
		for (long t = 0; t < ms; t += 50) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
		}
	}

	/** The options menu as Android builds it before showing it. */
	public Menu menu() {
		// Filled by the app's own create and prepare callbacks, so the visibility set in
		// onPrepareOptionsMenu is what the caller sees.
		Menu menu = new MenuBuilder(app);
		app.onCreateOptionsMenu(menu);
		app.onPrepareOptionsMenu(menu);
		return menu;
	}

	public void select(int itemId) {
		app.onOptionsItemSelected(menu().findItem(itemId));
		idle(100);
	}

	/** Chooses the entry with this title in the menu or its submenus. */
	public void select(String title) {
		Menu menu = menu();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Only submenu entries are searched; a top-level item is chosen by id through the
			// other select.
			if (item.hasSubMenu())
				for (int j = 0; j < item.getSubMenu().size(); j++)
					if (title.equals(item.getSubMenu().getItem(j).getTitle().toString())) {
						app.onOptionsItemSelected(item.getSubMenu().getItem(j));
						idle(100);
						return;
					}
		}
		throw new AssertionError("no menu entry " + title);
	}

	public void toolbar(int buttonId) {
		app.findViewById(buttonId).performClick();
		idle(100);
	}

	/** Chooses entry pos of the list dialog that is showing. */
	public void choose(int pos) {
		ListView list = ((AlertDialog) fragment(MyListFrag.class).getDialog()).getListView();
		// The view is built from the adapter only to pass to performItemClick, which calls the
		// list's item click listener.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		idle(100);
	}

	public <T extends Fragment> T fragment(Class<T> type) {
		for (Fragment f : app.getSupportFragmentManager().getFragments())
			if (type.isInstance(f)) return type.cast(f);
		// Returns null when no fragment of that type is attached.
		return null;
	}

	public String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
