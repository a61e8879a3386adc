/*
 * Contract for list rows: each row reports its view type and builds its own view.
 */
package app.tornelor.fastalk;

import android.view.LayoutInflater;
import android.view.View;

public interface Item {
    public int getViewType();

    public View getView(LayoutInflater inflater, View convertView);
}
