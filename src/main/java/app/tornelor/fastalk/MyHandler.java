/*
 * Subclasses android.os.Handler without adding or overriding any members.
 */
package app.tornelor.fastalk;

import android.os.Handler;

public class MyHandler extends Handler {
}
