/*
 * Shows each saved voucher template as a list row that previews where five text fields (user,
 * password, serial, price, expiry) sit over either a background image from external storage or a
 * default drawable. The constructor loads five JSON-encoded string lists from the
 * "mikrotik_manager" preferences. getView reads each row's entry by index from every list, so they
 * must line up with the names list and be at least as long. Positions, visibility flags and colour
 * codes are parsed per row from comma-separated strings.
 */
package com.quamerex.mikrotek_manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ArTemplateAdapter extends BaseAdapter {

    Context context;
    SharedPreferences preferences;
    /**
     * Sets the row count through getCount; the other four lists are read at the same index as this
     * one.
     */
    private ArrayList<String> templateNames;
    private ArrayList<String> templatePositions;
    private ArrayList<String> templateVisibility ;
    private ArrayList<String> templateColors;
    private ArrayList<String> backgroundNames;

    public ArTemplateAdapter(Context context) {
        this.context = context;

        preferences = this.context.getSharedPreferences("mikrotik_manager", Context.MODE_PRIVATE);
        // Only the names key is checked; if it exists, the other four keys are read as well, and
        // readStringList gives null for any key that is not stored.
        if (preferences.contains("ar_template_names")){
            templateNames = readStringList("ar_template_names");
            templatePositions = readStringList("ar_templates_positions");
            templateVisibility = readStringList("ar_templates_visibility");
            templateColors = readStringList("ar_templates_color");
            backgroundNames = readStringList("ar_background_name");
        }
        else {
            templateNames = new ArrayList<>();
            templatePositions = new ArrayList<>();
            templateVisibility = new ArrayList<>();
            templateColors = new ArrayList<>();
            backgroundNames = new ArrayList<>();
        }


    }

    /**
     * Reads the named file from the "MiCloudTik" folder at the external storage root. On an
     * IOException it logs to Crashlytics, sets _1000.errorOccurred and returns null, and the
     * ImageView is then given a null bitmap.
     */
    private Bitmap loadImage(String name) {
        Bitmap b;
        try {
            File f = new File(Environment.getExternalStorageDirectory(), "MiCloudTik");
            File dest = new File(f,name);

            FileInputStream is = new FileInputStream(dest);
            b = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            Crashlytics.log(Log.ERROR,"195_Load_Image",e.getMessage());
            _1000.errorOccurred = true;
            e.printStackTrace();
            b = null;
        }
        return b;
    }

    /**
     * Returns null when the key is not stored, because Gson maps a null JSON string to null.
     */
    public ArrayList<String> readStringList(String key) {
        // Read a JSON-encoded string list from the preferences

        SharedPreferences mPrefs = context.getSharedPreferences("mikrotik_manager", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String response = mPrefs.getString(key, null);
        return gson.fromJson(response, new TypeToken<ArrayList<String>>() {}.getType());

    }


    @Override
    public int getCount() {
        return templateNames.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself rather than the template data.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // each row has its own view type; list views require at least one
        return Math.max(1, getCount());
    }

    @Override
    public int getItemViewType(int i) {
        // The view type equals the position, so the list only hands back a recycled row that was
        // built for this same index.
        return i;
    }

    @Override
    public View getView(final int index, View view, ViewGroup viewGroup) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView;


        // if there is no view to use reuse then create new one
        if (view == null) {
            // attachToRoot is false because the list view adds the row to its parent itself.
            rowView = inflater.inflate(R.layout.l_195, viewGroup, false);
                }
        else {

            rowView = view;
            }

        TextView userText = (TextView) rowView.findViewById(R.id.tv_195_username);


        TextView passText = (TextView) rowView.findViewById(R.id.tv_195_password);


        TextView serialText = (TextView) rowView.findViewById(R.id.tv_195_serial);


        TextView priceText = (TextView) rowView.findViewById(R.id.tv_195_price);


        TextView expText = (TextView) rowView.findViewById(R.id.tv_195_exprity);


        TextView templateText = (TextView) rowView.findViewById(R.id.tv_195_template_name);
        templateText.setText(templateNames.get(index));



        // An empty background name means the template has no image, so the fields layout gets the
        // default drawable instead.
        if(!backgroundNames.get(index).equals("")) {
            ImageView mImageView = (ImageView) rowView.findViewById(R.id.img_195_background);
            mImageView.setImageBitmap(loadImage(backgroundNames.get(index)));
        }
        else {
            RelativeLayout layout = (RelativeLayout)rowView.findViewById(R.id.layout_195_fields);
            layout.setBackground(context.getResources().getDrawable(R.drawable.layout_background));
        }

        // Five "x y" pairs separated by commas, in the order user, password, serial, price,
        // expiry. For example "120 40,..." puts the user field at x = 120 / 1.2 = 100 and y = 40.
        // Fewer than five pairs, or a pair without a space, throws.
        String positions = templatePositions.get(index);
        //stored location of each field, x scaled down by 1.2
        float user_x = Float.valueOf(positions.split(",")[0].split(" ")[0])/(float) 1.2;
        float user_y = Float.valueOf(positions.split(",")[0].split(" ")[1]);
        float pass_x = Float.valueOf(positions.split(",")[1].split(" ")[0])/(float) 1.2;
        float pass_y = Float.valueOf(positions.split(",")[1].split(" ")[1]);
        float serial_x = Float.valueOf(positions.split(",")[2].split(" ")[0])/(float) 1.2;
        float serial_y = Float.valueOf(positions.split(",")[2].split(" ")[1]);
        float price_x = Float.valueOf(positions.split(",")[3].split(" ")[0])/(float) 1.2;
        float price_y = Float.valueOf(positions.split(",")[3].split(" ")[1]);
        float exp_x = Float.valueOf(positions.split(",")[4].split(" ")[0])/(float) 1.2;
        float exp_y = Float.valueOf(positions.split(",")[4].split(" ")[1]);


        //set text vew position
        userText.setX(user_x);
        userText.setY(user_y);
        passText.setX(pass_x);
        passText.setY(pass_y);
        serialText.setX(serial_x);
        serialText.setY(serial_y);
        priceText.setX(price_x);
        priceText.setY(price_y);
        expText.setX(exp_x);
        expText.setY(exp_y);


        //visable and gone
        String visibility = templateVisibility.get(index);
        if(visibility.split(",")[0].equals("f")){
            userText.setVisibility(View.GONE);
        }
        if(visibility.split(",")[1].equals("f")){
            passText.setVisibility(View.GONE);
        }
        if(visibility.split(",")[2].equals("f")){
            serialText.setVisibility(View.GONE);
        }
        if(visibility.split(",")[3].equals("f")){
            priceText.setVisibility(View.GONE);
        }
        if(visibility.split(",")[4].equals("f")){
            expText.setVisibility(View.GONE);
        }


        // "w" makes all five fields white; any other code keeps the text colours set in the
        // layout.
        if(templateColors.get(index).equals("w")){
            userText.setTextColor(context.getResources().getColor(R.color.white_));
            passText.setTextColor(context.getResources().getColor(R.color.white_));
            serialText.setTextColor(context.getResources().getColor(R.color.white_));
            priceText.setTextColor(context.getResources().getColor(R.color.white_));
            expText.setTextColor(context.getResources().getColor(R.color.white_));
        }

        return rowView;
    }
}
