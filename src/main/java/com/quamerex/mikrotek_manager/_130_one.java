/*
 * Collects the settings for hotspot or user manager cards, creates the cards on a router over its
 * API, then either shows the new card's data or passes the whole batch on to _150. The mode comes
 * from the window title, which is set from the intent. Every branch compares that title with four
 * string resources: batch or single card, hotspot or user manager. On create, LoadProfilesTask
 * fills the profile spinner. The create button checks the form and runs CreateCardsTask, which
 * FetchCustomerNameTask runs first for user manager titles after storing the owner login in
 * customer. The tasks share state through the activity's fields, and a result that arrives while
 * the activity is stopped is replayed from onNextStart by onStart.
 */
package com.quamerex.mikrotek_manager;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import api.ApiConnectException;
import api.ApiConnection;
import api.ApiException;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class _130_one extends AppCompatActivity {

    /**
     * Names of the cards to create, read from the intent's "user_extra" bundle. CreateCardsTask
     * adds one user per entry, in order, and the single-card dialog reads only index 0.
     */
    ArrayList<String> userNames;
    /**
     * For user manager titles, uptime, daysNo and downloadAmount keep their empty defaults,
     * because onCreate reads them only for hotspot titles. price is set on each create click, and
     * a single space there means no price applies.
     */
    String passwordLength, expiryDate, uptime = "", daysNo = "", downloadAmount = "", price, cardType = "", selectedProfile = "";
    //uptime in seconds, download amount in byte
    ArrayList<String> profileNames;
    /**
     * Both spinners start disabled. The create button treats a disabled spinner as no profiles or
     * no templates loaded.
     */
    Spinner profileSpinner, templateSpinner;
    EditText priceInput;
    EditText expiryInput;
    /**
     * Highest serial already used, taken from the intent. New hotspot cards are numbered from
     * maxSerial + 1 upward.
     */
    long maxSerial = 0;
    /**
     * User manager customer passed to each add command. A single space until FetchCustomerNameTask
     * stores the owner login, or until an old RouterOS version makes CreateCardsTask use the
     * stored login username instead.
     */
    String customer = " ";
    /**
     * True only between onStart and onStop. Task callbacks check it before they touch views or
     * start activities.
     */
    boolean isStarted = false;
    /**
     * What a task's result would have shown while the activity was stopped. onStart runs it.
     */
    Runnable onNextStart;

    /**
     * Hides the soft keyboard of the focused view before the date picker opens. It does nothing
     * when no view has focus.
     */
    private void hideKeyboard() {
        // Check if no view has focus:
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void loadProfiles() {
        // Called from onCreate and again from the reconnect button of the error dialog. Each call
        // starts a new task, which replaces profileNames.
        new LoadProfilesTask().execute(new Void[0]);
    }

    /**
     * Sets the templateSpinner field, so that field stays null for single-card titles, where
     * onCreate skips this method. The spinner is enabled only when a stored, non-empty list of
     * template names exists, and the create button checks exactly that enabled state.
     */
    private void loadTemplates() {
        templateSpinner = findViewById(R.id.spinner_130_template);
        templateSpinner.setEnabled(false);
        SharedPreferences preferences = getSharedPreferences("mikrotik_manager", MODE_PRIVATE);
        // loadStringList is called only after contains succeeds, so it never gets a missing key
        // here.
        if (preferences.contains("ar_template_names")) {
            ArrayList<String> template_names = loadStringList("ar_template_names");
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, template_names);
            if (template_names.size() > 0) {
                templateSpinner.setEnabled(true);
                templateSpinner.setAdapter(dataAdapter);
            } else {
                Toast.makeText(this, getString(R.string.no_templates), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.no_templates), Toast.LENGTH_SHORT).show();
        }
    }

    private void startCardTask() {
        // User manager cards need the owner customer's login first, so for those titles the
        // customer task runs and starts CreateCardsTask itself once it succeeds.
        if (getTitle().equals(getString(R.string.cards_add_usermanager)) || getTitle().equals(getString(R.string.one_card_add_usermanager))) {
            new FetchCustomerNameTask().execute(new Void[0]);
        } else {
            new CreateCardsTask().execute(new Void[0]);
        }
    }

    /**
     * Reads a JSON array of strings stored under key in the shared preferences and turns it into a
     * list with Gson. A missing key gives a null JSON string, so callers check contains first.
     */
    public ArrayList<String> loadStringList(String key) {
        SharedPreferences mPrefs = getSharedPreferences("mikrotik_manager", MODE_PRIVATE);
        Gson gson = new Gson();
        String json = mPrefs.getString(key, null);
        // The anonymous TypeToken subclass keeps the generic type ArrayList<String> at runtime, so
        // Gson builds a list of strings and not of untyped objects.
        Type type = new TypeToken<ArrayList<String>>() {
        }.getType();
        return gson.fromJson(json, type);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_130);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        SharedPreferences preferences = getSharedPreferences("mikrotik_manager", MODE_PRIVATE);
        // An "a" flag that is missing or "f" opens _1010 on top. Setup below continues either way,
        // so this activity is still there underneath.
        if (preferences.getString("a", "f").equals("f")) {
            startActivity(new Intent(this, _1010.class));
        }
        // Precondition: the intent must carry a "user_extra" bundle. Without it getBundleExtra
        // returns null and this line throws before any view is set up.
        userNames = (ArrayList<String>) getIntent().getBundleExtra("user_extra").getSerializable("user_bundle");
        passwordLength = getIntent().getStringExtra("password_length");
        // Every mode check in this class compares getTitle() with string resources, so the
        // caller's "title" extra must match one of the four card titles exactly.
        setTitle(getIntent().getStringExtra("title"));
        loadProfiles();
        //Skip choosing template for single cards
        if (getTitle().equals(getString(R.string.one_card_add_hotspot)) || getTitle().equals(getString(R.string.one_card_add_usermanager))) {
            TableRow templateRow = findViewById(R.id.layout_130_template);
            templateRow.setVisibility(View.GONE);
        } else {
            loadTemplates();
        }

        // Only hotspot cards carry uptime, day count and download limits. maxSerial is read in
        // both branches, with 0 when the extra is missing.
        if (getTitle().equals(getString(R.string.cards_add_hotspot)) || getTitle().equals(getString(R.string.one_card_add_hotspot))) {
            uptime = getIntent().getStringExtra("uptime");
            daysNo = getIntent().getStringExtra("days_no");
            downloadAmount = getIntent().getStringExtra("download_amount");
            maxSerial = getIntent().getLongExtra("max_serial", 0);
        } else {
            maxSerial = getIntent().getLongExtra("max_serial", 0);
        }
        // cardType picks the password rule in CreateCardsTask. "different" means random passwords
        // when passwordLength is not "0", "match" means the password equals the username, and
        // anything else means no password.
        cardType = getIntent().getStringExtra("card_type");

        profileNames = new ArrayList<>();
        profileSpinner = findViewById(R.id.spinner_110_profile);
        // Stays disabled until onProfilesLoaded has a non-empty list. The create button relies on
        // this to refuse a click before profiles have arrived.
        profileSpinner.setEnabled(false);
        priceInput = findViewById(R.id.et_130_price);
        priceInput.setFocusable(true);
        expiryInput = findViewById(R.id.et_130_cards_expiry);
        // The field is filled only through the date picker. The listener consumes every touch by
        // returning true and opens the picker on the press itself.
        expiryInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    hideKeyboard();
                    showDatePicker();
                }
                return true;
            }
        });
        // Gaining focus by other means, such as keyboard navigation, also opens the picker.
        expiryInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                hideKeyboard();
                if (b)
                    showDatePicker();
            }
        });

        // User manager cards take no price, so the row is hidden and the click handler stores a
        // single space as price.
        if (getTitle().equals(getString(R.string.cards_add_usermanager)) || getTitle().equals(getString(R.string.one_card_add_usermanager))) {
            //Skip defining price for user manager
            TableRow priceRow = findViewById(R.id.table_130_price);
            priceRow.setVisibility(View.GONE);
        }

        Button btnCreate = findViewById(R.id.btn_130_create);
        Button btnBack = findViewById(R.id.btn_130_back);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        btnCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A price is required only for batch hotspot cards. A single hotspot card may
                // leave it empty, and the trimmed empty string then takes the place of the single
                // space.
                if (priceInput.getText().toString().isEmpty() && (!getTitle().equals(getString(R.string.cards_add_usermanager)) && !getTitle().equals(getString(R.string.one_card_add_usermanager))) && (!getTitle().equals(getString(R.string.one_card_add_hotspot)))) {
                    Toast.makeText(_130_one.this, getString(R.string.field_cant_be_empty), Toast.LENGTH_SHORT).show();
                    priceInput.setError(getString(R.string.field_cant_be_empty));
                } else {
                    // Hotspot titles use the typed price. The other titles store a single space,
                    // which onCreateFinished treats as no price.
                    if (getTitle().equals(getString(R.string.cards_add_hotspot)) || getTitle().equals(getString(R.string.one_card_add_hotspot))) {
                        price = priceInput.getText().toString().trim();
                    } else {
                        price = " ";
                    }
                    // Checks run in a fixed order: expiry date, then profiles loaded, then
                    // template available or exempt, then usernames present. Only the first failing
                    // check shows its message.
                    if (!expiryInput.getText().toString().isEmpty()) {
                        if (profileSpinner.isEnabled()) {
                            // Batch user manager cards and single hotspot cards pass without a
                            // template check. Batch hotspot cards need the template spinner that
                            // loadTemplates enabled. Single user manager cards depend on the
                            // spinner's state from the layout, because loadTemplates never ran for
                            // them.
                            if (findViewById(R.id.spinner_130_template).isEnabled() || getTitle().equals(getString(R.string.cards_add_usermanager)) || getTitle().equals(getString(R.string.one_card_add_hotspot))) {
                                if (userNames != null && !userNames.isEmpty()) {
                                    // Both buttons are disabled so a second tap cannot start
                                    // another task, or leave the screen, while cards are being
                                    // created.
                                    btnCreate.setEnabled(false);
                                    btnBack.setEnabled(false);
                                    // The profile chosen goes to every card, with or without a
                                    // template.
                                    selectedProfile = profileNames.get(profileSpinner.getSelectedItemPosition());
                                    startCardTask();
                                } else {
                                    Toast.makeText(_130_one.this, getString(R.string.user_names_not_avaiable), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(_130_one.this, getString(R.string.add_template_first), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(_130_one.this, getString(R.string.no_profiles), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(_130_one.this, getString(R.string.field_cant_be_empty), Toast.LENGTH_SHORT).show();
                        expiryInput.setError(getString(R.string.field_cant_be_empty));
                    }
                }
            }
        });

    }

    /**
     * Opens a date picker that starts one year from today and does not allow earlier days. The
     * chosen date goes into expiryDate as year/month/day, with the month counted from 1 and no
     * zero padding. For example, year Y, month index 0 and day 5 give "Y/1/5".
     */
    private void showDatePicker() {

        int year = Calendar.getInstance().get(Calendar.YEAR);
        int month = Calendar.getInstance().get(Calendar.MONTH);
        int dayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePicker = new DatePickerDialog(_130_one.this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int chosenYear, int chosenMonth, int chosenDay) {

                expiryDate = String.valueOf(chosenYear) + "/" + String.valueOf(chosenMonth + 1) + "/" + String.valueOf(chosenDay);
                expiryInput.setText(expiryDate);

            }
        }, year + 1, month, dayOfMonth);
        // The minimum is set one second before now so that today itself can still be picked.
        datePicker.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        datePicker.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow closes this screen. Every item is reported as handled, because
        // true is returned whatever the item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    protected void onStart() {
        // This flag is set here and cleared in onStop. Every task callback checks it before
        // touching views or starting activities, and leaves its work to onNextStart while it is
        // false.
        super.onStart();
        isStarted = true;
        if (onNextStart != null) {
            // The runnable is cleared before it runs, so each parked result is handled once.
            // isStarted is already true at this point, so the replayed callback does its work and
            // does not park itself again.
            Runnable next = onNextStart;
            onNextStart = null;
            next.run();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared after super.onStop. From now on task callbacks park their result in onNextStart
        // instead of touching the UI.
        isStarted = false;
    }

    /**
     * Fetches the profile names for the current mode from the router and fills the profile
     * spinner. On failure it shows a dialog that offers another try or leaves for _050.
     */
    private class LoadProfilesTask extends AsyncTask {

        /**
         * The create button stays disabled while profiles load. onProfilesLoaded enables it again
         * once the task has finished.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressBar progressBar = findViewById(R.id.prog_130);
            progressBar.setVisibility(View.VISIBLE);
            Button btnCreate = findViewById(R.id.btn_130_create);
            btnCreate.setEnabled(false);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The cast works because callers pass new Void[0] to execute, and that array arrives
            // here unchanged as the varargs array.
            return loadProfileNames((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onProfilesLoaded((String) o);
        }

        /**
         * Runs on the background thread. It logs in with the stored address, username and
         * password, asks for hotspot or user manager profile names depending on the title, and
         * parses each reply row into profileNames. It returns "OK" or "error" for
         * onProfilesLoaded.
         */
        protected String loadProfileNames(Void... voids) {
            ApiConnection api = null;
            String finalResult;
            // The field is replaced before the network call. On failure the list can be empty or
            // partly filled, but the spinner is filled only on "OK".
            profileNames = new ArrayList<>();
            try {
                String row;
                List<Map<String, String>> executeResult;
                SharedPreferences preferences = getSharedPreferences("mikrotik_manager", Context.MODE_PRIVATE);
                // Missing preferences fall back to a local address, the login "admin" and an empty
                // password, the same defaults that the other two tasks use.
                String address = preferences.getString("address", "127.0.0.1");
                api = ApiConnection.connect(address);
                String username = preferences.getString("username", "admin");
                String password = preferences.getString("password", "");
                api.login(username, password);
                if (getTitle().equals(getString(R.string.cards_add_hotspot)) || getTitle().equals(getString(R.string.one_card_add_hotspot))) {
                    //Get hotspot profile names
                    executeResult = api.execute("/ip/hotspot/user/profile/print return name");
                } else {
                    //Get user manager profile names
                    executeResult = api.execute("/tool/user-manager/profile/print return name");
                }
                // Each row's text is cut from just after the first "data={" up to the last
                // character, and the first five characters are then dropped. For example, a row
                // whose text ends in "data={name=hs1}" gives "name=hs1" and then "hs1".
                for (Map map : executeResult) {
                    row = map.toString();
                    int startPosition = row.indexOf("data={") + 6;
                    String profileName = row.substring(startPosition, row.length() - 1);
                    if (getTitle().equals(getString(R.string.cards_add_hotspot)) || getTitle().equals(getString(R.string.one_card_add_hotspot))) {
                        profileNames.add(profileName.substring(5));
                    } else {
                        profileNames.add(profileName.substring(5));
                    }
                }

                // Set only when login, the query and the parsing all finished without an
                // ApiException. Only that exception type is caught here.
                finalResult = "OK";
            } catch (ApiException e) {
                Crashlytics.log(Log.ERROR, "130_One_Get_Profile", e.getMessage());
                // Marks the error on the static errorOccurred flag of _1000, as every error path
                // in this class does.
                _1000.errorOccurred = true;
                e.printStackTrace();
                finalResult = "error";
            }
            try {
                if (api != null) {
                    // The connection object is closed only when api.isConnected() returns true. A failure
                    // while closing also turns the result into "error".
                    if (api.isConnected()) {
                        api.close();
                    }
                }
            } catch (ApiConnectException e) {
                Crashlytics.log(Log.ERROR, "130_One_Get_Profile2", e.getMessage());
                _1000.errorOccurred = true;
                e.printStackTrace();
                // Unlike the card and customer tasks, a failure while closing also turns the
                // profile result into "error".
                finalResult = "error";
            }
            return finalResult;
        }

        /**
         * Applies the profile task's result on the main thread, or parks it in onNextStart when
         * the activity is stopped.
         */
        protected void onProfilesLoaded(final String result) {
            super.onPostExecute(result);
            // isStarted is true only between onStart and onStop. A result that arrives while the
            // activity is stopped is shown when it starts again.
            if (isStarted) {
                ProgressBar progressBar = findViewById(R.id.prog_130);
                progressBar.setVisibility(View.GONE);
                Button btnCreate = findViewById(R.id.btn_130_create);
                btnCreate.setEnabled(true);
                // On "OK" with at least one name, the spinner is filled and enabled. An empty list
                // leaves it disabled, so a create click shows the no-profiles message.
                if (result.equals("OK")) {
                    if (profileNames.size() > 0) {
                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(_130_one.this, android.R.layout.simple_spinner_item, profileNames);
                        profileSpinner.setAdapter(dataAdapter);
                        profileSpinner.setEnabled(true);
                    } else {
                        Toast.makeText(_130_one.this, getString(R.string.no_profiles), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // On error the user can load again, which starts a fresh task, or give up.
                    // Giving up opens _050 on a cleared task with k set to "OK".
                    AlertDialog.Builder builder = new AlertDialog.Builder(_130_one.this);
                    builder.setTitle(getString(R.string.sure_connecting_mikrotik));
                    builder.setPositiveButton(getString(R.string.reconnect), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            loadProfiles();
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(_130_one.this, _050.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("k", "OK");
                            startActivity(intent);
                        }
                    });
                    builder.show();
                }
            } else {
                onNextStart = new Runnable() {
                    @Override
                    public void run() {
                        onProfilesLoaded(result);
                    }
                };
            }
        }
    }

    /**
     * Creates one router user per entry in userNames. It may generate random passwords first, and
     * for user manager it also activates the chosen profile on each new user. Its result drives
     * either the single-card dialog or the move on to _150.
     */
    private class CreateCardsTask extends AsyncTask {

        /**
         * Filled in createUsers and read in onCreateFinished. It is empty unless random passwords
         * were generated, and then holds one password per username at the same index.
         */
        ArrayList<String> passwords;
        /**
         * Stays a single space on the hotspot path. The value "error_version" marks an unknown
         * RouterOS version and stops creation.
         */
        String userKey = " ";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressBar progressBar = findViewById(R.id.prog_130);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return createUsers((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onCreateFinished((String) o);
        }

        /**
         * Runs on the background thread and returns "OK" or "error" for onCreateFinished.
         * ApiException and the version check produce "error"; a failure while closing the
         * connection is only logged.
         */
        protected String createUsers(Void... voids) {
            String finalResult;

            ApiConnection api = null;
            try {
                passwords = new ArrayList<>();
                // Random passwords are made only for "different" cards with a nonzero length.
                // Otherwise passwords stays empty and the add commands below fall back to the
                // match or no-password forms.
                if (!passwordLength.equals("0") && cardType.equals("different")) {

                    // Each password length maps to one or two random number ranges
                    int start1 = 0, end1 = 0, start2 = 0, end2 = 0;

                    // passwordLength must be a number from 0 to 15. Any other value leaves both
                    // end values at 0, and nextInt(0) below then throws.
                    switch (Integer.valueOf(passwordLength)) {
                        case 1:
                            start1 = 0;
                            end1 = 9;
                            break;
                        case 2:
                            start1 = 10;
                            end1 = 99;
                            break;
                        case 3:
                            start1 = 100;
                            end1 = 999;
                            break;
                        case 4:
                            start1 = 1000;
                            end1 = 9999;
                            break;
                        case 5:
                            start1 = 10000;
                            end1 = 99999;
                            break;
                        case 6:
                            start1 = 100000;
                            end1 = 999999;
                            break;
                        case 7:
                            start1 = 1000000;
                            end1 = 9999999;
                            break;
                        case 8:
                            start1 = 10000000;
                            end1 = 99999999;
                            break;
                        case 9:
                            start1 = 100000000;
                            end1 = 999999999;
                            break;
                        // Lengths 10 to 15 join two numbers, so the digit counts add up. For
                        // example, 10 is 5 + 5 digits and 13 is 7 + 6 digits.
                        case 10:
                            start1 = 10000;
                            end1 = 99999;
                            start2 = 10000;
                            end2 = 99999;
                            break;
                        case 11:
                            start1 = 100000;
                            end1 = 999999;
                            start2 = 10000;
                            end2 = 99999;
                            break;
                        case 12:
                            start1 = 100000;
                            end1 = 999999;
                            start2 = 100000;
                            end2 = 999999;
                            break;
                        case 13:
                            start1 = 1000000;
                            end1 = 9999999;
                            start2 = 100000;
                            end2 = 999999;
                            break;
                        case 14:
                            start1 = 1000000;
                            end1 = 9999999;
                            start2 = 1000000;
                            end2 = 9999999;
                            break;
                        case 15:
                            start1 = 10000000;
                            end1 = 99999999;
                            start2 = 1000000;
                            end2 = 9999999;
                            break;
                    }
                    int p1, p2;
                    Random randomGenerator = new SecureRandom();
                    for (int i = 0; i < userNames.size(); i++) {
                        // nextInt(end1 - start1) + start1 ranges from start1 to end1 - 1. For
                        // length 4 that is nextInt(8999) + 1000, which gives 1000 to 9998, always
                        // four digits.
                        p1 = randomGenerator.nextInt(end1 - start1) + start1;
                        String pass;
                        // start2 is 0 only for lengths 1 to 9, which use a single number. Longer
                        // lengths append a second random part.
                        if (start2 == 0) {
                            pass = String.valueOf(p1);
                        } else {
                            p2 = randomGenerator.nextInt(end2 - start2) + start2;
                            pass = String.valueOf(p1) + String.valueOf(p2).toString();
                        }
                        passwords.add(pass);
                    }
                }
                List<Map<String, String>> executeResult;
                SharedPreferences preferences = getSharedPreferences("mikrotik_manager", Context.MODE_PRIVATE);
                String address = preferences.getString("address", "127.0.0.1");
                api = ApiConnection.connect(address);
                String username = preferences.getString("username", "admin");
                String password = preferences.getString("password", "");
                api.login(username, password);

                // Serial of the first new card. For example, with maxSerial 40 and three users,
                // the cards get 41, 42 and 43. Only the hotspot email field uses it.
                long count = maxSerial + 1;
                for (int i = 0; i < userNames.size(); i++) {
                    if (getTitle().equals(getString(R.string.cards_add_hotspot)) || getTitle().equals(getString(R.string.one_card_add_hotspot))) {
                        // Password choice: a generated password if there is one, the username
                        // itself for "match" cards, and otherwise no password field.
                        if (passwords.size() > 0) {
                            executeResult = api.execute("/ip/hotspot/user/add name =" + userNames.get(i) + " password=" + passwords.get(i) + " profile=" + selectedProfile + " limit-bytes-out=" + downloadAmount + " limit-uptime=" + uptime + " email=" + daysNo + "@" + price + "RY_" + count + ".ptd");
                            count++;
                        } else if (cardType.equals("match")) {
                            executeResult = api.execute("/ip/hotspot/user/add name =" + userNames.get(i) + " password=" + userNames.get(i) + " profile=" + selectedProfile + " limit-bytes-out=" + downloadAmount + " limit-uptime=" + uptime + " email=" + daysNo + "@" + price + "RY_" + count + ".ptd");
                            count++;
                        } else {
                            executeResult = api.execute("/ip/hotspot/user/add name =" + userNames.get(i) + " profile=" + selectedProfile + " limit-bytes-out=" + downloadAmount + " limit-uptime=" + uptime + " email=" + daysNo + "@" + price + "RY_" + count + ".ptd");
                            count++;
                        }
                    } else {
                        // The user key of user manager depends on the RouterOS version
                        switch (preferences.getString("version", "6.40.3").substring(0, 4)) {
                            case "6.29":
                            case "6.27":
                            case "6.34":
                            case "6.30":
                            case "6.31":
                            case "6.32":
                            case "6.33":
                            case "6.28":
                            case "6.35":
                            case "6.36":
                            case "6.37":
                            case "6.38":
                            case "6.39":
                            case "6.40":
                            case "6.41":
                                userKey = "username";
                                break;
                            case "6.24":
                            case "5.20":
                            case "5.21":
                            case "5.25":
                            case "5.26":
                                userKey = "name";
                                // Older versions use the stored router login as customer,
                                // replacing any owner login that FetchCustomerNameTask set.
                                customer = preferences.getString("username", "admin");
                                break;
                            default:
                                userKey = "error_version";
                                break;
                        }
                        if (userKey.equals("error_version")) {
                            // Leaves the user loop at once. The version is the same for every
                            // pass, so this happens on the first pass, before any user is added.
                            break;
                        }
                        if (passwords.size() > 0) {
                            executeResult = api.execute("/tool/user-manager/user/add " + userKey + " = " + userNames.get(i) + " customer= " + customer + " password=" + passwords.get(i));
                            count++;
                        } else if (cardType.equals("match")) {
                            executeResult = api.execute("/tool/user-manager/user/add " + userKey + " = " + userNames.get(i) + " customer= " + customer + "  password=" + userNames.get(i));
                            count++;
                        } else {
                            executeResult = api.execute("/tool/user-manager/user/add " + userKey + " = " + userNames.get(i) + " customer= " + customer);
                            count++;
                        }
                        // Extract the id of the new user
                        String reply = executeResult.toString();
                        int startPosition = reply.indexOf("data={") + 6;
                        String userID = reply.substring(startPosition, reply.length() - 1 - 1);
                        userID = userID.substring(4);
                        // The new user gets the chosen profile through its id, under the same
                        // customer used to add it.
                        api.execute("/tool/user-manager/user/create-and-activate-profile customer= " + customer + " " + " profile=" + selectedProfile + " numbers=" + userID);
                    }

                    for (Map map : executeResult) {
                        String row = map.toString();
                        int startPosition = row.indexOf("data={") + 6;
                        row = row.substring(startPosition, row.length() - 1);
                    }

                }
                // The version marker is checked here because the loop break skips no exception
                // path, so it alone turns the result into "error".
                if (userKey.equals("error_version"))
                    finalResult = "error";
                else
                    finalResult = "OK";

            } catch (ApiException e) {
                Crashlytics.log(Log.ERROR, "130_One_Create_Cards", e.getMessage());
                _1000.errorOccurred = true;
                e.printStackTrace();
                finalResult = "error";
            }

            if (api != null)
                try {
                    // A close failure is logged and flagged, but the result computed above is
                    // kept.
                    if (api.isConnected())
                        api.close();
                } catch (ApiConnectException e) {
                    Crashlytics.log(Log.ERROR, "130_One_Create_Cards2", e.getMessage());
                    _1000.errorOccurred = true;
                    e.printStackTrace();
                }
            return finalResult;
        }


        /**
         * Applies the card result on the main thread, or parks it in onNextStart while the
         * activity is stopped. Single cards get a share dialog, batches go to _150, and failures
         * go to _050.
         */
        protected void onCreateFinished(final String result) {
            super.onPostExecute(result);
            if (isStarted) {
                ProgressBar progressBar = findViewById(R.id.prog_130);
                progressBar.setVisibility(View.GONE);
                if (result.equals("OK")) {
                    Toast.makeText(_130_one.this, getText(R.string.mission_done_successfully), Toast.LENGTH_SHORT).show();
                    if (getTitle().equals(getString(R.string.one_card_add_usermanager)) || getTitle().equals(getString(R.string.one_card_add_hotspot))) {
                        ArrayList<String> data = new ArrayList<>();
                        // Each entry is "label=value". The share action later writes every "=" as
                        // " = ", so "Username=abc" becomes "Username = abc".
                        data.add(getString(R.string.username) + "=" + userNames.get(0));
                        if (passwords.size() > 0) {
                            data.add(getString(R.string.password) + "=" + passwords.get(0));
                        } else {
                            if (cardType.equals("match"))
                                data.add(getString(R.string.password) + "=" + userNames.get(0));
                        }
                        // The single space stored for user manager cards leaves out the price
                        // line. A single hotspot card with no price still gets a line, with an
                        // empty value.
                        if (!price.equals(" "))
                            data.add(getString(R.string.price) + "=" + price);
                        data.add(getString(R.string.card_expiry) + "=" + expiryDate);
                        if (getTitle().equals(getString(R.string.one_card_add_hotspot))) {
                            // uptime is in seconds and is shown as whole hours, so 5400 gives 1.
                            // downloadAmount is in bytes and is shown in MiB, so 1073741824 gives
                            // 1024. Integer.valueOf throws on an uptime above 2147483647.
                            data.add(getString(R.string.hours_no) + "=" + ((Integer.valueOf(uptime)) / 3600));
                            data.add(getString(R.string.usage_days_no) + "=" + daysNo);
                            data.add(getString(R.string.download_amount_mega) + "=" + (Long.valueOf(downloadAmount) / 1024 / 1024));
                            // Matches the serial that createUsers gave the one card, since count
                            // started at maxSerial + 1.
                            long serialNo = maxSerial + 1;
                            data.add(getString(R.string.serial_no) + "=" + serialNo);
                        }
                        View view = getLayoutInflater().inflate(R.layout.l_135_one, null);
                        ListView listView = (ListView) view.findViewById(R.id.list_135_dialog);
                        listView.setAdapter(new KeyValueAdapter(_130_one.this, data));
                        // The dialog cannot be dismissed, so the user must either share or go
                        // back, and going back finishes this screen.
                        new AlertDialog.Builder(_130_one.this).setView(view).setPositiveButton(getString(R.string.share), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                StringBuilder stringBuilder = new StringBuilder();
                                for (String s : data) {
                                    String newS = s.replace("=", " = ");
                                    stringBuilder.append(newS);
                                    stringBuilder.append("\n");
                                }
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                // Whichever exception the chooser throws, the user is sent to _050
                                // on a cleared task after a message is shown.
                                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, stringBuilder.toString());
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.user_data));
                                try {
                                    startActivity(Intent.createChooser(sendIntent, getString(R.string.select_app)));
                                } catch (ActivityNotFoundException ex) {
                                    Crashlytics.log(Log.ERROR, "130_One_Create_Cards3", ex.getMessage());
                                    _1000.errorOccurred = true;
                                    Toast.makeText(_130_one.this, R.string.no_whatsapp, Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(_130_one.this, _050.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.putExtra("k", "OK");
                                    startActivity(intent);
                                } catch (Exception e) {
                                    Crashlytics.log(Log.ERROR, "130_One_Create_Cards4", e.getMessage());
                                    _1000.errorOccurred = true;
                                    Toast.makeText(_130_one.this, R.string.no_whatsapp, Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(_130_one.this, _050.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.putExtra("k", "OK");
                                    startActivity(intent);
                                }
                            }
                        }).setNegativeButton(getString(R.string.back_to), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).setCancelable(false).show();
                    } else {
                        // Batch cards go to _150 on a cleared task, with the names, the password
                        // count, the passwords when any exist, price, expiry, card type and the
                        // original maxSerial.
                        Intent goToPdfIntent = new Intent(_130_one.this, _150.class);
                        goToPdfIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("user_bundle", userNames);
                        goToPdfIntent.putExtra("user_extra", bundle);
                        // _150 gets the count separately because the password bundle is attached
                        // only when the count is above 0.
                        goToPdfIntent.putExtra("password_size", passwords.size());
                        if (passwords.size() > 0) {
                            Bundle bundle2 = new Bundle();
                            bundle2.putSerializable("password_bundle", passwords);
                            goToPdfIntent.putExtra("password_extra", bundle2);
                        }
                        goToPdfIntent.putExtra("price", price);
                        goToPdfIntent.putExtra("expiry_date", expiryDate);
                        goToPdfIntent.putExtra("card_type", cardType);
                        if (getTitle().equals(getString(R.string.cards_add_hotspot))) {
                            goToPdfIntent.putExtra("max_serial", maxSerial);
                        } else {
                            goToPdfIntent.putExtra("max_serial", maxSerial);
                        }
                        // templateSpinner is set on batch titles, which are the only ones reaching
                        // this branch. ArrayAdapter item ids equal positions, so this sends the
                        // selected template index as a string, such as "2".
                        goToPdfIntent.putExtra("template_no", String.valueOf(templateSpinner.getSelectedItemId()));
                        startActivity(goToPdfIntent);
                    }
                } else {
                    // The version message appears only for batch user manager cards. A single user
                    // manager card with an unknown version gets the generic error message.
                    if (userKey.equals("error_version") && getTitle().equals(getString(R.string.cards_add_usermanager))) {
                        Toast.makeText(_130_one.this, getText(R.string.version_incompatible), Toast.LENGTH_SHORT).show();
                        Toast.makeText(_130_one.this, getText(R.string.contact_us_add_it), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(_130_one.this, getText(R.string.error_in_mission), Toast.LENGTH_SHORT).show();

                    }
                    // Every failure ends by starting _050 on a cleared task with k set to "OK".
                    Intent intent = new Intent(_130_one.this, _050.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("k", "OK");
                    startActivity(intent);
                }
            } else {
                onNextStart = new Runnable() {
                    @Override
                    public void run() {
                        onCreateFinished(result);
                    }
                };
            }
        }
    }

    /**
     * Looks up the user manager customer whose permissions are "owner" and stores its login in
     * customer before starting CreateCardsTask.
     */
    private class FetchCustomerNameTask extends AsyncTask {

        /**
         * Kept as a field so that onCustomerNameLoaded can hide the same bar that onPreExecute
         * showed.
         */
        ProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar = findViewById(R.id.prog_130);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchCustomerName((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onCustomerNameLoaded((String) o);
        }

        /**
         * Returns the first owner's login, "error" on ApiException, or the initial single space
         * when the query returns no rows. A single space is not "error", so card creation then
         * goes on with a single-space customer.
         */
        protected String fetchCustomerName(Void... voids) {
            ApiConnection api = null;
            String finalResult = " ";
            SharedPreferences preferences = getSharedPreferences("mikrotik_manager", Context.MODE_PRIVATE);
            String address, username, password;
            try {
                address = preferences.getString("address", "127.0.0.1");
                api = ApiConnection.connect(address);
                username = preferences.getString("username", "admin");
                password = preferences.getString("password", "");
                api.login(username, password);
                List<Map<String, String>> executeResult;
                executeResult = api.execute("/tool/user-manager/customer/print where permissions =\"owner\" return login");
                Iterator iterator = executeResult.iterator();
                if (iterator.hasNext()) {
                    Map map = (Map<String, String>) iterator.next();
                    String row = map.toString();
                    // Skips "data={" and then six more characters, and drops the last character.
                    // For example, a row whose text ends in "data={login=mgr}" gives "mgr".
                    int startPosition = row.indexOf("data={") + 6 + 6;
                    row = row.substring(startPosition, row.length() - 1);
                    finalResult = row;
                }

            } catch (ApiException e) {
                e.printStackTrace();
                Crashlytics.log(Log.ERROR, "130_One_Get_Customer_Name", e.getMessage());
                _1000.errorOccurred = true;
                finalResult = "error";
            }
            try {
                if (api != null) {
                    if (api.isConnected()) {
                        api.close();
                    }
                }
            } catch (ApiConnectException e) {
                // As in the card task, a close failure is logged but does not change the result.
                Crashlytics.log(Log.ERROR, "130_One_Get_Customer_Name2", e.getMessage());
                _1000.errorOccurred = true;
                e.printStackTrace();
            }

            return finalResult;
        }

        protected void onCustomerNameLoaded(final String result) {
            super.onPostExecute(result);
            // The progress bar is hidden even while the activity is stopped. The card task and the
            // error screen start only while the activity is visible, so a stopped activity starts
            // them when it starts again. On success, the owner login found becomes customer for
            // CreateCardsTask.
            progressBar.setVisibility(View.GONE);
            if (isStarted) {
                if (!result.equals("error")) {
                    // Stored before CreateCardsTask starts so its add commands use this login,
                    // unless the version switch there replaces it with the stored username.
                    customer = result;
                    new CreateCardsTask().execute(new Void[0]);
                } else {
                    Toast.makeText(_130_one.this, getText(R.string.error_in_mission), Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(_130_one.this, _050.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("k", "OK");
                    startActivity(intent);
                }
            } else {
                onNextStart = new Runnable() {
                    @Override
                    public void run() {
                        onCustomerNameLoaded(result);
                    }
                };
            }
        }
    }


}
