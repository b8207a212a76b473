/*
 * Builds the rows of a list from four parallel string lists (MAC, address, disabled, type).
 * Position 0 is a title row, and each later row shows up to three of the columns flagged "t" in
 * the JSON list saved under "ip_binding_list_states" in the "mikrotik_manager" preferences.
 * getView reloads those flags and the "ip_binding_list" list on every call and takes the column
 * titles from a string array. For data rows it cuts a fixed-length prefix off each chosen value
 * and shows the disabled flag as a yes or no string.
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

public class IpBindingAdapter extends BaseAdapter {
    Context context;
    /**
     * One raw string per binding in each list; row r reads index r - 1, so each list read must
     * have at least getCount() - 1 entries.
     */
    ArrayList<String> bindingMacAddresses;
    ArrayList<String> bindingAddresses;
    ArrayList<String> bindingDisabled;
    ArrayList<String> bindingTypes;

    public IpBindingAdapter(Context context, ArrayList<String> bindingMacAddresses, ArrayList<String> bindingAddresses, ArrayList<String> bindingDisabled, ArrayList<String> bindingTypes) {
        this.context = context;
        this.bindingMacAddresses = bindingMacAddresses;
        this.bindingAddresses = bindingAddresses;
        this.bindingDisabled = bindingDisabled;
        this.bindingTypes = bindingTypes;
    }

    /**
     * Decodes the JSON list saved under the key with Gson. A key that was never saved yields null,
     * and getView then throws when it takes the size.
     */
    public ArrayList<String> loadList(String variableName) {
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
        // One title row plus one row per entry of the address list.
        return bindingAddresses.size() + 1;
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
        // Each position gets its own view type, so ListView recycles a view only into the same
        // position and the title row's colors never carry over to a data row.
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
            // Inflated against the list so that the list's layout parameters apply, but not
            // attached; the ListView attaches the returned view itself.
            view = layoutInflater.inflate(R.layout.l_087, viewGroup, false);
        }
        TextView tvFirst = view.findViewById(R.id.tv_87_first);
        TextView tvSecond = view.findViewById(R.id.tv_87_second);
        TextView tvThird = view.findViewById(R.id.tv_87_third);

        int x = 0;

        ArrayList<String> ipBindingProperties = loadList("ip_binding_list");
        // The flag list drives the column choice, while the properties list matters only through
        // its size, which bounds the first lookup. Both must be saved before the list is drawn.
        ArrayList<String> ipBindingStates = loadList("ip_binding_list_states");

        // Keeps the ascending indexes of flags equal to "t"; only the first three are shown. Flags
        // [f, t, t, t] give [1, 2, 3], so the columns are address, disabled and type.
        ArrayList<Integer> bindingSelectedStates = new ArrayList<>();
        for (int k = 0; k < ipBindingStates.size(); k++) {
            if (ipBindingStates.get(k).equals("t")) {
                bindingSelectedStates.add(k);
            }
        }

        // Sets the column titles for every row, including data rows; a data cell whose lookup
        // matches no branch keeps its title.
        if (bindingSelectedStates.size() > 0) {
            tvFirst.setText(context.getResources().getStringArray(R.array.ar_binding)[bindingSelectedStates.get(0)]);
            tvFirst.setVisibility(View.VISIBLE);
            if (bindingSelectedStates.size() > 1) {
                tvSecond.setText(context.getResources().getStringArray(R.array.ar_binding)[bindingSelectedStates.get(1)]);
                tvSecond.setVisibility(View.VISIBLE);
                if (bindingSelectedStates.size() > 2) {
                    tvThird.setText(context.getResources().getStringArray(R.array.ar_binding)[bindingSelectedStates.get(2)]);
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
            if (bindingSelectedStates.size() > 0) {
                // Column index to field: 0 MAC, 1 address, 2 disabled, 3 type. Each substring
                // cuts a fixed-length prefix, so an entry shorter than that throws.
                for (int j = 0; j < ipBindingProperties.size(); j++) {
                    if (bindingSelectedStates.get(0) == j) {
                        if (j == 0) {
                            // x keeps the first chosen index, so the later loops start there and
                            // still reach the larger second and third indexes.
                            x = j;
                            // Data rows start at position 1, so the list index is i - 1.
                            tvFirst.setText(bindingMacAddresses.get(i - 1).substring(12));
                            break;
                        } else if (j == 1) {
                            x = j;
                            tvFirst.setText(bindingAddresses.get(i - 1).substring(8));
                            break;
                        } else if (j == 2) {
                            x = j;
                            String s = bindingDisabled.get(i - 1).substring(9);
                            // Only the exact text "true" gives the yes string; anything else gives
                            // no.
                            if (s.equals("true"))
                                tvFirst.setText(context.getString(R.string.yes));
                            else
                                tvFirst.setText(context.getString(R.string.no));
                            break;
                        } else if (j == 3) {
                            x = j;
                            tvFirst.setText(bindingTypes.get(i - 1).substring(5));
                            break;
                        }
                    }
                }
            }

            if (bindingSelectedStates.size() > 1) {
                // The second chosen index is at least 1, so only the address, disabled and type
                // branches can match, and the flag list size bounds the scan.
                for (int j = x; j < ipBindingStates.size(); j++) {
                    if (bindingSelectedStates.get(1) == j) {
                        if (j == 1) {
                            tvSecond.setText(bindingAddresses.get(i - 1).substring(8));
                            break;
                        } else if (j == 2) {
                            String s = bindingDisabled.get(i - 1).substring(9);
                            if (s.equals("true"))
                                tvSecond.setText(context.getString(R.string.yes));
                            else
                                tvSecond.setText(context.getString(R.string.no));
                            break;
                        } else if (j == 3) {
                            tvSecond.setText(bindingTypes.get(i - 1).substring(5));
                            break;
                        }
                    }
                }
            }

            if (bindingSelectedStates.size() > 2) {
                // The third selected index is at least 2, so only the disabled and type branches
                // can match.
                for (int j = x; j < ipBindingStates.size(); j++) {
                    if (bindingSelectedStates.get(2) == j) {
                        if (j == 2) {
                            String s = bindingDisabled.get(i - 1).substring(9);
                            if (s.equals("true"))
                                tvThird.setText(context.getString(R.string.yes));
                            else
                                tvThird.setText(context.getString(R.string.no));
                            break;
                        } else if (j == 3) {
                            tvThird.setText(bindingTypes.get(i - 1).substring(5));
                            break;
                        }
                    }
                }
            }
        }
        return view;
    }
}
