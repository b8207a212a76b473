/*
 * Builds the rows of a list from three parallel string lists (MAC, interface, uptime). Position 0
 * holds column titles, and each later row shows the columns flagged "t" in the JSON list saved
 * under "wireless_list_states". On every getView call the flags and the "wireless_list" list are
 * reloaded from the "mikrotik_manager" shared preferences. The chosen indexes pick titles from a
 * string array and, for data rows, which field list is read; each value is shown with a
 * fixed-length prefix removed.
 */
package com.quamerex.mikrotek_manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class WirelessAdapter extends BaseAdapter {

    private Context context;

    /**
     * One raw string per entry in each list; row r reads index r - 1, so each list read needs at
     * least getCount() - 1 entries.
     */
    private ArrayList<String> wirelessMacAddresses;
    private ArrayList<String> wirelessInterfaces;
    private ArrayList<String> wirelessUptimes;

    public WirelessAdapter(Context context, ArrayList<String> wirelessMacAddresses, ArrayList<String> wirelessInterfaces, ArrayList<String> wirelessUptimes) {
        this.context = context;
        this.wirelessMacAddresses = wirelessMacAddresses;
        this.wirelessInterfaces = wirelessInterfaces;
        this.wirelessUptimes = wirelessUptimes;
    }

    /**
     * Decodes the JSON list saved under the key with Gson. A missing key gives null, which makes
     * the size calls in getView throw.
     */
    private ArrayList<String> loadList(String variableName) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("mikrotik_manager", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = sharedPreferences.getString(variableName, null);
        Type type = new TypeToken<ArrayList<String>>() {
        }.getType();
        ArrayList<String> list = gson.fromJson(json, type);
        return list;
    }


    @Override
    public int getCount() {
        // Adds one title row in front of the entries of the MAC list.
        return wirelessMacAddresses.size() + 1;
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
    public int getViewTypeCount() {
        // Every position is its own view type, so ListView recycles a view only into the same
        // position and the title row's colors never spread to data rows.
        return getCount();
    }

    @Override
    public int getItemViewType(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The list is passed as parent only for layout parameters; the view is not attached
            // here, because the ListView attaches it.
            view = layoutInflater.inflate(R.layout.l_088, viewGroup, false);
        }
        TextView tvFirst = view.findViewById(R.id.tv_88_first);
        TextView tvSecond = view.findViewById(R.id.tv_88_second);
        TextView tvThird = view.findViewById(R.id.tv_88_third);

        int x = 0;

        ArrayList<String> wirelessProperties = loadList("wireless_list");
        // The properties list is used only for its size, which bounds the first lookup; the flag
        // list chooses the columns. Both keys must be saved before the list is drawn.
        ArrayList<String> wirelessStates = loadList("wireless_list_states");

        // Collects the ascending indexes flagged exactly "t". Flags [f, t, t] give [1, 2], which
        // shows interface and uptime and hides the third cell.
        ArrayList<Integer> wirelessSelectedStates = new ArrayList<>();
        for (int k = 0; k < wirelessStates.size(); k++) {
            if (wirelessStates.get(k).equals("t")) {
                wirelessSelectedStates.add(k);
            }
        }

        // Titles are written on every row first and replaced by data on rows after 0; a cell whose
        // lookup matches nothing keeps its title.
        if (wirelessSelectedStates.size() > 0) {
            tvFirst.setText(context.getResources().getStringArray(R.array.ar_wireless)[wirelessSelectedStates.get(0)]);
            tvFirst.setVisibility(View.VISIBLE);
            if (wirelessSelectedStates.size() > 1) {
                tvSecond.setText(context.getResources().getStringArray(R.array.ar_wireless)[wirelessSelectedStates.get(1)]);
                tvSecond.setVisibility(View.VISIBLE);
                if (wirelessSelectedStates.size() > 2) {
                    tvThird.setText(context.getResources().getStringArray(R.array.ar_wireless)[wirelessSelectedStates.get(2)]);
                    tvThird.setVisibility(View.VISIBLE);
                } else {
                    tvThird.setVisibility(View.GONE);
                }
            } else {
                tvSecond.setVisibility(View.GONE);
                tvThird.setVisibility(View.GONE);
            }
        } else {
            tvFirst.setVisibility(View.GONE);
            tvSecond.setVisibility(View.GONE);
            tvThird.setVisibility(View.GONE);
        }

        if (i == 0) {
            // for first position
            tvFirst.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
            tvSecond.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
            tvThird.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
        } else {
            if (wirelessSelectedStates.size() > 0) {
                // Column index to field: 0 MAC, 1 interface, 2 uptime. Each substring removes a
                // fixed-length prefix before the value.
                for (int j = 0; j < wirelessProperties.size(); j++) {
                    if (wirelessSelectedStates.get(0) == j) {
                        if (j == 0) {
                            // x holds the first chosen index so that the later loops can start
                            // from it.
                            x = j;
                            // The MAC value comes from index i - 1, because position 0 is the
                            // title row, and its first 12 characters are dropped.
                            tvFirst.setText(wirelessMacAddresses.get(i - 1).substring(12));
                            break;
                        } else if (j == 1) {
                            x = j;
                            tvFirst.setText(wirelessInterfaces.get(i - 1).substring(10));
                            break;
                        } else if (j == 2) {
                            x = j;
                            tvFirst.setText(wirelessUptimes.get(i - 1).substring(7));
                            break;
                        }
                    }
                }
            }

            if (wirelessSelectedStates.size() > 1) {
                // The second chosen index is at least 1, so only the interface and uptime branches
                // can match.
                for (int j = x; j < wirelessStates.size(); j++) {
                    if (wirelessSelectedStates.get(1) == j) {
                        if (j == 1) {
                            tvSecond.setText(wirelessInterfaces.get(i - 1).substring(10));
                            break;
                        } else if (j == 2) {
                            tvSecond.setText(wirelessUptimes.get(i - 1).substring(7));
                            break;
                        }
                    }
                }
            }

            if (wirelessSelectedStates.size() > 2) {
                for (int j = x; j < wirelessStates.size(); j++) {
                    // With three columns, a third chosen column can only be index 2, so one check
                    // covers both conditions. The loop from x reaches it, because three chosen
                    // columns make the first index 0 and x is then 0.
                    if (wirelessSelectedStates.get(2) == j && j == 2) {
                        tvThird.setText(wirelessUptimes.get(i - 1).substring(7));
                        break;
                    }
                }
            }
        }
        return view;
    }

}
