/*
 * Collects a username length, an optional prefix and a password length, then generates one random
 * username that does not clash with any user name already on the router and passes it to the next
 * activity. onActivityCreated wires the spinner and the buttons, and the Next handler checks the
 * input and starts CreateUserTask. In the background the task logs in with the address and
 * credentials kept in preferences, reads the existing names and email serials, and generates a
 * candidate. onPostExecute then picks the target activity from the activity title and sends the
 * user list, the highest serial, the card type and the password length as extras. The isResumed
 * flag is shared between the lifecycle callbacks and the task, and it guards every view access.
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

import com.crashlytics.android.Crashlytics;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import api.ApiConnection;
import api.ApiConnectException;
import api.ApiException;

public class CreateUserFragment2 extends android.support.v4.app.Fragment {
    EditText usernameLengthField;
    EditText usernamePrefixField;
    EditText passwordLengthField;
    String title;
    EditText cardsNoField;
    SharedPreferences preferences;
    View rootView;
    /**
     * Set in onResume() and cleared in onPause(). The background parsing and onPostExecute check it before they
     * touch the views and fields.
     */
    boolean isResumed = false;
    /**
     * Highest numeric serial found in the email values of existing users. Only CreateUserTask
     * raises it and nothing here lowers it. It is sent as the max_serial extra.
     */
    long maxSerial = 0;

    /**
     * Does nothing if getActivity() returns null or no view has focus.
     */
    private void hideKeyboard() {
        if (getActivity() != null) {
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Each call creates a new task instance, because an AsyncTask can be executed only once.
     */
    private void startCreateUserTask() {
        new CreateUserTask().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept because onActivityCreated, both click listeners and the task all look
        // up their views through it.
        rootView = inflater.inflate(R.layout.l_110, container, false);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();

        isResumed = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() != null) {
            title = getActivity().getTitle().toString();
            // These preferences also hold the address, username, password and version keys that
            // the task reads for its connection.
            preferences = getActivity().getSharedPreferences("mikrotik_manager", Context.MODE_PRIVATE);

            // Open _1010 while the stored flag is still unset
            String loginState = preferences.getString("a", "f");

            if (loginState.equals("f")) {
                Intent intent = new Intent(getActivity(), _1010.class);
                startActivity(intent);
            }
        } else {
            title = "";
            preferences = null;
        }

        usernameLengthField = (EditText)rootView.findViewById(R.id.et_110_username_length);
        usernamePrefixField = (EditText)rootView.findViewById(R.id.et_110_username_prefix);
        cardsNoField = (EditText)rootView.findViewById(R.id.et_110_cards_no);
        passwordLengthField = (EditText)rootView.findViewById(R.id.et_110_password_length);
        final Spinner cardTypeSpinner = (Spinner) rootView.findViewById(R.id.spinner_110_card_type);

        // Spinner position 0 shows the password length row and any other position hides it. The
        // Next handler and onPostExecute read that visibility to decide which card type is meant.
        cardTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                LinearLayout linearPassword = (LinearLayout)rootView.findViewById(R.id.linear_password);

                if (position == 0)
                    linearPassword.setVisibility(View.VISIBLE);
                else
                    linearPassword.setVisibility(View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        /** Hide number of cards field */
        LinearLayout linearCardsNo = (LinearLayout)rootView.findViewById(R.id.linear_cards_no);
        linearCardsNo.setVisibility(View.GONE);

        Button next = (Button)rootView.findViewById(R.id.btn_110_next);
        Button cancel = (Button)rootView.findViewById(R.id.btn_110_cancel);

        // Cancel replaces this fragment with NetworkInfoFragment in R.id.relative_layout and sets
        // the title back to the network monitoring string.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().setTitle(R.string.monitoring_network);
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.relative_layout, new NetworkInfoFragment(), "monitor_network").commit();
                }
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The visibility of the password row, set by the spinner listener, decides whether
                // the password length field is required.
                LinearLayout linearPassword = (LinearLayout)rootView.findViewById(R.id.linear_password);

                // Checks run in order and stop at the first failure: first an empty username
                // length, then an empty password length, but only while its row is visible.
                if (usernameLengthField.getText().toString().length() == 0) {
                    usernameLengthField.setError(getString(R.string.field_cant_be_empty));
                }
                else if (passwordLengthField.getText().toString().length() == 0
                        && linearPassword.getVisibility() == View.VISIBLE) {
                    passwordLengthField.setError(getString(R.string.field_cant_be_empty));
                }
                else {
                    int usernameLengthValue = Integer.valueOf(usernameLengthField.getText().toString());
                    int prefixLength = usernamePrefixField.getText().toString().trim().length();
                    int passwordLengthValue;

                    // The password length comes from the field when its row is shown, equals the
                    // username length for spinner position 1, and is 0 otherwise. The range check
                    // below uses it only when the row is visible.
                    if (linearPassword.getVisibility() == View.VISIBLE)
                        passwordLengthValue = Integer.valueOf(passwordLengthField.getText().toString());
                    else if (cardTypeSpinner.getSelectedItemPosition() == 1)
                        passwordLengthValue = usernameLengthValue;
                    else
                        passwordLengthValue = 0;

                    // The trimmed prefix takes up part of the total username length, so only the
                    // rest is filled with random digits. For example, length 8 with prefix "ab"
                    // leaves 6 digits and passes, while length 4 with prefix "ab" leaves 2 and is
                    // rejected.
                    int digitsLength = usernameLengthValue - prefixLength;

                    if (digitsLength < 3 || digitsLength > 15) {
                        usernameLengthField.setError(getString(R.string.username_length_error));
                        Toast.makeText(getActivity(), getString(R.string.username_length_error), Toast.LENGTH_SHORT).show();
                    }
                    else if (passwordLengthValue > 15 && linearPassword.getVisibility() == View.VISIBLE) {
                        passwordLengthField.setError(getString(R.string.password_length_error));
                        Toast.makeText(getActivity(), getString(R.string.password_length_error), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // doInBackground reads these same fields again, so it uses the values that
                        // were checked here unless the user edits them in between.
                        startCreateUserTask();
                        hideKeyboard();
                    }
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
    }

    /**
     * Each execution makes one generation pass. onPreExecute shows the progress bar,
     * doInBackground talks to the router and fills generatedUsers, and onPostExecute hides the bar
     * and acts on the returned "OK" or "error".
     */
    private class CreateUserTask extends AsyncTask<Void, Void, String> {
        /**
         * Ends a run holding at most one name. It is emptied when attempts reach maxAttempts, and
         * it is built only while the fragment is resumed.
         */
        ArrayList<String> generatedUsers;
        /**
         * Key used for usernames in user-manager rows. It is set to "error_version" when the
         * stored version is not listed, and onPostExecute uses that value to pick its toast. The
         * hotspot path leaves it unchanged.
         */
        String nameAttribute = " ";
        int maxAttempts;
        int attempts;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            ProgressBar progressBar = (ProgressBar)rootView.findViewById(R.id.prog_110);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            ApiConnection con = null;
            String tag = "110_One_Create_User_Async";
            String result;
            // Both counters are reset on every run. onPostExecute compares them to tell a
            // successful pick from an exhausted search.
            maxAttempts = 200;
            attempts = 0;

            try {
                // Connection details come from preferences, with the defaults shown used when a
                // key is missing. Any ApiException from connect, login or execute jumps to the
                // catch below and yields "error".
                con = ApiConnection.connect(preferences.getString("address", "127.0.0.1"));
                con.login(preferences.getString("username", "admin"),
                        preferences.getString("password", ""));
                List<Map<String, String>> rs = null;

                ArrayList<String> reservedUsernames = new ArrayList<>();

                // Check Reserved User
                if (title.equals(getString(R.string.cards_add_hotspot))
                        || title.equals(getString(R.string.one_card_add_hotspot))) {
                    // Both hotspot titles list hotspot users, and every other title lists
                    // user-manager users.
                    rs = con.execute("/ip/hotspot/user/print return name,email");
                }
                else {
                    // Only the first four characters of the stored version choose the attribute.
                    // The listed 5.x versions and 6.24 use name, 6.27 to 6.41 use username, and
                    // any other value closes the connection and returns "error" before anything is
                    // listed. The default "6.40.3" becomes "6.40", which selects username.
                    String versionNo = preferences.getString("version", "6.40.3");

                    switch (versionNo.substring(0, 4)) {
                        case "5.20":
                        case "5.21":
                        case "5.25":
                        case "5.26":
                        case "6.24":
                            nameAttribute = "name";
                            break;
                        case "6.27":
                        case "6.28":
                        case "6.29":
                        case "6.30":
                        case "6.31":
                        case "6.32":
                        case "6.33":
                        case "6.34":
                        case "6.35":
                        case "6.36":
                        case "6.37":
                        case "6.38":
                        case "6.39":
                        case "6.40":
                        case "6.41":
                            nameAttribute = "username";
                            break;
                        default:
                            nameAttribute = "error_version";
                            con.close();
                            return "error";
                    }

                    rs = con.execute("/tool/user-manager/user/print return  " + nameAttribute + " ,email");
                }

                String responseString;
                int dataStart;

                // Each row is turned into text with toString, and the part from just after
                // "data={" up to the final character is kept and split on commas into key=value
                // entries.
                for (Map map : rs) {
                    // If "data={" is missing, indexOf gives -1, so the kept text starts at index
                    // 5.
                    dataStart = map.toString().indexOf("data={") + 6;
                    responseString = map.toString().substring(dataStart, map.toString().length() - 1);

                    // Rows are skipped while the fragment is paused, so they add no reserved names
                    // or serials.
                    if (isResumed) {
                        if (title.equals(getString(R.string.cards_add_hotspot))
                                || title.equals(getString(R.string.one_card_add_hotspot))) {
                            for (int i = 0; i < responseString.split(",").length; i++) {
                                String entry = responseString.split(",")[i].trim();

                                if (entry.startsWith("name"))
                                    reservedUsernames.add(entry.substring("name=".length()));

                                // substring(6) drops the "email=" part. An email containing an
                                // underscore contributes the text after the first underscore, up
                                // to the next underscore or dot. For example, ab_42.x gives 42,
                                // and the largest value seen becomes maxSerial.
                                if (entry.startsWith("email") && entry.substring(6).contains("_")) {
                                    String serial = entry.substring(6).split("_", -1)[1].split("\\.")[0];

                                    try {
                                        if (Long.valueOf(serial) > maxSerial)
                                            maxSerial = Long.valueOf(serial);
                                    } catch (NumberFormatException e) {
                                        // A serial that is not a number is logged and sets the
                                        // shared _1000.errorOccurred flag, and parsing carries on
                                        // with the next entry.
                                        Crashlytics.log(Log.ERROR, tag, e.getMessage());
                                        _1000.errorOccurred = true;
                                    }
                                }
                            }
                        }
                        else {
                            // Same parse as the hotspot branch, except that names are matched by
                            // nameAttribute and errors are logged with tag suffix 2.
                            for (int i = 0; i < responseString.split(",").length; i++) {
                                String entry = responseString.split(",")[i].trim();

                                if (entry.startsWith(nameAttribute))
                                    reservedUsernames.add(entry.substring((nameAttribute + "=").length()));

                                if (entry.startsWith("email") && entry.substring(6).contains("_")) {
                                    String serial = entry.substring(6).split("_", -1)[1].split("\\.")[0];

                                    try {
                                        if (Long.valueOf(serial) > maxSerial)
                                            maxSerial = Long.valueOf(serial);
                                    } catch (NumberFormatException e) {
                                        Crashlytics.log(Log.ERROR, tag + 2, e.getMessage());
                                        _1000.errorOccurred = true;
                                    }
                                }
                            }
                        }
                    }
                }

                // Generation reads the UI fields again and runs only while the fragment is
                // resumed. When paused, result still becomes "OK" but generatedUsers is not built.
                if (isResumed) {
                    int wholeLength = Integer.valueOf(usernameLengthField.getText().toString());
                    String prefix = usernamePrefixField.getText().toString().trim();
                    int digitsLength = wholeLength - prefix.length();
                    int max = 0, max2 = 0, min = 0, min2 = 0;

                    // digitsLength sets the width of one or two random numbers. From 3 to 9 digits
                    // a single number of that width is used. From 10 to 15 the digits are split
                    // into two parts, and the first part is never the shorter one. For example, 11
                    // gives a 6-digit first part (100000 to 999999) and a 5-digit second part
                    // (10000 to 99999). Values outside 3 to 15 leave every bound at 0.
                    switch (digitsLength) {
                        case 3:
                            max = 999;
                            min = 100;
                            break;
                        case 4:
                            max = 9999;
                            min = 1000;
                            break;
                        case 5:
                            max = 99999;
                            min = 10000;
                            break;
                        case 6:
                            max = 999999;
                            min = 100000;
                            break;
                        case 7:
                            max = 9999999;
                            min = 1000000;
                            break;
                        case 8:
                            max = 99999999;
                            min = 10000000;
                            break;
                        case 9:
                            max = 999999999;
                            min = 100000000;
                            break;
                        case 10:
                            max = 99999;
                            min = 10000;
                            max2 = 99999;
                            min2 = 10000;
                            break;
                        case 11:
                            max = 999999;
                            min = 100000;
                            max2 = 99999;
                            min2 = 10000;
                            break;
                        case 12:
                            max = 999999;
                            min = 100000;
                            max2 = 999999;
                            min2 = 100000;
                            break;
                        case 13:
                            max = 9999999;
                            min = 1000000;
                            max2 = 999999;
                            min2 = 100000;
                            break;
                        case 14:
                            max = 9999999;
                            min = 1000000;
                            max2 = 9999999;
                            min2 = 1000000;
                            break;
                        case 15:
                            max = 99999999;
                            min = 10000000;
                            max2 = 9999999;
                            min2 = 1000000;
                            break;
                    }

                    Random rng = new SecureRandom();
                    generatedUsers = new ArrayList<>();
                    int generatedCounter = 0;

                    // Stops once one new name is found or after maxAttempts rejected candidates.
                    // Each candidate that repeats a generated or reserved name counts as one
                    // attempt.
                    while (generatedCounter < 1 && attempts < maxAttempts) {
                        String newUser;
                        // nextInt(max - min) + min gives min up to max - 1. For 3 digits that is
                        // 100 to 998, so the part always has exactly that many digits.
                        int firstPart = rng.nextInt(max - min) + min;

                        // min2 stays 0 only in the one-part cases, 3 to 9 digits.
                        if (min2 == 0)
                            newUser = prefix + String.valueOf(firstPart);
                        else {
                            int secondPart = rng.nextInt(max2 - min2) + min2;
                            newUser = prefix + String.valueOf(firstPart) + String.valueOf(secondPart);
                        }

                        int i;

                        // Prevent duplicates in generated users
                        for (i = 0; i < generatedUsers.size(); i++) {
                            if (newUser.equals(generatedUsers.get(i)))
                                break;
                        }

                        // If regenerated don't bother check reserved users
                        if (i == generatedUsers.size()) {
                            int j;

                            // Prevent generated usernames from colliding with existing user names
                            for (j = 0; j < reservedUsernames.size(); j++) {
                                if (newUser.equals(reservedUsernames.get(j)))
                                    break;
                            }

                            // i is always equal to the list size here because of the enclosing
                            // check, so only the reserved scan decides whether the name is
                            // accepted.
                            if (j == reservedUsernames.size() && i == generatedUsers.size()) {
                                generatedUsers.add(newUser);
                                generatedCounter += 1;
                            }
                            else
                                attempts += 1;
                        }
                        else
                            attempts += 1;
                    }

                    // On exhaustion both lists are cleared, leaving generatedUsers empty. result
                    // still becomes "OK", and onPostExecute shows the all numbers used toast
                    // instead of opening the next screen.
                    if (attempts >= maxAttempts) {
                        reservedUsernames.clear();
                        generatedUsers.clear();
                    }
                }
                result = "OK";
            } catch (ApiException ex) {
                ex.printStackTrace();
                // An ApiException is logged with tag suffix 3, sets the shared error flag and
                // turns the result into "error".
                Crashlytics.log(Log.ERROR, tag + 3, ex.getMessage());
                _1000.errorOccurred = true;

                result = "error";
            }
            // Closing runs after both success and a caught ApiException. An ApiConnectException on close is logged but leaves
            // result unchanged.
            try {
                if (con != null) {
                    if (con.isConnected())
                        con.close();
                }
            } catch (ApiConnectException e) {
                Crashlytics.log(Log.ERROR, tag + 4, e.getMessage());
                _1000.errorOccurred = true;
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // When the fragment is paused, nothing is shown or started here, and the progress bar
            // keeps its visible state.
            if (isResumed) {
                ProgressBar progressBar = (ProgressBar)rootView.findViewById(R.id.prog_110);
                progressBar.setVisibility(View.GONE);

                if (result.equals("OK"))  {
                    if (attempts >= maxAttempts)
                        Toast.makeText(getActivity(), getString(R.string.all_numbers_used), Toast.LENGTH_SHORT).show();
                    else {
                        Intent intent;

                        // Pass max serial to _120
                        if (title.equals(getString(R.string.cards_add_hotspot))) {
                            intent = new Intent(getActivity(), _120.class);
                            intent.putExtra("max_serial", maxSerial);
                        }
                        // One card (Hotspot)
                        else if (title.equals(getString(R.string.one_card_add_hotspot))) {
                            intent = new Intent(getActivity(), _120_one.class);
                            intent.putExtra("max_serial", maxSerial);
                        }
                        // One card (User-manager)
                        else if (title.equals(getString(R.string.one_card_add_usermanager))) {
                            intent = new Intent(getActivity(), _130_one.class);
                            intent.putExtra("max_serial", maxSerial);
                        }
                        else {
                            // Any other title, including the multi-card user-manager title, also
                            // opens _130_one.
                            intent = new Intent(getActivity(), _130_one.class);
                            intent.putExtra("max_serial", maxSerial);
                        }

                        // The list goes into a Bundle under user_bundle, and that Bundle is sent
                        // as the user_extra extra, so the receiving activity has to unwrap both
                        // keys.
                        final Bundle bundle = new Bundle();
                        bundle.putSerializable("user_bundle", generatedUsers);

                        intent.putExtra("user_extra", bundle);

                        LinearLayout linearPassword = (LinearLayout)rootView.findViewById(R.id.linear_password);
                        Spinner cardTypeSpinner = (Spinner) rootView.findViewById(R.id.spinner_110_card_type);
                        String passwordLength;

                        // Card type follows the Next handler's rule. A visible password row gives
                        // "different" with the entered length, spinner position 1 gives "match"
                        // with the username length, and anything else gives "only" with "0".
                        if (linearPassword.getVisibility() == View.VISIBLE) {
                            passwordLength = passwordLengthField.getText().toString();
                            intent.putExtra("card_type", "different");
                        }
                        else if (cardTypeSpinner.getSelectedItemPosition() == 1) {
                            passwordLength = usernameLengthField.getText().toString().trim();
                            intent.putExtra("card_type", "match");
                        }
                        else {
                            passwordLength = "0";
                            intent.putExtra("card_type", "only");
                        }

                        // The password length is sent as a String, not as an int.
                        intent.putExtra("password_length", passwordLength);
                        intent.putExtra("title", title);

                        startActivity(intent);
                    }
                }
                else {
                    // The version toasts appear only for the user-manager titles; every other
                    // failure gets the connection toast. Either way the screen returns to
                    // NetworkInfoFragment.
                    if ((nameAttribute.equals("error_version") && title.equals(getString(R.string.cards_add_usermanager)))
                            || (nameAttribute.equals("error_version") && title.equals(getString(R.string.one_card_add_usermanager)))) {
                        Toast.makeText(getActivity(), getText(R.string.version_incompatible), Toast.LENGTH_SHORT).show();
                        Toast.makeText(getActivity(), getText(R.string.contact_us_add_it), Toast.LENGTH_SHORT).show();

                    }
                    else
                        Toast.makeText(getActivity(), getString(R.string.sure_connecting_mikrotik), Toast.LENGTH_SHORT).show();

                    getActivity().setTitle(R.string.monitoring_network);
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.relative_layout, new NetworkInfoFragment(),
                            "monitor_network").commit();
                }
            }
        }
    }
}
