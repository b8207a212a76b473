/*
 * Lists a summary string as label and value rows, one row per comma-separated piece. The labels
 * are fixed by position: active, users, wireless and antennas.
 */
package com.quamerex.mikrotek_manager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class NetworkInfoAdapter extends BaseAdapter {

    Context context;
    String summary;


    public NetworkInfoAdapter(Context context,String summary){
        this.context = context;
        this.summary = summary;
    }

    /**
     * Each position is its own view type, so a recycled row never carries another position's text.
     */
    @Override
    public int getViewTypeCount() {
        return getCount();
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getCount() {
        // For example, "3,12,1,5" gives four rows, while "e" or any text without commas gives one.
        return summary.split(",").length;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if(convertView == null){
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.l_067,null);//load the actual layout of the list view item
        }

        TextView info = (TextView) convertView.findViewById(R.id.tv_67_name);
        TextView value = (TextView) convertView.findViewById(R.id.tv_67_value);

        // Only positions 0 to 3 get text; with more than four pieces, the extra rows keep the
        // layout's defaults. The summary is split again for each row.
        if(position == 0) {
            info.setText(R.string.available_active);
            value.setText(summary.split(",")[0]);
        }
        if(position == 1) {
            info.setText(R.string.available_users);
            value.setText(summary.split(",")[1]);
        }
        if(position == 2) {
            info.setText(R.string.wireless);
            value.setText(summary.split(",")[2]);
        }
        if(position == 3) {
            info.setText(R.string.available_antennas);
            value.setText(summary.split(",")[3]);
        }



        return convertView;
    }
}
