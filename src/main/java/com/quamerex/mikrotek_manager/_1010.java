/*
 * Login screen for a router. The button reads username, password and address and runs LoginTask,
 * which connects through ApiConnection off the UI thread. It reads the version and, by major
 * version, a serial number or MAC address, and saves the credentials and these values in the
 * "mikrotik_manager" preferences. On success it calls checkServer, so ConnectServerTask always
 * runs after LoginTask has set serialNumber. ConnectServerTask sends that value and the package
 * name through ApiClient, and a 16-character reply starting with "H" sets flag "a" to "t" and
 * opens _050. UI updates after either task happen only while isActive, which onStart and onStop
 * toggle.
 */
package com.quamerex.mikrotek_manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import api.ApiConnection;
import api.ApiException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class _1010 extends AppCompatActivity {
    /**
     * Replaced by the server reply before its only use as the "k" extra, so the initial value is
     * never sent.
     */
    private static String sessionKey = "action_setting_1";
    /**
     * True between onStart and onStop. Both tasks' onPostExecute check it and drop their result
     * otherwise.
     */
    boolean isActive = false;
    String tagName;
    /**
     * Written by LoginTask's background thread and read by ConnectServerTask. It stays " " when
     * the version starts with neither '5' nor '6', and that is then what gets sent.
     */
    String serialNumber = " ";

    /**
     * The argument order username, password, address is what doInBackground expects as params[0],
     * params[1], params[2].
     */
    private void login() {
        EditText usernameInput = findViewById(R.id.et_username);
        EditText passwordInput = findViewById(R.id.et_password);
        EditText addressInput = findViewById(R.id.et_ip_add);

        LoginTask loginTask = new LoginTask();
        loginTask.execute(
                usernameInput.getText().toString().trim(),
                passwordInput.getText().toString().trim(),
                addressInput.getText().toString().trim()
        );
    }

    private void checkServer() {
        ConnectServerTask connectServerTask = new ConnectServerTask();
        connectServerTask.execute();
    }

    private void hideKeyboard() {
        // Hide keyboard
        View focusedView = getCurrentFocus();
        if (focusedView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.l_1010);

        // Flag "a" is reset to "f" on every creation of this screen. Screens such as _120 send the
        // user back here until ConnectServerTask sets it to "t".
        SharedPreferences pref = getSharedPreferences("mikrotik_manager", Context.MODE_PRIVATE);
        pref.edit().putString("a", "f").apply();

        // Restore saved login details
        if (pref.getBoolean("save_login", false)) {
            EditText usernameInput = findViewById(R.id.et_username);
            EditText passwordInput = findViewById(R.id.et_password);
            EditText addressInput = findViewById(R.id.et_ip_add);
            CheckBox ch = (CheckBox) findViewById(R.id.check_login);
            usernameInput.setText(pref.getString("username", ""));
            passwordInput.setText(pref.getString("password", ""));
            addressInput.setText(pref.getString("address", ""));
            ch.setChecked(true);
        }

        this.tagName = getClass().getSimpleName();

        Button btnLogin = (Button) findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // login reads the text fields before the keyboard is dismissed; the order does not
                // affect the values read.
                login();
                hideKeyboard();
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        this.isActive = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.isActive = false;
    }

    private class LoginTask extends AsyncTask<String, Void, String> {

        ProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Both tasks share this progress bar, so it stays visible from login until the server
            // check finishes or fails.
            progressBar = (ProgressBar) findViewById(R.id.prog_10);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                ApiConnection con = ApiConnection.connect(params[2]);
                con.login(params[0], params[1]);
                // The results are saved only when connected, but "t" is still returned whenever no
                // exception is thrown.
                if (con.isConnected() == true) {

                    List<Map<String, String>> rs = con.execute("/system/resource/print return version");
                    // Each row overwrites realVersion, so the last row wins; with no rows it stays
                    // " ".
                    Iterator it = rs.iterator();
                    String realVersion = " ";
                    while (it.hasNext()) {
                        Map map = (Map) it.next();
                        // startPos is set 6 past the "data={" marker plus a further fixed 8, and
                        // the last character is dropped. For example, a marker at index 1 gives
                        // 1+6+8 = 15. The text before the first space is then kept.
                        int startPos = map.toString().indexOf("data={") + 6;
                        startPos = startPos + 8;
                        String str = map.toString().substring(startPos, map.toString().length() - 1);
                        realVersion = str.split(" ")[0];
                    }

                    // A " " version matches neither branch. An empty parsed version makes charAt
                    // throw, which the generic catch turns into "f".
                    if (realVersion.charAt(0) == '6') {
                        rs = con.execute("/system/routerboard/print return serial-number");
                        it = rs.iterator();
                        while (it.hasNext()) {
                            Map map = (Map) it.next();
                            int startPos = map.toString().indexOf("data={") + 6;
                            startPos = startPos + 14;
                            // The same marker parsing with a fixed extra offset of 14; the last
                            // row wins.
                            serialNumber = map.toString().substring(startPos, map.toString().length() - 1);
                        }
                    }

                    if (realVersion.charAt(0) == '5') {
                        // The 5.x path runs the reset command and then reads only the first row.
                        // An empty result makes get(0) throw, which ends in "f".
                        rs = con.execute("/interface/ethernet/reset-mac-address");
                        rs = con.execute("/interface/ethernet/print return mac-address");
                        Map map = rs.get(0);
                        int startPos = map.toString().indexOf("data={") + 6;
                        startPos = startPos + 12;
                        serialNumber = map.toString().substring(startPos, map.toString().length() - 1);
                    }

                    CheckBox chkBox = (CheckBox) findViewById(R.id.check_login);
                    SharedPreferences.Editor editor = getSharedPreferences("mikrotik_manager", Context.MODE_PRIVATE).edit();
                    editor.putString("username", params[0]);
                    editor.putString("password", params[1]);
                    editor.putString("address", params[2]);
                    // Credentials are written whatever the checkbox says; save_login only decides
                    // whether onCreate restores them.
                    editor.putBoolean("save_login", chkBox.isChecked());
                    editor.putString("version", realVersion);
                    editor.putString("serial", serialNumber);
                    editor.apply();
                }
                con.close();
                return "t";
            } catch (ApiException e) {
                // Both catches log to Crashlytics, set the static _1000.errorOccurred, and return
                // "f" so onPostExecute shows the credentials toast.
                Crashlytics.log(Log.ERROR, "1010_Login_Async", e.getMessage());
                _1000.errorOccurred = true;
                return "f";

            } catch (Exception e2) {
                Crashlytics.log(Log.ERROR, "1010_Login_Async2", e2.getMessage());
                _1000.errorOccurred = true;
                return "f";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // If the screen has stopped, the result is discarded and the server check is never
            // started.
            if (isActive) {
                progressBar.setVisibility(View.GONE);

                if (s.equals("t")) {
                    checkServer();
                } else {
                    Toast.makeText(_1010.this, getString(R.string.invalid_username_password), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private class ConnectServerTask extends AsyncTask<Void, Void, String> {

        ProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar = (ProgressBar) findViewById(R.id.prog_10);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            String response = "";
            String path = "connect_db/request";
            try {
                // The form-style body is "s=<serialNumber>&p=<package name>", and i is passed
                // unchanged to ApiClient.request.
                String data = "s=" + serialNumber + "&p=" + getPackageName();
                int i = 2;

                ApiClient apiClient = new ApiClient();
                response = apiClient.request(data, path, i);
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, "1010_Check_Server", e.getMessage());
                _1000.errorOccurred = true;
                e.printStackTrace();
                // On failure the exception message becomes the response, so onPostExecute compares
                // it against strings such as "connect timed out".
                response = e.getMessage();

            }
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (isActive) {
                progressBar.setVisibility(View.GONE);

                s = s.trim();
                // Only a trimmed reply of exactly 16 characters can pass. "0" and the timeout text
                // are also rejected by the length test, and a 15-character reply shows the network
                // toast.
                if (s.equals("0") || s.equals("connect timed out") || s.length() != 16) {
                    Toast.makeText(_1010.this, getString(R.string.sure_connecting_network), Toast.LENGTH_SHORT).show();
                } else {
                    // A valid reply must also start with "H". It then unlocks the other screens
                    // through flag "a", is kept as sessionKey and is handed to _050 as extra "k".
                    if (s.startsWith("H")) {
                        getSharedPreferences("mikrotik_manager", Context.MODE_PRIVATE).edit().putString("a", "t").apply();
                        sessionKey = s;
                        Intent intent = new Intent(_1010.this, _050.class);
                        intent.putExtra("k", sessionKey);
                        startActivity(intent);
                    } else {
                        Toast.makeText(_1010.this, getString(R.string.sure_connecting_network), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

}
