/*
 * Shows the router's CPU, RAM and disk usage in a list, fetched over the router API on a
 * background task. onActivityCreated reads the connection settings from shared preferences, wires
 * the refresh icon and starts the first fetch. Each fetch is a new FetchSystemStatsTask: it logs
 * in, runs the resource print command, picks five "key=value" fields out of the reply and hands
 * them to SystemStateAdapter. Results reach the views only while the fragment is resumed, so a
 * fetch that finishes after onPause changes nothing on screen.
 */
package com.quamerex.mikrotek_manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import api.ApiConnection;
import api.ApiConnectException;
import api.ApiException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/* Display Mikrotik system state values (CPU, RAM, ect.) from Mikrotik device via API script */

public class SystemStateFragment extends android.support.v4.app.Fragment {
    /**
     * Kept from onCreateView so that onActivityCreated can look up the child views inside it.
     */
    View rootView;
    ListView systemList;
    ProgressBar loadingBar;
    /**
     * Set by onResume() and cleared by onPause(). onPostExecute touches views only while it is true.
     */
    boolean resumed = false;
    SharedPreferences prefs;

    // Get system state info
    private void loadSystemState() {
        // Each call starts a fresh task, and the list shows whichever result is posted last.
        new FetchSystemStatsTask().execute("admin");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.l_060, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // prefs stays null when getActivity() returns null.
        if (getActivity() != null)
            prefs = getActivity().getSharedPreferences("mikrotik_manager", Context.MODE_PRIVATE);
        else
            prefs = null;

        systemList = (ListView) rootView.findViewById(R.id.list_65_system_state);
        ImageView refreshImage = (ImageView) rootView.findViewById(R.id.img_65_refresh_system);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.prog_60_system);
        refreshImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadSystemState();
            }
        });
        loadSystemState();
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    private class FetchSystemStatsTask extends AsyncTask<String, Void, String[]> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the network work begins; onPostExecute hides the bar
            // only when the fragment is resumed.
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String[] doInBackground(String[] strings) {
            // Index order matters: SystemStateAdapter reads slot 0 as CPU, slots 1–2 as memory and
            // slots 3–4 as disk.
            String[] values = new String[5];
            ApiConnection con = null;
            try {
                // Defaults apply when a key was never saved: the loopback address, the user admin
                // and an empty password.
                con = ApiConnection.connect(prefs.getString("address", "127.0.0.1"));
                con.login(prefs.getString("username", "admin"), prefs.getString("password", ""));
                List<Map<String, String>> listResults = con.execute("/system/resource/print");
                for (Map<String, String> data : listResults) {
                    int firstIndex = "data={".length();
                    // Keeps the text after the first "data={" in the map's string form, drops the
                    // last character, then splits on commas into "key=value" pieces.
                    String str = data.toString().substring(data.toString().indexOf("data={") + firstIndex, data.toString().length() - 1);
                    for (int i = 0; i < str.split(",").length; i++) {
                        String check = str.split(",")[i].trim();
                        // Matching is by prefix, and later matches overwrite earlier ones, so with
                        // several reply rows the last match for each key wins.
                        if (check.startsWith("cpu-load"))
                            values[0] = check; //cpu 9
                        if (check.startsWith("free-memory"))
                            values[1] = check; // 12
                        if (check.startsWith("total-memory"))
                            values[2] = check; // 13
                        if (check.startsWith("free-hdd-space"))
                            values[3] = check; // 15
                        if (check.startsWith("total-hdd-space"))
                            values[4] = check; // 16
                    }
                }
            } catch (ApiException error) {
                Crashlytics.log(Log.ERROR,"060_System_Info",error.getMessage());
                _1000.errorOccurred = true;
                error.printStackTrace();
                // The "e" marker in slot 0 tells onPostExecute that the API call failed.
                values[0] = "e";
            }
            try {
                // Runs after both success and failure, and closes the connection only if one was
                // opened and is still connected.
                if (con != null && con.isConnected())
                    con.close();
            } catch (ApiConnectException error) {
                Crashlytics.log(Log.ERROR,"060_System_Info2",error.getMessage());
                _1000.errorOccurred = true;
                error.printStackTrace();
            }
            return values;
        }

        @Override
        protected void onPostExecute(String[] strings) {
            super.onPostExecute(strings);
            // When the fragment is paused, all UI work is skipped, including hiding the loading
            // bar.
            if (resumed) {
                loadingBar.setVisibility(View.GONE);
                // A slot left empty by the router's answer is shown as a failure too.
                if (!Arrays.asList(strings).contains(null) && !strings[0].equals("e")) {
                    SystemStateAdapter adapter = new SystemStateAdapter(getActivity(), strings);
                    systemList.setAdapter(adapter);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.sure_connecting_mikrotik), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
