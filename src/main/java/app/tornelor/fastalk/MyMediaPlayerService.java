/*
 * Plays a recorded voice message from a file path delivered in a start intent, optionally after a
 * notification tone. onStartCommand reads the extras and hands the path to play(filename,
 * toSound). That method either chains the chosen ringtone into the message, or marks the message
 * as heard and plays it at once. play(filename) does the actual file playback. The isPlaying flag
 * and the single mediaPlayer field are shared by every path and by the completion listeners, so a
 * new request is ignored while a tone or message is still sounding.
 */
package app.tornelor.fastalk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.splunk.mint.Mint;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MyMediaPlayerService extends Service {
	private static int classID = 579;
	private MediaPlayer mediaPlayer = null;

	public static String START_PLAY = "START_PLAY";
	public static String INITIAL_SOUND = "INITIAL_SOUND";
	public static String FILENAME = "Filename";
	public static String MESSAGE_ID = "Message_ID";
	/**
	 * Set when a tone or message starts, and cleared in each completion listener, failure handler
	 * and stop(); play(filename, toSound) refuses to start anything while it is true.
	 */
	private boolean isPlaying = false;
	/**
	 * Taken from the latest start intent, and -1 when the extra is absent; only the direct play
	 * without a tone uses it, to flag the message as read.
	 */
	private int mMessageID;
	
	@Override
	public IBinder onBind(Intent intent) {
			return null;
		}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// The service returns START_STICKY, so the system may restart it with a null intent; that
		// case does nothing.
		if(intent != null){
			Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
			boolean toPlay = intent.getBooleanExtra(START_PLAY, false);
			boolean toSound = intent.getBooleanExtra(INITIAL_SOUND, false);
			String filename = intent.getStringExtra(FILENAME);
			mMessageID = intent.getIntExtra(MESSAGE_ID, -1);
			Log.v("MyMediaPlayerService", "File Path:" + filename);
			
			// Playback needs both START_PLAY set and a non-empty path; otherwise the call only
			// refreshes mMessageID.
			if((toPlay) && (filename != null) && (!filename.equals(""))) {
				play(filename, toSound);
			}
		}
		return START_STICKY;
		
	}
	
	private void play(final String filename, final boolean toSound) {
		// Nothing starts while a message is being recorded or another tone or message is playing;
		// the request is dropped, not queued.
		if((isPlaying == false) && (GlobalParameters.mIsRecording == false)) {
			if(toSound) {
					
				// Check if it is in Ring mode
				AudioManager audio = (AudioManager)GlobalParameters.mContext.getSystemService(Context.AUDIO_SERVICE);
				// With the ringer in silent or vibrate mode, or no audio service, this tone branch
				// plays neither the tone nor the message.
				if(audio != null && audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
				{
				
					// Check if the user choose to play tone
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(GlobalParameters.mContext.getApplicationContext());
				    // With NotificationTone off, the message is played right away without a tone.
				    boolean isNotificationTone = settings.getBoolean("NotificationTone", false);
				    if(isNotificationTone == true)
				    {
				    	isPlaying = true;
				    	
				    	// Check if it is default sound or other tones
					    String strRingtone = settings.getString("NotificationRingtone", "DEFAULT_SOUND");
					    
					    // No tone selected, play the message directly
					    if(strRingtone.equals(""))
					    {
					    	play(filename);
					    }
					    // Use User selection
					    else
					    {
					    	Uri uriRingtone = Uri.parse(strRingtone);
					    	// MediaPlayer.create returns null when the URI can't be opened or
					    	// prepared; the else branch then plays the message without a tone.
					    	mediaPlayer = MediaPlayer.create(getApplicationContext(), uriRingtone);
					    	if(mediaPlayer != null)
					    	{
					    		mediaPlayer.start();
					    		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
					    		{
					    			@Override
					    			public void onCompletion(MediaPlayer mp) {
					    				// When the tone ends, its player is released and the same
					    				// field is reused for the message file, so isPlaying is
					    				// raised again before the second playback starts.
					    				isPlaying = false;
					    				if(mediaPlayer != null){
					    					mediaPlayer.reset();
					    					mediaPlayer.release();
					    				}
					    				isPlaying = true;
					    				mediaPlayer = new MediaPlayer();
										try
										{
											FileInputStream fis = new FileInputStream(filename);
											FileDescriptor fd = fis.getFD();
											if(fd != null){
												mediaPlayer.setDataSource(fd);
												fis.close();
												mediaPlayer.prepare();
												mediaPlayer.start();
												
												mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
												{
													@Override
													public void onCompletion(MediaPlayer mp) {
														isPlaying = false;
														if(mediaPlayer != null){
															mediaPlayer.reset();
															mediaPlayer.release();
															mediaPlayer = null;
														}
													}
												});
											}
										}
										catch(FileNotFoundException e){
											isPlaying = false;
											mediaPlayer.release();
											mediaPlayer = null;
											e.printStackTrace();
										}
										catch(IOException e)
										{
											isPlaying = false;
											mediaPlayer.release();
											mediaPlayer = null;
											e.printStackTrace();
										}
										
					    			}
					    		});
					    	}
					    	else
					    	{
					    		play(filename);
					    	}
					    }
					}
				    else
				    {
				    	play(filename);
				    }
					
			}
		}
		else {
			// Reached when no tone was requested: the message is first marked as no longer new,
			// both in the database and in GlobalParameters, then played; -1 means the intent
			// carried no id.
			if(mMessageID != -1){
				DatabaseAsyncTask db = new DatabaseAsyncTask(null, null, DatabaseAsyncTask.DB_Action.UpdateIsMessageNew, null);
				db.execute(mMessageID, false);
				GlobalParameters.SetMessagePlayed(mMessageID);
			}
			play(filename);
		}
	}
	}
	
	@Override
	public void onDestroy() {
		stop();
	}
	
	/**
	 * Acts only while isPlaying is true; it then releases the current player and clears the field.
	 */
	private void stop() {
		if(isPlaying) {
			isPlaying = false;
			if(mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
			stopForeground(true);
		}
	}
	
	/**
	 * Opens the file as a FileInputStream and gives its descriptor to the player; the stream is
	 * closed once setDataSource returns, before prepare. On a missing or unreadable file the
	 * player is released and isPlaying reset, so later requests are not blocked.
	 */
	private void play(final String filename) {
		isPlaying = true;
		mediaPlayer = new MediaPlayer();
		try
		{
			FileInputStream fis = new FileInputStream(filename);
			FileDescriptor fd = fis.getFD();
			if(fd != null){
				mediaPlayer.setDataSource(fd);
				fis.close();
				mediaPlayer.prepare();
				mediaPlayer.start();
				
				// Attached after start(); on completion it clears isPlaying and releases the
				// player so the next intent can play.
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{
					@Override
					public void onCompletion(MediaPlayer mp) {
						isPlaying = false;
						if(mediaPlayer != null){
							mediaPlayer.reset();
							mediaPlayer.release();
							mediaPlayer = null;
						}
					}
				});
			}
		}
		catch(FileNotFoundException e){
			isPlaying = false;
			mediaPlayer.release();
			mediaPlayer = null;
			e.printStackTrace();
		}
		catch(IOException e)
		{
			isPlaying = false;
			mediaPlayer.release();
			mediaPlayer = null;
			e.printStackTrace();
		}
	}
}
