/*
 * Renders hotspot active-session rows. Position 0 is a header of field labels, and each later
 * position shows up to three fields of the session at index position-1 in the seven parallel lists
 * passed to the constructor. The fields shown come from two JSON string lists, "active_list" and
 * "active_list_states". getView reloads both from the "mikrotik_manager" preferences through
 * loadList on every call. A state of "t" at index k turns field k on. getItemViewType gives each
 * position its own view type, so Android reuses a row's view only at that same position.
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

public class ActiveListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Parallel lists: entry k of each list belongs to the session drawn at position k+1, so each
     * list must be at least as long as userNames.
     */
    private ArrayList<String> userNames;
    private ArrayList<String> macAddresses;
    private ArrayList<String> addresses;
    private ArrayList<String> uptimes;
    private ArrayList<String> sessionTimesLeft;
    private ArrayList<String> byteCounts;
    private ArrayList<String> servers;

    /**
     * Converts a byte-count string to whole megabytes by dividing by 1024 twice, truncating each
     * time. For example, "5242879" gives 5119 and then 4, so it returns "4". Text that is not a
     * plain decimal long throws NumberFormatException.
     */
    private String bytesToMegabytes(String bytes){
        Long convertedBytes = Long.valueOf(bytes)/1024/1024;
        return String.valueOf(convertedBytes);
    }

    /**
     * Stores the given lists by reference, so changes the caller makes to them show up the next
     * time rows are drawn.
     */
    public ActiveListAdapter(Context context,String caller,ArrayList<String> userNames,ArrayList<String> macAddresses,ArrayList<String> addresses, ArrayList<String> uptimes,ArrayList<String> sessionTimesLeft,ArrayList<String> byteCounts,ArrayList<String> servers) {
        this.context = context;
        this.userNames = userNames;
        this.macAddresses = macAddresses;
        this.addresses = addresses;
        this.uptimes = uptimes;
        this.sessionTimesLeft = sessionTimesLeft;
        this.byteCounts = byteCounts;
        this.servers = servers;
    }

    /**
     * Reads the JSON stored under key and parses it with Gson into a list of strings. When the key
     * is absent the stored value is null and Gson returns null, so getView needs both of its keys
     * saved before any row is drawn.
     */
    public ArrayList<String> loadList(String key){
        SharedPreferences sharedPrefs = context.getSharedPreferences("mikrotik_manager",Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = sharedPrefs.getString(key, null);
        Type type = new TypeToken<ArrayList<String>>() {}.getType();

        return gson.fromJson(json, type);

    }

    @Override
    public int getCount() {
        // Adds one row for the header at position 0; an empty userNames still yields the header
        // alone.
        return userNames.size()+1;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflates only when there is no recycled view; because of the per-position view types, a
        // recycled view comes from the same position.
        if(convertView == null){
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.l_085,null);//load the actual layout of the list view item
        }

        TextView firstTextView = (TextView) convertView.findViewById(R.id.tv_85_first);
        TextView secondTextView = (TextView) convertView.findViewById(R.id.tv_85_second);
        TextView thirdTextView = (TextView) convertView.findViewById(R.id.tv_85_third);

        // Both lists are read fresh for every row, so a change to the stored flags takes effect
        // the next time rows are drawn.
        ArrayList<String> activeListFields = loadList("active_list");
        ArrayList<String> activeListStates = loadList("active_list_states");
        ArrayList<Integer> toBeAddedFields = new ArrayList<Integer>();

        // Collects the indices flagged "t" in ascending order, and only the first three are shown.
        // Index k also selects entry k of R.array.ar_active. That array must follow the field
        // order: 0 userNames, 1 macAddresses, 2 addresses, 3 uptimes, 4 sessionTimesLeft, 5
        // byteCounts, 6 servers.
        for(int m =0;m<activeListStates.size();m++){
            if(activeListStates.get(m).equals("t")){
                toBeAddedFields.add(m);
            }
        }

        // The header shows labels for the first one, two or three flagged fields and hides the
        // unused views; for example, two flags fill the first and second views and hide the third.
        if(position==0){//title position
            if(toBeAddedFields.size()>0) {
                firstTextView.setText(context.getResources().getStringArray(R.array.ar_active)[toBeAddedFields.get(0)]);
                firstTextView.setVisibility(View.VISIBLE);
                if(toBeAddedFields.size()>1) {
                    secondTextView.setText(context.getResources().getStringArray(R.array.ar_active)[toBeAddedFields.get(1)]);
                    secondTextView.setVisibility(View.VISIBLE);
                    if(toBeAddedFields.size()>2) {
                        thirdTextView.setText(context.getResources().getStringArray(R.array.ar_active)[toBeAddedFields.get(2)]);
                        thirdTextView.setVisibility(View.VISIBLE);
                    }else{
                        thirdTextView.setVisibility(View.GONE);
                    }
                }else{
                    secondTextView.setVisibility(View.GONE);
                    thirdTextView.setVisibility(View.GONE);
                }
            }else{
                firstTextView.setVisibility(View.GONE);
                secondTextView.setVisibility(View.GONE);
                thirdTextView.setVisibility(View.GONE);
            }
            // The header colour is set only here; data rows keep the layout's colour because a
            // header view is not recycled into a data position.
            firstTextView.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
            secondTextView.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
            thirdTextView.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
        }else{
            // Holds the index of the field shown in the first view, so the second scan can start
            // there instead of at 0.
            int lastI = 0;
            if(toBeAddedFields.size()>0){
                firstTextView.setVisibility(View.VISIBLE);
                // Each stored entry has a fixed prefix that is cut off: 5 chars for userNames, 12
                // for macAddresses, 8 for addresses, 7 for uptimes, 18 for sessionTimesLeft, 10 for
                // byteCounts and 7 for servers. An entry shorter than its prefix throws
                // StringIndexOutOfBoundsException.
                for(int i = 0;i<activeListFields.size();i++){
                    // Row position p reads entry p-1 of the matching list, since position 0 is the
                    // header.
                    if(toBeAddedFields.get(0)==i){
                        if(i==0){
                            firstTextView.setText(userNames.get(position-1).substring(5));
                            lastI=i;
                            break;
                        }else if(i==1){
                            firstTextView.setText(macAddresses.get(position-1).substring(12));
                            lastI=i;
                            break;
                        }else if(i==2){
                            firstTextView.setText(addresses.get(position-1).substring(8));
                            lastI=i;
                            break;
                        }else if(i==3){
                            firstTextView.setText(uptimes.get(position-1).substring(7));
                            lastI=i;
                            break;
                        }else if(i==4){
                            firstTextView.setText(sessionTimesLeft.get(position-1).substring(18));
                            lastI=i;
                            break;
                        }else if(i==5){
                            // Byte counts are shown in whole megabytes; for example, a stored
                            // count of 3145728 after the prefix gives "3 MB".
                            firstTextView.setText(bytesToMegabytes(byteCounts.get(position-1).substring(10))+" MB");
                            lastI=i;
                            break;
                        }else if(i==6){
                            firstTextView.setText(servers.get(position-1).substring(7));
                            lastI=i;
                            break;
                        }
                    }
                }
            }else{
                // With no flags set, a data row shows nothing.
                firstTextView.setVisibility(View.GONE);
                secondTextView.setVisibility(View.GONE);
                thirdTextView.setVisibility(View.GONE);
            }
            // The flags are ascending, so the second field has index 1 or higher and the scan
            // starts at the first field's index. For example, flags t,f,t,f,t give fields 0, 2 and
            // 4: user name, address and session time left.
            if(toBeAddedFields.size()>1){
                secondTextView.setVisibility(View.VISIBLE);
                // Unlike the first scan, this loop runs to the length of activeListStates, and
                // lastI is updated to the second field's index for the third scan.
                for(int i =lastI;i<activeListStates.size();i++){
                    if(toBeAddedFields.get(1)==i){
                        if(i==1){
                            secondTextView.setText(macAddresses.get(position-1).substring(12));
                            lastI=i;
                            break;
                        }else if(i==2){
                            secondTextView.setText(addresses.get(position-1).substring(8));
                            lastI=i;
                            break;
                        }else if(i==3){
                            secondTextView.setText(uptimes.get(position-1).substring(7));
                            lastI=i;
                            break;
                        }else if(i==4){
                            secondTextView.setText(sessionTimesLeft.get(position-1).substring(18));
                            lastI=i;
                            break;
                        }else if(i==5){
                            secondTextView.setText(bytesToMegabytes(byteCounts.get(position-1).substring(10))+" MB");
                            lastI=i;
                            break;
                        }else if(i==6){
                            secondTextView.setText(servers.get(position-1).substring(7));
                            lastI=i;
                            break;
                        }
                    }
                }
            }else{
                secondTextView.setVisibility(View.GONE);
                thirdTextView.setVisibility(View.GONE);
            }
            if(toBeAddedFields.size()>2){
                thirdTextView.setVisibility(View.VISIBLE);
                // The third scan starts at the second field's index, and the third flagged index
                // is at least 2, so only branches for fields 2 to 6 exist. For example, flags
                // t,t,f,f,f,f,t put the server entry in the third view.
                for(int i =lastI;i<activeListStates.size();i++){
                    if(toBeAddedFields.get(2)==i){
                        if(i==2){
                            thirdTextView.setText(addresses.get(position-1).substring(8));
                            break;
                        }else if(i==3){
                            thirdTextView.setText(uptimes.get(position-1).substring(7));
                            break;
                        }else if(i==4){
                            thirdTextView.setText(sessionTimesLeft.get(position-1).substring(18));
                            break;
                        }else if(i==5){
                            thirdTextView.setText(bytesToMegabytes(byteCounts.get(position-1).substring(10))+" MB");
                            break;
                        }else if(i==6){
                            thirdTextView.setText(servers.get(position-1).substring(7));
                            break;
                        }
                    }
                }
            }else{
                thirdTextView.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // One view type per position, so the type count grows with the list and each row's view is
        // only reused for its own position.
        return getCount();
    }

    @Override
    public int getItemViewType(int type) {
        return type;
    }

    @Override
    public Object getItem(int position) {
        // Items and ids are just the position itself; the adapter keeps no item objects apart from
        // the lists.
        return position;
    }

    @Override
    public long getItemId(int id) {
        return id;
    }


}
