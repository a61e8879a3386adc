/*
 * Plain stand-in for Google Play services' ConnectionResult, which is not rebuilt here.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
