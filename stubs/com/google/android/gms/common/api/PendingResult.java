/*
 * Stand-in for Google Play services' PendingResult: the paired-device stand-in answers at once, so
 * await() hands back the result it holds.
 */
package com.google.android.gms.common.api;

public class PendingResult<R> {
    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public R await() {
        return mResult;
    }
}
