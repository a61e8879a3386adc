/*
 * Counts down a recording's time limit, showing elapsed time on a progress bar and the remaining
 * milliseconds in a text view. When the count ends it plays a beep. Only after the beep completes
 * does it stop and release the MediaRecorder, dismiss mDialog if one was set, and mark the contact
 * as sending. It then sends message 3 to the handler from GlobalParameters.GetProperHandler(0) and
 * starts uploading mFile on a new thread. The global flags mAllowCancel, mIsRecording and
 * mIsRecordStartCalled are cleared along the way.
 */
package app.tornelor.fastalk;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

class MyCountDownTimer extends CountDownTimer {

	private int mMessageLength;
	private ProgressBar mBar;
	private TextView mTxtViewTimer;
	private ContactObject mContact;
	private String mFile;
	String mTime;
	MediaPlayer mPlayer;
	MediaRecorder mRecorder;
	private int mSource;
	
	public AlertDialog mDialog;

	public MyCountDownTimer(long startTime, long interval, String file, ContactObject contact, ProgressBar bar, TextView txtViewTimer, MediaRecorder recorder, int source) {
		super(startTime, interval);
		mFile = file;
		mContact = contact;		
		mBar = bar;
		mTxtViewTimer = txtViewTimer;
		
		// The start time also serves as the full length for progress, cast to int.
		mMessageLength = (int)startTime;
		mTxtViewTimer.setText(mMessageLength + " ms");	
		
		mRecorder = recorder;
		mSource = source;
	}

	@Override
	public void onTick(long millisUntilFinished) 
	{		
		// Progress is the elapsed time: with a 5000 ms length and 3000 ms left, the bar is set to
		// 2000.
		mBar.setProgress((int)(mMessageLength - millisUntilFinished));
		mTime = Long.toString(millisUntilFinished) + " ms";
		mTxtViewTimer.setText(mTime);
		
		Log.v("Audio", "" + millisUntilFinished);
	}

	@Override
	public void onFinish() {
		
		GlobalParameters.mAllowCancel = false;
		
		Log.v("Audio", "Finishing");
		// The bar and text are set to their final values here rather than relying on a last onTick
		// at zero.
		mBar.setProgress(mMessageLength);		
		mTxtViewTimer.setText("0 ms");
		
		
		mPlayer = MediaPlayer.create(GlobalParameters.mContext, R.raw.beep);
    	mPlayer.start();
    	mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {	
	    	 public void onCompletion(MediaPlayer mp) {
	    		 
	    		 Log.v("Player", "1");
	    		 
	    		 if (mPlayer != null) {
	    			 Log.v("Player", "2");
	    			 mPlayer.reset();
	    			 mPlayer.release();
	    			 
	    			 // mDialog is assigned from outside after construction; when it is still null,
	    			 // nothing is dismissed.
	    			 if (mDialog != null)
	    			 {
	    				 mDialog.dismiss();	
	    				 Log.v("Dialog", "Dismissed");
	    			 }
	    			 else
	    				 Log.v("Dialog", "Not Dismissed");
	    			 
	    			 // The recorder is stopped before the upload thread starts, so the file it
	    			 // wrote is finished by the time it is uploaded.
	    			 mRecorder.stop();
	    			 mRecorder.reset();
	    			 mRecorder.release();
	    			 GlobalParameters.mIsRecordStartCalled = false;
	    			 mRecorder = null;
	    			 GlobalParameters.mIsRecording = false;
		    		    
	    			 mContact.mLastMessageDate = GlobalParameters.mContext.getString(R.string.sending);	    
		    		
	    			 Handler myhandler = GlobalParameters.GetProperHandler(0);
		    			
		    		 if (myhandler != null)
		    		 {
		    			Message myMessage = myhandler.obtainMessage( 3 );
						myhandler.sendMessage(myMessage);
		    		 }	    				    				    				    		
		    		    				    			    			
	    			 Log.v("Audio", "Finished");
	    		    	
	    		    // The upload call runs on its own thread rather than inside this completion
	    		    // callback.
	    		    Thread thread = new Thread(){
		    	        public void run(){
		    	        	
		    	            Log.v("Audio", mFile);	    	            
		    	            DataTransfer.RequestUploadURL(mContact, mFile, mSource, 0);	    	        	
		    	        }
	    	      };
	    	    	    	
	    	      thread.start();	    			    		    	    			    	    	    	    	    	    	    			    			
	    		 }
	    		 
	    		 Log.v("Player", "3");
	    	 }
	     });			
	}
}
