/*
 * Serializable contact record; new contacts start with instant play on and not blocked.
 */
package app.tornelor.fastalk;

import java.io.Serializable;

public class ContactObject implements Serializable {
    public String mContactName;
    public String mContactPhoneNumber;
    public String mContactPhoto;
    public String mLastMessageDate;
    public boolean mIsConstantPlay=true;
    public boolean mIsBlocked=false;
}
