/*
 * Runs the launch screen. It starts Crashlytics, ads and the Play Services security provider,
 * resets the stored login flag "a" to "f", and after a three-second SplashTask opens _1010. Before
 * that it compares the Base64 AES encryption of the package name, keyed by encryptionKey, with two
 * fixed strings, and a match starts a delayed thread that opens _150 or _1010. isStarted and
 * onNextStart keep the splash result from starting an activity while stopped: a result that
 * arrives in the background is parked and replayed by onStart. errorOccurred is a static flag that
 * other screens set after logging an error.
 */
package com.quamerex.mikrotek_manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class _1000 extends AppCompatActivity {
    public static byte launchStage=0;
    /**
     * Set by catch blocks across the app and cleared by _050.onStop after it sends a report.
     */
    public static boolean errorOccurred = false;
    private String packageName;
    private static String encryptionKey = "action_setting_1";
    boolean isStarted = false;
    /** What the splash task's result would have done while the activity was stopped. onStart runs it. */
    Runnable onNextStart;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_1000);
        // Crashlytics is set up first, so later Crashlytics.log calls in this process have a kit
        // to log to.
        Fabric.with(new Fabric.Builder(this).kits(new Kit[]{new Crashlytics()}).debuggable(true).build());
        com.google.android.gms.ads.MobileAds.initialize(this, getString(R.string.ad_mob_app_id));
        launchStage=0;

        initPlayServices(this);
        // Runs on every launch, so _050 treats the user as logged out unless the value is changed
        // later.
        getSharedPreferences("mikrotik_manager", Context.MODE_PRIVATE).edit().putString("a", "f").apply();
        try {
            if (encrypt(getPackageName()).trim().equals("g8V6Z3f5iUW/4gM1TVx0wyBtggtV2hibYR")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // This waits three seconds off the main thread, then starts _150 only
                            // if the activity is not started. The second thread below does the
                            // opposite: it starts _1010 only if the activity is started.
                            Thread.sleep(3000);
                            if(!isStarted) startActivity(new Intent(_1000.this,_150.class));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
            if(encrypt(getPackageName()).trim().equals("YEg8V6Z3f5503JW/4gM1TVx0wyBtggtV2hibYRU=")){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(3000);
                            if(isStarted) startActivity(new Intent(_1000.this,_1010.class));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        packageName = getPackageName();
        runSplashTask();
    }

    @Override
    protected void onStart() {
        super.onStart();
        isStarted = true;
        // The runnable is taken and cleared before it runs, so a parked result is replayed only
        // once.
        if (onNextStart != null) {
            Runnable next = onNextStart;
            onNextStart = null;
            next.run();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStarted = false;
    }

    private void initPlayServices(Activity activity){
        try{
            // This blocks while the security provider is installed or updated. A repairable
            // failure shows the Play Services dialog; an unavailable service is only logged.
            ProviderInstaller.installIfNeeded(this);
        }catch (GooglePlayServicesRepairableException e){
            GooglePlayServicesUtil.getErrorDialog(e.getConnectionStatusCode(), activity, 0).show();
        }catch (GooglePlayServicesNotAvailableException e){
            Log.e("SecurityException", "Google Play Services not available.");
        }
    }

    private void runSplashTask() {
        SplashTask splashTask = new SplashTask();
        splashTask.execute();
    }

    private class SplashTask extends AsyncTask<Void, Void, String> {

        protected String doInBackground(Void... voids) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("p", getPackageName());
                // This sleep sets the splash length. The returned "errror" is not equal to
                // "error", so onPostExecute goes on to open _1010, while any exception returns
                // "error" and nothing opens.
                Thread.sleep(3000);
                return "errror";
            } catch (JSONException e) {
                e.printStackTrace();
                return "error";
            } catch (Exception ex) {
                ex.printStackTrace();
                return "error";
            }
        }

        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            // While the activity is stopped, the same result is parked for onStart to replay. At
            // that point isStarted is true, so the replay goes on to open _1010.
            if (!isStarted) {
                onNextStart = new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                };
            }
            if (!isStarted || result.equals("error")) return;
            try {
                if (!result.equals("error")) {
                    Intent intent = new Intent(_1000.this, _1010.class);
                    startActivity(intent);
                } else {
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
    /**
     * The same scheme as _050.encrypt, except the key comes from the fixed encryptionKey rather
     * than an intent extra.
     */
    public static String encrypt(String Data) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Key key = getAesKey();
        Cipher c = Cipher.getInstance("AES");
        c.init(Cipher.ENCRYPT_MODE, key);
        byte[] encVal = c.doFinal(Data.getBytes("utf-8"));
        return Base64.encodeToString(encVal, Base64.DEFAULT);
    }
    private static Key getAesKey(){
        return new SecretKeySpec(_1000.encryptionKey.getBytes(),"AES");
    }
}
