/*
 * Turns parallel lists of host fields into the rows of a list, with position 0 as a title row and
 * each later row showing up to three columns. On every getView call it reads which columns to show
 * from two JSON string lists in the "mikrotik_manager" shared preferences: a flag list, where "t"
 * marks a chosen column, and a properties list whose size caps the first column lookup. The first
 * three flagged indexes pick the titles from a string array and, for data rows, the field lists to
 * read. Each value has a fixed-length prefix cut off before it is shown, byte counts become whole
 * megabytes, and true/false flags become yes/no strings.
 */
package com.quamerex.mikrotek_manager;

import android.annotation.SuppressLint;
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

public class HostsAdapter extends BaseAdapter {
    Context context;
    /**
     * Each list holds one raw string per host, and row r reads index r - 1 from whichever lists
     * its chosen columns need. Every list that is read must therefore hold at least getCount() - 1
     * entries.
     */
    ArrayList<String> hostMacAddresses;
    ArrayList<String> hostAddresses;
    ArrayList<String> hostUptimes;
    ArrayList<String> hostBytesOut;
    ArrayList<String> hostAuthorized;
    ArrayList<String> hostBypassed;
    ArrayList<String> hostServers;
    ArrayList<String> hostBridgePorts;

    String caller;

    public HostsAdapter(Context context, String caller, ArrayList<String> hostMacAddresses, ArrayList<String> hostAddresses, ArrayList<String> hostUptimes, ArrayList<String> hostBytesOut, ArrayList<String> hostAuthorized, ArrayList<String> hostBypassed, ArrayList<String> hostServers, ArrayList<String> hostBridgePorts) {
        this.context = context;
        this.caller = caller;
        this.hostMacAddresses = hostMacAddresses;
        this.hostAddresses = hostAddresses;
        this.hostUptimes = hostUptimes;
        this.hostBytesOut = hostBytesOut;
        this.hostAuthorized = hostAuthorized;
        this.hostBypassed = hostBypassed;
        this.hostServers = hostServers;
        this.hostBridgePorts = hostBridgePorts;
    }

    /**
     * Parses the text as a long and divides by 1,048,576 using integer division, so the remainder
     * is dropped: 3,000,000 gives "2", and anything under one megabyte gives "0". Text that is not
     * a plain integer makes Long.valueOf throw NumberFormatException.
     */
    private String toMegabytes(String bytes) {
        long mbs = 1024 * 1024;
        String megabytes = String.valueOf(Long.valueOf(bytes) / mbs);
        return megabytes;
    }

    /**
     * Reads the JSON string stored under the given key and turns it back into a list of strings
     * with Gson. If the key was never saved, the default is null and Gson returns null for it, so
     * a caller that takes the size of the result then throws.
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
        // One extra row holds the titles at position 0. The count follows the bytes-out list, so
        // the other lists must be at least as long.
        return hostBytesOut.size() + 1;
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, because rows are built from the parallel lists and not from
        // item objects.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // Every position is its own view type (see getItemViewType), so the number of types must
        // equal the row count. ListView hands a recycled view back only to a row of the same type,
        // which keeps the title row's text colors from reaching data rows.
        return getCount();
    }

    @Override
    public int getItemViewType(int i) {
        return i;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A view is inflated only when none is passed in for reuse. A reused view keeps its
        // earlier texts and visibility, and the steps below overwrite them.
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.l_086, null);
        }
        TextView tvFirst = view.findViewById(R.id.tv_86_first);
        TextView tvSecond = view.findViewById(R.id.tv_86_second);
        TextView tvThird = view.findViewById(R.id.tv_86_third);

        int x = 0;

        // Both keys must already be saved, because hostStates is walked without a null check.
        // hostProperties is used only for its size, which caps the index the first column lookup
        // can reach.
        ArrayList<String> hostProperties = loadList("hosts_list");
        ArrayList<String> hostStates = loadList("hosts_list_states");

        // Collects, in ascending order, the indexes whose flag is exactly "t"; any other value
        // leaves that column out. Only the first three collected indexes are ever used. Flags [t,
        // f, t, t, t] give [0, 2, 3, 4], and the row shows columns 0, 2 and 3.
        ArrayList<Integer> hostSelectedStates = new ArrayList<>();
        for (int k = 0; k < hostStates.size(); k++) {
            if (hostStates.get(k).equals("t")) {
                hostSelectedStates.add(k);
            }
        }

        // Runs for every position, the title row included. Each shown cell first gets its column
        // title from the string array at the chosen index, and cells with no chosen column are set
        // to GONE. Data rows then overwrite the text, and where no branch matches, the title
        // stays.
        if (hostSelectedStates.size() > 0) {
            tvFirst.setText(context.getResources().getStringArray(R.array.ar_hosts)[hostSelectedStates.get(0)]);
            tvFirst.setVisibility(View.VISIBLE);
            if (hostSelectedStates.size() > 1) {
                tvSecond.setText(context.getResources().getStringArray(R.array.ar_hosts)[hostSelectedStates.get(1)]);
                tvSecond.setVisibility(View.VISIBLE);
                if (hostSelectedStates.size() > 2) {
                    tvThird.setText(context.getResources().getStringArray(R.array.ar_hosts)[hostSelectedStates.get(2)]);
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
            if (hostSelectedStates.size() > 0) {
                // Column index to field: 0 MAC, 1 address, 2 uptime, 3 bytes out, 4 authorized, 5
                // bypassed, 6 server, 7 bridge port. Each substring drops a fixed-length prefix in
                // front of the value, so every entry must be at least that long.
                for (int j = 0; j < hostProperties.size(); j++) {
                    if (hostSelectedStates.get(0) == j) {
                        if (j == 0) {
                            // x remembers the first chosen index so that the next two loops can
                            // start there. The chosen indexes ascend, so the second and third are
                            // both greater than x and the loops still reach them; with no match, x
                            // stays 0.
                            x = j;
                            // Row i shows the host at list index i - 1, because position 0 is the
                            // title row.
                            tvFirst.setText(hostMacAddresses.get(i - 1).substring(12));
                            break;
                        } else if (j == 1) {
                            x = j;
                            tvFirst.setText(hostAddresses.get(i - 1).substring(8));
                            break;
                        } else if (j == 2) {
                            x = j;
                            tvFirst.setText(hostUptimes.get(i - 1).substring(7));
                            break;
                        } else if (j == 3) {
                            x = j;
                            // Strips the prefix, then converts to whole megabytes: a remaining
                            // value of 5242880 shows as "5 MB".
                            tvFirst.setText(this.toMegabytes(hostBytesOut.get(i - 1).substring(10)) + " MB");
                            break;
                        } else if (j == 4) {
                            x = j;
                            String s = hostAuthorized.get(i - 1).substring(11);
                            // Only the exact text "true" maps to the yes string; any other text,
                            // such as "True" or an empty remainder, shows no.
                            if (s.equals("true"))
                                tvFirst.setText(context.getString(R.string.yes));
                            else
                                tvFirst.setText(context.getString(R.string.no));
                            break;
                        } else if (j == 5) {
                            x = j;
                            String s = hostBypassed.get(i - 1).substring(9);
                            if (s.equals("true"))
                                tvFirst.setText(context.getString(R.string.yes));
                            else
                                tvFirst.setText(context.getString(R.string.no));
                            break;
                        } else if (j == 6) {
                            x = j;
                            tvFirst.setText(hostServers.get(i - 1).substring(7));
                            break;
                        } else if (j == 7) {
                            x = j;
                            tvFirst.setText(hostBridgePorts.get(i - 1).substring(12));
                            break;
                        }
                    }
                }
            }

            if (hostSelectedStates.size() > 1) {
                // The second chosen index is at least 1, so no MAC branch is needed here. This
                // loop is bounded by the flag list size, while the first loop is bounded by the
                // properties list size.
                for (int j = x; j < hostStates.size(); j++) {
                    if (hostSelectedStates.get(1) == j) {
                        if (j == 1) {
                            tvSecond.setText(hostAddresses.get(i - 1).substring(8));
                            break;
                        } else if (j == 2) {
                            tvSecond.setText(hostUptimes.get(i - 1).substring(7));
                            break;
                        } else if (j == 3) {
                            tvSecond.setText(this.toMegabytes(hostBytesOut.get(i - 1).substring(10)) + " MB");
                            break;
                        } else if (j == 4) {
                            String s = hostAuthorized.get(i - 1).substring(11);
                            if (s.equals("true"))
                                tvSecond.setText(context.getString(R.string.yes));
                            else
                                tvSecond.setText(context.getString(R.string.no));
                            break;
                        } else if (j == 5) {
                            String s = hostBypassed.get(i - 1).substring(9);
                            if (s.equals("true"))
                                tvSecond.setText(context.getString(R.string.yes));
                            else
                                tvSecond.setText(context.getString(R.string.no));
                            break;
                        } else if (j == 6) {
                            tvSecond.setText(hostServers.get(i - 1).substring(7));
                            break;
                        } else if (j == 7) {
                            tvSecond.setText(hostBridgePorts.get(i - 1).substring(12));
                            break;
                        }
                    }
                }
            }

            if (hostSelectedStates.size() > 2) {
                // The third chosen index is at least 2, so the chain starts at uptime. Like the
                // second loop, it starts at x and stops at the flag list size.
                for (int j = x; j < hostStates.size(); j++) {
                    if (hostSelectedStates.get(2) == j) {
                        if (j == 2) {
                            tvThird.setText(hostUptimes.get(i - 1).substring(7));
                            break;
                        } else if (j == 3) {
                            tvThird.setText(this.toMegabytes(hostBytesOut.get(i - 1).substring(10)) + " MB");
                            break;
                        } else if (j == 4) {
                            String s = hostAuthorized.get(i - 1).substring(11);
                            if (s.equals("true"))
                                tvThird.setText(context.getString(R.string.yes));
                            else
                                tvThird.setText(context.getString(R.string.no));
                            break;
                        } else if (j == 5) {
                            String s = hostBypassed.get(i - 1).substring(9);
                            if (s.equals("true"))
                                tvThird.setText(context.getString(R.string.yes));
                            else
                                tvThird.setText(context.getString(R.string.no));
                            break;
                        } else if (j == 6) {
                            tvThird.setText(hostServers.get(i - 1).substring(7));
                            break;
                        } else if (j == 7) {
                            tvThird.setText(hostBridgePorts.get(i - 1).substring(12));
                            break;
                        }
                    }
                }
            }
        }
        return view;
    }
}
