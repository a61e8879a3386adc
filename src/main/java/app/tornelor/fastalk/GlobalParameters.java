/*
 * Process-wide static state shared by activities, services and adapters: contexts, UI handlers,
 * list data and flags, plus small helpers that read it. Callers must set mContext and the lists
 * before using the helpers. Only mIsContactsFinishedLoading is volatile; nothing here is
 * synchronized.
 */
package app.tornelor.fastalk;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Iterator;

public class GlobalParameters
{
	public static ContactObject mContactForWear;
	public static String mUserPhoneNumber;
	public static SharedPreferences mSettings;

	public static GoogleApiClient mGoogleClient;
	public static SendMessageActivity mSendMessageActivity;
	public static Activity mMainActivity;
	public static Context mContext;
	public static ContextWrapper mContextWrapper;
	public static boolean mIsRecording = false;
	public static Handler mReplyHandler;
	public static Handler mRecentContactsHandler;
	public static Handler mMessagesHandler;
	public static ContactItemsAdapter mItemsAdapter;
	public static ArrayList<Item> mItems;
	public static boolean mIsContainsRecent=false;
	public static boolean mAllowCancel;
	/**
	 * Volatile so that a write on a loading thread is seen by other threads that read it.
	 */
	public static volatile boolean mIsContactsFinishedLoading;
	public static boolean mIsCancelClicked;
	public static MessagesAdapter mMessagesAdapter;
	public static ArrayList<MessageObject> mMessages;
	public static boolean mIsRecordStartCalled;
    public static int mCurrentRecordTime =3;
	public static ArrayList<ContactObject> mContacts;
	public static Handler mHandler;
	
	/**
	 * Asks the connectivity service for the active network. When no context has been set, it
	 * reports a connection rather than failing.
	 */
	public static boolean IsInternetConnection()
	{
		if (GlobalParameters.mContext != null)
		{
			ConnectivityManager connectivityManager = (ConnectivityManager) GlobalParameters.mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager
					.getActiveNetworkInfo();
			return activeNetworkInfo != null && activeNetworkInfo.isConnected();
		}
		else
		{
			return true;
		}
	}

	/**
	 * Maps a caller code to a UI handler: 0 gives the recent-contacts handler, 2 the messages
	 * handler, and any other value, 1 included, the reply handler. The result is null if that
	 * handler was never set.
	 */
	public static Handler GetProperHandler( int source )
	{
		if ( source == 0 )
		{
			return mRecentContactsHandler;
		}
		else if ( source == 2 )
		{
			return mMessagesHandler;
		}
		else
		{
			return mReplyHandler;
		}
	}

	/**
	 * Clears the new flag on the first message with this ID and redraws the list if an adapter
	 * exists. It does nothing when the list is null or no ID matches.
	 */
	public static void SetMessagePlayed( int messageID )
	{
		if( GlobalParameters.mMessages != null )
        {
            for( MessageObject messageToFix : GlobalParameters.mMessages )
            {
                if( messageToFix.mMessageID == messageID )
                {
                    messageToFix.mIsMessageNew = false;
					if( mMessagesAdapter != null )
					{
						mMessagesAdapter.notifyDataSetChanged();
					}
                    break;
                }
            }
        }
    }
	
	
	/**
	 * Linear search through the shown items, skipping header rows. Returns the first contact whose
	 * number equals the argument exactly, or null when nothing matches or the item list is unset.
	 */
	public static ContactObject GetContact( String phone)
	{
		ContactObject contact = null;
		if ( GlobalParameters.mItems != null)
		{
			for( Item item : GlobalParameters.mItems )
			{
				if( item instanceof ContactItem)
				{
					ContactObject tmpContact = ((ContactItem) item).mContact;
					if( tmpContact.mContactPhoneNumber.equals(phone) )
					{
						contact = tmpContact;
						break;
					}

				}
			}

		}

		return contact;
	}

}
