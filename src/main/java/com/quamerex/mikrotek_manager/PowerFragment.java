package com.quamerex.mikrotek_manager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.i;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

/**
 * Sends a reboot or shutdown command to the router, each only after a confirmation dialog.
 */
public class PowerFragment extends i {

    View rootView;
    String command = "";
    SharedPreferences prefs;
    boolean resumed = false;

    /**
     * command is set before the task starts, and doInBackground reads it on the worker thread. A
     * second tap before the first finishes overwrites it.
     */
    private void shutdown() {
        command = "/system/shutdown";
        new PowerCommandTask().execute();
    }

    private void reboot() {
        command = "/system/reboot";
        new PowerCommandTask().execute();
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.l_170, container, false);

        return rootView;
    }

    @Override
    public void d() {
        super.d();

        // resumed is set by d() and cleared by e(). onPostExecute touches the progress bar and
        // toast only while it is true.
        resumed = true;
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);

        if (l() != null) {
            prefs = l().getSharedPreferences("mikrotik_manager", Context.MODE_PRIVATE);
        } else {
            prefs = null;
        }

        ImageView imgRestart = (ImageView) rootView.findViewById(R.id.img_170_restart);
        ImageView imgPowerOff = (ImageView) rootView.findViewById(R.id.img_170_power_off);

        imgRestart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                new AlertDialog.Builder(l())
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

                new AlertDialog.Builder(l())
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
    public void e() {
        super.e();

        resumed = false;
    }

    private class PowerCommandTask extends AsyncTask<Void, Void, String> {

        ProgressBar progressBar;

        @Override
        protected String doInBackground(Void... params) {


            String serverResponse = "f";

            try {
                b.a.a.a_2 mApi = b.a.a.a_2.a(prefs.getString("address", "127.0.0.1"));
                mApi.a(prefs.getString("username", "admin"), prefs.getString("password", ""));

                mApi.a(2000);

                mApi.b(command);

                // Waits 3000 ms after sending. The result is "t" only if every step above
                // completed without one of the caught exceptions.
                Thread.sleep(3000);

                serverResponse = "t";
            } catch (b.a.a.c e) {
                Crashlytics.log(Log.ERROR, "170_My_Async", e.getMessage());
                _1000.errorOccurred = true;
                e.printStackTrace();
            } catch (InterruptedException e) {
                Crashlytics.log(Log.ERROR, "170_My_Async2", e.getMessage());
                _1000.errorOccurred = true;
                e.printStackTrace();
            }

            return serverResponse;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (resumed) {
                progressBar.setVisibility(View.GONE);

                // This toast appears for both "t" and "f" results.
                Toast.makeText(l(), b(R.string.command_sent), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressBar = (ProgressBar) rootView.findViewById(R.id.prog_170);

            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
