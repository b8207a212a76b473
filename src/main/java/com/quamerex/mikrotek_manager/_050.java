/*
 * Hosts the main screen: a navigation drawer swaps one fragment at a time into
 * R.id.relative_layout, keyed by a tag so that picking the screen already shown does not recreate
 * it. onCreate checks the "k" launch extra and the Base64 AES encryption of the package name,
 * checks the stored login flag, wires the drawer, starts two AsyncTasks (news notifications and an
 * update prompt), then shows the network monitor. onStart and onStop flip isStarted, which the
 * update task reads before showing any UI, and they report the lifecycle state to the server on a
 * background thread. The static launchKey is written in onCreate and read by encrypt as its key
 * bytes, so encrypt depends on onCreate having run first.
 */
package com.quamerex.mikrotek_manager;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class _050 extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * True only between onStart and onStop; VersionCheckTask checks it so the update dialog is
     * never shown while the activity is stopped.
     */
    boolean isStarted = false;
    /**
     * Replaced in onCreate by the "k" intent extra, which may be null. getAesKey uses its bytes as
     * the AES key, so only a 16-, 24- or 32-byte value gives a usable key. The initial value is 16
     * ASCII characters.
     */
    private static String launchKey = "action_setting_1";

    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer. Otherwise it returns to the network monitor from any
        // other screen, and only from the network monitor does the default back action run.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            Fragment monitoring_network_frag = getSupportFragmentManager()
                    .findFragmentByTag("monitor_network");
            // No transaction here calls addToBackStack, so without this branch back would leave
            // the activity from every screen. It is this branch that makes the network monitor act
            // as the home screen.
            if (monitoring_network_frag == null) {
                setTitle(R.string.monitoring_network);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.relative_layout, new NetworkInfoFragment(),
                                "monitor_network").commit();
            } else super.onBackPressed();
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Every branch follows the same pattern: look up the fragment by its tag, and only when it
        // is absent set the title and replace the container. Choosing the screen already shown
        // therefore only closes the drawer.
        if (id == R.id.nav_monitor_system) {
            SystemStateFragment monitor_system_frag = (SystemStateFragment) getSupportFragmentManager()
                    .findFragmentByTag("monitor_system");
            if (monitor_system_frag == null) {
                setTitle(R.string.monitoring_system);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.relative_layout, new SystemStateFragment(), "monitor_system")
                        .commit();
            }

        } else if (id == R.id.nav_monitor_network) {
            NetworkInfoFragment monitoring_network_frag = (NetworkInfoFragment) getSupportFragmentManager()
                    .findFragmentByTag("monitor_network");
            if (monitoring_network_frag == null) {
                setTitle(R.string.monitoring_network);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.relative_layout, new NetworkInfoFragment(), "monitor_network")
                        .commit();
            }
        } else if (id == R.id.nav_monitoring) {
            HomeMenuFragment usersMonitoringFrag = (HomeMenuFragment) getSupportFragmentManager()
                    .findFragmentByTag("users_monitoring");
            if (usersMonitoringFrag == null) {
                setTitle(R.string.users_monitoring);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.relative_layout, new HomeMenuFragment(), "users_monitoring")
                        .commit();
            }
        } else if (id == R.id.nav_search_user) {
            HotspotUserFragment searchUserFrag = (HotspotUserFragment) getSupportFragmentManager()
                    .findFragmentByTag("user_search");
            if (searchUserFrag == null) {
                setTitle(R.string.user_search);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.relative_layout, new HotspotUserFragment(), "user_search")
                        .commit();
            }
        } else if (id == R.id.nav_cards_management_hotspot) {
            // CreateUserFragment opens only on API 19 (KitKat) or newer; older devices get a toast
            // instead, and the drawer still closes below.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
                CreateUserFragment createCardFragment = (CreateUserFragment) getSupportFragmentManager()
                        .findFragmentByTag("card_hotspot");
                if (createCardFragment == null) {
                    setTitle(R.string.cards_add_hotspot);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.relative_layout, new CreateUserFragment(),
                                    "card_hotspot").commit();
                }
            }else Toast.makeText(this, R.string.use_modern_device, Toast.LENGTH_SHORT).show();
        }else if (id == R.id.nav_cards_management_usermanager) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
                // This is the same fragment class as the hotspot branch but under the tag
                // "cards_add_usermanager". Switching between the two always builds a new instance,
                // because the other screen's tag lookup returns null.
                CreateUserFragment createCardFragment = (CreateUserFragment) getSupportFragmentManager()
                        .findFragmentByTag("cards_add_usermanager");
                if (createCardFragment == null) {
                    setTitle(R.string.cards_add_usermanager);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.relative_layout, new CreateUserFragment(),
                                    "cards_add_usermanager").commit();
                }
            }else Toast.makeText(this, R.string.use_modern_device, Toast.LENGTH_SHORT).show();
        } else if (id == R.id.nav_one_card_hotspot) {
            // CreateUserFragment2 is likewise shown under two tags, "one_card_hotspot" and
            // "one_card_usermanager", so the two menu items count as separate screens.
            CreateUserFragment2 createCardFragment = (CreateUserFragment2) getSupportFragmentManager()
                    .findFragmentByTag("one_card_hotspot");
            if (createCardFragment == null) {
                setTitle(R.string.one_card_add_hotspot);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.relative_layout, new CreateUserFragment2(),
                                "one_card_hotspot").commit();
            }
        } else if (id == R.id.nav_one_card_usermanager) {
            CreateUserFragment2 createCardFragment = (CreateUserFragment2) getSupportFragmentManager()
                    .findFragmentByTag("one_card_usermanager");
            if (createCardFragment == null) {
                setTitle(R.string.one_card_add_usermanager);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.relative_layout, new CreateUserFragment2(),
                                "one_card_usermanager").commit();
            }
        } else if (id == R.id.nav_view_templates) {
            TemplateListFragment templatesListFrag = (TemplateListFragment) getSupportFragmentManager().findFragmentByTag("view_temps");
            if (templatesListFrag == null) {
                setTitle(R.string.view_templates);
                getSupportFragmentManager().beginTransaction().replace(R.id.relative_layout, new TemplateListFragment(), "view_temps").commit();
            }
        } else if (id == R.id.nav_add_template) {
            TemplateEditorFragment addTempFrag = (TemplateEditorFragment) getSupportFragmentManager().findFragmentByTag("add_temp");
            if (addTempFrag == null) {
                setTitle(R.string.add_template);
                getSupportFragmentManager().beginTransaction().replace(R.id.relative_layout, new TemplateEditorFragment(), "add_temp").commit();
            }
        } else if (id == R.id.nav_latest_news) {
            NewsFragment newsFrag = (NewsFragment) getSupportFragmentManager().findFragmentByTag("latest_news");
            if (newsFrag == null) {
                setTitle(R.string.latest_news);
                getSupportFragmentManager().beginTransaction().replace(R.id.relative_layout, new NewsFragment(), "latest_news").commit();
            }
        } else if (id == R.id.nav_about_company) {
            ContactFragment contactsFrag = (ContactFragment) getSupportFragmentManager().findFragmentByTag("about");
            if (contactsFrag == null) {
                setTitle(R.string.about_company);
                getSupportFragmentManager().beginTransaction().replace(R.id.relative_layout, new ContactFragment(), "about").commit();
            }
        } else if (id == R.id.nav_mikrotik_management) {
            PowerFragment powerFrag = (PowerFragment) getSupportFragmentManager()
                    .findFragmentByTag("mikrotik_management");
            if (powerFrag == null) {
                setTitle(R.string.mikrotik_management);
                getSupportFragmentManager().beginTransaction().replace(R.id.relative_layout, new PowerFragment(), "mikrotik_management")
                        .commit();
            }
        }
        // The drawer closes for every id, including ones no branch matches. Returning true marks
        // the item as selected.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_050);
        // If the extra "k" is missing, launchKey becomes null and the equals call below throws
        // NullPointerException. The catch block then routes to _1010.
        launchKey=getIntent().getStringExtra("k");
        try {
            // The value "OK" skips the encryption entirely. Otherwise the package name is
            // encrypted with launchKey as the key and compared, after trim, with a fixed string,
            // and a mismatch starts _1010. A key of the wrong length throws InvalidKeyException,
            // which takes the same route. startActivity does not finish this activity, so the rest
            // of onCreate still runs.
            if(!_050.launchKey.equals("OK") && !encrypt(getPackageName()).trim().equals("Jucc/iM1D4NZrJTvWmQ1SYpKCjRRwE3rmPGAOJdfpvQ="))startActivity(new Intent(_050.this,_1010.class));
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR,"050_OnCreate",e.getMessage());
            // This sets the shared flag so that onStop later sends one non-fatal report that
            // includes the build version.
            _1000.errorOccurred = true;
            e.printStackTrace();
            startActivity(new Intent(_050.this,_1010.class));
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        SharedPreferences preferences = getSharedPreferences("mikrotik_manager", Context.MODE_PRIVATE);
        // A missing "a" reads as "f". _1000.onCreate writes "f" on every launch, so _1010 is
        // started unless that value has been changed since.
        String login_state = preferences.getString("a", "f");
        if (login_state.equals("f")) {
            Intent loginIntent = new Intent(_050.this, _1010.class);
            startActivity(loginIntent);
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Both tasks start before the first fragment is placed. Their results arrive later on the
        // main thread through onPostExecute.
        fetchLatestNews();
        checkForUpdate();
        // After the activity is recreated, the fragment manager restores the tagged fragment, and
        // this lookup stops a second copy from being added on top of it.
        NetworkInfoFragment networkInfoFrag = (NetworkInfoFragment) getSupportFragmentManager().findFragmentByTag("monitor_network");
        if (networkInfoFrag == null) {
            setTitle(R.string.monitoring_network);
            getSupportFragmentManager().beginTransaction().replace(R.id.relative_layout, new NetworkInfoFragment(), "monitor_network").commit();
        }
    }


    /***** Latest news *****/
    private void fetchLatestNews() {
        LatestNewsTask latestNewsTask = new LatestNewsTask();
        latestNewsTask.execute();
    }

    private class LatestNewsTask extends AsyncTask<Void, Void, String> {
        /**
         * Read from preferences in doInBackground and overwritten per item in onPostExecute. It is
         * the id of the last news entry handled.
         */
        String latestId;

        protected String doInBackground(Void... voids) {
            try {
                SharedPreferences preferences =
                        getSharedPreferences("mikrotik_manager", Context.MODE_PRIVATE);
                // "0" is used when no news id has been stored yet.
                latestId = preferences.getString("latest_news_id", "0");
                String params = "id=" + latestId;
                ApiClient apiClient = new ApiClient();


                // The &quot; entity is stripped before JSON parsing. On failure the task returns
                // "error", which makes new JSONObject in onPostExecute throw JSONException; that
                // exception is logged and no notification is posted.
                return apiClient.request(params, "LatestNotification", 2).replace("&quot;", "");
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR,"050_Latest_Notification",e.getMessage());
                _1000.errorOccurred = true;
                e.printStackTrace();
                return "error";
            }
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                JSONObject jsonObject = new JSONObject(result);
                // The response must be an object with a "select" array; a missing key throws
                // JSONException, which lands in the same catch.
                JSONArray jsonArray = jsonObject.getJSONArray("select");
                if (jsonArray.length() > 0) {
                    NotificationManager nm = (NotificationManager) getSystemService
                            (Context.NOTIFICATION_SERVICE);
                    // Only the last three entries are notified. For example, 5 entries give min =
                    // 2, so indices 2, 3 and 4; 2 entries give min = 0, so both.
                    int min = jsonArray.length() > 3 ? jsonArray.length() - 3 : 0;
                    for (int i = min; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        Intent intent = new Intent(_050.this, _320.class);
                        intent.putExtra("topic", object.getString("topic"));
                        intent.putExtra("body", object.getString("body"));
                        intent.putExtra("imagePath", object.getString("imagePath"));
                        // A value that ends in " 00:00:00" keeps only the part before that suffix.
                        intent.putExtra("created_at", object.getString("created_at").replace(" 00:00:00", ""));
                        intent.putExtra("action_name", object.getString("action_name"));
                        intent.putExtra("action_content", object.getString("action_content"));
                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(_050.this);
                        // The back stack is made of _1000's manifest-declared parent activities
                        // followed by the _320 intent, so back from _320 goes through those
                        // parents.
                        stackBuilder.addParentStack(_1000.class);
                        stackBuilder.addNextIntent(intent);
                        PendingIntent pendingIntent =
                                stackBuilder.getPendingIntent(i, PendingIntent.FLAG_UPDATE_CURRENT);
                        Notification notification = new NotificationCompat.Builder(_050.this)
                                .setSmallIcon(R.mipmap.logo_n)
                                .setContentTitle(object.getString("topic"))
                                .setContentText(object.getString("body"))
                                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                .setDefaults(NotificationCompat.DEFAULT_ALL)
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true)
                                .build();
                        // The notification id is the index i, not the news id. A later batch that
                        // uses the same indices replaces the earlier notifications with those ids.
                        nm.notify(i, notification);
                        // The id is saved after each entry, so an exception partway through still
                        // keeps progress up to the last entry posted. That stored id becomes the
                        // "id" parameter of the next request.
                        latestId = object.getString("id");
                        SharedPreferences preferences = getSharedPreferences("mikrotik_manager", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("latest_news_id", latestId);
                        editor.apply();
                    }
                }
            } catch (JSONException e) {
                Crashlytics.log(Log.ERROR,"050_Latest_Notification2",e.getMessage());
                _1000.errorOccurred = true;
                e.printStackTrace();
            }
        }

    }



    /***** Version check *****/
    private void checkForUpdate() {
        VersionCheckTask versionCheckTask = new VersionCheckTask();
        versionCheckTask.execute();
    }

    private class VersionCheckTask extends AsyncTask<Void, Void, String> {

        protected String doInBackground(Void... voids) {
            try {
                ApiClient apiClient = new ApiClient();
                // The request sends empty parameters. The body is expected to be a plain integer
                // version code.
                return apiClient.request("", "version", 1);
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR,"050_Get_Version",e.getMessage());
                _1000.errorOccurred = true;
                e.printStackTrace();
            }
            return "error";
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A result that arrives while the activity is stopped, or a failed request, is dropped
            // with no retry. Showing a dialog needs a visible activity.
            if (!isStarted || result.equals("error")) return;
            try {
                int currentVersion = getPackageManager()
                        .getPackageInfo(_050.this.getPackageName(), 0).versionCode;
                // trim removes surrounding whitespace. A non-numeric body throws
                // NumberFormatException, which is only logged.
                int newVersion = Integer.parseInt(result.trim());
                Log.e("current_version", String.valueOf(currentVersion));
                Log.e("latest_version", result);
                // Only a strictly higher server version shows the prompt; an equal or lower one
                // does nothing.
                if (newVersion > currentVersion) {
                    // The layout's date and title views are hidden. The title text is still set
                    // but is not visible.
                    View myView = getLayoutInflater().inflate(R.layout.l_055, null);
                    TextView tvTitle = (TextView) myView.findViewById(R.id.tv_310_title);
                    TextView tvContent = (TextView) myView.findViewById(R.id.tv_310_content);
                    TextView tvDate = (TextView) myView.findViewById(R.id.tv_310_date);
                    Button btnAction = (Button) myView.findViewById(R.id.btn_310_action);
                    tvDate.setVisibility(View.GONE);
                    tvTitle.setVisibility(View.GONE);
                    tvTitle.setText(R.string.new_version_title);
                    tvContent.setText(R.string.new_version_content);
                    btnAction.setText(R.string.update);
                    btnAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final String appPackageName = getPackageName();
                            try {
                                // The Play Store app is tried first through the market scheme. If
                                // no app handles that scheme, ActivityNotFoundException falls back
                                // to the store's web page.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                                _050.this.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Crashlytics.log(Log.ERROR,"050_Get_Version2",e.getMessage());
                                _1000.errorOccurred = true;
                                _050.this.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                        }
                    });
                    // The dialog is not kept in a field, and the update button's listener does not
                    // dismiss it.
                    new AlertDialog.Builder(_050.this).setView(myView).show();
                }
            } catch (NumberFormatException e) {
                Crashlytics.log(Log.ERROR,"050_Get_Version3",e.getMessage());
                _1000.errorOccurred = true;
            } catch (PackageManager.NameNotFoundException e) {
                Crashlytics.log(Log.ERROR,"050_Get_Version4",e.getMessage());
                _1000.errorOccurred = true;
                e.printStackTrace();
            }
        }

    }


    /***** Default *****/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        isStarted = true;
        // Each start and stop sends one "Userlog" request carrying the device serial.
        sendStatus("Started");
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStarted = false;
        sendStatus("Stopped");
        try {
            // errorOccurred is set by the catch blocks in these activities. Each stop that finds
            // it set sends a single non-fatal exception and then clears it.
            if(_1000.errorOccurred) {
                PackageInfo pInfo = null;
                try {
                    pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    Crashlytics.log(Log.ERROR,"050_OnStop",e.getMessage());
                    _1000.errorOccurred = true;
                    e.printStackTrace();
                }
                int _buildVersion = 0;
                // The version stays 0 if the package lookup failed.
                if(pInfo != null) _buildVersion = pInfo.versionCode;
                Crashlytics.logException(new Exception("Usage Statistics _050: v:" + _buildVersion));
                // The flag is cleared so that the next stop reports only if a new error has been
                // set since.
                _1000.errorOccurred = false;
            }
        } catch (Exception _e) {
            Crashlytics.log(Log.ERROR,"050_stop_catch",_e.getMessage());
            _1000.errorOccurred = true;
        }
    }

    private void sendStatus(final String status) {
        String serial = getSharedPreferences("mikrotik_manager", Context.MODE_PRIVATE)
                .getString("serial", "00");
        // The parameters are built on the calling thread. The request runs on a new thread, and
        // any failure there is only printed.
        final String params = "s=" + serial + "&pn=" + status;
        new Thread(new Runnable() {
            public void run() {
                try {
                    ApiClient apiClient = new ApiClient();
                    apiClient.request(params, "Userlog", 2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Cipher "AES" without a mode takes the provider's default transformation, so the same key and
     * input always give the same output, which is what the fixed-string comparisons rely on.
     * Base64.DEFAULT appends a line break, which is why the callers trim the result.
     */
    public static String encrypt(String Data) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Key key = getAesKey();
        Cipher c = Cipher.getInstance("AES");
        c.init(Cipher.ENCRYPT_MODE, key);
        byte[] encVal = c.doFinal(Data.getBytes("utf-8"));
        return Base64.encodeToString(encVal, Base64.DEFAULT);
    }
    private static Key getAesKey(){
        // getBytes uses the platform default charset. Creating the spec does not check the length;
        // Cipher.init rejects keys that are not 16, 24 or 32 bytes.
        return new SecretKeySpec(_050.launchKey.getBytes(),"AES");
    }
}
