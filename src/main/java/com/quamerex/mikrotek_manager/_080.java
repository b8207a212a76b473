/*
 * Shows one of five lists read from a router's API (active hotspot sessions, hotspot hosts, IP
 * bindings, wireless registrations or neighbors), chosen by the "caller" string in the starting
 * intent. onCreate seeds each list's parameter names, plus a parallel list of "t"/"f" column
 * flags, into shared preferences the first time, then starts the matching background task; the
 * refresh menu item starts a new one. Each task creates empty per-field lists in onPreExecute,
 * fills them from the router's records on a worker thread, then in onPostExecute puts them in an
 * adapter on the list view and writes the row count into the menu. The column dialog rewrites the
 * current caller's flag list, allows at most three ticks, and notifies the adapter if one exists.
 * onCreate also requests an interstitial ad when a shared launch counter is zero, and otherwise a
 * banner.
 */
package com.quamerex.mikrotek_manager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The intent must carry a "caller" extra, because onCreate, the column dialog and refresh all call
 * equals on it directly; its value decides the title, the task, the flag key and which adapter
 * field is used.
 */
public class _080 extends android.support.v7.app.AppCompatActivity {

    /**
     * One list view serves every kind of result. Its adapter is replaced after each load that
     * returns rows, and a null adapter means nothing has been shown yet, which onCreateOptionsMenu
     * checks before counting rows.
     */
    ListView listView;

    // adapters for each kind of result
    ActiveListAdapter activeAdapter;
    /**
     * Set by HostTask when a hosts query returns rows, then used by the hosts column dialog; it
     * stays null until then.
     */
    HostsAdapter hostAdapter;
    /**
     * Set by IpBindingTask; the binding column dialog notifies it only when it is not null.
     */
    IpBindingAdapter ipBindingAdapter;
    /**
     * Set by WirelessTask after a non-empty registration list; null before that.
     */
    WirelessAdapter wirelessAdapter;
    /**
     * Set by AntennaTask; like the other adapter fields, it stays null until a load with at least
     * one row finishes while the screen is visible.
     */
    NeighborsAdapter antennaAdapter;
    /**
     * Number of boxes ticked in the open column dialog. It is static, so every instance of this
     * activity shares it, and each dialog resets it to zero on opening because the dialog starts
     * with no box ticked.
     */
    static int selectedCount = 0;
    /**
     * The same preferences file the login check reads. It is assigned in onCreate before the
     * defaults are seeded and before any task starts, because saveList and every task's connection
     * settings read through it.
     */
    SharedPreferences prefs;
    // define interstitial_ad
    private com.google.android.gms.ads.InterstitialAd interstitialAd;
    /**
     * Options menu kept by onCreateOptionsMenu. It is null until that runs, so each task checks it
     * before writing the row count.
     */
    Menu menu;
    // results are only shown while the activity is visible
    boolean visible = false;

    /**
     * The String array given to execute reaches doInBackground as the raw Object[] params; casting
     * it back to String[] works because the runtime array is a String[]. A new task is made on
     * every call, since an AsyncTask instance can run only once.
     */
    private void loadActive() {
        String[] strings = {"admin"};
        new ActiveTask().execute(strings);
    }

    /**
     * Same pattern for the hotspot host list. Every call creates a new HostTask with its own empty
     * lists, so a refresh never mixes rows from two queries.
     */
    private void loadHosts() {
        String[] strings = {"admin"};
        new HostTask().execute(strings);
    }

    /**
     * Starts a fresh IpBindingTask; its String array goes through the same raw-array cast as in
     * loadActive.
     */
    private void loadIpBindings() {
        String[] strings = {"admin"};
        new IpBindingTask().execute(strings);
    }

    /**
     * Passes an empty Void array, which doInBackground casts back to Void[]; the wireless query
     * takes no input.
     */
    private void loadWireless() {
        new WirelessTask().execute(new Void[0]);
    }

    /**
     * Same as loadWireless, for the neighbor query run by AntennaTask.
     */
    private void loadAntennas() {
        new AntennaTask().execute(new Void[0]);
    }

    public void saveList(ArrayList<String> list, String preferenceName) {
        // Stores the whole list as one string under preferenceName. apply() updates the in-memory
        // prefs at once and writes to disk later, so reads made right after already see the new
        // value.
        SharedPreferences.Editor editor = prefs.edit();
        // Gson writes the list as JSON array text; for example the flags t and f are stored as
        // ["t","f"].
        com.google.gson.Gson gson = new com.google.gson.Gson();
        String json = gson.toJson(list);
        editor.putString(preferenceName, json);
        editor.apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because the banner and list view lookups below search this
        // content.
        setContentView(R.layout.l_080);

        // request ad interstitial_ad or banner
        if (_1000.launchStage == 0) {
            // Create the interstitial.
            interstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
            // This branch runs only while the shared launch stage is 0; the listener below
            // advances the stage once the ad has loaded.
            interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
            // Create ad request.
            AdRequest adRequest = new AdRequest.Builder().build();
            // Begin loading your interstitial.
            interstitialAd.loadAd(adRequest);
            // Set the AdListener.
            interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdLoaded() {
                    // The interstitial is shown only when isLoaded() reports true; the stage advances
                    // either way.
                    if (interstitialAd.isLoaded()) {
                        Log.e("ad_mob", "loaded");
                        // show() is reached only for an ad that reports loaded, so the banner
                        // request in onAdClosed follows a shown interstitial.
                        interstitialAd.show();
                    }
                    // Computes (stage + 1) % 3: 0 becomes 1 here, then the banner branch on later
                    // creations takes 1 to 2 and 2 back to 0, so the interstitial branch runs
                    // again three creations later. This line runs only when an ad loads, so while
                    // loading keeps failing the stage stays 0.
                    _1000.launchStage = (byte)((_1000.launchStage + 1) % 3);
                }
                @Override
                public void onAdClosed() {
                    super.onAdClosed();

                    // Load the banner ad.
                    AdView adView = (AdView) findViewById(R.id.adView_80);
                    // In this branch the banner is requested only after the interstitial has been
                    // closed; if the interstitial never loads or never closes, this screen
                    // requests no banner.
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                }
            });
        }
        else {
            // Any non-zero stage takes this branch: the banner is requested at once and the stage
            // moves on without waiting for any ad event.
            AdView adView = (AdView) findViewById(R.id.adView_80);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            // From 1 this gives 2, and from 2 it gives 0, which sends the next creation to the
            // interstitial branch.
            _1000.launchStage = (byte)((_1000.launchStage + 1) % 3);
        }
        // if the admin data are not stored, navigate to the login activity
        if (getSharedPreferences("mikrotik_manager", Context.MODE_PRIVATE).getString("a", "f").equals("f")) {
            // Starts the login screen on top, but neither finishes this activity nor returns, so
            // the rest of onCreate still runs and the load below uses whatever address and
            // credentials are stored, or the defaults.
            startActivity(new Intent(this, _1010.class));
        }

        // The up arrow shown here is handled in onOptionsItemSelected, where it finishes this
        // screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must come before the seeding below, since saveList writes through this field.
        prefs = getSharedPreferences("mikrotik_manager", Context.MODE_PRIVATE);
        // this list contains all parameters supported in the active user
        if (!prefs.contains("active_list")) {
            // Names and flags are two lists matched by index, so both need the same length and
            // order. With these defaults user, uptime and bytes-out are flagged "t", three
            // columns, which matches the dialog's limit of three.
            ArrayList<String> list = new ArrayList<String>();
            ArrayList<String> states = new ArrayList<String>();

            list.add("user");
            list.add("mac-address");
            list.add("address");
            list.add("uptime");
            list.add("session-time-left");
            // The bytes-out column receives the sum of bytes in and bytes out that ActiveTask
            // computes per session, not the raw bytes-out field alone.
            list.add("bytes-out");
            list.add("server");

            // Only the presence of "active_list" is checked, so once stored these names are not
            // rewritten by this code; the column dialog later replaces only the "_states" list.
            saveList(list, "active_list");

            // list of boolean values for each parameter tells weather to display this parameter or not
            states.add("t");
            states.add("f");
            states.add("f");
            states.add("t");
            states.add("f");
            states.add("t");
            states.add("f");

            saveList(states, "active_list_states");
        }
        // this list contains all parameters supported in the users (hosts)
        if (!prefs.contains("hosts_list")) {
            // The default flags below enable address, uptime and bytes-out and hide mac-address
            // and the other four fields, three columns in total.
            ArrayList<String> list = new ArrayList<String>();
            ArrayList<String> states = new ArrayList<String>();

            list.add("mac-address");
            list.add("address");
            list.add("uptime");
            // As for active sessions, HostTask fills this column with the sum of bytes in and out.
            list.add("bytes-out");
            list.add("authorized");
            list.add("bypassed");
            list.add("server");
            list.add("bridge-port");

            // Seeded only when "hosts_list" is missing, so stored flags survive later launches.
            saveList(list, "hosts_list");

            // list of boolean values for each parameter tells weather to display this parameter or not
            states.add("f");
            states.add("t");
            states.add("t");
            states.add("t");
            states.add("f");
            states.add("f");
            states.add("f");
            states.add("f");

            saveList(states, "hosts_list_states");
        }
        // this list contains all parameters supported in the IP bindings
        if (!prefs.contains("ip_binding_list")) {
            // Four fields; the flags below show mac-address, address and disabled and hide type.
            ArrayList<String> list = new ArrayList<String>();
            ArrayList<String> states = new ArrayList<String>();

            list.add("mac-address");
            list.add("address");
            list.add("disabled");
            list.add("type");

            // Written once, like the other parameter lists; IpBindingTask fills lists for these
            // same four keys.
            saveList(list, "ip_binding_list");

            // list of boolean values for each parameter tells weather to display this parameter or not
            states.add("t");
            states.add("t");
            states.add("t");
            states.add("f");

            saveList(states, "ip_binding_list_states");
        }
        // this list contains all parameters supported in the wireless devices
        if (!prefs.contains("wireless_list")) {
            // All three fields start visible, which is also the most the column dialog lets the
            // user tick.
            ArrayList<String> list = new ArrayList<String>();
            ArrayList<String> states = new ArrayList<String>();

            list.add("mac-address");
            list.add("interface");
            list.add("uptime");

            saveList(list, "wireless_list");

            // list of boolean values for each parameter tells weather to display this parameter or not
            states.add("t");
            states.add("t");
            states.add("t");

            saveList(states, "wireless_list_states");
        }
        // this list contains all parameters supported in the neighbor devices
        if (!prefs.contains("neighbors_list")) {
            // The flags below show address, mac-address and interface and hide identity and
            // platform.
            ArrayList<String> list = new ArrayList<String>();
            ArrayList<String> states = new ArrayList<String>();

            list.add("address");
            list.add("mac-address");
            list.add("interface");
            list.add("identity");
            list.add("platform");

            // AntennaTask reads exactly these five keys from each neighbor record.
            saveList(list, "neighbors_list");

            // list of boolean values for each parameter tells weather to display this parameter or not
            states.add("t");
            states.add("t");
            states.add("t");
            states.add("f");
            states.add("f");

            saveList(states, "neighbors_list_states");
        }

        // Assigned before the load calls below. A task's result reaches the main thread only after
        // onCreate returns, and onCreateOptionsMenu also reads this field.
        listView = (ListView) findViewById(R.id.list_80_);

        // if the caller wants to display active users

        if (getIntent().getStringExtra("caller").equals("active")) {
            // Each caller check is separate and the five values differ, so at most one matches; an
            // unknown value leaves the default title and sends no request.
            setTitle(R.string.available_active);
            // Starts the sessions query; the refresh item reruns the same call.
            loadActive();
        }

        if (getIntent().getStringExtra("caller").equals("hosts")) {
            setTitle(R.string.available_users);
            // Hosts use the no_users message when the query returns nothing, like the sessions
            // list.
            loadHosts();
        }

        if (getIntent().getStringExtra("caller").equals("binding")) {
            setTitle(R.string.ip_binding);
            // The binding list is the only one shown here whose empty result gives the no_ips
            // message.
            loadIpBindings();
        }

        if (getIntent().getStringExtra("caller").equals("wireless")) {
            setTitle(R.string.wireless);
            // The wireless task is started with no arguments.
            loadWireless();
        }

        if (getIntent().getStringExtra("caller").equals("available_antennas")) {
            setTitle(R.string.available_antennas);
            // This caller shows the neighbor list, filled by AntennaTask.
            loadAntennas();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is cleared before inflating so a repeated call does not add the items twice. It
        // is kept so finished tasks can write the row count into it; a list shown before the menu
        // existed gets its count here (its first row is the header).
        menu.clear();
        getMenuInflater().inflate(R.menu._080_menu, menu);
        this.menu = menu;
        if (listView.getAdapter() != null) {
            // Example: an adapter reporting 6 rows puts the number label, two spaces and 5 into
            // the title.
            menu.findItem(R.id.action_number).setTitle(getString(R.string.number) + "  " + (listView.getAdapter().getCount() - 1));
        }
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Every handled case ends in break, and true is returned for every id, including ids not
        // handled here.
        switch (id) {
            case  android.R.id.home:
                // Closes this screen for the up arrow enabled in onCreate, returning to the
                // activity below it.
                finish();
                break;
            // Opens a multi-choice dialog for the current caller; the five branches differ only in
            // the resource array, the flag key and the adapter they notify.
            case R.id.action_choose_column: {
                // check if the caller wants to display active users
                if (getIntent().getStringExtra("caller").equals("active")) {
                    // display all parameters supported for active users with the corresponding boolean values
                    String[] array = getResources().getStringArray(R.array.ar_active);
                    // One flag per resource entry, all false because the dialog gets null as its
                    // ticked items. The OK handler writes these flags in the array's order to the
                    // stored flag list.
                    final boolean[] checked = new boolean[array.length];
                    // Reset on every opening, because the dialog starts with nothing ticked and
                    // the static count may still hold a value from an earlier dialog.
                    selectedCount = 0;

                    new android.support.v7.app.AlertDialog.Builder(this).setTitle(getString(R.string.choose_column)).
                            setMultiChoiceItems(array, null, new DialogInterface.OnMultiChoiceClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                                    if (isChecked) {
                                        // The limit is checked before counting. With three ticked,
                                        // selectedCount is 3 and 3 > 2 rejects the fourth tick:
                                        // the box is unticked in the list view and checked[which]
                                        // stays false. A tick made when the count is 2 or less is
                                        // accepted and raises it to at most 3.
                                        if (selectedCount > 2) {
                                            Toast.makeText(_080.this, getString(R.string.cant_select_more_than_3), Toast.LENGTH_SHORT).show();
                                            ((android.support.v7.app.AlertDialog) dialog).getListView().setItemChecked(which, false);
                                        } else {
                                            checked[which] = true;
                                            selectedCount++;
                                        }
                                    } else {
                                        // Unticking frees one of the three slots.
                                        checked[which] = false;
                                        selectedCount--;
                                    }

                                }
                            }).

                                    setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // Builds a new flag list from this dialog's ticks
                                            // alone, so flags stored earlier are replaced, not
                                            // merged; pressing OK with nothing ticked stores all
                                            // "f".
                                            ArrayList<String> states = new ArrayList<String>();

                                            for (int i = 0; i < checked.length; i++) {
                                                if (checked[i]) {
                                                    states.add("t");
                                                } else {
                                                    states.add("f");
                                                }
                                            }

                                            // Overwrites the stored flags under the same key that
                                            // onCreate seeded.
                                            saveList(states, "active_list_states");
                                            // even though the adapter is not accessed directly,
                                            //  these commands sync the changes with the adapter
                                            if (activeAdapter != null) {
                                                // If no list has been shown yet the adapter is null,
                                                // and only the stored flags change.
                                                activeAdapter.notifyDataSetChanged();
                                            }

                                        }
                                    }).setNegativeButton("Cancel", null).show();
                }

                // check if the caller wants to display users
                if (getIntent().getStringExtra("caller").equals("hosts")) {
                    // display all parameters supported for users with the corresponding boolean values
                    String[] array = getResources().getStringArray(R.array.ar_hosts);
                    // Sized from the hosts resource array; each entry becomes one "t" or "f" when
                    // OK is pressed.
                    final boolean[] checked = new boolean[array.length];
                    // The count starts at zero because this dialog starts with no box ticked.
                    selectedCount = 0;

                    new android.support.v7.app.AlertDialog.Builder(this).setTitle(getString(R.string.choose_column)).
                            setMultiChoiceItems(array, null, new DialogInterface.OnMultiChoiceClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                                    if (isChecked) {
                                        // Same three-tick rule: a fourth tick shows the toast and
                                        // is undone in the dialog's list view.
                                        if (selectedCount > 2) {
                                            Toast.makeText(_080.this, getString(R.string.cant_select_more_than_3), Toast.LENGTH_SHORT).show();
                                            ((android.support.v7.app.AlertDialog) dialog).getListView().setItemChecked(which, false);
                                        } else {
                                            // Only accepted ticks are recorded here, so a rejected
                                            // box stays false in the saved flags.
                                            checked[which] = true;
                                            selectedCount++;
                                        }
                                    } else {
                                        checked[which] = false;
                                        selectedCount--;
                                    }

                                }
                            }).

                                    setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // The flag list has one entry per resource entry,
                                            // whatever the stored parameter list holds.
                                            ArrayList<String> states = new ArrayList<String>();

                                            for (int i = 0; i < checked.length; i++) {
                                                if (checked[i]) {
                                                    states.add("t");
                                                } else {
                                                    states.add("f");
                                                }
                                            }

                                            // Replaces the host flags; the name list under
                                            // "hosts_list" stays untouched.
                                            saveList(states, "hosts_list_states");
                                            // even though the adapter is not accessed directly,
                                            //  these commands sync the changes with the adapter
                                            if (hostAdapter != null) {
                                                // Skipped when no host list has been displayed in
                                                // this activity.
                                                hostAdapter.notifyDataSetChanged();
                                            }

                                        }
                                    }).setNegativeButton(getString(R.string.cancel), null).show();
                }

                // check if the caller wants to display IP bindings
                if (getIntent().getStringExtra("caller").equals("binding")) {
                    // display all parameters supported for IP bindings with the corresponding boolean values
                    String[] array = getResources().getStringArray(R.array.ar_binding);
                    // Binding flags, sized from the binding resource array.
                    final boolean[] checked = new boolean[array.length];
                    // Reset here because selectedCount is shared by all five dialogs.
                    selectedCount = 0;

                    new android.support.v7.app.AlertDialog.Builder(this).setTitle(getString(R.string.choose_column)).
                            setMultiChoiceItems(array, null, new DialogInterface.OnMultiChoiceClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                                    if (isChecked) {
                                        // A fourth tick is refused the same way as in the other
                                        // dialogs.
                                        if (selectedCount > 2) {
                                            Toast.makeText(_080.this, getString(R.string.cant_select_more_than_3), Toast.LENGTH_SHORT).show();
                                            ((android.support.v7.app.AlertDialog) dialog).getListView().setItemChecked(which, false);
                                        } else {
                                            checked[which] = true;
                                            selectedCount++;
                                        }
                                    } else {
                                        checked[which] = false;
                                        selectedCount--;
                                    }

                                }
                            }).

                                    setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // OK maps each tick to "t" and each empty box to "f",
                                            // in array order.
                                            ArrayList<String> states = new ArrayList<String>();

                                            for (int i = 0; i < checked.length; i++) {
                                                if (checked[i]) {
                                                    states.add("t");
                                                } else {
                                                    states.add("f");
                                                }
                                            }

                                            // Stored under the key IpBindingTask's list uses for
                                            // its column flags.
                                            saveList(states, "ip_binding_list_states");
                                            // even though the adapter is not accessed directly, these command syncs the changes with the adapter
                                            if (ipBindingAdapter != null) {
                                                // Null until a binding query has returned rows while
                                                // this screen was visible.
                                                ipBindingAdapter.notifyDataSetChanged();
                                            }

                                        }
                                    }).setNegativeButton(getString(R.string.cancel), null).show();
                }

                // check if the caller wants to display wireless devices
                if (getIntent().getStringExtra("caller").equals("wireless")) {
                    // display all parameters supported for wireless devices with the corresponding boolean values
                    String[] array = getResources().getStringArray(R.array.ar_wireless);
                    // Wireless flags, sized from the wireless resource array.
                    final boolean[] checked = new boolean[array.length];
                    // Starts at zero; this dialog never sees ticks from a previous one.
                    selectedCount = 0;

                    new android.support.v7.app.AlertDialog.Builder(this).setTitle(getString(R.string.choose_column)).
                            setMultiChoiceItems(array, null, new DialogInterface.OnMultiChoiceClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                                    if (isChecked) {
                                        // The same limit of three ticks applies here as in the
                                        // other dialogs.
                                        if (selectedCount > 2) {
                                            Toast.makeText(_080.this, getString(R.string.cant_select_more_than_3), Toast.LENGTH_SHORT).show();
                                            ((android.support.v7.app.AlertDialog) dialog).getListView().setItemChecked(which, false);
                                        } else {
                                            checked[which] = true;
                                            selectedCount++;
                                        }
                                    } else {
                                        checked[which] = false;
                                        selectedCount--;
                                    }

                                }
                            }).

                                    setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // An empty selection saves every flag as "f".
                                            ArrayList<String> states = new ArrayList<String>();

                                            for (int i = 0; i < checked.length; i++) {
                                                if (checked[i]) {
                                                    states.add("t");
                                                } else {
                                                    states.add("f");
                                                }
                                            }

                                            // Replaces the stored wireless flags in one write.
                                            saveList(states, "wireless_list_states");
                                            // even though the adapter is not accessed directly, these command syncs the changes with the adapter
                                            if (wirelessAdapter != null) {
                                                // Notified only when a wireless list is already on
                                                // screen.
                                                wirelessAdapter.notifyDataSetChanged();
                                            }

                                        }
                                    }).setNegativeButton(getString(R.string.cancel), null).show();
                }

                // check if the caller wants to display neighbor devices
                if (getIntent().getStringExtra("caller").equals("available_antennas")) {
                    // display all parameters supported for neighbor devices with the corresponding boolean values
                    String[] array = getResources().getStringArray(R.array.ar_neighbors);
                    // Neighbor flags, sized from the neighbors resource array.
                    final boolean[] checked = new boolean[array.length];
                    // Reset so the limit counts only ticks made in this dialog.
                    selectedCount = 0;

                    new android.support.v7.app.AlertDialog.Builder(this).setTitle(getString(R.string.choose_column)).
                            setMultiChoiceItems(array, null, new DialogInterface.OnMultiChoiceClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                                    if (isChecked) {
                                        // With three already ticked, a fourth tick shows the toast
                                        // and is undone.
                                        if (selectedCount > 2) {
                                            Toast.makeText(_080.this, getString(R.string.cant_select_more_than_3), Toast.LENGTH_SHORT).show();
                                            ((android.support.v7.app.AlertDialog) dialog).getListView().setItemChecked(which, false);
                                        } else {
                                            checked[which] = true;
                                            selectedCount++;
                                        }
                                    } else {
                                        checked[which] = false;
                                        selectedCount--;
                                    }

                                }
                            }).

                                    setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // The flag list follows the array's order, one flag
                                            // per entry.
                                            ArrayList<String> states = new ArrayList<String>();

                                            for (int i = 0; i < checked.length; i++) {
                                                if (checked[i]) {
                                                    states.add("t");
                                                } else {
                                                    states.add("f");
                                                }
                                            }

                                            // Saved under the key seeded with the neighbor
                                            // defaults in onCreate.
                                            saveList(states, "neighbors_list_states");

                                            // since the adapter is not accessed directly, these command syncs the changes with the adapter

                                            if (antennaAdapter != null) {
                                                // Stays null until AntennaTask has shown at least
                                                // one neighbor.
                                                antennaAdapter.notifyDataSetChanged();
                                            }

                                        }
                                    }).setNegativeButton(getString(R.string.cancel), null).show();
                }

                // Ends the column case after whichever dialog matched; with an unknown caller, no
                // dialog opens.
                break;
            }

            // Starts a new task for the current caller. The old adapter stays on screen until a
            // non-empty result replaces it; an empty or failed result leaves the old list in place
            // and shows a toast.
            case R.id.action_refresh: {
                if (getIntent().getStringExtra("caller").equals("active")) {
                    loadActive();
                }
                if (getIntent().getStringExtra("caller").equals("hosts")) {
                    loadHosts();
                }
                if (getIntent().getStringExtra("caller").equals("binding")) {
                    loadIpBindings();
                }
                if (getIntent().getStringExtra("caller").equals("wireless")) {
                    loadWireless();
                }

                if (getIntent().getStringExtra("caller").equals("available_antennas")) {
                    loadAntennas();
                }

               break;
            }
        }

        // Reports every item as handled.
        return true;
    }

    // to query the active hotspot users
    private class ActiveTask extends AsyncTask {

        /**
         * One list per column, matched by index: entry i of each list belongs to row i. They are
         * replaced in onPreExecute, filled on the worker thread, and handed to the adapter on the
         * main thread.
         */
        ArrayList<String> userNames, macAddresses, addresses;
        /**
         * bytesOut holds the summed traffic strings, not raw bytes-out values.
         */
        ArrayList<String> uptimes, sessionTimesLeft, bytesOut, servers;

        /**
         * Returns "OK" when connect, login and the print command all succeed, and "error" when any
         * of them throws ApiException; the lists then hold whatever had been parsed before the
         * failure.
         */
        protected String queryActive(String... info) {
            String result = null;
            long sumBytes;
            // Starts as null so the closing step can tell whether connect returned a connection.
            api.ApiConnection con = null;
            try {
                // Connect to the API socket server on MikroTik
                con = api.ApiConnection.connect(prefs.getString("address",
                        "127.0.0.1"));
                // Login using username & password
                con.login(
                        prefs.getString("username", "admin"),
                        prefs.getString("password", ""));

                // Runs the print command and gets a list of maps, one per returned record; an
                // empty list leaves every column list empty and the result "OK".
                List<Map<String, String>> rs = con.execute("/ip/hotspot/active/print");
                for (Map<String, String> re : rs) {
                    // Finds the text after "data={", adding 6 for the length of that marker.
                    int index = re.toString().indexOf("data={") + 6;
                    // Drops the last character of the record text. For a text ending in
                    // data={uptime=1h, user=u}, this leaves uptime=1h, user=u.
                    String res = re.toString().substring(index, re.toString().length() - 1);
                    // bytes in and out are summed into one value per user
                    sumBytes = 0;
                    // Splits the record text on commas and keeps each trimmed key=value piece
                    // whole, so list entries look like "uptime=1h" and the adapter gets the key
                    // along with the value.
                    for (int i = 0; i < res.split(",").length; i++) {
                        String data = res.split(",")[i].trim();
                        // Matching is by prefix; mac-address does not start with address, so those
                        // two keys go to separate lists.
                        if (data.startsWith("user")) {
                            userNames.add(data);
                        }
                        if (data.startsWith("mac-address")) {
                            macAddresses.add(data);
                        }
                        if (data.startsWith("address")) {
                            addresses.add(data);
                        }
                        if (data.startsWith("uptime")) {
                            uptimes.add(data);
                        }
                        if (data.startsWith("session-time-left")) {
                            sessionTimesLeft.add(data);
                        }
                        if (data.startsWith("bytes-out")) {
                            // "bytes-out=" is 10 characters, so substring(10) leaves the number:
                            // "bytes-out=1500" adds 1500.
                            sumBytes += Long.valueOf(data.substring(10));
                        }
                        if (data.startsWith("bytes-in")) {
                            // "bytes-in=" is 9 characters; with "bytes-in=500" and the 1500 above,
                            // the sum becomes 2000.
                            sumBytes += Long.valueOf(data.substring(9));
                        }
                        if (data.startsWith("server")) {
                            servers.add(data);
                        }
                    }
                    // Added once per record, even when neither byte field was present, which gives
                    // "bytes-out=0"; the example record stores "bytes-out=2000".
                    bytesOut.add("bytes-out=" + String.valueOf(sumBytes));
                    // Padding is measured against uptimes and adds at most one entry per list per
                    // record: a session with uptime but no server field gets "server= " so its row
                    // index stays in step.
                    if (userNames.size() < uptimes.size()) userNames.add("user= ");
                    if (macAddresses.size() < uptimes.size()) macAddresses.add("mac-address= ");
                    if (addresses.size() < uptimes.size()) addresses.add("address= ");
                    if (sessionTimesLeft.size() < uptimes.size()) sessionTimesLeft.add("session-time-left= ");
                    if (bytesOut.size() < uptimes.size()) bytesOut.add("bytes-out= ");
                    if (servers.size() < uptimes.size()) servers.add("server= ");
                }

                // Set only after every record has been parsed.
                result = "OK";

            } catch (api.ApiException ex) {
                // report the error to the crash detection framework
                com.crashlytics.android.Crashlytics.log(Log.ERROR, "80_Active_Async", ex.getMessage());
                // Besides returning "error", this sets the shared error flag on _1000.
                _1000.errorOccurred = true;
                ex.printStackTrace();
                result = "error";

            }
            // Closing has its own try after the query, so it runs both after success and after a
            // caught ApiException; it is skipped when connect never returned a connection.
            try {
                // Close API socket connection.
                if (con != null && con.isConnected()) {
                    con.close();
                }

            } catch (api.ApiConnectException ex) {
                com.crashlytics.android.Crashlytics.log(Log.ERROR, "80_Active_Async2", ex.getMessage());
                _1000.errorOccurred = true;
                ex.printStackTrace();
            }

            // null only if an exception other than ApiException escaped earlier, in which case
            // this line is not reached.
            return result;
        }

        /**
         * Called from onPostExecute, so it runs on the main thread after the query finishes.
         */
        protected void showActiveResult(String result) {
            // AsyncTask's base onPostExecute does nothing by default.
            super.onPostExecute(result);
            if (!visible) {
                return;
            }
            // if the array has elements to be shown, then display it, otherwise display a message

            if (uptimes.size() > 0) {
                // menu is null until onCreateOptionsMenu has run, which then counts the rows of a
                // result that arrived earlier.
                if (menu != null) {
                    // Example: four sessions put the number label, two spaces and 4 into the
                    // title.
                    menu.findItem(R.id.action_number).setTitle(getString(R.string.number) + "  " + uptimes.size());
                }
                // Passes the caller string along with the seven column lists.
                activeAdapter = new ActiveListAdapter(_080.this,
                        getIntent().getStringExtra("caller"), userNames, macAddresses, addresses,
                        uptimes, sessionTimesLeft, bytesOut, servers);

                listView.setAdapter(activeAdapter);
            } else {
                // Reached only when uptimes is empty; a failure after some rows were parsed still
                // shows those rows, because the size test comes first.
                if (result.equals("error")) {
                    Toast.makeText(_080.this, getString(R.string.sure_connecting_network), Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(_080.this, getString(R.string.no_users), Toast.LENGTH_SHORT).show();
                }
            }

        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs on the worker thread; the cast matches the String array loadActive passed.
            return queryActive((String[]) params);
        }

        @Override
        protected void onPostExecute(Object s) {
            // The Object returned by doInBackground is the "OK" or "error" string.
            showActiveResult((String) s);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // New lists for every run, created on the main thread before the worker starts.
            userNames = new ArrayList<>();
            macAddresses = new ArrayList<>();
            addresses = new ArrayList<>();
            uptimes = new ArrayList<>();
            sessionTimesLeft = new ArrayList<>();
            bytesOut = new ArrayList<>();
            servers = new ArrayList<>();
        }
    }

    // to query the hotspot users
    private class HostTask extends AsyncTask {

        /**
         * Eight column lists matched by index; bytesOut gets the summed traffic string for each
         * record.
         */
        ArrayList<String> macAddresses, addresses, uptimes, authorized, bypassed, bytesOut, servers, bridgePorts;

        /**
         * Same connect, login, print and close steps as queryActive, on the hotspot host table.
         */
        protected String queryHosts(String... info) {
            String result = null;
            long sumBytes;
            api.ApiConnection con = null;
            try {
                // Connect to the API socket server on MikroTik
                con =
                        api.ApiConnection.connect(prefs.getString("address",
                                "127.0.0.1"));
                // Login using username & password
                con.login(
                        prefs.getString("username", "admin"),
                        prefs.getString("password", ""));

                // Waiting for a report of a list of all hosts

                List<Map<String, String>> rs = con.execute("/ip/hotspot/host/print");
                for (Map<String, String> re : rs) {
                    int index = re.toString().indexOf("data={") + 6;
                    String res = re.toString().substring(index, re.toString().length() - 1);
                    // Reset for each host so each row's total covers only that record.
                    sumBytes = 0;
                    for (int i = 0; i < res.split(",").length; i++) {
                        String data = res.split(",")[i].trim();
                        if (data.startsWith("mac-address")) {
                            macAddresses.add(data);
                        }
                        if (data.startsWith("address")) {
                            addresses.add(data);
                        }
                        if (data.startsWith("uptime")) {
                            uptimes.add(data);
                        }
                        if (data.startsWith("authorized")) {
                            authorized.add(data);
                        }
                        if (data.startsWith("bypassed")) {
                            bypassed.add(data);
                        }
                        if (data.startsWith("bytes-out")) {
                            // Strips the 10-character "bytes-out=" prefix, as in the sessions
                            // parser.
                            sumBytes += Long.valueOf(data.substring(10));
                        }
                        if (data.startsWith("bytes-in")) {
                            sumBytes += Long.valueOf(data.substring(9));
                        }
                        if (data.startsWith("server")) {
                            servers.add(data);
                        }
                        if (data.startsWith("bridge-port")) {
                            bridgePorts.add(data);
                        }
                    }
                    // One summed entry per record, even when neither byte field was present.
                    bytesOut.add("bytes-out=" + String.valueOf(sumBytes));
                    // Each list is padded against uptimes by at most one blank entry per record,
                    // for example "bridge-port= " when a host has no bridge port.
                    if (macAddresses.size() < uptimes.size()) macAddresses.add("mac-address= ");
                    if (addresses.size() < uptimes.size()) addresses.add("address= ");
                    if (authorized.size() < uptimes.size()) authorized.add("authorized= ");
                    if (bypassed.size() < uptimes.size()) bypassed.add("bypassed= ");
                    if (bytesOut.size() < uptimes.size()) bytesOut.add("bytes-out= ");
                    if (servers.size() < uptimes.size()) servers.add("server= ");
                    if (bridgePorts.size() < uptimes.size()) bridgePorts.add("bridge-port= ");
                }

                // Reached only after every host record has been parsed.
                result = "OK";

            } catch (api.ApiException ex) {
                // report the error to the crash detection framework
                com.crashlytics.android.Crashlytics.log(Log.ERROR, "80_Host_Async", ex.getMessage());
                _1000.errorOccurred = true;
                ex.printStackTrace();
                result = "error";
            }
            // Runs whether or not the query failed, closing a connection that is still open.
            try {
                // Close API socket connection.
                if (con != null && con.isConnected()) {
                    con.close();
                }

            } catch (api.ApiConnectException ex) {
                com.crashlytics.android.Crashlytics.log(Log.ERROR, "80_Host_Async2", ex.getMessage());
                _1000.errorOccurred = true;
                ex.printStackTrace();
            }

            return result;
        }

        /**
         * Runs on the main thread; a result arriving while the screen is stopped is dropped.
         */
        protected void showHostResult(String result) {
            super.onPostExecute(result);
            if (!visible) {
                return;
            }
            // if the array has elements to be shown, then display it, otherwise display a message

            if (bytesOut.size() > 0) {
                // The size test above uses bytesOut, which gains an entry for each record, so any
                // returned host produces a list even without an uptime field.
                if (menu != null) {
                    menu.findItem(R.id.action_number).setTitle(getString(R.string.number) + "  " + bytesOut.size());
                }
                // Column lists are passed with bytesOut before authorized and bypassed, unlike the
                // field order.
                hostAdapter = new HostsAdapter(_080.this,
                        getIntent().getStringExtra(
                                "caller"), macAddresses, addresses, uptimes,
                        bytesOut, authorized, bypassed, servers,
                        bridgePorts);

                listView.setAdapter(hostAdapter);
            } else {
                // With no rows, the result string chooses between the network message and the
                // no-users message.
                if (result.equals("error")) {
                    Toast.makeText(_080.this, getString(R.string.sure_connecting_network), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(_080.this, getString(R.string.no_users), Toast.LENGTH_SHORT).show();
                }
            }

        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast works because loadHosts passed a String array.
            return queryHosts((String[]) params);
        }

        @Override
        protected void onPostExecute(Object s) {
            showHostResult((String) s);
        }

        @Override
        protected void onPreExecute() {
            // Fresh lists per run, so a refresh never appends to the previous result.
            super.onPreExecute();

            macAddresses = new ArrayList<>();
            addresses = new ArrayList<>();
            uptimes = new ArrayList<>();
            authorized = new ArrayList<>();
            bypassed = new ArrayList<>();
            bytesOut = new ArrayList<>();
            servers = new ArrayList<>();
            bridgePorts = new ArrayList<>();
        }
    }

    // to query the users' IPs (IP Bindings)
    private class IpBindingTask extends AsyncTask {

        /**
         * Four column lists matched by index, one entry per binding.
         */
        ArrayList<String> macAddresses, addresses, disabled, types;

        /**
         * Same connection steps as the other queries, on the hotspot IP binding table.
         */
        protected String queryIpBindings(String... info) {
            String result = null;
            api.ApiConnection con = null;
            try {
                // Connect to the API socket server on MikroTik
                con =
                        api.ApiConnection.connect(prefs.getString("address",
                                "127.0.0.1"));
                // Login using username & password
                con.login(
                        prefs.getString("username", "admin"),
                        prefs.getString("password", ""));

                // Waiting for a report of a list of all IP bindings

                List<Map<String, String>> rs = con.execute("/ip/hotspot/ip-binding/print");
                for (Map<String, String> re : rs) {
                    int index = re.toString().indexOf("data={") + 6;
                    String res = re.toString().substring(index, re.toString().length() - 1);
                    for (int i = 0; i < res.split(",").length; i++) {
                        String data = res.split(",")[i].trim();
                        if (data.startsWith("mac-address")) {
                            macAddresses.add(data);
                        }
                        if (data.startsWith("address")) {
                            addresses.add(data);
                        }
                        if (data.startsWith("disabled")) {
                            disabled.add(data);
                        }
                        if (data.startsWith("type")) {
                            types.add(data);
                        }
                    }
                    // Pads against the longer of macAddresses and addresses. Example: after a
                    // record with an address but no MAC, addresses has 5 entries and macAddresses
                    // 4, so size is 5 and macAddresses gets "mac-address= ".
                    int size = macAddresses.size() > addresses.size() ? macAddresses.size() : addresses.size();
                    if (macAddresses.size() < size) macAddresses.add("mac-address= ");
                    if (addresses.size() < size) addresses.add("address= ");
                    if (disabled.size() < size) disabled.add("disabled= ");
                    if (types.size() < size) types.add("type= ");
                }

            // Reached only after all binding records have been parsed.
            result = "OK";

            } catch (api.ApiException ex) {
                // report the error to the crash detection framework
                com.crashlytics.android.Crashlytics.log(Log.ERROR, "80_IPBind_Async", ex.getMessage());
                _1000.errorOccurred = true;
                ex.printStackTrace();
                result = "error";

            }
            try {
                // Close API socket connection.
                if (con != null && con.isConnected()) {
                    con.close();
                }

            } catch (api.ApiConnectException ex) {
                com.crashlytics.android.Crashlytics.log(Log.ERROR, "80_IPBind_Async2", ex.getMessage());
                _1000.errorOccurred = true;
                ex.printStackTrace();
            }

            return result;
        }

        /**
         * Row count and adapter use the binding lists; a stopped screen drops the result.
         */
        protected void showIpBindingResult(String result) {
            super.onPostExecute(result);
            if (!visible) {
                return;
            }
            // if the array has elements to be shown, then display it, otherwise display a message
            if (addresses.size() > 0) {
                if (menu != null) {
                    // Counts rows by addresses, which the padding keeps at least as long as
                    // macAddresses.
                    menu.findItem(R.id.action_number).setTitle(getString(R.string.number) + "  " + addresses.size());
                }
                // This adapter takes no caller string, only the four column lists.
                ipBindingAdapter = new IpBindingAdapter(_080.this,
                        macAddresses, addresses, disabled,
                        types);

                listView.setAdapter(ipBindingAdapter);
            } else {
                // "error" means the connection, login or command threw; otherwise the router
                // returned no bindings.
                if (result.equals("error")) {
                    Toast.makeText(_080.this, getString(R.string.sure_connecting_network), Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(_080.this, getString(R.string.no_ips), Toast.LENGTH_SHORT).show();
                }
            }

        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Receives the String array from loadIpBindings.
            return queryIpBindings((String[]) params);
        }

        @Override
        protected void onPostExecute(Object s) {
            showIpBindingResult((String) s);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created on the main thread before the worker fills them.
            macAddresses = new ArrayList<>();
            addresses = new ArrayList<>();
            disabled = new ArrayList<>();
            types = new ArrayList<>();
        }
    }

    // to query the wireless devices
    private class WirelessTask extends AsyncTask {

        /**
         * Three column lists matched by index, one entry per registered wireless client.
         */
        ArrayList<String> macAddresses, interfaces, uptimes;

        /**
         * Queries the wireless registration table, using the stored address and credentials.
         */
        protected String queryWireless(Void... voids) {
            String result = null;
            api.ApiConnection con = null;
            try {
                // Connect to the API socket server on MikroTik
                con =
                        api.ApiConnection.connect(prefs.getString("address",
                                "127.0.0.1"));
                // Login using username & password
                con.login(
                        prefs.getString("username", "admin"),
                        prefs.getString("password", ""));

                // One map per registration entry.
                List<Map<String, String>> rs = con.execute("/interface/wireless/registration-table/print");
                for (Map<String, String> re : rs) {
                    int index = re.toString().indexOf("data={") + 6;
                    String res = re.toString().substring(index, re.toString().length() - 1);
                    for (int i = 0; i < res.split(",").length; i++) {
                        String data = res.split(",")[i].trim();
                        if (data.startsWith("mac-address")) {
                            macAddresses.add(data);
                        }
                        if (data.startsWith("interface")) {
                            interfaces.add(data);
                        }
                        if (data.startsWith("uptime")) {
                            uptimes.add(data);
                        }
                    }
                    // Alignment is keyed to macAddresses: a record without an interface field gets
                    // "interface= " so both lists match the MAC count.
                    int size = macAddresses.size();
                    if (interfaces.size() < size) interfaces.add("interface= ");
                    if (uptimes.size() < size) uptimes.add("uptime= ");
                }

                // Set after every registration record has been parsed.
                result = "OK";

            } catch (api.ApiException ex) {
                // report the error to the crash detection framework
                com.crashlytics.android.Crashlytics.log(Log.ERROR, "80_Wireless_Async", ex.getMessage());
                _1000.errorOccurred = true;
                // Marks the run as failed; the close step below still runs.
                result = "error";
            }
            try {
                // Close API socket connection.
                if (con != null && con.isConnected()) {
                    con.close();
                }

            } catch (api.ApiConnectException ex) {
                com.crashlytics.android.Crashlytics.log(Log.ERROR, "80_Wireless_Async2", ex.getMessage());
                _1000.errorOccurred = true;
                ex.printStackTrace();
            }

            return result;
        }

        /**
         * Shows the list only when at least one MAC was parsed.
         */
        protected void showWirelessResult(String result) {
            super.onPostExecute(result);
            if (!visible) {
                return;
            }
            // if the array has elements to be shown, then display it, otherwise display a message
            if (macAddresses.size() > 0) {
                if (menu != null) {
                    // The title count is the number of MAC entries.
                    menu.findItem(R.id.action_number).setTitle(getString(R.string.number) + "  " + macAddresses.size());
                }
                wirelessAdapter = new WirelessAdapter(_080.this,
                        macAddresses, interfaces, uptimes);

                // Replaces whatever adapter the list view held before.
                listView.setAdapter(wirelessAdapter);
            } else {
                if (result.equals("error")) {
                    Toast.makeText(_080.this, getString(R.string.sure_connecting_network), Toast.LENGTH_SHORT).show();
                }
                else {
                    // Shown when the query worked but returned no registered device.
                    Toast.makeText(_080.this, getString(R.string.no_wireless_device), Toast.LENGTH_SHORT).show();
                }
            }

        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Casts back the empty Void array passed by loadWireless.
            return queryWireless((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object s) {
            showWirelessResult((String) s);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // New lists for each run of the task.
            macAddresses = new ArrayList<>();
            interfaces = new ArrayList<>();
            uptimes = new ArrayList<>();
        }
    }

    // to query the neighbor devices
    private class AntennaTask extends AsyncTask {

        /**
         * Five column lists matched by index, one entry per neighbor record.
         */
        ArrayList<String> macAddresses, addresses, interfaces, identities, platforms;

        protected String queryAntennas(Void... voids) {
            String result = null;
            api.ApiConnection con = null;
            try {
                // Connect to the API socket server on MikroTik
                con =
                        api.ApiConnection.connect(prefs.getString("address",
                                "127.0.0.1"));
                // Login using username & password
                con.login(
                        prefs.getString("username", "admin"),
                        prefs.getString("password", ""));

                // Runs the neighbor print command with the stored connection settings.
                List<Map<String, String>> rs = con.execute("/ip/neighbor/print");
                for (Map<String, String> re : rs) {
                    int index = re.toString().indexOf("data={") + 6;
                    String res = re.toString().substring(index, re.toString().length() - 1);
                    for (int i = 0; i < res.split(",").length; i++) {
                        String data = res.split(",")[i].trim();
                        if (data.startsWith("mac-address")) {
                            macAddresses.add(data);
                        }
                        // These two prefixes include "=", so only a key exactly named address or
                        // interface matches, not a longer key that merely begins with those
                        // letters.
                        if (data.startsWith("address=")) {
                            addresses.add(data);
                        }
                        if (data.startsWith("interface=")) {
                            interfaces.add(data);
                        }
                        if (data.startsWith("identity")) {
                            identities.add(data);
                        }
                        if (data.startsWith("platform")) {
                            platforms.add(data);
                        }
                    }
                    // Pads to the longer of macAddresses and addresses, adding at most one blank
                    // entry per list per record, as in the IP binding parser.
                    int size = macAddresses.size() > addresses.size() ? macAddresses.size() : addresses.size();
                    if (macAddresses.size() < size) macAddresses.add("mac-address= ");
                    if (addresses.size() < size) addresses.add("address= ");
                    if (interfaces.size() < size) interfaces.add("interface= ");
                    if (identities.size() < size) identities.add("identity= ");
                    if (platforms.size() < size) platforms.add("platform= ");
                }

                // Reached after every neighbor record has been parsed.
                result = "OK";

            } catch (api.ApiException ex) {
                // report the error to the crash detection framework
                com.crashlytics.android.Crashlytics.log(Log.ERROR, "80_Available_Antennas_Async", ex.getMessage());
                _1000.errorOccurred = true;
                result = "error";
            }
            try {
                // Close API socket connection.
                if (con != null && con.isConnected()) {
                    con.close();
                }

            } catch (api.ApiConnectException ex) {
                com.crashlytics.android.Crashlytics.log(Log.ERROR, "80_Available_Antennas_Async2", ex.getMessage());
                _1000.errorOccurred = true;
                ex.printStackTrace();
            }

            return result;
        }

        /**
         * Runs on the main thread; nothing is shown if the screen is stopped.
         */
        protected void showAntennaResult(String result) {
            super.onPostExecute(result);
            if (!visible) {
                return;
            }
            // if the array has elements to be shown, then display it, otherwise display a message
            if (macAddresses.size() > 0) {
                if (menu != null) {
                    menu.findItem(R.id.action_number).setTitle(getString(R.string.number) + "  " + macAddresses.size());
                }
                // The adapter takes the five column lists in the order they were declared.
                antennaAdapter = new NeighborsAdapter(_080.this, macAddresses, addresses, interfaces, identities, platforms);

                listView.setAdapter(antennaAdapter);
            } else {
                if (result.equals("error")) {
                    Toast.makeText(_080.this, getString(R.string.sure_connecting_network), Toast.LENGTH_SHORT).show();
                }
                else {
                    // Shown when the query worked but no neighbor had a MAC address.
                    Toast.makeText(_080.this, getString(R.string.no_antennas), Toast.LENGTH_SHORT).show();
                }
            }

        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Receives the empty Void array from loadAntennas.
            return queryAntennas((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object s) {
            showAntennaResult((String) s);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Fresh lists, so each refresh starts from zero rows.
            macAddresses = new ArrayList<>();
            addresses = new ArrayList<>();
            interfaces = new ArrayList<>();
            identities = new ArrayList<>();
            platforms = new ArrayList<>();
        }
    }

    @Override
    protected void onStart() {
        // Also runs when returning from the login screen, so results that finish afterwards are
        // shown.
        super.onStart();
        // results may be shown from now on
        visible = true;
    }

    @Override
    protected void onStop() {
        // Stopping does not cancel a running task; it keeps going, and its result is dropped if it
        // finishes before onStart runs again.
        super.onStop();
        // results are not shown while the screen is not visible
        visible = false;
    }

}
