/*
 * Stand-in for Google Play services' NodeApi: the paired-device stand-in is one connected node.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.Collections;
import java.util.List;

public class NodeApi {
    static final Node DEVICE = new Node("device", "Paired device");

    public static class GetConnectedNodesResult {
        public List<Node> getNodes() {
            return Collections.singletonList(DEVICE);
        }
    }

    /**
     * Always lists the one node; Play services lists only the nodes actually connected, which may
     * be none.
     */
    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult());
    }
}
