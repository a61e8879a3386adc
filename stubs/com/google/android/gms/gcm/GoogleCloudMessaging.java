/*
 * Stand-in for Google Cloud Messaging, which can't be had here. register() hands the app a new
 * registration id and remembers which app holds it, or fails as GCM does with no network; push()
 * carries a server's message to that app as the com.google.android.c2dm.intent.RECEIVE broadcast,
 * as GCM does between server and phone.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final Map<String, Context> sRegistrations = new ConcurrentHashMap<String, Context>();
    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        NetworkInfo network = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        String registrationId = "APA91" + UUID.randomUUID().toString().replace("-", "");
        sRegistrations.put(registrationId, mContext);
        return registrationId;
    }

    public String getMessageType(Intent intent) {
        // No action is checked here, unlike GCM, which gives null for an intent that is not the
        // RECEIVE broadcast.
        String messageType = intent.getStringExtra("message_type");
        return messageType == null ? MESSAGE_TYPE_MESSAGE : messageType;
    }

    /** Delivers the extras to the app holding registrationId; false when no app holds it. */
    public static boolean push(String registrationId, Map<String, String> extras) {
        final Context context = sRegistrations.get(registrationId);
        if (context == null) {
            return false;
        }
        final Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        for (Map.Entry<String, String> extra : extras.entrySet()) {
            intent.putExtra(extra.getKey(), extra.getValue());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                context.sendBroadcast(intent, context.getPackageName() + ".permission.C2D_MESSAGE");
            }
        });
        return true;
    }
}
