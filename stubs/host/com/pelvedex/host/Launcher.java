package com.pelvedex.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;

import com.pelvedex.datahub.AppDriver;
import com.pelvedex.datahub.GlobiLab;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start of the app under Robolectric, its host here: starts MyApplication and GlobiLab on a
 * large landscape screen with the stand-in loggers paired, lets the main looper run so the meters
 * are set, prints what the screen shows and writes the window to target/globilab.png.
 * Run by the README's start command; a plain `mvn test` does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void start() throws Exception {
		BluetoothHost.pairLoggers(RuntimeEnvironment.getApplication());
		MediaStandIn.install();
		AppDriver d = new AppDriver();
		d.idle(3000);
		GlobiLab app = d.app;
		System.out.println("Title: " + app.getActionBar().getTitle());
		for (Fragment f : app.getSupportFragmentManager().getFragments())
			if (f.isVisible()) System.out.println("Shown: " + f.getClass().getSimpleName());
		Menu menu = d.menu();
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).isVisible()) {
				System.out.println("Menu: " + menu.getItem(i).getTitle());
				if (menu.getItem(i).hasSubMenu())
					for (int j = 0; j < menu.getItem(i).getSubMenu().size(); j++)
						System.out.println("  " + menu.getItem(i).getSubMenu().getItem(j).getTitle());
			}
		View window = app.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		FileOutputStream out = new FileOutputStream("target/globilab.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen: target/globilab.png");
	}
}
