/*
 * List adapter that shows each string as a name and a value split at "=". getView fills two text
 * views from one entry. The view type methods give every position its own type, so a recycled row
 * is only handed back to the position it came from.
 */
package com.quamerex.mikrotek_manager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class KeyValueAdapter extends BaseAdapter {

    Context context;
    ArrayList<String> items;

    public KeyValueAdapter(Context aContext, ArrayList<String> aItems) {
        super();
        this.context = aContext;
        this.items = aItems;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the string stored at it.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = ((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.l_137_one, parent, false);

        TextView name = (TextView) convertView
                .findViewById(R.id.tv_137_name);
        TextView data = (TextView) convertView
                .findViewById(R.id.tv_137_data);

        // Only the text before the first "=" and the text between the first and second "=" are
        // shown. An entry with no "=" sets only the name and leaves the data view as it was.
        name.setText(items.get(position).split("=")[0]);

        if (items.get(position).split("=").length > 1)
            data.setText(items.get(position).split("=")[1]);

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Each position has its own view type, so a recycled view is only reused at the same
        // position. A list view takes no fewer than one type, even for an empty list.
        return Math.max(1, getCount());
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
