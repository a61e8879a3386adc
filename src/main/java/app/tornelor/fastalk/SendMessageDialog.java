/*
 * Shows the same record-after-beep flow as a dialog fragment launched from the main activity.
 * newInstance stores the contact and a source code in the fragment arguments; onCreateDialog reads
 * them, prepares a MediaRecorder and a MyCountDownTimer as locals that the callbacks capture, and
 * posts the delayed beep through the handler chosen by GetProperHandler(source). Cancel and back
 * coordinate with that pending beep through global flags: mIsCancelClicked stops a late start,
 * mIsRecordStartCalled tells cancel whether stop is needed, and mAllowCancel gates both handlers.
 * The timer keeps a reference to the created dialog.
 */
package app.tornelor.fastalk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

public class SendMessageDialog extends DialogFragment {
	MediaPlayer mPlayer;
	Thread mThread;
	/**
	 * This initializer runs at construction, so GlobalParameters.mSettings must already be set;
	 * the value is seconds times 1000, for example "3" becomes 3000 ms.
	 */
	int mMessageLength = Integer.parseInt(GlobalParameters.mSettings.getString("MessageLength", "3")) * 1000;
	
	public static SendMessageDialog newInstance(ContactObject contact, int source) {
		SendMessageDialog f = new SendMessageDialog();

        Bundle args = new Bundle();
        // ContactObject goes in as a Serializable, so it survives the fragment being recreated
        // from its arguments.
        args.putSerializable("Contact", contact);
        args.putInt("Source", source);
        f.setArguments(args);

        return f;
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		final ContactObject contact = (ContactObject) getArguments().getSerializable("Contact");
		// The source selects the handler that posts the beep and is also passed to the timer.
		final int source = getArguments().getInt("Source");
		
		if (contact != null) {
			// Cleared for each new dialog so that an earlier cancel does not block this recording.
			GlobalParameters.mIsCancelClicked = false;
			
			// Built on the main activity with a Holo light dialog theme, so mMainActivity must be
			// set.
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(GlobalParameters.mMainActivity,
	                android.R.style.Theme_Holo_Light_Dialog_NoActionBar));					
			LayoutInflater inflater = GlobalParameters.mMainActivity.getLayoutInflater();
			View layout = inflater.inflate(R.layout.recording_dialog_layout, null);
			final TextView txtViewTimer = (TextView) layout.findViewById(R.id.txtViewRecordTime);
			final ProgressBar bar = (ProgressBar) layout.findViewById(R.id.progressBarRecord);
			final ImageView imgViewMic = (ImageView) layout.findViewById(R.id.imgViewMic);
			
			if (bar != null) {
				bar.setMax(mMessageLength);
				ContextWrapper cw = new ContextWrapper(GlobalParameters.mContext);
				File directory = cw.getFilesDir();
				String path = directory.getAbsolutePath() + "/" + "myrecording" + ".mp4";
				Log.v("Recording", path);
				final MediaRecorder mRecorder = new MediaRecorder();
				// Ticks every 50 ms over mMessageLength and drives the bar and text view.
				final MyCountDownTimer mTimer = new MyCountDownTimer(mMessageLength, 50, path, contact, bar, txtViewTimer, mRecorder, source);
				mRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				mRecorder.setAudioEncodingBitRate(96000);
				mRecorder.setAudioSamplingRate(44100);
				mRecorder.setOutputFile(path);
				mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
					
					@Override
					public void onError(MediaRecorder mr, int what, int extra) {
						Log.v("MediaRecorder Error", "" + extra);
						if (mr != null)
							mr.release();
					}
				});
				try {
					mRecorder.prepare();
					mThread = new Thread(new Runnable() {	        	
			        	public void run() {
			        		Handler handler = GlobalParameters.GetProperHandler(source);
				        	handler.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									mPlayer = MediaPlayer.create(GlobalParameters.mContext, R.raw.beep);
									mPlayer.start();
									mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
										
										@Override
										public void onCompletion(MediaPlayer mp) {
											if (mPlayer != null) {
												mPlayer.reset();
												mPlayer.release();
											}
											imgViewMic.setImageResource(R.drawable.ic_action_mic_on);
											// A cancel or back press during the 500 ms delay or
											// the beep sets mIsCancelClicked, so the recording
											// never starts; the start flag is set first so a later
											// cancel knows to call stop().
											if (!GlobalParameters.mIsCancelClicked) {
												GlobalParameters.mIsRecordStartCalled = true;
												mTimer.start();
												mRecorder.start();
											}
										}
									});
									
								}
							}, 500);
			        	}
			        });
					
					mThread.start();
			        
				} catch (IOException e) {
					// A failed prepare is only logged; the dialog is still built and returned.
					Log.v("Audio", "" + e.getMessage());
				}
				
				builder.setView(layout).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   // mAllowCancel is set true just before the dialog is returned, so the
			        	   // handler does nothing until then.
			        	   if (mRecorder != null && GlobalParameters.mAllowCancel) {
			        		   try {
						            // stop() is called only after start(); the catch covers any
						            // other stop failure so reset and release still run.
						            if (GlobalParameters.mIsRecordStartCalled)
						            	mRecorder.stop();
						        } catch (Exception e) {
						        } finally {
						        	// The inner try keeps a failing reset or release from escaping
						        	// the click handler, so the timer is still cancelled below.
						        	try {
										mRecorder.reset();
										mRecorder.release();
										GlobalParameters.mIsRecordStartCalled = false;
										GlobalParameters.mIsCancelClicked = true;
						        	} catch (Exception ex) {
						        		
						        	}
						        }
			        	   }
			        	   if (mTimer != null) {
			        		   mTimer.cancel();
			        	   }
			        	   GlobalParameters.mIsRecording = false;
				       }
				   });
				// The timer holds the dialog, so it can reach the dialog when the countdown ends.
				mTimer.mDialog = builder.create();
				mTimer.mDialog.setOnKeyListener(new Dialog.OnKeyListener() {

		            @Override
		            public boolean onKey(DialogInterface dialog, int keyCode,
		                    KeyEvent event) {
		                if (keyCode == KeyEvent.KEYCODE_BACK) {
		                	// Unlike the cancel button, this path calls stop() whether or not
		                	// recording has started and relies on the catch if stop() fails.
		                	if (mRecorder != null && GlobalParameters.mAllowCancel) {
								try {
					                mRecorder.stop();
					            } catch (Exception e) {
					            } finally {
					            	mRecorder.reset();
					            	mRecorder.release();
					            	GlobalParameters.mIsRecordStartCalled = false;
					            	// As with cancel, a beep callback still pending must not
					            	// start recording.
					            	GlobalParameters.mIsCancelClicked = true;
					            }
							}
							
							if (mTimer != null) {
								mTimer.cancel();
							}
							GlobalParameters.mIsRecording = false;
		                	dialog.dismiss();
		                }
		                // Returning true consumes every key, so the dialog's own back handling
		                // never runs and dismiss() above closes it instead.
		                return true;
		            }
		        });
				GlobalParameters.mAllowCancel = true;
				return mTimer.mDialog;
			}		
		}
		// Returned when there is no contact or the layout has no progress bar.
		return null;
		
	}
}
