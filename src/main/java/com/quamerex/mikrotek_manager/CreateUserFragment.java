/*
 * Collects the settings for a batch of generated usernames and checks them. It then runs a
 * background task that logs in to a router through the api package, reads the existing user names,
 * and draws new random ones that clash with none of them. The screen title captured at setup picks
 * the hotspot or the user-manager path, both when reading users and when choosing the next
 * activity. The fragment's views and fields are shared with the inner task, which reads the inputs
 * again on its own and hands the new names, the highest serial found and the card type to the next
 * screen as intent extras. Results that arrive while the fragment is not resumed are dropped.
 */
package com.quamerex.mikrotek_manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import api.ApiConnectException;
import api.ApiConnection;
import api.ApiException;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Expects onCreateView to have set rootView before onActivityCreated, which looks up every input
 * and button in it.
 */
public class CreateUserFragment extends android.support.v4.app.Fragment {
    /**
     * Title of the host activity at setup, compared with the cards_add_hotspot and
     * cards_add_usermanager strings to choose paths.
     */
    String screenTitle;
    SharedPreferences preferences;
    View rootView;
    EditText usernameLengthInput;
    EditText usernamePrefixInput;
    EditText cardsNoInput;
    EditText passwordLengthInput;
    /**
     * True only between onResume and onPause, so onPostExecute knows whether it may touch the
     * views and start an activity.
     */
    boolean resumed=false;
    /**
     * Highest numeric serial parsed from the existing users' email field, sent on as max_serial;
     * it stays 0 when none parses.
     */
    long maxSerial=0;

    /**
     * Returns true only when the stored ar_template_names list has at least one entry. A missing
     * key and an empty list both show the add_template_first toast instead, so a caller can simply
     * test the result.
     */
    private boolean hasTemplates() {
        boolean hasTemps=false;
        if (preferences.contains("ar_template_names")){
            ArrayList<String> templates = loadStringList("ar_template_names");
            if (templates.size()>0){
                hasTemps=true;
            }
            else {
                if (getActivity()!=null){
                Toast.makeText(getActivity(),getString(R.string.add_template_first),Toast.LENGTH_LONG).show();
                }
            }
        }
        else {
            if (getActivity()!=null){
            Toast.makeText(getActivity(), getString(R.string.add_template_first), Toast.LENGTH_LONG).show();
            }
        }
        return hasTemps;
    }
    /**
     * Hides the soft keyboard for whichever view holds focus; it does nothing when detached or
     * when nothing is focused.
     */
    private void hideKeyboard(){
        if (getActivity()!=null) {
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }
    
    /**
     * Only inflates and keeps the layout; the listeners are wired later in onActivityCreated, once
     * the activity exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView =  inflater.inflate(R.layout.l_110, container, false);
        return rootView;
    }

    /**
     * Parses the JSON array stored under key into a list with Gson; the caller here checks
     * contains(key) first, so the JSON string it parses is present.
     */
    public ArrayList<String> loadStringList(String key) {
        ArrayList<String> gsonList;
        com.google.gson.Gson gson = new com.google.gson.Gson();
        //retrieve JSON string from saved SharedPreferences
        String json = preferences.getString(key, null);
        //convert my json string to list of strings
        gsonList = gson.fromJson(json, new com.google.gson.reflect.TypeToken<ArrayList<String>>() { }.getType());
        return gsonList;
    }

    /**
     * Paired with onPause, so resumed is true only while the fragment is in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumed=true;
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed=false;
    }

    /**
     * Sets up state in the order the buttons need it: the title and preferences first, because
     * hasTemplates and the task read preferences, then the input fields, the spinner and the two
     * buttons.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity()!=null){
            screenTitle=getActivity().getTitle().toString();
            preferences = getActivity().getSharedPreferences("mikrotik_manager", Context.MODE_PRIVATE);
            // Opens _1010 when the stored value under "a" is missing or equal to "f"; the setup
            // below still runs in either case.
            if (preferences.getString("a","f").equals("f")){
                startActivity(new Intent(getActivity(),_1010.class));
            }
        }
        else {
            screenTitle="";
            preferences=null;
        }

        usernameLengthInput = rootView.findViewById(R.id.et_110_username_length);
        usernamePrefixInput = rootView.findViewById(R.id.et_110_username_prefix);
        cardsNoInput = rootView.findViewById(R.id.et_110_cards_no);
        passwordLengthInput = rootView.findViewById(R.id.et_110_password_length);

        // Spinner position 0 asks for a separate password length and other positions hide the
        // password row; onClick and onPostExecute read that visibility back to tell the card type.
        final Spinner cardTypeSpinner = rootView.findViewById(R.id.spinner_110_card_type);
        cardTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                LinearLayout linear_password = rootView.findViewById(R.id.linear_password);
                if (i==0){
                    linear_password.setVisibility(View.VISIBLE);
                }
                else {
                    linear_password.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        Button nextButton = rootView.findViewById(R.id.btn_110_next);
        Button cancelButton = rootView.findViewById(R.id.btn_110_cancel);

        // Returns to the network monitor by replacing the content of relative_layout with a
        // NetworkInfoFragment tagged monitor_network.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity()!=null){
                    getActivity().setTitle(R.string.monitoring_network);
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.relative_layout, new NetworkInfoFragment(), "monitor_network").commit();
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hasTemplates shows its own toast, so a click without templates does nothing
                // more. Required fields are checked in order, and only the first empty one gets an
                // error.
                if (hasTemplates()){
                    LinearLayout linear_password = rootView.findViewById(R.id.linear_password);
                    if (usernameLengthInput.getText().toString().length()==0){
                        usernameLengthInput.setError(getString(R.string.field_cant_be_empty));
                    }
                    else if (cardsNoInput.getText().toString().length()==0){
                        cardsNoInput.setError(getString(R.string.field_cant_be_empty));
                    }
                    else if (passwordLengthInput.getText().toString().length()==0 && linear_password.getVisibility()==View.VISIBLE){
                        passwordLengthInput.setError(getString(R.string.field_cant_be_empty));
                    }
                    else {
                        // These parse the raw text; the prefix is trimmed, so surrounding spaces
                        // do not count toward its length.
                        int usernameLength = Integer.valueOf(usernameLengthInput.getText().toString());
                        int prefixLength = usernamePrefixInput.getText().toString().trim().length();
                        int cardsNo = Integer.valueOf(cardsNoInput.getText().toString());
                        int passwordLength;
                        if (linear_password.getVisibility()==View.VISIBLE){
                            passwordLength = Integer.valueOf(passwordLengthInput.getText().toString());
                        }
                        else if (cardTypeSpinner.getSelectedItemPosition()==1){
                            passwordLength=usernameLength;
                        }
                        else {
                            passwordLength=0;
                        }
                        // The digits after the prefix must number 3 to 15, which are exactly the
                        // cases the task's range switch fills. For example, length 8 with prefix
                        // "ab" leaves 6 digits and passes.
                        if (usernameLength-prefixLength<3 || usernameLength-prefixLength>15){
                            usernameLengthInput.setError(getString(R.string.username_length_error));
                            Toast.makeText(getActivity(), getString(R.string.username_length_error), Toast.LENGTH_SHORT).show();
                        }
                        else if (cardsNo<1 || cardsNo > 288){
                            cardsNoInput.setError(getString(R.string.cards_no_error));
                            Toast.makeText(getActivity(), getString(R.string.cards_no_error), Toast.LENGTH_SHORT).show();
                        }
                        else if (passwordLength>15 && linear_password.getVisibility()==View.VISIBLE){
                            passwordLengthInput.setError(getString(R.string.password_length_error));
                            Toast.makeText(getActivity(), getString(R.string.password_length_error), Toast.LENGTH_SHORT).show();
                        }
                        else {
                            // The task parses the inputs again on its own, so the values parsed
                            // here serve only these checks.
                            startUserCreation();
                            hideKeyboard();
                        }
                    }
                }
            }
        });
        // Runs once at setup so the missing-template toast shows as soon as the screen opens.
        hasTemplates();
    }

    /**
     * Each call makes a new task, since an AsyncTask instance can be executed only once.
     */
    private void startUserCreation(){
        CreateUserTask task = new CreateUserTask();
        task.execute();
    }



    /**
     * Runs the router work off the main thread and returns "OK" or "error"; its fields carry
     * further outcome details from doInBackground to onPostExecute.
     */
    private class CreateUserTask extends AsyncTask<Void,Void,String> {
        /**
         * maxAttempts and failedAttempts bound the draw loop, and onPostExecute compares them to
         * tell an exhausted number space from a success.
         */
        int maxAttempts;
        int failedAttempts;
        /**
         * Name of the user-manager field that holds the login name; it is set to "error_version"
         * for an unknown router version so onPostExecute can pick the message.
         */
        String usernameKey="username";
        /**
         * Usernames accepted by this run, passed on as a Serializable under user_bundle.
         */
        ArrayList<String> generatedUsers;


        @Override
        protected String doInBackground(Void... v){
            ApiConnection api=null;
            // Rejected draws are counted over the whole run, not in a row, so 200 collisions end
            // it even after some draws succeeded.
            maxAttempts=200;
            String result;
            failedAttempts=0;
            try {

                api = ApiConnection.connect(preferences.getString("address", "127.0.0.1"));
                api.login(preferences.getString("username", "admin"), preferences.getString("password", ""));

                ArrayList<String> usersList=new ArrayList<>();
                List<Map<String, String>> rs;
                // screenTitle was taken from getActivity().getTitle() during setup. A match with
                // cards_add_hotspot reads hotspot users; anything else goes to the user-manager
                // path.
                if (screenTitle.equals(getString(R.string.cards_add_hotspot))) {
                    rs = api.execute("/ip/hotspot/user/print return name,email");
                    for (Map map : rs) {
                        // Each row is read through its toString form. The text after "data={" up
                        // to the last character is split on commas into trimmed key=value pairs.
                        // substring(5) and (6) drop "name=" and "email="; the user-manager loop
                        // below drops its usernameKey and the "=".
                        int start = map.toString().indexOf("data={") + 6;
                        int end = map.toString().length() - 1;
                        String data = map.toString().substring(start, end);
                        for (int i = 0; i < data.split(",").length; i++) {
                            String entry = data.split(",")[i].trim();
                            if (entry.startsWith("name")) {
                                usersList.add(entry.substring(5));
                            }
                            // the serial number is taken from the email field, between '_' and the first '.'
                            if (entry.startsWith("email") && entry.substring(6).contains("_")){
                                // For example, email "card_42.x" yields serialString "42". Only
                                // the highest parsed serial stays in maxSerial, which is later
                                // passed as max_serial. A non-numeric part is logged and sets
                                // _1000.errorOccurred without stopping the loop.
                                String serialString = entry.substring(6).split("_", -1)[1].split("\\.")[0];
                                try {
                                    long serial = Long.valueOf(serialString);
                                    if (serial>maxSerial){
                                        maxSerial=serial;
                                    }
                                }
                                catch (NumberFormatException e){
                                    com.crashlytics.android.Crashlytics.log(Log.ERROR, "110_Create_User_Async", e.getMessage());
                                    _1000.errorOccurred=true;
                                }
                            }
                        }
                    }

                }
                else {
                    // The first four characters of the stored version choose the field name. For
                    // example, the default "6.40.3" gives "6.40" and so "username", while a
                    // version starting "5.26" gives "name".
                    switch (preferences.getString("version", "6.40.3").substring(0, 4)) {
                        case "6.29":
                        case "6.27":
                        case "6.28":
                        case "6.34":
                        case "6.30":
                        case "6.31":
                        case "6.32":
                        case "6.33":
                        case "6.35":
                        case "6.36":
                        case "6.37":
                        case "6.38":
                        case "6.39":
                        case "6.40":
                        case "6.41":
                            usernameKey = "username";
                            break;
                        case "6.24":
                        case "5.26":
                        case "5.25":
                        case "5.21":
                        case "5.20":
                            usernameKey = "name";
                            break;
                        // Any other version closes the connection here and returns "error" at
                        // once, skipping the draw; the close block after the try is not reached on
                        // this return.
                        default:
                            usernameKey = "error_version";
                            api.close();
                            return "error";
                    }

                    // Asks the router for the login field and the email of each user-manager user;
                    // the rows are parsed the same way as the hotspot rows above.
                    rs = api.execute("/tool/user-manager/user/print return  " + usernameKey + " ,email");

                    for (Map map:rs){
                        int start = map.toString().indexOf("data={") + 6;
                        int end = map.toString().length() - 1;
                        String data = map.toString().substring(start, end);
                        for (int i = 0; i < data.split(",").length; i++) {
                            String entry=data.split(",")[i].trim();
                            if (entry.startsWith(usernameKey)) {
                                usersList.add(entry.substring(usernameKey.length() + 1));
                            }
                            if (entry.startsWith("email") && entry.substring(6).contains("_")){
                                String serialString = entry.substring(6).split("_", -1)[1].split("\\.")[0];
                                try {
                                    long serial = Long.valueOf(serialString);
                                    if (serial>maxSerial){
                                        maxSerial=serial;
                                    }
                                }
                                catch (NumberFormatException e){
                                    com.crashlytics.android.Crashlytics.log(Log.ERROR, "110_Create_User_Async2", e.getMessage());
                                    _1000.errorOccurred=true;
                                }
                            }
                        }
                    }
                }

                // Re-reads the inputs the click handler validated; the trimmed prefix is put
                // before every generated name.
                int usernameLength = Integer.valueOf(usernameLengthInput.getText().toString());
                String usernamePrefix = usernamePrefixInput.getText().toString().trim();
                int prefixLength = usernamePrefix.length();
                int firstNoMin;
                int firstNoMax;
                int secondNoMin;
                int secondNoMax;

                // random number ranges for the part of the username after the prefix
                switch (usernameLength-prefixLength){
                    // Each minimum has a leading nonzero digit, so the number always has the full
                    // width. For 3 digits, firstPart ranges over 100 to 998, since nextInt
                    // excludes its bound.
                    case 3:
                        firstNoMin=100;
                        firstNoMax=1000-1;
                        secondNoMin=0;
                        secondNoMax=0;
                        break;
                    case 4:
                        firstNoMin=1000;
                        firstNoMax=10000-1;
                        secondNoMin=0;
                        secondNoMax=0;
                        break;
                    case 5:
                        firstNoMin=10000;
                        firstNoMax=100000-1;
                        secondNoMin=0;
                        secondNoMax=0;
                        break;
                    case 6:
                        firstNoMin=100000;
                        firstNoMax=1000000-1;
                        secondNoMin=0;
                        secondNoMax=0;
                        break;
                    case 7:
                        firstNoMin=1000000;
                        firstNoMax=10000000-1;
                        secondNoMin=0;
                        secondNoMax=0;
                        break;
                    case 8:
                        firstNoMin=10000000;
                        firstNoMax=100000000-1;
                        secondNoMin=0;
                        secondNoMax=0;
                        break;
                    case 9:
                        firstNoMin=100000000;
                        firstNoMax=1000000000-1;
                        secondNoMin=0;
                        secondNoMax=0;
                        break;
                    // From 10 digits up, the number is drawn as two parts whose digit counts add
                    // up to the total, keeping each part within int range; for 10 digits that is
                    // two 5-digit numbers.
                    case 10:
                        firstNoMin=10000;
                        firstNoMax=100000-1;
                        secondNoMin=10000;
                        secondNoMax=100000-1;
                        break;
                    case 11:
                        firstNoMin=100000;
                        firstNoMax=1000000-1;
                        secondNoMin=10000;
                        secondNoMax=100000-1;
                        break;
                    case 12:
                        firstNoMin=100000;
                        firstNoMax=1000000-1;
                        secondNoMin=100000;
                        secondNoMax=1000000-1;
                        break;
                    case 13:
                        firstNoMin=1000000;
                        firstNoMax=10000000-1;
                        secondNoMin=100000;
                        secondNoMax=1000000-1;
                        break;
                    case 14:
                        firstNoMin=1000000;
                        firstNoMax=10000000-1;
                        secondNoMin=1000000;
                        secondNoMax=10000000-1;
                        break;
                    case 15:
                        firstNoMin=10000000;
                        firstNoMax=100000000-1;
                        secondNoMin=1000000;
                        secondNoMax=10000000-1;
                        break;
                    // The click handler starts the task only when the digit count is 3 to 15,
                    // which the cases above cover.
                    default:
                        firstNoMin=0;
                        firstNoMax=0;
                        secondNoMin=0;
                        secondNoMax=0;
                        break;
                }

                Random random = new SecureRandom();
                // Rebuilt for each run, this becomes the list handed to the next screen.
                generatedUsers = new ArrayList<>();
                
                int createdUserCounter=0;
                int cardsNo=Integer.valueOf(cardsNoInput.getText().toString().trim());
                
                // Stops after cardsNo unique names or after maxAttempts rejected draws, whichever
                // comes first.
                while (createdUserCounter<cardsNo && failedAttempts<maxAttempts){
                    int firstPart = random.nextInt(firstNoMax - firstNoMin) + firstNoMin;
                    int secondPart;
                    String generatedUsername;
                    // A zero secondNoMin marks the one-part cases of 3 to 9 digits. For example,
                    // prefix "ab" with 12 digits could give "ab" + "123456" + "654321".
                    if (secondNoMin==0){
                        generatedUsername=usernamePrefix+String.valueOf(firstPart);
                    }
                    else {
                        secondPart = random.nextInt(secondNoMax - secondNoMin) + secondNoMin;
                        generatedUsername=usernamePrefix+String.valueOf(firstPart)+String.valueOf(secondPart);
                    }
                    // i scans the names drawn in this run and j the names already on the router;
                    // the router list is scanned only when the name is new to this run.
                    int i=0;
                    int j=0;
                    while (i<generatedUsers.size()){
                        if (generatedUsername.equals(generatedUsers.get(i))){
                            break;
                        }
                        i++;
                    }
                    
                    if (i==generatedUsers.size()){
                        while (j<usersList.size()){
                            if (generatedUsername.equals(usersList.get(j))){
                                break;
                            }
                            j++;
                        }
                    }
                    
                    // A name is accepted only when both scans reached the end without a match.
                    // When the first scan matched, i falls short of the size, so the draw is
                    // rejected even if usersList is empty and j equals its size.
                    if (j==usersList.size() && i==generatedUsers.size()){
                        generatedUsers.add(generatedUsername);
                        createdUserCounter++;
                    }
                    else {
                        failedAttempts++;
                    }
                }

                // On exhaustion both lists are emptied, so no partial batch is handed on;
                // onPostExecute reports the case from failedAttempts.
                if (failedAttempts>=maxAttempts){
                    usersList.clear();
                    generatedUsers.clear();
                }

                // "OK" covers both a full batch and an exhausted one, and failedAttempts tells
                // them apart.
                result="OK";

                } catch (ApiException e) {
                    e.printStackTrace();
                    com.crashlytics.android.Crashlytics.log(Log.ERROR, "110_Create_User_Async3", e.getMessage());
                    _1000.errorOccurred=true;
                    result="error";
            }

            // This runs after both success and the caught error, and closes only when api exists
            // and api.isConnected() is true.
            try{
                if (api != null && api.isConnected()){
                api.close();}
            } catch (ApiConnectException e) {
                    com.crashlytics.android.Crashlytics.log(Log.ERROR, "110_Create_User_Async4", e.getMessage());
                    _1000.errorOccurred=true;
                    e.printStackTrace();
            }

            // "error" here comes from the ApiException path; the unknown-version path returned
            // earlier.
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressBar progressBar=rootView.findViewById(R.id.prog_110);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute( String result) {
            super.onPostExecute(result);
            // resumed is set in onResume() and cleared in onPause(). While it is false the result is dropped
            // and the progress bar is left as it is.
            if (resumed ) {
                ProgressBar progressBar = rootView.findViewById(R.id.prog_110);
                progressBar.setVisibility(View.GONE);

                // Any result other than "OK" returns to the network monitor after a message.
                if (result.equals("OK")) {
                    if (failedAttempts >= maxAttempts) {
                        Toast.makeText(getActivity(), getString(R.string.all_numbers_used), Toast.LENGTH_SHORT).show();
                    } else {

                        Intent intent;
                        // The hotspot title leads to _120 and any other title to _130_one; both
                        // get the same max_serial extra.
                        if (screenTitle.equals(getString(R.string.cards_add_hotspot))) {
                            intent = new Intent(getActivity(), _120.class);
                            intent.putExtra("max_serial",maxSerial);
                        } else {
                            intent = new Intent(getActivity(), _130_one.class);
                            intent.putExtra("max_serial",maxSerial);
                        }
                        // The names travel inside a nested Bundle under user_extra rather than
                        // directly on the intent.
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("user_bundle", generatedUsers);
                        intent.putExtra("user_extra", bundle);
                        
                        LinearLayout linear_password = rootView.findViewById(R.id.linear_password);
                        Spinner cardTypeSpinner = rootView.findViewById(R.id.spinner_110_card_type);
                        String passwordExtra="0";
                        // The card type is read back with the same visibility and spinner rules as
                        // the click handler. A visible password row gives "different". Position 1
                        // gives "match", with the username length as the password length. Anything
                        // else gives "only", with "0".
                        if (linear_password.getVisibility()==View.VISIBLE){
                            passwordExtra=passwordLengthInput.getText().toString();
                            intent.putExtra("card_type","different");
                        }
                        else if (cardTypeSpinner.getSelectedItemPosition()==1){
                            passwordExtra=usernameLengthInput.getText().toString().trim();
                            intent.putExtra("card_type","match");
                        }
                        else {
                            intent.putExtra("card_type", "only");
                        }
                        // password_length is passed as text, not parsed, and is "0" when no
                        // password applies.
                        intent.putExtra("password_length",passwordExtra);
                        
                        // The next screen gets the title that chose the path.
                        intent.putExtra("title", screenTitle);
                        startActivity(intent);
                    }
                }
                else {
                    // The version messages appear only on the user-manager screen; every other
                    // failure asks the user to check the router connection.
                    if (usernameKey.equals("error_version") && screenTitle.equals(getString(R.string.cards_add_usermanager))){
                        Toast.makeText(getActivity(), getText(R.string.version_incompatible), Toast.LENGTH_SHORT).show();
                        Toast.makeText(getActivity(), getText(R.string.contact_us_add_it), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(getActivity(), getString(R.string.sure_connecting_mikrotik), Toast.LENGTH_SHORT).show();
                    }
                    // Leaves this screen after any failure, the same way the cancel button does.
                    getActivity().setTitle(R.string.monitoring_network);
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.relative_layout, new NetworkInfoFragment(), "monitor_network").commit();
                }
            }
        }
    }
}
