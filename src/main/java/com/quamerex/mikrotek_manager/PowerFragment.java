/*
 * Asks the user to confirm, then sends a reboot or shutdown command to a router over its API. Each
 * of the two icons opens a yes/no dialog. Yes stores the command path in the command field and
 * starts a new PowerCommandTask. The task shows a progress bar on the UI thread. On a background
 * thread it connects and logs in with the address and credentials saved in shared preferences,
 * then returns a one-letter status. When the task ends, the bar is hidden and a toast says whether
 * the command went out, but only while the fragment is resumed.
 */
package com.quamerex.mikrotek_manager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

public class PowerFragment extends Fragment {

    View rootView;
    /**
     * Set on the UI thread by shutdown() or reboot() just before the task starts, and read by
     * doInBackground.
     */
    String command = "";
    /**
     * Null if the fragment had no activity in onActivityCreated; the task reads the address and
     * credentials from it.
     */
    SharedPreferences prefs;
    boolean resumed = false;

    private void shutdown() {
        command = "/system/shutdown";
        // A new task each time, since one AsyncTask instance can only be executed once.
        new PowerCommandTask().execute();
    }

    private void reboot() {
        command = "/system/reboot";
        new PowerCommandTask().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.l_170, container, false);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // resumed is set by onResume() and cleared by onPause(). onPostExecute touches the progress bar and
        // toast only while it is true.
        resumed = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() != null) {
            // The same preferences file name the template classes use, so values saved elsewhere
            // in the app are found here.
            prefs = getActivity().getSharedPreferences("mikrotik_manager", Context.MODE_PRIVATE);
        } else {
            prefs = null;
        }

        ImageView imgRestart = (ImageView) rootView.findViewById(R.id.img_170_restart);
        ImageView imgPowerOff = (ImageView) rootView.findViewById(R.id.img_170_power_off);

        imgRestart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Nothing is sent unless the user confirms; No only closes the dialog.
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.sure_restart)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                reboot();
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
            }
        });

        imgPowerOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.sure_power_off)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                shutdown();
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        resumed = false;
    }

    /**
     * Status letters: "f" until login succeeds, "s" once logged in, and "t" after the command, the
     * pause and close have all returned.
     */
    private class PowerCommandTask extends AsyncTask<Void, Void, String> {

        ProgressBar progressBar;

        @Override
        protected String doInBackground(Void... params) {


            // Starts as failure, so any exception before login leaves "f".
            String status = "f";

            try {
                // The second argument of each getString is the value used when nothing has been
                // saved under that key.
                api.ApiConnection mApi = api.ApiConnection.connect(prefs.getString("address", "127.0.0.1"));
                mApi.login(prefs.getString("username", "admin"), prefs.getString("password", ""));
                // Logged in, so the command goes out: it counts as sent even when the router, going
                // down, drops the connection before it answers.
                status = "s";

                mApi.setTimeout(2000);

                mApi.execute(command);

                // The connection stays open during the pause. "t" is reached only if the command
                // and the pause both return without exception.
                Thread.sleep(3000);

                status = "t";
                mApi.close();
            } catch (api.ApiException e) {
                // An ApiException after login leaves "s", which onPostExecute still reports as
                // sent, the same as "t".
                Crashlytics.log(Log.ERROR, "170_My_Async", e.getMessage());
                _1000.errorOccurred = true;
                e.printStackTrace();
            } catch (InterruptedException e) {
                Crashlytics.log(Log.ERROR, "170_My_Async2", e.getMessage());
                _1000.errorOccurred = true;
                e.printStackTrace();
            }

            return status;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // After onPause the fragment may be off screen, so neither the bar nor a toast is
            // touched.
            if (resumed) {
                progressBar.setVisibility(View.GONE);

                // "f": the router was not reached or refused the login, so nothing was sent.
                Toast.makeText(getActivity(), getString(result.equals("f") ? R.string.sure_connecting_mikrotik : R.string.command_sent), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before doInBackground, so the bar is visible for the whole
            // background step.
            progressBar = (ProgressBar) rootView.findViewById(R.id.prog_170);

            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
