package lt.jalvivia.manodienynas.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import lt.jalvivia.manodienynas.R;
import lt.jalvivia.manodienynas.utils.entities.GroupUser;

/**
 * Rows of possible recipients: the user's label and the CheckBox checkBox1, checked while the
 * user is selected. The list is the caller's own, so its changes show after notifyDataSetChanged.
 */
public class ReceiversListAdapter extends ArrayAdapter<GroupUser> {
    private Context context;
    private int resource;

    public ReceiversListAdapter(Context context, int resource, ArrayList<GroupUser> users) {
        super(context, resource, users);
        this.context = context;
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(resource, parent, false);
        }
        GroupUser user = getItem(position);
        ((TextView) convertView.findViewById(R.id.label)).setText(user.getLabel());
        ((CheckBox) convertView.findViewById(R.id.checkBox1)).setChecked(user.isSelected());
        return convertView;
    }
}
