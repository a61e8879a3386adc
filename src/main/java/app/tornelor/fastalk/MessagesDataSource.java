/*
 * Persists contacts and message records in the SQLite tables "contacts" and "messages" through a
 * database obtained from MySQLiteHelper, and turns rows back into ContactObject and MessageObject
 * instances. Callers construct it, call open to get the writable database that every other method
 * uses, and call close when done. Contact rows are matched by phone number in every update and
 * lookup. Message rows are matched by ID, except in deleteMessage. Reads go through
 * cursorToContact and cursorToMessage, which depend on the column order of mContactsColumns and
 * mMessagesColumns, and addMessage trims the oldest messages to the MaxMessages preference before
 * inserting.
 */
package app.tornelor.fastalk;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MessagesDataSource {

	// Database fields
	  private SQLiteDatabase database;
	  private MySQLiteHelper dbHelper;
	  /**
	   * Column order matters: cursorToContact reads these by index, 0 Phone, 1 Name, 2
	   * IsConstantPlay, 3 IsBlocked, 4 Date, 5 Photo.
	   */
	  private String[] mContactsColumns = { "Phone", "Name", "IsConstantPlay", "IsBlocked", "Date", "Photo"};
	  /**
	   * cursorToMessage reads these by index: 0 ID, 1 Phone, 3 Date, 4 MessageLocation, 5
	   * IsMessageNew; the owner's name comes from the contact it resolves.
	   */
	  private String[] mMessagesColumns = { "ID", "Phone", "Name", "Date", "MessageLocation", "IsMessageNew"};
	  /**
	   * addMessage reads only ID from this projection; the Date ordering is applied separately in
	   * the query.
	   */
	  private String[] mMessagesColumnsForDelete = { "ID","Date"};
	  
	  public MessagesDataSource(Context context) {
		    dbHelper = new MySQLiteHelper(context);
		  }

	  /**
	   * Must run before any other method, since they all use database; getWritableDatabase may
	   * throw if the database cannot be opened.
	   */
	  public void open() throws SQLException {
		    database = dbHelper.getWritableDatabase();
		  }

		  /**
		   * Closes through the helper, which closes the database it handed out, so open must be
		   * called again before this object is reused.
		   */
		  public void close() {
		    dbHelper.close();
		  }
		  
		  /**
		   * Inserts the contact when no row has its phone number, with IsConstantPlay true,
		   * IsBlocked false and no Date, then returns the row re-read from the table. For an
		   * existing number it writes a non-null photo and a changed name to the row, copies the
		   * new name into the stored contact, and returns that stored contact rather than the
		   * argument.
		   */
		  public ContactObject addContact(ContactObject contact)
		  {	  
			  ContactObject cont = getContact(contact.mContactPhoneNumber);
			  
			  if (cont == null)
			  {
				  ContentValues values = new ContentValues();
				  values.put("Phone", contact.mContactPhoneNumber);
				  values.put("Name", contact.mContactName);
				  values.put("IsConstantPlay", true);
				  values.put("IsBlocked", false);
				  values.put("Photo", contact.mContactPhoto);
			  
				  database.insert("contacts", null, values);	
				  // Re-reading returns the values actually stored, including the defaults set
				  // above.
				  cont = getContact(contact.mContactPhoneNumber);
			  }
			  else
			  {
				  if (contact.mContactPhoto != null)
				  {
					  updateContactPhoto(contact);
				  }
				  
				  if (!contact.mContactName.equals(cont.mContactName))
				  {
					  updateContactName(contact);
					  cont.mContactName = contact.mContactName;
				  }
			  }
			  
			  return cont;
		  }  
		  
		  /**
		   * Like the other contact updates, this matches on Phone, so a number with no row changes
		   * nothing.
		   */
		  public void updateContactName(ContactObject contact)
		  {
			  ContentValues values = new ContentValues();
			  values.put("Name", contact.mContactName);
			  database.update("contacts", values, "Phone=?", new String[] {contact.mContactPhoneNumber});		
		  }
		  
		  public void updateContactPhoto(ContactObject contact)
		  {
			  ContentValues values = new ContentValues();
			  values.put("Photo", contact.mContactPhoto);
			  database.update("contacts", values, "Phone=?", new String[] {contact.mContactPhoneNumber});		
		  }
		  
		  public void updateContactInstantPlay(ContactObject contact)
		  {
			  ContentValues values = new ContentValues();
			  values.put("IsConstantPlay", contact.mIsConstantPlay);
			  database.update("contacts", values, "Phone=?", new String[] {contact.mContactPhoneNumber});		
		  }
		  
		  /**
		   * ContentValues stores the boolean as 1 or 0, which is what the IsMessageNew=1 filter in
		   * getUnreadMessages matches.
		   */
		  public void updateMessageNew(int ID, boolean value)
		  {
			  ContentValues values = new ContentValues();
			  values.put("IsMessageNew", value);
			  database.update("messages", values, "ID=?", new String[] {String.valueOf(ID)});		
		  }
		  
		  /**
		   * A null where clause updates every row in messages.
		   */
		  public void markAllMessagesRead()
		  {
			  ContentValues values = new ContentValues();
			  values.put("IsMessageNew", false);
			  database.update("messages", values, null, null);		
		  }
		  
		  /**
		   * Returns unread messages, newest Date first; with no unread rows the list is empty,
		   * never null.
		   */
		  public ArrayList<MessageObject> getUnreadMessages()
		  {
			  ArrayList<MessageObject> messages = new ArrayList<MessageObject>();
			  
			  Cursor cursor = database.query("messages", mMessagesColumns, "IsMessageNew=1", null, null, null, "Date DESC");
			  
			  cursor.moveToFirst();
			    while (!cursor.isAfterLast()) {
				    MessageObject message = cursorToMessage(cursor);
				    messages.add(message);
				    cursor.moveToNext();
			    }
			    // Make sure to close the cursor
			    cursor.close();
			    
			    return messages;
		  }
		  
		  public void updateContactBlocked(ContactObject contact)
		  {
			  ContentValues values = new ContentValues();
			  values.put("IsBlocked", contact.mIsBlocked);			  
			  database.update("contacts", values, "Phone=?", new String[] {contact.mContactPhoneNumber});		
		  }
		  
		  /**
		   * Stores mLastMessageDate as the contact's Date, the column getAllRecentContacts and
		   * getContacts use to pick recent contacts.
		   */
		  public void updateContactLastDate(ContactObject contact)
		  {
			  ContentValues values = new ContentValues();
			  values.put("Date", contact.mLastMessageDate);			  
			  database.update("contacts", values, "Phone=?", new String[] {contact.mContactPhoneNumber});	
		  }
		  
		  /**
		   * Trims the messages table to one below the MaxMessages preference, deleting oldest Date
		   * first, then inserts the new row and returns its row ID cast to int, or -1 if the
		   * insert fails. Example: with MaxMessages 50 and 52 stored rows, rowsToDelete is 52 - 50
		   * + 1 = 3, leaving 49 plus the new one; with 10 rows it is -39 and nothing is deleted.
		   */
		  public int addMessage(MessageObject message)
		  {
			  final SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(GlobalParameters.mContext.getApplicationContext());
				
				String maxMessagesString = settings.getString("MaxMessages", "50");
				// The preference is kept as a string, so a non-numeric value makes parseInt throw
				// NumberFormatException; a value of 0 makes rowsToDelete the row count plus one,
				// so every existing row is deleted.
				int maxMessages = Integer.parseInt(maxMessagesString);
							  
			  	Cursor cursor = database.query("messages", mMessagesColumnsForDelete, null, null, null, null, "Date ASC");
			  	// Drop the oldest messages so that the new one fits within the limit
			  	int rowsToDelete = cursor.getCount() - maxMessages + 1;
			  	
			  	if ( rowsToDelete > 0 )
			  	{
			  		int rowId;
			  		cursor.moveToFirst();
		    	    while (!cursor.isAfterLast() && rowsToDelete > 0) 
		    	    {
		    	    		rowId = cursor.getInt(cursor.getColumnIndex("ID"));
		    	    		rowsToDelete--;
		    	    		
		    	    		// Rows whose ID is not positive are skipped but still count toward
		    	    		// rowsToDelete.
		    	    		if ( rowId > 0 )		    	    		
		    	    			database.delete("messages", "ID=?", new String[] {Integer.toString(rowId)});
		    	    		
		    	    		cursor.moveToNext();
		    	    	}	    
			  	}
			  	
			  	cursor.close();
			  	
			  ContentValues values = new ContentValues();
			  // Phone and Name come from the owner contact, so mMessageOwner must be non-null
			  // here.
			  values.put("Phone",message.mMessageOwner.mContactPhoneNumber);
			  values.put("Name", message.mMessageOwner.mContactName);
			  values.put("Date", message.mMessageDate);
			  values.put("MessageLocation", message.mMessageLocation);
			  values.put("IsMessageNew", message.mIsMessageNew);
			  
			  long insertId = database.insert("messages", null, values);		  
			  return (int)insertId;
		  }
		  
		  /**
		   * Lists every contact by name; when a row's phone matches an object in recentContacts,
		   * that object is returned in its place, so both lists share one instance per contact.
		   * Passing null gives fresh objects.
		   */
		  public ArrayList<ContactObject> getAllContacts(ArrayList<ContactObject> recentContacts)
		  {	    
			    ArrayList<ContactObject> contacts = new ArrayList<ContactObject>();		  
			    
			    Cursor cursor = database.query("contacts", mContactsColumns, null, null, null, null, "Name ASC");
			    
			    cursor.moveToFirst();
			    while (!cursor.isAfterLast()) {
			    	ContactObject contact = cursorToContact(cursor, recentContacts);
				    contacts.add(contact);
				    cursor.moveToNext();
			    }
			    // Make sure to close the cursor
			    cursor.close();
			    
			    return contacts;
		  }
		  
		  /**
		   * Lists only contacts that have a Date, newest first, reusing matching objects from
		   * allContacts the same way getAllContacts reuses recent ones.
		   */
		  public ArrayList<ContactObject> getAllRecentContacts(ArrayList<ContactObject> allContacts)
		  { 
			    ArrayList<ContactObject> contacts = new ArrayList<ContactObject>();    
			    
			    Cursor cursor = database.query("contacts", mContactsColumns, "Date IS NOT NULL", null, null, null, "Date DESC");			    
			    
			    cursor.moveToFirst();
			    while (!cursor.isAfterLast()) {
			    	ContactObject contact = cursorToContact(cursor, allContacts);
				    contacts.add(contact);
				    cursor.moveToNext();
			    }
			    // Make sure to close the cursor
			    cursor.close();
			    
			    return contacts;
		  }
		  
		  /**
		   * Builds the sectioned list: a header and the recent contacts when any exist, then a
		   * second header and all contacts by name. A contact with a non-empty date goes into both
		   * lists as the same object, so it appears once in each section. Also records in
		   * GlobalParameters.mIsContainsRecent whether the recent section was added.
		   */
		  ArrayList<Item> getContacts()
		  {
			  ArrayList<Item> items = new ArrayList<Item>();
			  List<ContactObject> recentContacts = new ArrayList<ContactObject>();
			  List<ContactObject> contacts = new ArrayList<ContactObject>();			  
			    
			    Cursor cursor = database.query("contacts", mContactsColumns, null, null, null, null, "Name ASC");
			    
			    cursor.moveToFirst();
			    while (!cursor.isAfterLast()) {
			    	ContactObject contact = cursorToContact(cursor, null);
			    	if (contact.mLastMessageDate != null && !contact.mLastMessageDate.equals(""))
			    		recentContacts.add(contact);
				    contacts.add(contact);
				    cursor.moveToNext();
			    }
			    // Make sure to close the cursor
			    cursor.close();
			    
			    // Compares the date strings in reverse, so the order is newest first only when the
			    // stored strings sort lexicographically by time.
			    Collections.sort(recentContacts, new Comparator<ContactObject>() {
					public int compare(ContactObject o1, ContactObject o2) {
						return o2.mLastMessageDate.compareTo(o1.mLastMessageDate);
					}
				});
			    
			    if (recentContacts.size() > 0)
			    {
			    	items.add(new Header(GlobalParameters.mContext.getString(R.string.title_section1)));
			    	GlobalParameters.mIsContainsRecent = true;
			    	
			    	for (ContactObject cont : recentContacts)
				    {
			    		items.add(new ContactItem(cont, true));	    		
				    }
			    }
			    else
			    	GlobalParameters.mIsContainsRecent = false;
			    		    
			    items.add(new Header(GlobalParameters.mContext.getString(R.string.title_section2)));
			    
			    for (ContactObject cont : contacts)
			    {
			    	items.add(new ContactItem(cont));	    		
			    }
			    
			    return items;
		  }
		  
		  /**
		   * Maps a row from a query that uses mContactsColumns. If contacts holds an object with
		   * the same phone, that object is returned unchanged and the values just read are
		   * discarded.
		   */
		  private ContactObject cursorToContact(Cursor cursor, ArrayList<ContactObject> contacts) 
		  {
		    ContactObject contact = new ContactObject();
		    contact.mContactPhoneNumber = cursor.getString(0);
		    contact.mContactName = cursor.getString(1);
		    // SQLite returns the flags as integers; any positive value counts as true.
		    contact.mIsConstantPlay = cursor.getInt(2) > 0;
		    contact.mIsBlocked = cursor.getInt(3) > 0;		    
		    contact.mLastMessageDate = cursor.getString(4);
		    
		    contact.mContactPhoto = cursor.getString(5);
		    
		    // Reuse an already loaded contact with the same phone number, if any
		    if (contacts != null)
		    {
		    	for (ContactObject match : contacts) 
				{
				    if (match.mContactPhoneNumber.equals(contact.mContactPhoneNumber)) 
				    {
				    	return match;    
				    }
				}
		    }
		    
		    return contact;
		  }		  
		  
		  public ArrayList<MessageObject> getAllMessages()
		  {	    
			    ArrayList<MessageObject> messages = new ArrayList<MessageObject>();		  
			    
			    Cursor cursor = database.query("messages", mMessagesColumns, null, null, null, null, "Date DESC");
			    
			    cursor.moveToFirst();
			    while (!cursor.isAfterLast()) {
			    	MessageObject message = cursorToMessage(cursor);
				    messages.add(message);
				    cursor.moveToNext();
			    }
			    // Make sure to close the cursor
			    cursor.close();
			    
			    return messages;
		  }		  
		  
		  /**
		   * Resolves the owner first through GlobalParameters.GetContact and falls back to a
		   * database lookup; if neither finds the phone, mMessageOwner stays null.
		   */
		  private MessageObject cursorToMessage(Cursor cursor) 
		  {
		    MessageObject message = new MessageObject();
		    message.mMessageID = cursor.getInt(0);	
		    message.mMessageOwner = GlobalParameters.GetContact(cursor.getString(1));
		    
		    if (message.mMessageOwner == null)
		    	message.mMessageOwner = getContact(cursor.getString(1));		    
		    
		    message.mMessageDate = cursor.getString(3);
		    message.mMessageLocation = cursor.getString(4);
		    message.mIsMessageNew = (cursor.getInt(5) > 0 ? true : false);
		    
		    return message;
		  }

		  /**
		   * Returns the contact with this phone, or null when none matches. String.valueOf turns a
		   * null phone into the text "null", which is then matched literally.
		   */
		  public ContactObject getContact(String phone) 
		  {
		    Cursor cursor = database.query("contacts", mContactsColumns, "Phone=?", new String[] {String.valueOf(phone)}, null, null, null);
		    
		    cursor.moveToFirst();
		    
		    ContactObject contact = null;
		    if (!cursor.isAfterLast()) 
		    {
		    	contact = cursorToContact(cursor, null);		    	
		    }	    
		    
		    cursor.close();
		    return contact;
		  }
		  
		  /**
		   * Removes only the contact row; messages stored with this phone stay in the messages
		   * table.
		   */
		  public void deleteContact(ContactObject contact) 
		  {
			database.delete("contacts", "Phone=?", new String[] {contact.mContactPhoneNumber});
		  }
		  
		  /**
		   * Matches on phone and date rather than ID, so every message from that owner with the
		   * same date string is removed.
		   */
		  public void deleteMessage(MessageObject message) 
		  {
			  database.delete("messages", "Phone=? AND Date=?", new String[] {message.mMessageOwner.mContactPhoneNumber, message.mMessageDate});
		  }
		  
		  /**
		   * Deletes the file at each message's mMessageLocation before removing all rows, because
		   * the paths are known only from those rows; the result of File.delete is ignored.
		   */
		  public void deleteAllMessages()
		  {
			  ArrayList<MessageObject> messages = getAllMessages();
			  
			  if (messages != null)
			  {
				  for (MessageObject message : messages)
				  {
					    if (message.mMessageLocation != null)
					    {
						  File file = new File(message.mMessageLocation);
						  file.delete();
						}
				  }
				  
				  messages.clear();
			  }	  
			  
			  database.delete("messages", null, null);
		  }
}
