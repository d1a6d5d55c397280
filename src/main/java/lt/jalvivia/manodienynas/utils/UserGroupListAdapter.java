/*
 * Adapter that shows each GroupClass by its label, using the separate layouts ArrayAdapter allows
 * for the closed view and the dropdown rows. getView delegates to getCustomView, which inflates
 * the layout resource given to the constructor. getDropDownView always inflates
 * language_spinner_dropdown.
 */
package lt.jalvivia.manodienynas.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.List;

import lt.jalvivia.manodienynas.R;
import lt.jalvivia.manodienynas.utils.entities.GroupClass;

public class UserGroupListAdapter extends ArrayAdapter<GroupClass> {
    private Context context;
    /**
     * The layout passed here must contain a TextView with id "language". Otherwise findViewById
     * returns null and setText throws in getCustomView.
     */
    private int resource;

    public UserGroupListAdapter(Context context, int resource, List<GroupClass> groups) {
        super(context, resource, groups);
        this.context = context;
        this.resource = resource;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        GroupClass group = getItem(position);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.language_spinner_dropdown, parent, false);

        CheckedTextView labelView = (CheckedTextView)rowView.findViewById(R.id.language_dropdown_item);
        labelView.setText(group.getLabel());

        return rowView;
    }

    /**
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {
        GroupClass group = getItem(position);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(resource, parent, false);

        TextView labelView = (TextView)rowView.findViewById(R.id.language);
        labelView.setText(group.getLabel());

        return rowView;
    }
}
