/*
 * Builds the rows of a list of neighbors from five parallel string lists (MAC, address, interface,
 * identity, platform). Position 0 is a title row, and every later row shows up to three columns
 * chosen by "t" flags in the JSON list stored under "neighbors_list_states". getView reloads those
 * flags and the "neighbors_list" list from the "mikrotik_manager" shared preferences on every
 * call. It uses the flags to pick titles from a string array and, for data rows, the field lists
 * whose fixed-length prefixes it cuts off before showing the values.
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

public class NeighborsAdapter extends BaseAdapter {
    private Context context;

    /**
     * Parallel lists with one raw string per neighbor; row r reads index r - 1, so each list read
     * needs at least getCount() - 1 entries.
     */
    private ArrayList<String> neighborMacAddresses;
    private ArrayList<String> neighborAddresses;
    private ArrayList<String> neighborInterfaces;
    private ArrayList<String> neighborIdentities;
    private ArrayList<String> neighborPlatforms;

    public NeighborsAdapter(Context context, ArrayList<String> neighborMacAddresses, ArrayList<String> neighborAddresses, ArrayList<String> neighborInterfaces, ArrayList<String> neighborIdentities, ArrayList<String> neighborPlatforms) {
        this.context = context;
        this.neighborMacAddresses = neighborMacAddresses;
        this.neighborAddresses = neighborAddresses;
        this.neighborInterfaces = neighborInterfaces;
        this.neighborIdentities = neighborIdentities;
        this.neighborPlatforms = neighborPlatforms;
    }

    /**
     * Turns the JSON text saved under the key back into a string list with Gson. A key that was
     * never saved gives null, and the size calls in getView then throw.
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
        // The row count is one title row plus one per MAC entry.
        return neighborMacAddresses.size() + 1;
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
        // With a distinct type per position, ListView reuses a view only at the same position, so
        // the color set on the title row stays on that row.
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
            // Inflated with the list as parent for layout parameters but left unattached, because
            // the ListView attaches the returned view.
            view = layoutInflater.inflate(R.layout.l_089, viewGroup, false);
        }

        TextView tvFirst = view.findViewById(R.id.tv_89_first);
        TextView tvSecond = view.findViewById(R.id.tv_89_second);
        TextView tvThird = view.findViewById(R.id.tv_89_third);

        int x = 0;

        ArrayList<String> neighborsProperties = loadList("neighbors_list");
        // Only the size of the properties list is used, as the bound of the first lookup; the flag
        // list decides which columns show.
        ArrayList<String> neighborsStates = loadList("neighbors_list_states");

        // Gathers the indexes flagged exactly "t" in ascending order; only the first three count.
        // Flags [f, t, f, t, t] give [1, 3, 4]: address, identity and platform.
        ArrayList<Integer> neighborsSelectedStates = new ArrayList<>();
        for (int k = 0; k < neighborsStates.size(); k++) {
            if (neighborsStates.get(k).equals("t")) {
                neighborsSelectedStates.add(k);
            }
        }

        // Column titles are set on every row first, and data rows overwrite them below. A cell
        // whose index matches no branch keeps its title, and cells beyond the number of chosen
        // columns are set to GONE.
        if (neighborsSelectedStates.size() > 0) {
            tvFirst.setText(context.getResources().getStringArray(R.array.ar_neighbors)[neighborsSelectedStates.get(0)]);
            tvFirst.setVisibility(View.VISIBLE);
            if (neighborsSelectedStates.size() > 1) {
                tvSecond.setText(context.getResources().getStringArray(R.array.ar_neighbors)[neighborsSelectedStates.get(1)]);
                tvSecond.setVisibility(View.VISIBLE);
                if (neighborsSelectedStates.size() > 2) {
                    tvThird.setText(context.getResources().getStringArray(R.array.ar_neighbors)[neighborsSelectedStates.get(2)]);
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
            if (neighborsSelectedStates.size() > 0) {
                // Column index to field: 0 MAC, 1 address, 2 interface, 3 identity, 4 platform.
                // Each substring skips a fixed-length prefix, so entries must be at least that long.
                for (int j = 0; j < neighborsProperties.size(); j++) {
                    if (neighborsSelectedStates.get(0) == j) {
                        if (j == 0) {
                            // x stores the first chosen index; the later loops start from it and
                            // still reach the second and third indexes, which are larger.
                            x = j;
                            // Position 0 is the title row, so data comes from index i - 1.
                            tvFirst.setText(neighborMacAddresses.get(i - 1).substring(12));
                            break;
                        } else if (j == 1) {
                            x = j;
                            tvFirst.setText(neighborAddresses.get(i - 1).substring(8));
                            break;
                        } else if (j == 2) {
                            x = j;
                            // Interface entries lose their first 10 characters, while identity and
                            // platform entries lose 9.
                            tvFirst.setText(neighborInterfaces.get(i - 1).substring(10));
                            break;
                        } else if (j == 3) {
                            x = j;
                            tvFirst.setText(neighborIdentities.get(i - 1).substring(9));
                            break;
                        } else if (j == 4) {
                            x = j;
                            tvFirst.setText(neighborPlatforms.get(i - 1).substring(9));
                            break;
                        }
                    }
                }
            }

            if (neighborsSelectedStates.size() > 1) {
                // The second chosen index is at least 1, so the chain has no MAC branch; the scan
                // is bounded by the flag list size.
                for (int j = x; j < neighborsStates.size(); j++) {
                    if (neighborsSelectedStates.get(1) == j) {
                        if (j == 1) {
                            tvSecond.setText(neighborAddresses.get(i - 1).substring(8));
                            break;
                        } else if (j == 2) {
                            tvSecond.setText(neighborInterfaces.get(i - 1).substring(10));
                            break;
                        } else if (j == 3) {
                            tvSecond.setText(neighborIdentities.get(i - 1).substring(9));
                            break;
                        } else if (j == 4) {
                            tvSecond.setText(neighborPlatforms.get(i - 1).substring(9));
                            break;
                        }
                    }
                }
            }

            if (neighborsSelectedStates.size() > 2) {
                // The third selected index is at least 2, so the chain starts at the interface.
                for (int j = x; j < neighborsStates.size(); j++) {
                    if (neighborsSelectedStates.get(2) == j) {
                        if (j == 2) {
                            tvThird.setText(neighborInterfaces.get(i - 1).substring(10));
                            break;
                        } else if (j == 3) {
                            tvThird.setText(neighborIdentities.get(i - 1).substring(9));
                            break;
                        } else if (j == 4) {
                            tvThird.setText(neighborPlatforms.get(i - 1).substring(9));
                            break;
                        }
                    }
                }
            }
        }
        return view;
    }
}
