/*
 * Mutable record of one message: owner, location, new flag, date string and ID.
 */
package app.tornelor.fastalk;

public class MessageObject {
    public ContactObject mMessageOwner;
    public String mMessageLocation;
    public boolean mIsMessageNew;
    public String mMessageDate;
    public int mMessageID;
}
