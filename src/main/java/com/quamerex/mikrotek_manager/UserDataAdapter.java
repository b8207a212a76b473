/*
 * Shows each key=value pair of a user record string as one row with a title and a value. The
 * constructor counts the pairs that have a value and are not the " .id" key, and that count
 * becomes getCount. getView scans the string again to find the pair whose rank among the counted
 * pairs matches the position. Byte-related values are shown in whole megabytes, the same way as in
 * the fragment's share text.
 */
package com.quamerex.mikrotek_manager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class UserDataAdapter extends BaseAdapter {

    private Context context;
    /**
     * A static scan cursor shared by all instances. getView resets it to 0 before each scan, so
     * its value between calls means nothing.
     */
    private static byte rowIndex = 0;
    private String data; // بيانات المستخدم
    private int count = 0; // يعطينا عدد الاسطر

    public UserDataAdapter(Context c, String data) {
        context = c;
        this.data = data;// البيانات الوصفية ( اسم المستخدم اسم السيرفر الخ.. )
        // حساب عدد الاسطر
        for (int i = 0; i < this.data.split(",").length; i++) {
            if (this.data.split(",")[i].split("=").length > 1 && !this.data.split(",")[i].split("=")[0].equals(" .id")) {
                count++;
            }
        }
        rowIndex = 0;

    }

    public int getViewTypeCount() {
        // Reports at least one view type even when no pair qualifies.
        return Math.max(1, getCount());
    }

    public int getItemViewType(int position) {
        return position;
    }

    public int getCount() {
        return count;
    }

    public Object getItem(int i) {
        return i;
    }

    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.l_225, null);

        }

        // The row at position p shows the field counted p (from 0) among the shown ones, whatever
        // order the list draws the rows in.
        rowIndex = 0;
        int shown = 0;
        while (data.split(",").length > rowIndex) {
            // shown++ == position compares before incrementing, so position 0 matches the first
            // qualifying pair. The && order means shown only counts pairs that pass the first two
            // tests.
            if (data.split(",")[rowIndex].split("=").length > 1 && !data.split(",")[rowIndex].split("=")[0].equals(" .id") && shown++ == position) {
                TextView tvTitle = (TextView) convertView
                        .findViewById(R.id.tv_225_title);
                TextView tvContent = (TextView) convertView
                        .findViewById(R.id.tv_225_content);

                tvTitle.setText(data.split(",")[rowIndex].split("=")[0]);
                if (data.split(",")[rowIndex].split("=")[0].contains("upload") || data.split(",")[rowIndex].split("=")[0].contains("download")
                        || data.split(",")[rowIndex].split("=")[0].contains("byte")) {
                    // Same megabyte rounding as the share text: 2097152 bytes shows as "2 MB".
                    // Unlike the share text, the title keeps its leading space.
                    tvContent.setText(String.valueOf((int) (Double.valueOf(data.split(",")[rowIndex].split("=")[1]) / 1024 / 1024)) + " MB");
                } else {
                    tvContent.setText(data.split(",")[rowIndex].split("=")[1]);
                }
                rowIndex++;
                // Stops at the matching pair. A position beyond the count leaves the view with
                // whatever text it already had.
                break;
            }
            rowIndex++;
        }

        return convertView;
    }

}
