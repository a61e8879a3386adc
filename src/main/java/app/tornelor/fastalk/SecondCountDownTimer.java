/*
 * Counts down a fixed recording length while updating a progress bar and a millisecond label, then
 * ends the recording and sends it. When time runs out it plays a beep. Once the beep ends, it
 * stops and releases the given MediaRecorder, clears the recording flag and marks the contact as
 * sending. It then notifies a handler from GlobalParameters, starts the upload on a background
 * thread and closes the send-message screen.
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

class SecondCountDownTimer extends CountDownTimer {
	private String mFile;
	private ContactObject mContact;
	private ProgressBar mBar;
	private int mMessageLength;
	MediaPlayer mPlayer;
	private TextView mTxtViewTimer;
	public AlertDialog mDialog;
	MediaRecorder mRecorder;
	private int mSource;
	
	String mTime;
	
	public SecondCountDownTimer(long millisInFuture, long countDownInterval, 
			String file, ContactObject contact, ProgressBar bar, TextView txtViewTimer, MediaRecorder recorder, int source) {
		super(millisInFuture, countDownInterval);
		
		// millisInFuture also serves as the bar's full-scale value, cast to int.
		mMessageLength = (int)millisInFuture;
		
		mFile = file;
		mContact = contact;
		mBar = bar;
		mTxtViewTimer = txtViewTimer;
		mTxtViewTimer.setText(mMessageLength + " ms");
		mRecorder = recorder;
		mSource = source;
	}
	
	@Override
	public void onTick(long millisUntilFinished) {
		// The bar shows elapsed time: with a 5000 ms length and 3000 ms left, progress is 2000.
		mBar.setProgress(mMessageLength - (int)millisUntilFinished);
		mTime = Long.toString(millisUntilFinished) + " ms";
		mTxtViewTimer.setText(mTime);
		Log.v("Audio", millisUntilFinished + "");
	}

	@Override
	public void onFinish() {
		// Cleared first, so the recording can no longer be cancelled once the countdown has ended.
		GlobalParameters.mAllowCancel = false;
		Log.v("Audio", "Finishing");
		mBar.setProgress(mMessageLength);
		mTxtViewTimer.setText("0 ms");
		
		mPlayer = MediaPlayer.create(GlobalParameters.mContext, R.raw.beep);
		mPlayer.start();
		
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp) 
			{
				Log.v("Player", "1");
				if(mPlayer != null){
					Log.v("Player", "2");
					mPlayer.reset();
					mPlayer.release();
					
					// The recorder is stopped only after the beep completes; it is released here
					// and the field cleared.
					mRecorder.stop();
					mRecorder.reset();
					mRecorder.release();
					mRecorder = null;
					
					GlobalParameters.mIsRecording = false;
					
					mContact.mLastMessageDate = GlobalParameters.mContext.getString(R.string.sending);
					
					Handler handler = GlobalParameters.GetProperHandler(0);
					if(handler != null){
						// Posts what 3 to the handler returned by GetProperHandler(0), when there
						// is one.
						Message message = handler.obtainMessage(3);
						handler.sendMessage(message);
					}
					
					Log.v("Audio", "Finished");
					
					// The upload request runs on its own thread so the completion callback returns
					// promptly; it uses the file path and source given to the constructor.
					Thread thread = new Thread() { 
						@Override
						public void run() {
							Log.v("Audio", mFile);
							
							DataTransfer.RequestUploadURL(mContact, mFile, mSource, 0);
						}
					};
					thread.start();
					
					if(GlobalParameters.mSendMessageActivity != null) {
						GlobalParameters.mSendMessageActivity.finish();
					}
				}
				Log.v("Player", "3");
			}
		});
	}
}
