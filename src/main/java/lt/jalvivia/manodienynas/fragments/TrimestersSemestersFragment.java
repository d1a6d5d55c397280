/*
 * Lists the terms of the active child's school year, trimesters or semesters according to the
 * class type, and opens TrimesterSemesterActivity for the tapped term. The list view is bound in
 * onCreateView and gets its click handler and spacing in onActivityCreated. It receives a fresh
 * adapter on each resume while logged in and on every active-account change.
 */
package lt.jalvivia.manodienynas.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import lt.jalvivia.manodienynas.R;
import lt.jalvivia.manodienynas.TrimesterSemesterActivity;
import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.entities.ClassEntity;

public class TrimestersSemestersFragment extends DiaryiumActivityFragment {
    private ListView mListView;
    private ArrayAdapter<String> mAdapter;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list, container, false);

        mListView = (ListView) v.findViewById(R.id.list);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Example with four entries: taps on positions 0 to 2 pass 0 to 2, and a tap on position 3
        // passes FINAL.
        mListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the last item stands for the final term
                position = (position == parent.getCount() - 1) ? TrimesterSemesterActivity.FINAL : position;

                // The "term" extra is the tapped index, except that the final entry is always sent
                // as FINAL.
                Intent intent = new Intent(getActivity(), TrimesterSemesterActivity.class);
                intent.putExtra("term", position);

                startActivity(intent);
            }
        });

        // Padding is given in raw pixels, while the divider gap is converted from dip through
        // dipToPixels.
        mListView.setPadding(15, 25, 15, 25);

        // A transparent divider turns the divider into plain spacing between rows.
        Drawable divider = ContextCompat.getDrawable(getActivity(), android.R.color.transparent);
        mListView.setDivider(divider);
        mListView.setDividerHeight(Globals.getInstance().dipToPixels(5));
    }

    @Override
    public void onResume() {
        super.onResume();

        if (Globals.getInstance().isLoggedIn()) {
            // The adapter is rebuilt only when logged in, since it reads the active child's class.
            initListAdapter();
            mListView.setAdapter(mAdapter);
        }
    }

    @Override
    public void onActiveAccountChange() {
        initListAdapter();
        mListView.setAdapter(mAdapter);
    }

    private void initListAdapter() {
        String[] s = new String[0];
        // Needs an active child with a school class; class types other than trimesters or
        // semesters keep the empty array, so the list shows nothing.
        int type = Globals.getInstance().ActiveChild().getSchoolClass().TypeID();

        if (type == ClassEntity.TRIMESTERS_TYPE) {
            s = getResources().getStringArray(R.array.trimesters);
        } else if (type == ClassEntity.SEMESTERS_TYPE) {
            s = getResources().getStringArray(R.array.semesters);
        }

        mAdapter = new ArrayAdapter<>(getActivity(), R.layout.list_item_children, R.id.children_name, s);
    }
}
