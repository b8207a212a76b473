/*
 * Turns five "key=value" readings from the router into three list rows: CPU load, RAM use and disk
 * use, each with a rating and a percentage. The constructor copies the first five strings. getView
 * picks the row by its position and parses the numbers at fixed offsets, so the strings must keep
 * the order and key prefixes that SystemStateFragment's task stores.
 */
package com.quamerex.mikrotek_manager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.Locale;

public class SystemStateAdapter extends BaseAdapter{
    /**
     * Order is CPU load, free memory, total memory, free disk, total disk; rows 1 and 2 each read
     * one free/total pair.
     */
    String[] stats;
    Context context;

    public SystemStateAdapter(Context context,String[] values){
        this.context = context;
        stats = new String[5];
        // values needs at least five elements or arraycopy throws; any extra elements are ignored.
        System.arraycopy(values,0,stats,0,5);
    }

    @Override
    public int getCount() {
        // Five values make three rows because the two memory readings share a row, and so do the
        // two disk readings.
        return stats.length-2;
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemViewType(int i) {
        // Each position is its own view type, so a recycled convertView always comes from the same
        // row.
        return i;
    }

    @Override
    public int getViewTypeCount() {
        return getCount();
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View view = convertView;
        if (view == null){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.l_063_,null);
        }
        RatingBar ratingBar = (RatingBar) view.findViewById(R.id.rating_65_value);
        TextView part = (TextView) view.findViewById(R.id.tv_65_name);
        TextView value = (TextView) view.findViewById(R.id.tv_65_percent);
        // Values are "key=value" strings; the substring offsets skip each key and '='
        if (i == 0){
            // substring(9) drops the key and '=', so "cpu-load=37" yields 37.
            float percent = Float.valueOf(stats[0].substring(9));
            // A percent divided by 20 gives the rating, so 37 becomes 1.85.
            ratingBar.setRating(percent/20);
            part.setText(R.string.cpu_usage);
            // %02d pads to two digits: 5 shows as "05%" and 100 as "100%".
            value.setText(String.format(Locale.ENGLISH,"%02d",(int) percent)+"%");
        }
        if (i == 1){
            float free = Float.valueOf(stats[1].substring(12));
            float total = Float.valueOf(stats[2].substring(13));
            // Example: free 200 and total 800 give (800-200)/800*100 = 75 percent used.
            float rate = (total-free)/total*100;
            ratingBar.setRating(rate/20);
            part.setText(R.string.ram_usage);
            // The int cast truncates, so 74.9 shows as 74%.
            value.setText(String.valueOf((int)rate)+"%");
        }
        if (i == 2) {
            // Same calculation as the RAM row, using the disk pair at offsets 15 and 16.
            float free = Float.valueOf(stats[3].substring(15));
            float total = Float.valueOf(stats[4].substring(16));
            float rate = (total-free)/total*100;
            ratingBar.setRating(rate/20);
            part.setText(R.string.hard_usage);
            value.setText(String.valueOf((int)rate)+"%");
        }
        return view;
    }
}
