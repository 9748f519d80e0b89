/*
 * Stand-in for Google Play services' ConnectionResult, for running under Robolectric; not the
 * real library.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
