/*
 * Stand-in for Google Play services' Status: a status code, 0 for success, and its message.
 */
package com.google.android.gms.common.api;

public class Status {
    private final int mStatusCode;
    private final String mStatusMessage;

    public Status(int statusCode, String statusMessage) {
        mStatusCode = statusCode;
        mStatusMessage = statusMessage;
    }

    public boolean isSuccess() {
        // Unlike Play services, negative codes fail.
        return mStatusCode == 0;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getStatusMessage() {
        return mStatusMessage;
    }
}
