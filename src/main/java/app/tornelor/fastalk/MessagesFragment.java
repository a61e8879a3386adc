/*
 * Shows the stored messages in a list, loading them on a background thread while a progress layout
 * is visible, and lets the user play, mark read or delete them. onCreateView installs a Handler in
 * GlobalParameters.mMessagesHandler, and the loader thread and other code post numbered messages
 * to it so that view changes run on the UI thread. Message 1 builds the MessagesAdapter over
 * GlobalParameters.mMessages and the AnimateDismissAdapter that deletes rely on. Taps play a
 * message's file with MediaPlayer on a separate thread, guarded by isPlaying. Read-state and
 * delete changes are saved through DatabaseAsyncTask, while the in-memory list and adapter are
 * updated directly.
 */
package app.tornelor.fastalk;

import android.app.Fragment;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.nhaarman.listviewanimations.itemmanipulation.AnimateDismissAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.OnDismissCallback;
import com.selraro.android.lib.newpopupmenu.PopupMenu;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MessagesFragment extends Fragment implements AdapterView.OnItemClickListener, MessagesAdapter.OnDeleteListener, AdapterView.OnItemLongClickListener {
/**
 * Animates row removal, after which MyOnDismissCallback removes the dismissed messages from the
 * adapter; it stays null until the handler receives message 1.
 */
AnimateDismissAdapter animateDismissAdapter;
	
	private ListView mListViewMessages;
	private LinearLayout mProgressBarLayout;
	/**
	 * Created for each playback on the player thread and released on completion or error.
	 */
	private MediaPlayer mediaPlayer = null;
	/**
	 * Set from a tap until playback ends or fails; onItemClick ignores taps while it is true.
	 */
	private boolean isPlaying = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      // To indicate that the fragment would like to add items to the Options Menu
      setHasOptionsMenu(true);
  }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_messages, container, false);
		
		mListViewMessages = (ListView)rootView.findViewById(R.id.lstViewMessages);
		mListViewMessages.setOnItemClickListener(this);
		mListViewMessages.setOnItemLongClickListener(this);
		// The list stays hidden behind the progress layout until the handler receives message 1 or
		// 2.
		mListViewMessages.setVisibility(View.GONE);
		
		mProgressBarLayout = (LinearLayout)rootView.findViewById(R.id.linlaProgress);
		mProgressBarLayout.setVisibility(View.VISIBLE);
		
		// Created here on the UI thread, so handleMessage runs on that thread and may touch views.
		GlobalParameters.mMessagesHandler = new Handler()
		{
        	@Override
    	    public void handleMessage(Message myMessage)
        	{     		      
    	       if( myMessage.what == 1 )
    	       {
    	    	   // Built only after the loader thread has filled GlobalParameters.mMessages.
    	    	   GlobalParameters.mMessagesAdapter = new MessagesAdapter(GlobalParameters.mContext, R.layout.message_item, GlobalParameters.mMessages, MessagesFragment.this);
    	    	   
    	    	   animateDismissAdapter = new AnimateDismissAdapter(GlobalParameters.mMessagesAdapter, new MyOnDismissCallback());
    	    	   animateDismissAdapter.setAbsListView(mListViewMessages);
    	    	   
    	    	   // The list view is bound to MessagesAdapter itself, while animateDismissAdapter
    	    	   // is attached to the list through setAbsListView.
    	    	   mListViewMessages.setAdapter(GlobalParameters.mMessagesAdapter);
    	    	   mListViewMessages.setVisibility(View.VISIBLE);
    	    	   mProgressBarLayout.setVisibility(View.GONE);
    	       }
    	       else if( myMessage.what == 2 )
    	       {
    	    	   mListViewMessages.setVisibility(View.VISIBLE);
    	    	   mProgressBarLayout.setVisibility(View.GONE);
    	       }
    	       else if( myMessage.what == 3 )
    	       {
    	    	   // Refreshes rows after shared message or contact objects change; the adapter
    	    	   // must already exist from message 1.
    	    	   GlobalParameters.mMessagesAdapter.notifyDataSetChanged();
    	       }
       		}
    	};
		
		Thread thread = new Thread(){
	        public void run(){
	            // Wait until the contacts have been loaded
	            while ( !GlobalParameters.mIsContactsFinishedLoading )
	            {}
	            	            	           	    	        
    	    	// A separate data source is opened and closed on this thread, and the result is
    	    	// handed over by reference in GlobalParameters.mMessages.
    	    	MessagesDataSource datasource = new MessagesDataSource(GlobalParameters.mContext);
  		  		datasource.open();
	            
	            GlobalParameters.mMessages = datasource.getAllMessages();
	            datasource.close();
	            
	            // Views are changed by the handler rather than here, because this thread is not
	            // the UI thread.
	            Message myMessage = GlobalParameters.mMessagesHandler.obtainMessage( 1 );
                GlobalParameters.mMessagesHandler.sendMessage(myMessage);
	        }
	      };
    	
      	thread.start();
		
		return rootView;
	}
	
	public static MessagesFragment newInstance() {
		MessagesFragment f = new MessagesFragment();
		return f;
	}

	@Override
	public void onDeleteClicked(int position) {
		animateDismissAdapter.animateDismiss(position);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {		
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.messages_main_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		switch (id) {
		case R.id.action_settings: {		
			Intent preferences = new Intent(GlobalParameters.mContext, AppPreferences.class);
			startActivity(preferences);
		} break;
		
		default:
			break;
		}
		return true;
	}
	
	/**
	 * Marks the message read in memory, in the database and on screen, then plays its file on a
	 * new thread. Nothing happens when the position has no message or a playback is already
	 * running.
	 */
	public void onItemClick(AdapterView<?> parent, View view,
            final int position, final long id) {  
		final MessageObject message = GlobalParameters.mMessagesAdapter.getItem(position);
		if (message != null && !isPlaying)
		{
			message.mIsMessageNew = false;		
			DatabaseAsyncTask db = new DatabaseAsyncTask(null, null, DatabaseAsyncTask.DB_Action.UpdateIsMessageNew, null);						                            
		    db.execute(message.mMessageID, false);
		    
		    GlobalParameters.mMessagesAdapter.notifyDataSetChanged();
			
			// isPlaying is set before the thread starts, so a second tap is ignored.
			isPlaying = true;
	    	// MediaPlayer.prepare blocks until the file is ready, which is why playback is set up
	    	// off the UI thread.
	    	Thread thread = new Thread(){
				public void run()
				{					
					mediaPlayer = new MediaPlayer();
					try 
					{
						FileInputStream fis = new FileInputStream(message.mMessageLocation);
						FileDescriptor fd = fis.getFD();	
						
						if (fd != null)
						{
							mediaPlayer.setDataSource(fd);		
							fis.close();
							mediaPlayer.prepare();
							mediaPlayer.start();
							
							// On completion the flag is cleared and the player released, so the
							// next tap can play.
							mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								public void onCompletion(MediaPlayer mp) {
									isPlaying=false;
									if (mediaPlayer != null) {
										mediaPlayer.reset();
										mediaPlayer.release();
										mediaPlayer = null;
								
									}
								}
							});
						}
						else
							isPlaying=false;									
					}
					catch (FileNotFoundException e)
					{
						isPlaying=false;
						mediaPlayer.release();
						mediaPlayer = null;
						e.printStackTrace();
					} catch (IOException e) {
						isPlaying=false;
						mediaPlayer.release();
						mediaPlayer = null;
						e.printStackTrace();
					}	
					
				}
	    	};
	    	
	    	thread.start();
		}
		
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		
		final MessageObject message = GlobalParameters.mMessagesAdapter.getItem(position);
		
		PopupMenu popup = new PopupMenu(GlobalParameters.mContext, true);
		popup.setOnItemSelectedListener(new PopupMenu.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(com.selraro.android.lib.newpopupmenu.MenuItem item) {
		        switch (item.getItemId()) 
		        {
			        case 0:
			        {
			        	// The row animates out and leaves the adapter through MyOnDismissCallback,
			        	// while DatabaseAsyncTask removes the stored message.
			        	animateDismissAdapter.animateDismiss(position);
	        			DatabaseAsyncTask db = new DatabaseAsyncTask(null, null, DatabaseAsyncTask.DB_Action.DeleteMessage, null);						                            
	        		    db.execute(message);
	        		    
	        			break;
			        }
			        
			        case 1:
			        {
			        	// Same steps as a tap, without playing the file.
			        	message.mIsMessageNew = false;		
						DatabaseAsyncTask db = new DatabaseAsyncTask(null, null, DatabaseAsyncTask.DB_Action.UpdateIsMessageNew, null);						                            
					    db.execute(message.mMessageID, false);
					    
					    GlobalParameters.mMessagesAdapter.notifyDataSetChanged();
			        	break;
			        }
			        
			        default:
			            break;
		        }
		    }
		});
		popup.add(0, R.string.message_delete).setIcon(GlobalParameters.mContext.getResources().getDrawable(R.drawable.ic_action_cancel));
		popup.add(1, R.string.message_mark_read).setIcon(GlobalParameters.mContext.getResources().getDrawable(R.drawable.ic_actioin_mark_read));
		popup.show(view);
		
		
		return true;
	}
	
	/**
	 * Positions arrive in descending order, so each removal leaves the lower positions still to
	 * come unchanged; for [5, 2], removing 5 first keeps item 2 where it was.
	 */
	private class MyOnDismissCallback implements OnDismissCallback {
		@Override
		public void onDismiss(final AbsListView listView,
				final int[] reverseSortedPositions) {
			for (int position : reverseSortedPositions) {
				MessageObject message = GlobalParameters.mMessagesAdapter.getItem(position);
				GlobalParameters.mMessagesAdapter.remove(message);
			}
		}
	}
}
