/*
 * Creates and versions the app's SQLite database, which holds a contacts table and a messages
 * table. The table and column names are exposed as constants for the code that queries them.
 * onCreate builds both tables on first open, and onUpgrade drops and rebuilds them. In contacts,
 * IsConstantPlay defaults to 1 and IsBlocked to 0.
 */
package app.tornelor.fastalk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySQLiteHelper extends SQLiteOpenHelper {

	 public static final String TABLE_CONTACTS = "contacts";
	 public static final String TABLE_MESSAGES = "messages";
	 
	 public static final String COLUMN_ID = "ID";
	 public static final String COLUMN_NAME = "Name";
	 public static final String COLUMN_PHONE = "Phone";
	 public static final String COLUMN_MESSAGE_LOCATION = "MessageLocation";
	 public static final String COLUMN_CONTACT_BLOCKED = "IsBlocked";
	 public static final String COLUMN_MESSAGE_INSTANT_PLAY = "IsConstantPlay";
	 public static final String COLUMN_MESSAGE_NEW = "IsMessageNew";
	 public static final String COLUMN_DATE = "Date";
	 public static final String COLUMN_PHOTO = "Photo";
	  
	 private static final String DATABASE_NAME = "fastalk.db";
	 /**
	  * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which erases
	  * every stored contact and message.
	  */
	 private static final int DATABASE_VERSION = 13;
	 
	 Context mContext;
	 
	 // Database creation sql statement
	 private static final String CONTACTS_TABLE_CREATE = "create table "
			 + TABLE_CONTACTS 
			 + "(" + COLUMN_ID + " integer primary key autoincrement, " 
			 + COLUMN_PHONE + " text not null, " 
			 + COLUMN_NAME + " text not null, " 
			 + COLUMN_MESSAGE_INSTANT_PLAY + " integer default 1, "
			 + COLUMN_CONTACT_BLOCKED + " integer default 0, "
			 + COLUMN_DATE + " text, "
	 		 + COLUMN_PHOTO + " text);";

	 /**
	  * Each message row keeps the sender's phone and name, a text date and the location of the
	  * audio file; IsMessageNew defaults to 0.
	  */
	 private static final String MESSAGES_TABLE_CREATE = "create table "
			 + TABLE_MESSAGES 
			 + "(" + COLUMN_ID + " integer primary key autoincrement, " 
			 + COLUMN_PHONE + " text not null, " 
			 + COLUMN_NAME + " text not null, " 
			 + COLUMN_DATE + " text not null, " 
			 + COLUMN_MESSAGE_LOCATION + " text not null, " 
			 + COLUMN_MESSAGE_NEW + " integer default 0);";
	 		 
	 public MySQLiteHelper(Context context) {
		 super(context, DATABASE_NAME, null, DATABASE_VERSION);
		 mContext = context;
	 }
	 
	 @Override
	 public void onCreate(SQLiteDatabase db) {
		 db.execSQL(CONTACTS_TABLE_CREATE);
		 db.execSQL(MESSAGES_TABLE_CREATE);
	 }
	 
	 // Flush Database if previous version exist
	 @Override
	 public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		 // No data is migrated: both tables are dropped whatever oldVersion is, then recreated
		 // empty through onCreate.
		 db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTS);
		 db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
		 onCreate(db); 
	}
}
