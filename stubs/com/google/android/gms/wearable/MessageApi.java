/*
 * Stand-in for Google Play services' MessageApi: the paired-device stand-in keeps each message sent
 * to it, in order, so a run can read them; one sent to an unknown node or before connecting fails.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageApi {
    public final List<MessageEvent> mReceived = new CopyOnWriteArrayList<MessageEvent>();

    public static class SendMessageResult {
        private final Status mStatus;

        SendMessageResult(Status status) {
            mStatus = status;
        }

        public Status getStatus() {
            return mStatus;
        }
    }

    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        if (!client.isConnected() || !NodeApi.DEVICE.getId().equals(nodeId)) {
            return new PendingResult<SendMessageResult>(new SendMessageResult(new Status(4000, "Target node not connected")));
        }
        mReceived.add(new MessageEvent(path, data));
        return new PendingResult<SendMessageResult>(new SendMessageResult(new Status(0, "OK")));
    }
}
