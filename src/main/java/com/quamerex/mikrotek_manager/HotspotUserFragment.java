/*
 * Looks up one hotspot or user-manager account on a router by name, shows its fields in a list,
 * and can share them as text. onActivityCreated loads the saved connection settings and wires the
 * search and share buttons. Search starts UserLookupTask, which logs in over the router API in the
 * background, runs a print query, and stores the matching record as a comma-separated key=value
 * string in userData. onPostExecute hands that string to UserDataAdapter and reveals the share
 * button, whose handler formats the same string again. The resumed flag, kept by onResume and
 * onPause, drops results that arrive while the fragment is paused.
 */
package com.quamerex.mikrotek_manager;

import android.content.ActivityNotFoundException;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.List;
import java.util.Map;

import api.ApiConnection;
import api.ApiConnectException;
import api.ApiException;

public class HotspotUserFragment extends Fragment {

    /**
     * Inflated in onCreateView. The buttons, the list and the task all find their views through
     * it.
     */
    View rootView;
    ListView userList; // Liste des données d'utilisateur
    /**
     * Each lookup's onPreExecute sets this to "", then doInBackground sets it to the text after
     * data={ of the last returned row. The list adapter and the share handler both parse this one
     * string.
     */
    String userData = null; // Stocke les données de l'utilisateur
    /**
     * True only between onResume and onPause. onPostExecute checks it before touching any view.
     */
    private boolean resumed = false;
    /**
     * The background task reads address, username, password and version from it. It is null when
     * there was no activity at onActivityCreated.
     */
    SharedPreferences prefs;

    /**
     * Does nothing when there is no activity or no focused view.
     */
    private void hideKeyboard() {
        if (getActivity() != null) {
            // Vérification si aucune vue n'est sélectionnée
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager inputManager = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                        0);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.l_220,
                container, false);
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

        // لتحميل البيانات المخزنة في ملف الاعدادات
        if (getActivity() != null) {
            prefs = getActivity().getSharedPreferences("mikrotik_manager", Context.MODE_PRIVATE);
        } else {
            prefs = null;
        }

        // Boutons de recherche et de partage
        Button btnSearch = (Button) rootView
                .findViewById(R.id.btn_220_search);
        Button btnShare = (Button) rootView.findViewById(R.id.btn_220_share);

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty string, as left by a lookup that found no row, means there is nothing
                // to share.
                if (!userData.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    // Walks the pairs with the same filter UserDataAdapter uses, so the shared
                    // lines match the list rows.
                    for (int i = 0; i < userData.split(",").length; i++) {
                        // Skips pairs with nothing after "=" and the " .id" key. Keys keep the
                        // space that followed each comma in the map's text form, which is why that
                        // key starts with a space.
                        if (userData.split(",")[i].split("=").length > 1 && !userData.split(",")[i].split("=")[0].equals(" .id")) {
                            String tempStr = userData.split(",")[i].split("=")[0] + " = ";
                            if (userData.split(",")[i].split("=")[0].contains("upload") || userData.split(",")[i].split("=")[0].contains("download")
                                    || userData.split(",")[i].split("=")[0].contains("byte")) {
                                // Byte counters are shown in whole megabytes: 5242880 / 1024 /
                                // 1024 = 5.0, which is cast to 5 and gives "5 MB". Anything under
                                // 1048576 shows as 0 MB, and a non-numeric value throws
                                // NumberFormatException.
                                tempStr = tempStr + String.valueOf((int) (Double.valueOf(userData.split(",")[i].split("=")[1]) / 1024 / 1024)) + " MB";
                            } else {
                                tempStr = tempStr + userData.split(",")[i].split("=")[1];
                            }
                            // Removes the leading space each key carries from the split.
                            tempStr = tempStr.trim();
                            sb.append(tempStr).append("\n");
                        }
                    }

                    // Partage des données utilisateur
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(
                            Intent.EXTRA_SUBJECT,
                            getString(R.string.user_data));

                    sendIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
                    // The chooser lets the user pick any app that accepts text/plain. Both catches
                    // report the failure and show the same toast.
                    try {
                        startActivity(Intent.createChooser(sendIntent,
                                getString(R.string.select_app)));
                    } catch (ActivityNotFoundException ex) {
                        Crashlytics.log(Log.ERROR, "220_OnActivity_Result",
                                ex.getMessage());
                        _1000.errorOccurred = true;
                        if (getActivity() != null) {
                            Toast.makeText(
                                    getActivity(),
                                    R.string.no_whatsapp,
                                    Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Crashlytics.log(Log.ERROR, "220_OnActivity_Result2",
                                e.getMessage());
                        _1000.errorOccurred = true;
                        if (getActivity() != null) {
                            Toast.makeText(
                                    getActivity(),
                                    R.string.no_whatsapp,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // A blank username shows a prompt and no query is sent.
                if (((EditText) rootView.findViewById(R.id.et_220_username))
                        .getText().toString().isEmpty()) {
                    if (getActivity() != null) {
                        Toast.makeText(
                                getActivity(),
                                getString(R.string.enter_username),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {

                    // تحميل بيانات المستخدم
                    loadUser();

                    // Masquage du clavier
                    hideKeyboard();

                }
            }
        });

        // Liste d'utilisateurs وتهئية الواجهة اللستها
        userList = (ListView) rootView.findViewById(R.id.list_220);

    }

    @Override
    public void onPause() {
        super.onPause();

        resumed = false;

    }

    // تحميل بيانات المستخدم
    private void loadUser() {
        new UserLookupTask().execute();
    }

    //الالية المسؤلة عن تحميل بيانات المستخدم
    private class UserLookupTask extends AsyncTask<Void, Void, String> {

        /**
         * Bound in onPreExecute and read again in doInBackground and onPostExecute.
         */
        ProgressBar progressBar;
        EditText usernameField; // Champ username
        Spinner userTypeSpinner; // Champ de sélection du type d'utilisateur

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            usernameField = (EditText) rootView.findViewById(R.id.et_220_username);
            userTypeSpinner = (Spinner) rootView.findViewById(R.id.spinner_220_user_type);
            progressBar = (ProgressBar) rootView.findViewById(R.id.prog_220);

            // إظهار حلقة جاري التحميل
            progressBar.setVisibility(View.VISIBLE);

            // Cacher liste
            userList.setVisibility(View.GONE);

            // Cacher bouton
            Button shareBtn = (Button) rootView.findViewById(R.id.btn_220_share);
            shareBtn.setVisibility(View.GONE);

            // Cleared before each lookup, so a failed or empty result leaves no data from the
            // previous user for the share button.
            userData = "";
        }

        @Override
        protected String doInBackground(Void... params) {

            ApiConnection connection = null;
            // The result starts as "error", and the column starts as "name", the one used for
            // hotspot users.
            String returnedResult = "error", userNameColumn = "name";
            List<Map<String, String>> rows = null;

            try {
                // Connexion à mikrotik
                connection = ApiConnection
                        .connect(prefs.getString("address", "127.0.0.1"));
                connection.login(prefs.getString("username", "admin"),
                        prefs.getString("password", ""));

                // Position 0 queries hotspot users. Position 1 queries user-manager users, whose
                // name column depends on the stored router version. Any other position runs no
                // query.
                if (userTypeSpinner.getSelectedItemPosition() == 0) {
                    rows = connection
                            .execute("/ip/hotspot/user/print where "
                                    + userNameColumn + " =\""
                                    + usernameField.getText().toString() + "\"");

                } else {

                    if (userTypeSpinner.getSelectedItemPosition() == 1) {

                        String version = prefs.getString("version", "6.40.3");

                        // Only the first four characters are compared, so the default "6.40.3"
                        // matches "6.40". The listed 5.x versions and 6.24 use "name", 6.27
                        // through 6.41 use "username", and any other version becomes the marker
                        // "error_version", so no query is sent.
                        switch (version.substring(0, 4)) {
                            case "5.20":
                                userNameColumn = "name";
                                break;
                            case "5.21":
                                userNameColumn = "name";
                                break;
                            case "5.25":
                                userNameColumn = "name";
                                break;
                            case "5.26":
                                userNameColumn = "name";
                                break;
                            case "6.24":
                                userNameColumn = "name";
                                break;
                            case "6.27":
                                userNameColumn = "username";
                                break;
                            case "6.28":
                                userNameColumn = "username";
                                break;
                            case "6.29":
                                userNameColumn = "username";
                                break;
                            case "6.30":
                                userNameColumn = "username";
                                break;
                            case "6.31":
                                userNameColumn = "username";
                                break;
                            case "6.32":
                                userNameColumn = "username";
                                break;
                            case "6.33":
                                userNameColumn = "username";
                                break;
                            case "6.34":
                                userNameColumn = "username";
                                break;
                            case "6.35":
                                userNameColumn = "username";
                                break;
                            case "6.36":
                                userNameColumn = "username";
                                break;
                            case "6.37":
                                userNameColumn = "username";
                                break;
                            case "6.38":
                                userNameColumn = "username";
                                break;
                            case "6.39":
                                userNameColumn = "username";
                                break;
                            case "6.40":
                                userNameColumn = "username";
                                break;
                            case "6.41":
                                userNameColumn = "username";
                                break;
                            default:
                                userNameColumn = "error_version";
                                break;
                        }

                        if (!userNameColumn.equals("error_version")) {

                            rows = connection
                                    .execute("/tool/user-manager/user/print where "
                                            + userNameColumn
                                            + " =\""
                                            + usernameField.getText().toString()
                                            + "\"");

                        }

                    }
                }

                if (!userNameColumn.equals("error_version")) {

                    // Extraction du contenu de "data={...}"
                    int start = -1;
                    // Each row's text form is cut from just after "data={" to before its last
                    // character, so with several rows only the last one stays in userData. If
                    // "data={" is absent, indexOf gives -1 and start becomes 5.
                    for (Map map : rows) {
                        start = map.toString().indexOf("data={") + 6;
                        userData = (String) map.toString().substring(
                                start,
                                map.toString().length() - 1);
                    }
                    // An empty result list becomes "no_user", which onPostExecute shows as its own
                    // message.
                    if (rows.size() > 0)
                        returnedResult = "OK";
                    else
                        returnedResult = "no_user";
                } else {
                    returnedResult = "error_version";
                }

            } catch (ApiException e) {
                Crashlytics.log(Log.ERROR, "220_Get_User", e.getMessage());
                _1000.errorOccurred = true;
                e.printStackTrace();
                returnedResult = "error";
            }
            // Closing sits in a separate try, so a failed close keeps the result that was already
            // chosen.
            try {
                if (connection != null && connection.isConnected()) {
                    connection.close();
                }
            } catch (ApiConnectException e) {
                Crashlytics.log(Log.ERROR, "220_Get_User2", e.getMessage());
                _1000.errorOccurred = true;
                e.printStackTrace();
            }

            return returnedResult;
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // When the fragment paused during the query, the result is dropped and the progress
            // bar stays as it was.
            if (resumed) {

                progressBar.setVisibility(View.GONE);

                // Strings are matched by value, so default catches only results other than the
                // three named cases, even though it comes before "no_user".
                switch (result) {
                    case "OK":

                        // The adapter parses the same userData the share button uses.
                        UserDataAdapter uda = new UserDataAdapter(getActivity(), userData);
                        userList.setAdapter(uda);
                        userList.setVisibility(View.VISIBLE);
                        // Afficher bouton
                        Button shareBtn = (Button) rootView.findViewById(R.id.btn_220_share);
                        shareBtn.setVisibility(View.VISIBLE);

                        break;

                    case "error_version":

                        Toast.makeText(
                                getActivity(),
                                getString(R.string.error_in_version),
                                Toast.LENGTH_SHORT).show();
                        break;

                    default: {
                        Toast.makeText(
                                getActivity(),
                                getString(R.string.sure_connecting_network),
                                Toast.LENGTH_SHORT).show();
                        break;
                    }
                    case "no_user":
                        Toast.makeText(
                                getActivity(),
                                getString(R.string.no_user),
                                Toast.LENGTH_SHORT).show();
                        break;

                }
            }
        }

    }
}
