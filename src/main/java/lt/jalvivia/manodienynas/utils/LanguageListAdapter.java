/*
 * Adapts a list of Language entries for a spinner, showing each as its name with its flag drawable
 * on the left. The closed view uses the layout id given to the constructor, and dropdown rows use
 * a fixed dropdown layout. Both paths inflate a new row on every call and fill it from
 * getItem(position).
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
import lt.jalvivia.manodienynas.utils.entities.Language;

public class LanguageListAdapter extends ArrayAdapter<Language> {

    private Context context;
    /**
     * Layout used for the closed view; it must contain a TextView with id language, or the cast
     * and setText in getCustomView fail.
     */
    private int textViewResourceId;

    public LanguageListAdapter(Context context, int resource, List<Language> objects) {
        super(context, resource, objects);

        this.context = context;
        this.textViewResourceId = resource;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        Language language = getItem(position);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // This layout must hold a CheckedTextView with id language_dropdown_item, since the result
        // of findViewById is cast to that type.
        View rowView = layoutInflater.inflate(R.layout.language_spinner_dropdown, parent, false);
        CheckedTextView languageItem = (CheckedTextView) rowView.findViewById(R.id.language_dropdown_item);
        languageItem.setText(language.getName());
        // The flag goes in the left slot at its intrinsic size; the zeros mean no drawable on the
        // top, right or bottom.
        languageItem.setCompoundDrawablesWithIntrinsicBounds(language.getFlagR(), 0, 0, 0);

        return rowView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The closed view and getCustomView share one code path, so both use textViewResourceId.
        return getCustomView(position, convertView, parent);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {

        Language language = getItem(position);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = layoutInflater.inflate(textViewResourceId, parent, false);
        TextView languageName = (TextView) rowView.findViewById(R.id.language);
        languageName.setText(language.getName());
        languageName.setCompoundDrawablesWithIntrinsicBounds(language.getFlagR(), 0, 0, 0);

        return rowView;
    }
}
