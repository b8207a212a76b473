/*
 * Lets the user lay out a template by dragging five text labels (username, password, serial,
 * price, expiry) over an optional background image, hiding or showing each label and choosing
 * white or black text, then saving the result. A background picked through the system picker
 * arrives in onActivityResult and is shown only when it is 30 KB or less. On save, the image is
 * written as a PNG to external storage if write permission is already held. The label positions
 * recorded by onTouch, or the current view positions, are encoded with the visibility and colour
 * choices and appended to five parallel JSON lists in shared preferences. rootView, set in
 * onCreateView, and prefs, set in onActivityCreated, must exist before any handler runs.
 */
package com.quamerex.mikrotek_manager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class TemplateEditorFragment extends android.support.v4.app.Fragment implements View.OnTouchListener {

    /**
     * 2000 is a sentinel meaning that label has never been dropped inside the accepted area in
     * onTouch. The save handler replaces any coordinate still equal to 2000 with the view's
     * current position.
     */
    float usernameX = 2000, usernameY = 2000, passwordX = 2000, passwordY = 2000, serialX = 2000, serialY = 2000, priceX = 2000, priceY = 2000, expiryX = 2000, expiryY = 2000;
    /**
     * Offset between the touched view's position and the raw finger position, captured on
     * ACTION_DOWN and reused on every ACTION_MOVE so the label keeps the same spot under the
     * finger.
     */
    float dX, dY;
    View rootView;
    SharedPreferences prefs;
    /**
     * Set only by saveBackgroundImage. It stays "" when no image was saved, and that empty name is
     * what the save handler stores for the template.
     */
    String backgroundName = "";

    /**
     * Reads the SIZE column of the content URI's metadata. Integer division by 1024 truncates, so
     * 30,900 bytes gives 30 and passes a "<= 30" check, while 31,744 bytes gives 31 and fails it.
     */
    private long getFileSizeKb(Uri uri) {
        Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
        int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
        // The size is read from the first row, which must be selected before getLong.
        cursor.moveToFirst();
        long sizeKb = cursor.getLong(sizeIndex) / 1024;
        cursor.close();
        return sizeKb;
    }

    /**
     * Writes the bitmap as a PNG into a "MiCloudTik" folder under external storage and records the
     * generated file name in backgroundName. It returns the folder's absolute path, not the file's
     * path, or "error" when writing or closing fails.
     */
    private String saveBackgroundImage(Bitmap bmp) {
        FileOutputStream fos = null;
        File mediaStorage = new File(Environment.getExternalStorageDirectory(), "MiCloudTik");
        // Create the storage directory if it does not exist
        if (!mediaStorage.exists()) {
            // A failed mkdirs is only logged; the failure then surfaces when the FileOutputStream
            // is opened below.
            if (!mediaStorage.mkdirs()) {
                Log.e("Create_Dir", "failed to create directory");
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.ENGLISH).format(new Date());
        // The timestamp has one-second resolution, so two saves within the same second get the
        // same name and the second file replaces the first.
        backgroundName  ="background_"+timeStamp+ ".png";
        Log.e("background_name",backgroundName );
        File mediaFileImage = new File(mediaStorage ,backgroundName);


        try {
            fos = new FileOutputStream(mediaFileImage);
            // Quality 100 has no effect on PNG output because PNG compression is lossless.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            Log.e("finish_saving","done");
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "200_Save_To_Internal", e.getMessage());
            // Flags the failure in a shared static so other code can detect it, in addition to the
            // Crashlytics log.
            _1000.errorOccurred =true;
            e.printStackTrace();
            Log.e("fos_error",e.getMessage());
            return "error";
        } finally {
            // Closing in finally releases the stream on both the success path and the failure
            // path. A close failure also turns the result into "error".
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Crashlytics.log(Log.ERROR, "200_Save_To_Internal2", e.getMessage());
                    _1000.errorOccurred =true;
                    Log.e("fos_error",e.getMessage());
                    return "error";
                }
            }
        }

        return mediaStorage.getAbsolutePath();

    }

    /**
     * Keeps the inflated view in rootView because onActivityCreated, the click handlers and
     * onActivityResult all look their widgets up through it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView =  inflater.inflate(R.layout.l_200, container, false);
        return rootView;
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (getActivity() != null) {
            // 343 is the request code used by the choose-background button, so only that picker's
            // result is handled here.
            if (requestCode == 343 && resultCode == Activity.RESULT_OK) {
                // Images over 30 KB are rejected, leaving any previously shown background in
                // place.
                if(getFileSizeKb(intent.getData()) <=30) {
                    Uri imageUri = intent.getData();
                    ImageView resultImg = rootView.findViewById(R.id.img_200_background);

                    resultImg.setImageURI(imageUri);

                    RelativeLayout imageLayout = rootView.findViewById(R.id.layout_200_fields);
                    // Removes the layout's own background resource so only the chosen image shows
                    // behind the labels.
                    imageLayout.setBackgroundResource(0);
                }else{
                    if(getActivity() != null){
                        Toast.makeText(getActivity(),getString(R.string.image_size_error), Toast.LENGTH_SHORT).show();
                    }
                    // The red warning label is hidden and recoloured again by the
                    // choose-background button before the next pick.
                    TextView tv_200_image_size = rootView.findViewById(R.id.tv_200_image_size);
                    tv_200_image_size.setTextColor(Color.RED);
                    tv_200_image_size.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                  String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 3, which the save button issues, is matched. The result does not save
        // anything by itself; the user taps save again once permission is granted.
        if (requestCode == 3) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ImageView resultImg = rootView.findViewById(R.id.img_200_background);
            }
        }
    }

    /**
     * Stores the list as a JSON array string under key. apply() writes asynchronously, but later
     * reads through the same prefs object see the new value at once.
     */
    public void saveStringList(ArrayList<String> list, String key) {
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(list);
        editor.putString(key, json);
        editor.apply();     // This line is IMPORTANT !!!
    }

    /**
     * Returns null when the key is absent, since Gson turns a null JSON string into null. Callers
     * therefore check prefs.contains first.
     */
    public ArrayList<String> loadStringList(String key) {
        Gson gson = new Gson();
        String json = prefs.getString(key, null);
        Type type = new TypeToken<ArrayList<String>>() {
        }.getType();
        return gson.fromJson(json, type);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            // The preferences file opened here is where saved templates are kept; it is read and
            // written by the save handler.
            prefs = getActivity().getSharedPreferences("mikrotik_manager", Context.MODE_PRIVATE);
            int writePermission = android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // Asks for write permission up front with request code 13, which
            // onRequestPermissionsResult does not match. Saving still checks the permission again
            // itself.
            if (writePermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        13);
            }
        } else {
            prefs = null;
        }

        final TextView usernameView = rootView.findViewById(R.id.tv_200_username);
        final TextView passwordView = rootView.findViewById(R.id.tv_200_password);
        final TextView serialView = rootView.findViewById(R.id.tv_200_serial);
        final TextView priceView = rootView.findViewById(R.id.tv_200_price);
        final TextView expiryView = rootView.findViewById(R.id.tv_200_exprity);
        // Widens the spacing between words in the username and password placeholder text, with six
        // and seven spaces respectively, and pads both ends with one space.
        usernameView.setText(" " + usernameView.getText().toString().replace(" ", "      ") + " ");
        passwordView.setText(" " + passwordView.getText().toString().replace(" ", "       ") + " ");

        // The rules are added to the views' existing layout parameters, so any rules already set
        // in the layout are kept alongside them.
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) passwordView.getLayoutParams();
        // These rules pin password to the end, serial to the bottom,
        // price to bottom-centre and expiry to bottom-end. Username keeps its layout position.
        params1.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
        passwordView.setLayoutParams(params1);

        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) serialView.getLayoutParams();
        params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        serialView.setLayoutParams(params2);

        RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) priceView.getLayoutParams();
        params3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        params3.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        priceView.setLayoutParams(params3);

        RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams) expiryView.getLayoutParams();
        params4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        params4.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
        expiryView.setLayoutParams(params4);

        // All five labels share this fragment's onTouch, which tells them apart by view id.
        usernameView.setOnTouchListener(this);
        passwordView.setOnTouchListener(this);
        serialView.setOnTouchListener(this);
        priceView.setOnTouchListener(this);
        expiryView.setOnTouchListener(this);

        RadioButton radio200White = rootView.findViewById(R.id.radio_200_white);
        RadioButton radio200Black = rootView.findViewById(R.id.radio_200_black);

        // The white and black choices recolour all five labels together. The save handler reads
        // only the white button's checked state to decide the stored colour code.
        radio200White.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    usernameView.setTextColor(getActivity().getResources().getColor(R.color.white_));
                    passwordView.setTextColor(getActivity().getResources().getColor(R.color.white_));
                    serialView.setTextColor(getActivity().getResources().getColor(R.color.white_));
                    priceView.setTextColor(getActivity().getResources().getColor(R.color.white_));
                    expiryView.setTextColor(getActivity().getResources().getColor(R.color.white_));
                }
            }
        });
        radio200Black.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    usernameView.setTextColor(getActivity().getResources().getColor(R.color.black_));
                    passwordView.setTextColor(getActivity().getResources().getColor(R.color.black_));
                    serialView.setTextColor(getActivity().getResources().getColor(R.color.black_));
                    priceView.setTextColor(getActivity().getResources().getColor(R.color.black_));
                    expiryView.setTextColor(getActivity().getResources().getColor(R.color.black_));
                }
            }
        });

        final CheckBox radio200User = rootView.findViewById(R.id.radio_200_user);
        final CheckBox radio200Password = rootView.findViewById(R.id.radio_200_password);
        final CheckBox radio200Serial = rootView.findViewById(R.id.radio_200_serial);
        final CheckBox radio200Price = rootView.findViewById(R.id.radio_200_price);
        final CheckBox radio200ExpiryDate = rootView.findViewById(R.id.radio_200_expiry_date);

        // Each checkbox toggles one label between VISIBLE and GONE. The save handler later reads
        // the same checked states to build the visibility string.
        radio200User.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (radio200User.isChecked()) {
                    usernameView.setVisibility(View.VISIBLE);
                } else {
                    usernameView.setVisibility(View.GONE);
                }
            }
        });
        radio200Password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (radio200Password.isChecked()) {
                    passwordView.setVisibility(View.VISIBLE);
                } else {
                    passwordView.setVisibility(View.GONE);
                }
            }
        });
        radio200Serial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (radio200Serial.isChecked()) {
                    serialView.setVisibility(View.VISIBLE);
                } else {
                    serialView.setVisibility(View.GONE);
                }
            }
        });
        radio200Price.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (radio200Price.isChecked()) {
                    priceView.setVisibility(View.VISIBLE);
                } else {
                    priceView.setVisibility(View.GONE);
                }
            }
        });
        radio200ExpiryDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (radio200ExpiryDate.isChecked()) {
                    expiryView.setVisibility(View.VISIBLE);
                } else {
                    expiryView.setVisibility(View.GONE);
                }
            }
        });

        Button btn_200_choose_background = rootView.findViewById(R.id.btn_200_choose_background);
        btn_200_choose_background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides and resets the size warning before a new image is picked, undoing the red
                // warning state set in onActivityResult.
                TextView tv_200_image_size = rootView.findViewById(R.id.tv_200_image_size);
                tv_200_image_size.setVisibility(View.GONE);
                tv_200_image_size.setTextColor(getResources().getColor(R.color.colorAccent));

                Intent intent;
                // Before KitKat only ACTION_GET_CONTENT exists. From KitKat on,
                // ACTION_OPEN_DOCUMENT with a persistable grant is used, with single selection.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                } else {
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

                }
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                intent.setType("image/*");
                // The result returns to onActivityResult under request code 343.
                startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_background)), 343);
            }
        });

        Button btn_200_save_template = rootView.findViewById(R.id.btn_200_save_template);
        btn_200_save_template.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView resultImg = rootView.findViewById(R.id.img_200_background);
                // Holds the path returned by saveBackgroundImage; it is only logged, and what gets
                // stored is the file name in backgroundName.
                String savedFolder = "";
                // The image is written only when a background is showing and write permission is
                // already granted. Otherwise the permission is requested and nothing is saved on
                // this tap, so the background is not lost; the user saves again once it is granted.
                if(resultImg.getDrawable() !=null){
                    if (getActivity() != null) {
                        int writePermission = android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);

                        if (writePermission != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    3);
                            // Returning here skips building and storing the template entirely, so
                            // no entry is written on this tap.
                            return;
                        } else {
                            // The drawable is treated as a BitmapDrawable, which is the type
                            // produced when setImageURI loads the picked image.
                            Bitmap canvas_bitmap = ((BitmapDrawable) resultImg.getDrawable()).getBitmap();
                            savedFolder = saveBackgroundImage(canvas_bitmap);
                            Log.e("save_image",savedFolder);
                        }
                    }
                }
                // Builds five comma-separated flags in the fixed order username, password, serial,
                // price, expiry. For example, only password hidden gives "t,f,t,t,f".
                String template_visibility = "";
                if (radio200User.isChecked()) {
                    template_visibility = template_visibility + "t";
                } else {
                    template_visibility = template_visibility + "f";
                }
                if (radio200Password.isChecked()) {
                    template_visibility = template_visibility + "," + "t";
                } else {
                    template_visibility = template_visibility + "," + "f";
                }
                if (radio200Serial.isChecked()) {
                    template_visibility = template_visibility + "," + "t";
                } else {
                    template_visibility = template_visibility + "," + "f";
                }
                if (radio200Price.isChecked()) {
                    template_visibility = template_visibility + "," + "t";
                } else {
                    template_visibility = template_visibility + "," + "f";
                }
                if (radio200ExpiryDate.isChecked()) {
                    template_visibility = template_visibility + "," + "t";
                } else {
                    template_visibility = template_visibility + "," + "f";
                }

                // A coordinate still at the 2000 sentinel was never recorded by onTouch, so the
                // label's current on-screen position is used instead.
                if (usernameX == 2000) {
                    usernameX = usernameView.getX();
                }
                if (usernameY == 2000) {
                    usernameY = usernameView.getY();
                }
                if (passwordX == 2000) {
                    passwordX = passwordView.getX();
                }
                if (passwordY == 2000) {
                    passwordY = passwordView.getY();
                }
                if (serialX == 2000) {
                    serialX = serialView.getX();
                }
                if (serialY == 2000) {
                    serialY = serialView.getY();
                }
                if (priceX == 2000) {
                    priceX = priceView.getX();
                }
                if (priceY == 2000) {
                    priceY = priceView.getY();
                }
                if (expiryX == 2000) {
                    expiryX = expiryView.getX();
                }
                if (expiryY == 2000) {
                    expiryY = expiryView.getY();
                }

                // Encodes the five positions in the same order as the visibility flags, each as "x
                // y", joined by commas, for example "10.0 5.0,200.0 5.0,10.0 90.0,120.0 90.0,250.0
                // 90.0".
                String template_positions = String.valueOf(usernameX) + " " + String.valueOf(usernameY);
                template_positions = template_positions + "," + String.valueOf(passwordX) + " " + String.valueOf(passwordY);
                template_positions = template_positions + "," + String.valueOf(serialX) + " " + String.valueOf(serialY);
                template_positions = template_positions + "," + String.valueOf(priceX) + " " + String.valueOf(priceY);
                template_positions = template_positions + "," + String.valueOf(expiryX) + " " + String.valueOf(expiryY);

                ArrayList<String> templates_names;
                ArrayList<String> templates_positions;
                ArrayList<String> templates_visibility;
                ArrayList<String> templates_color;
                ArrayList<String> background_name;
                // The five lists are parallel, with index i of each describing template i. Only
                // the names key is checked, so the other four keys are assumed to have been
                // written together with it.
                if (prefs.contains("ar_template_names")) {
                    templates_names = loadStringList("ar_template_names");
                    templates_positions = loadStringList("ar_templates_positions");
                    templates_visibility = loadStringList("ar_templates_visibility");
                    templates_color = loadStringList("ar_templates_color");
                    background_name = loadStringList("ar_background_name");
                } else {
                    templates_names = new ArrayList<>();
                    templates_positions = new ArrayList<>();
                    templates_visibility = new ArrayList<>();
                    templates_color = new ArrayList<>();
                    background_name = new ArrayList<>();
                }
                EditText template_name = rootView.findViewById(R.id.et_200_template_name);
                if (template_name.getText().toString().trim().isEmpty()) {
                    // An empty or blank name becomes "Template N", where N is one more than the
                    // existing count; with two saved templates the new one is "Template 3".
                    templates_names.add("Template " + (templates_names.size() + 1));
                } else {
                    templates_names.add(template_name.getText().toString().trim());
                }
                templates_positions.add(template_positions);
                templates_visibility.add(template_visibility);
                // Colour is stored as "w" when the white button is checked and "b" in every other
                // case.
                if (((RadioButton) rootView.findViewById(R.id.radio_200_white)).isChecked()) {
                    templates_color.add("w");
                } else {
                    templates_color.add("b");
                }
                // Appends "" when no background was saved during this fragment's lifetime, keeping
                // the lists the same length.
                background_name.add(backgroundName );
                // All five lists are written back in full, each under the same key it was loaded
                // from.
                saveStringList(templates_names, "ar_template_names");
                saveStringList(templates_positions, "ar_templates_positions");
                saveStringList(templates_visibility, "ar_templates_visibility");
                saveStringList(templates_color, "ar_templates_color");
                saveStringList(background_name,"ar_background_name");

                if(getActivity() !=null){
                    Toast.makeText(getActivity(), getString(R.string.template_added), Toast.LENGTH_SHORT).show();
                }
                if (getActivity() != null) {
                    // After saving, the editor is replaced by SystemStateFragment under the
                    // "monitor_system" tag; cancel does the same without storing anything.
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.relative_layout, new SystemStateFragment(), "monitor_system").commit();
                }
            }
        });

        Button btn_200_cancel = rootView.findViewById(R.id.btn_200_cancel);
        btn_200_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.relative_layout, new SystemStateFragment(), "monitor_system").commit();
                }
            }
        });


    }

    /**
     * On ACTION_DOWN it records the finger-to-view offset; on ACTION_MOVE it moves the view to the
     * finger plus that offset, using a zero-duration animation so the move is immediate.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dX = v.getX() - event.getRawX();
                dY = v.getY() - event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                v.animate().x(event.getRawX() + dX).y(event.getRawY() + dY).setDuration(0).start();
                break;
        }
        // Positions are recorded only while the view lies strictly inside x between 0 and 280 and
        // y between -5 and 100. Outside that box the last recorded position, or the 2000 sentinel,
        // is kept. The check runs on every event, including DOWN and UP.
        if (v.getX() < 280 && v.getY() < 100 && v.getX() > 0 && v.getY() > -5) {
            // Each label id maps to its own coordinate pair; a view with any other id changes
            // nothing.
            switch (v.getId()) {
                case R.id.tv_200_username:
                    usernameX = v.getX();
                    usernameY = v.getY();
                    break;
                case R.id.tv_200_password:
                    passwordX = v.getX();
                    passwordY = v.getY();
                    break;
                case R.id.tv_200_serial:
                    serialX = v.getX();
                    serialY = v.getY();
                    break;
                case R.id.tv_200_price:
                    priceX = v.getX();
                    priceY = v.getY();
                    break;
                case R.id.tv_200_exprity:
                    expiryX = v.getX();
                    expiryY = v.getY();
                    break;
            }
        }
        // Returning true consumes every event, so the view keeps receiving the MOVE events for the
        // rest of the gesture.
        return true;
    }

}
