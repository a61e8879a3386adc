/*
 * Handles each incoming cloud push message on the service's worker thread and, for a received
 * message, resolves who sent it and fetches its audio in the background. onHandleIntent publishes
 * this service as the global context, reads the message type and passes a label to processMessage,
 * where only the "Received" label leads to any work. processMessage drops messages from blocked
 * senders, and from unknown senders when the BlockUnknown preference is on. It stores a newly met
 * sender, then starts a thread that calls DataTransfer.GetAudioMessage. The wake lock is released
 * at the end of every onHandleIntent call, whatever the message type.
 */
package app.tornelor.fastalk;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {

	private String TAG = "GcmIntentService";

	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Log.v(TAG, "GCM Received");

		// findContactInContactsList and the preference lookups below read
		// GlobalParameters.mContext, so it must be set before processMessage runs.
		GlobalParameters.mContext = this;
		GlobalParameters.mContextWrapper = this;

		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		Log.v(TAG, messageType);

		// With an empty bundle nothing is processed, but control still reaches the wake lock
		// release below.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			// Filter messages based on message type.
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				processMessage("Error", extras);
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				processMessage("Deleted", extras);
			} else if ("gcm".equals(messageType)) {
				processMessage("Received", extras);
				Log.i(TAG, "Received: ");

			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);

	}

	// Resolves the sender of a received message and downloads its audio
	// in the background.
	private void processMessage(String msg, final Bundle bundle) {

		// The "Error" and "Deleted" labels fall through this check, so those message types are
		// only logged.
		if (msg.contains("Received")) {
			ContactObject cont;
			final String blobKey;

			MessagesDataSource datasource = new MessagesDataSource(this);
			datasource.open();
			cont = datasource.getContact(bundle.getString("ContactPhone"));
			datasource.close();

			// A stored sender that is blocked ends handling here, so its audio is never
			// downloaded.
			if (cont != null) {
				if (cont.mIsBlocked) {
					return;
				}
			}
			if (cont == null) {
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(GlobalParameters.mContext
								.getApplicationContext());
				// The preference defaults to false, so unknown senders are accepted until the user
				// turns blocking on.
				boolean blockUnknown = settings.getBoolean("BlockUnknown",
						false);
				if (blockUnknown) {
					return;
				}
				// This lookup never returns null; it falls back to a contact named by the number.
				// Storing it means the next message from this number takes the stored-contact path
				// above.
				cont = findContactInContactsList(bundle
						.getString("ContactPhone"));
				datasource.open();
				datasource.addContact(cont);
				datasource.close();
			}

			final ContactObject contact = cont;

			blobKey = bundle.getString("Message");
			final String messageType = bundle.getString("MessageType");
			final String messageTimeStamp = bundle
					.getString("MessageTimeStamp");

			// A missing or empty blob key means there is nothing to download, and the contact is
			// still stored.
			if (blobKey != null && !blobKey.equals("")) {
				// The download runs on its own thread, using final copies of the bundle values, so
				// onHandleIntent can return and release the wake lock without waiting.
				Thread tr = new Thread() {
					public void run() {
						Log.v("Audio", blobKey);
						DataTransfer.GetAudioMessage(blobKey, contact,
								messageType, messageTimeStamp);

					}
				};
				tr.start();
			}
		}
	}

	/**
	 * Scans every device contact that has a phone number, normalises the first number of each and
	 * compares it with the incoming number. A number like "020-7946 0018" with country code "44"
	 * becomes "02079460018", then "2079460018", then "442079460018". "+44 20 7946 0018" just loses
	 * its plus to give "442079460018".
	 */
	private ContactObject findContactInContactsList(String phoneNumber) {
		ContactObject contact = null;
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(GlobalParameters.mContext);
		String myCountryCode = settings.getString("CountryCode", "");
		ContentResolver cr = GlobalParameters.mContext.getContentResolver();
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null,
				null, null);
		if (cur.moveToFirst()) {
			do {
				String id = cur.getString(cur
						.getColumnIndex(ContactsContract.Contacts._ID));
				String name = cur
						.getString(cur
								.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				String photo = cur
						.getString(cur
								.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));

				if (Integer
						.parseInt(cur.getString(cur
								.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
					Cursor pCur = cr
							.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
									null,
									ContactsContract.CommonDataKinds.Phone.CONTACT_ID
											+ " = ?", new String[] { id }, null);
					// Only the first phone row of each contact is compared; other numbers of the
					// same contact are ignored.
					if (pCur.moveToNext()) {

						String phoneNo = pCur
								.getString(
										pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
								.replaceAll("[^0-9+]", "");

						if (phoneNo.startsWith("0")) {
							phoneNo = phoneNo.substring(1);
						}
						if (phoneNo.contains("+") || phoneNo.startsWith("+")) {
							phoneNo = phoneNo.replace("+", "");
						} else {
							// If no country code is saved, the default "" is a prefix of every
							// string, so nothing is prepended.
							if (!phoneNo.startsWith(myCountryCode)) {
								phoneNo = myCountryCode + phoneNo;
							}
						}
						// The scan does not stop on a match, so when several contacts match, the
						// last one wins.
						if (phoneNo.equals(phoneNumber)) {
							contact = new ContactObject();
							contact.mContactPhoneNumber = phoneNo;
							contact.mContactName = name;
							contact.mContactPhoto = photo;
							contact.mIsConstantPlay = true;
						}

					}
					pCur.close();
				}

			} while (cur.moveToNext());
		}
		cur.close();
		// No match: the number doubles as the display name, and mIsConstantPlay is false, unlike
		// for address-book contacts.
		if (contact == null) {
			contact = new ContactObject();
			contact.mContactName = phoneNumber;
			contact.mContactPhoneNumber = phoneNumber;
			contact.mIsConstantPlay = false;
		}
		return contact;
	}
}
