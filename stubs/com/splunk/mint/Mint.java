/*
 * Plain stand-in for the Splunk MINT crash-report service, which is not rebuilt here: starting a
 * session does nothing.
 */
package com.splunk.mint;

import android.content.Context;

public class Mint {
    public static void initAndStartSession(Context context, String apiKey) {
    }
}
