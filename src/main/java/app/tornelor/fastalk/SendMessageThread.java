/*
 * Sends a string payload to a connected Wear node through the Google Play services Wearable API,
 * on its own thread because each await() blocks until its result arrives. It connects the shared
 * client when needed, lists the connected nodes and sends to them one at a time, stopping at the
 * first success. Nothing is sent when the client is null, and failed sends are only logged.
 */
package app.tornelor.fastalk;

import android.util.Log;

import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

public class SendMessageThread extends Thread {
	private final String TAG = "SendMessageThread";
	private String mMessage;
	private String mPath;
	
	public SendMessageThread(String message, String path)
	{
		mMessage = message;
		mPath = path;
	}
	
	 public void run() {

	    	if (GlobalParameters.mGoogleClient != null) {
	    		if (!GlobalParameters.mGoogleClient.isConnected())
	    			GlobalParameters.mGoogleClient.connect();
	    			   
	            // send the message to the Android Wear, stopping at the first node that accepts it
	    		
	            byte[] b = mMessage.getBytes();
	            
	            // Blocks until the connected-node list is returned.
	            NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(GlobalParameters.mGoogleClient).await();            
         	    // With no connected nodes the loop body never runs, so nothing is sent or logged.
         	    for (Node node : nodes.getNodes()) {
         	    	MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(GlobalParameters.mGoogleClient, node.getId(), mPath, b).await();
         	    	if (result.getStatus().isSuccess())
         	    	{
         	    		 Log.v(TAG, "Message: sent to: " + node.getDisplayName() + " Message Size: " + b.length);
         	    		 return;
         	    	}
         	    	else
         	    	{
         	    		// Logs the status message followed by the status code, then tries the next
         	    		// node.
         	    		Log.v(TAG, result.getStatus().getStatusMessage() + result.getStatus().getStatusCode());
         	    	}
         	        
         	    }
	            
	            	
	        }
	        	        
	    }
}
