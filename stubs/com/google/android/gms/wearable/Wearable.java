/*
 * Stand-in for Google Play services' Wearable entry point, with the paired-device stand-in behind
 * its NodeApi and MessageApi.
 */
package com.google.android.gms.wearable;

public class Wearable {
    public static final Object API = new Object();
    public static final NodeApi NodeApi = new NodeApi();
    public static final MessageApi MessageApi = new MessageApi();
}
