/*
 * Stand-in for Google Play services' BitmapDescriptorFactory, for running under Robolectric; not
 * the real library.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

	// Copies the pixels, so the caller may draw on its bitmap again.
	public static BitmapDescriptor fromBitmap(Bitmap image) {
		// Makes no initialization check, whereas the library's fromBitmap throws if maps are not
		// initialized.
		return new BitmapDescriptor(image.copy(image.getConfig(), false));
	}
}
