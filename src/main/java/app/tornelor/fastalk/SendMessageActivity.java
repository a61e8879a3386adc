/*
 * Records a voice message for the contact held in GlobalParameters.mContactForWear. On create it
 * reads the message length from preferences and prepares a MediaRecorder that writes AAC audio in
 * MPEG-4 to a file under the app's files directory. After a 500 ms delay and a beep it starts the
 * countdown timer and the recorder together. The cancel tap and the back key share one teardown:
 * stop the recorder (ignoring failure), reset, release and null it, cancel the timer, clear
 * mIsRecording and finish. When no contact is set, no layout is shown and nothing is recorded.
 */
package app.tornelor.fastalk;

import android.app.Activity;
import android.content.ContextWrapper;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

public class SendMessageActivity extends Activity {
	/**
	 * Countdown that drives the progress bar and timer text; it is built with the recorder, path
	 * and contact, and is started only after the beep.
	 */
	SecondCountDownTimer mTimer;
	private LinearLayout mCancelLayout;
	MediaRecorder mRecorder;
	MediaPlayer mPlayer;
	/**
	 * Maximum recording length in milliseconds.
	 */
	int mMessageLength;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalParameters.mSendMessageActivity = this;
		
		GlobalParameters.mSettings = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference holds whole seconds as a string, so the default "3" gives 3 * 1000 = 3000
		// ms; a non-numeric value makes parseInt throw here.
		mMessageLength = Integer.parseInt(GlobalParameters.mSettings.getString("MessageLength", "3")) * 1000;
		
		// Replaces any earlier global reply handler with one that ignores every message.
		GlobalParameters.mReplyHandler = new Handler() {
		    @Override
		    public void handleMessage(Message msg) {
		    	
		    }
		};
		
		if (GlobalParameters.mContactForWear != null) {
			setContentView(R.layout.activity_send_message);
			final TextView txtViewTimer = (TextView) findViewById(R.id.txtViewRecordTime);
			final ProgressBar bar = (ProgressBar) findViewById(R.id.progressBarRecord);
			final ImageView imgViewMic = (ImageView) findViewById(R.id.imgViewMic);
			mCancelLayout = (LinearLayout) findViewById(R.id.lnrLayCancel);
			mCancelLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// stop() can throw when recording never started, for example on a cancel
					// during the delay or the beep; the exception is swallowed so the finally
					// block still frees the recorder.
					if (mRecorder != null) {
						try {
			                mRecorder.stop();
			            } catch (Exception e) {
			            } finally {
			            	mRecorder.reset();
			            	mRecorder.release();
			            	mRecorder = null;
			            }
					}
					
					if (mTimer != null) {
						mTimer.cancel();
					}
					GlobalParameters.mIsRecording = false;
					finish();
				}
			});
			
			if (bar != null) {
				// The bar's maximum is in milliseconds, the same total the timer counts down.
				bar.setMax(mMessageLength);
				ContextWrapper cw = new ContextWrapper(GlobalParameters.mContext);
				File directory = cw.getFilesDir();
				// The file name never changes, so each recording overwrites the previous one.
				String path = directory.getAbsolutePath() + "/" + "myrecording" + ".mp4";
				Log.v("Recording", path);
				mRecorder = new MediaRecorder();
				mTimer = new SecondCountDownTimer(mMessageLength, 50, path, GlobalParameters.mContactForWear, bar, txtViewTimer, mRecorder, 2);
				// MediaRecorder needs the source and then the output format set before the
				// encoder, bit rate, sampling rate and output file, and all of these before
				// prepare().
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
					// The thread only fetches a handler and posts to it, so the delayed work runs
					// on that handler's looper, not on this thread.
					new Thread(new Runnable() {	        	
			        	public void run() {
			        		Handler handler = GlobalParameters.GetProperHandler(3);
				        	handler.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									// Recording starts only when the beep completes, so the beep
									// itself is not captured.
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
											// Cancel or back during the delay or the beep has
											// already finished the activity and released the
											// recorder, so nothing is started then.
											if (isFinishing()) {
												return;
											}
											// The timer starts before the recorder; if start()
											// throws, the recorder and timer are torn down like a
											// cancel, but the activity stays open.
											mTimer.start();
											try {
												mRecorder.start();
											} catch (Exception ex) {
												mRecorder.reset();
								            	mRecorder.release();
								            	mRecorder = null;
												if (mTimer != null) {
													mTimer.cancel();
												}
												GlobalParameters.mIsRecording = false;
											}
										}
									});
								}
							}, 500);
			        	}
			        }).start();
			        
				} catch (IOException e) {
					// If prepare fails, the recorder is released and the activity closes without
					// recording.
					Log.v("Audio", "" + e.getMessage());
					mRecorder.release();
					mRecorder = null;
					finish();
				}
			}
			else {
				// A layout without a progress bar also ends the activity without recording.
				finish();
			}
			
		}
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back runs the same teardown as the cancel tap, and the key is still passed on to the
	    // superclass.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	if (mRecorder != null) {
				try {
	                mRecorder.stop();
	            } catch (Exception e) {
	            } finally {
	            	mRecorder.reset();
	            	mRecorder.release();
	            	mRecorder = null;
	            }
			}
			
			if (mTimer != null) {
				mTimer.cancel();
			}
			GlobalParameters.mIsRecording = false;
			finish();
	    }
	    return super.onKeyDown(keyCode, event);
	}
}
