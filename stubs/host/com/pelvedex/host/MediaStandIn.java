package com.pelvedex.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

import org.robolectric.Robolectric;

/**
 * Stands in for the phone's media store (authority "media"), which Android asks to scan a file
 * that an app targeting an old SDK hands to the camera. It answers the scan with the file's own
 * address; everything else is left unanswered.
 */
public class MediaStandIn extends ContentProvider {
	public static void install() {
		Robolectric.setupContentProvider(MediaStandIn.class, "media");
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
		return out;
	}

	public boolean onCreate() { return true; }
	/**
	 * Queries and writes get a fixed null or 0 here, whereas the phone's media store serves them.
	 */
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
	public String getType(Uri uri) { return null; }
	public Uri insert(Uri uri, ContentValues values) { return null; }
	public int delete(Uri uri, String selection, String[] args) { return 0; }
	public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
