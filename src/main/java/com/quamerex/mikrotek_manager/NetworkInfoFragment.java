/*
 * Loads four router counts in the background and shows them in a list. onActivityCreated reads the
 * "mikrotik_manager" preferences, wires the list and the refresh button, then starts
 * FetchNetworkStatsTask. The task logs in to the router with the stored address and credentials,
 * runs four print commands and joins their result counts into one comma-separated string, or "e"
 * on failure. On the main thread that string becomes a NetworkInfoAdapter or a toast. The order of
 * the counts, the adapter's labels and the row-click positions line up: active, hosts, wireless
 * registrations, neighbors.
 */
package com.quamerex.mikrotek_manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;
import com.crashlytics.android.Crashlytics;

/**
 * Shows four router counts in a list. Tapping a row opens _080 with the matching
 * "caller" value.
 */
public class NetworkInfoFragment extends Fragment {

    ProgressBar progressBar;
    ListView networkListView;
    View rootView;
    /**
     * Set in onActivityCreated; queryRouterStats reads it on the worker thread, so it must be
     * assigned before loadNetworkInfo runs.
     */
    SharedPreferences preferences;
    /**
     * Set to true in onResume() and to false in onPause(). showResults updates views only while it is true.
     */
    boolean resumed= false;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.l_065, container, false);
        return this.rootView;
    }

    public void loadNetworkInfo(){
        // Each call starts a new task, since an AsyncTask instance runs only once; repeated
        // refresh taps can overlap.
        new FetchNetworkStatsTask().execute("admin");
    }

    @Override
    public void onResume(){
        super.onResume();
        this.resumed = true;
    }
    @Override
    public void onPause(){
        super.onPause();
        this.resumed = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        if(getActivity() != null) {
            preferences = getActivity().getSharedPreferences(
                    "mikrotik_manager", Context.MODE_PRIVATE);
        }else{
            preferences = null;
        }

        networkListView = (ListView) this.rootView.findViewById(R.id.list_60_network_state);
        networkListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(getActivity() != null) {
                    // Position p matches the p-th count in the summary string, so each row opens
                    // _080 for the section it counts.
                    if (position == 0) {
                        Intent resultIntent = new Intent(getActivity(), _080.class);
                        resultIntent.putExtra("caller", "active");
                        startActivity(resultIntent);
                    }
                    if (position == 1) {
                        Intent resultIntent = new Intent(getActivity(), _080.class);
                        resultIntent.putExtra("caller", "hosts");
                        startActivity(resultIntent);
                    }
                    if (position == 2) {
                        Intent resultIntent = new Intent(getActivity(), _080.class);
                        resultIntent.putExtra("caller", "wireless");
                        startActivity(resultIntent);
                    }
                    if (position == 3) {
                        Intent resultIntent = new Intent(getActivity(), _080.class);
                        resultIntent.putExtra("caller", "available_antennas");
                        startActivity(resultIntent);
                    }
                }
            }
        });

        ImageView refreshButton = (ImageView) rootView.findViewById(R.id.img_60_refresh_network);
        progressBar = (ProgressBar) this.rootView.findViewById(R.id.prog_60_network);

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v){
                loadNetworkInfo();
            }
        });

        // Runs after progressBar is found, because onPreExecute makes it visible.
        loadNetworkInfo();
    }

    public class FetchNetworkStatsTask extends AsyncTask<String, String, String> {

        protected String queryRouterStats(String... params){
            String queriedInfo;
            api.ApiConnection con = null;
            try {
                con = api.ApiConnection.connect(preferences.getString("address", "127.0.0.1"));
                con.login(preferences.getString("username", "admin"), preferences.getString("password", ""));
                // Each execute returns a list of results and only its size is kept, giving for
                // example "3,12,1,5" in active, host, registration and neighbor order.
                queriedInfo = Integer.toString(con.execute("/ip/hotspot/active/print").size())+","+Integer.toString(con.execute("/ip/hotspot/host/print").size())+","+Integer.toString(con.execute("/interface/wireless/registration-table/print").size())+","+Integer.toString(con.execute("/ip/neighbor/print").size());
            }catch(api.ApiException e){
                // Any failure turns the whole result into "e", so partial counts are never shown.
                // The error is logged and flagged on _1000.
                e.printStackTrace();
                Crashlytics.log(Log.ERROR,"065_Network_Info",e.getMessage());
                _1000.errorOccurred=true;
                queriedInfo = "e";
            }
            // Closing runs after both success and failure, but only when a connection was made and
            // is still open; a close error is logged and does not change the returned result.
            try{
                if (con != null && con.isConnected()) con.close();
            }catch(api.ApiConnectException ex){
                Crashlytics.log(Log.ERROR,"065_Network_Info2",ex.getMessage());
                _1000.errorOccurred=true;
                ex.printStackTrace();
            }
            return queriedInfo;
       }

        protected void showResults(String result){
            super.onPostExecute(result);
            // While the fragment is paused, the result is dropped and the views are left as they
            // were.
            if(resumed){
                progressBar.setVisibility(View.GONE);
                // "e" is the failure marker from queryRouterStats; any other string is passed on
                // as the summary.
                if(!result.equals("e")){
                    NetworkInfoAdapter networkAdapter = new NetworkInfoAdapter(getActivity(),result);
                    networkListView.setAdapter(networkAdapter);
                }else{
                    Toast.makeText(getActivity(),getString(R.string.sure_connecting_mikrotik),Toast.LENGTH_SHORT).show();
                }
            }

        }

        @Override
        protected String doInBackground(String... params) {
            // Runs on a worker thread, so it only talks to the router and touches no views.
            return queryRouterStats(params);
        }

        @Override
        protected void onPostExecute(String result) { showResults(result); }

        //use this progress bar when the app is doing asynchronous things like network requests etc.
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the query starts; showResults hides it again only while the fragment is
            // resumed.
            progressBar.setVisibility(View.VISIBLE);
        }
    }

}
