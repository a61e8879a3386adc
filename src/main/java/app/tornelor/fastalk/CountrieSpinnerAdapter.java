/*
 * Lets a spinner list countries while each item stays a "code,name" string. Both the closed
 * spinner and its drop-down rows go through showCountry, which relabels the view the base adapter
 * built.
 */
package app.tornelor.fastalk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Shows CountryCodes items, "code,name", as "name (+code)".
 */
public class CountrieSpinnerAdapter extends ArrayAdapter<String> {

    public CountrieSpinnerAdapter(Context context, int resource, String[] countries) {
        super(context, resource, countries);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return showCountry(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return showCountry(super.getDropDownView(position, convertView, parent), position);
    }

    private View showCountry(View view, int position) {
        // Each item needs a comma. For example, "972,Israel" splits into {"972", "Israel"} and is
        // shown as "Israel (+972)".
        String[] country = getItem(position).split(",");
        ((TextView) view).setText(country[1] + " (+" + country[0] + ")");
        return view;
    }
}
