/*
 * Lays out printable cards, three per list row, over a saved template. The constructor stores the
 * usernames, passwords, price, expiry, template index and starting serial, and sets the row count
 * to the number of usernames divided by three, rounded up. For each row, getView reads the
 * template's positions, visibility flags, text colour and background name from shared preferences.
 * Each of these is a JSON list with one entry per template, and getView uses entry templateIndex
 * of each. It fills the row's first card and, when enough usernames remain, the second and third,
 * and hides the empty slots. Serials are worked out from the row position, so binding a row again
 * gives it the same numbers.
 */
package com.quamerex.mikrotek_manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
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
import java.lang.reflect.Type;
import java.util.ArrayList;

public class TemplateAdapter extends BaseAdapter {

    private Context context;
    /**
     * Card i of the whole sheet shows usernames.get(i); row r holds cards 3r, 3r+1 and 3r+2.
     */
    private ArrayList<String> usernames;
    /**
     * Read at the same index as usernames, and only when matchMode is "different".
     */
    private ArrayList<String> passwords;
    private Uri backgroundUri;
    /**
     * Number of rows. For example, 7 usernames give 7/3 = 2 plus 1 for the remainder, so 3 rows; 6
     * give exactly 2.
     */
    private int groupCount;
    private String price;
    private String expiry;
    /**
     * "different" prints passwords, "match" prints the username again in the password field; any
     * other value sets no password text.
     */
    private String matchMode;
    /**
     * Running counter within one getView call, moved on once for each card whose serial is shown.
     */
    long nextSerial = 0;
    /**
     * Fixed after construction; getView resets nextSerial from it. For example, serialNumber 100
     * makes this 101, so row 2 starts at 101 + 6 = 107.
     */
    private long firstSerial;
    private SharedPreferences prefs;
    /**
     * Index into each of the five parallel template lists. It is parsed from the index string, so
     * a non-numeric string throws NumberFormatException in the constructor.
     */
    int templateIndex;

    public TemplateAdapter(Context context, ArrayList<String> usernames,
                           ArrayList<String> passwords,
                           Uri backgroundUri, String price,
                           String expiry, String index, long serialNumber, String cardType) {
        this.context = context;
        this.usernames = usernames;
        this.passwords = passwords;
        this.backgroundUri = backgroundUri;
        this.price = price;
        this.expiry = expiry;
        templateIndex = Integer.valueOf(index);
        matchMode = cardType;
        // The first card's serial is one past serialNumber, and card i of the list gets
        // firstSerial + i, however often and in whatever order the rows are bound.
        nextSerial = serialNumber + 1;
        firstSerial = nextSerial;

        // each row holds up to three cards
        groupCount = (usernames.size() / 3) + (usernames.size() % 3 == 0 ? 0 : 1);

        double densityDpi = Double.valueOf(String.valueOf(this.context.getResources()
                .getDisplayMetrics().densityDpi));

        prefs = this.context.getSharedPreferences("mikrotik_manager", Context.MODE_PRIVATE);
    }

    /**
     * Decodes the named file from a folder under external storage. It returns null if the file is
     * missing or unreadable, and setImageBitmap(null) then shows no image.
     */
    private Bitmap loadImage(String imageName) {
        File directory;
        File mypath;
        Bitmap b = null;
        FileInputStream fis;
        try {
            directory = new File(Environment.getExternalStorageDirectory() + "/MiCloudTik");
            mypath = new File(directory, imageName);
            fis = new FileInputStream(mypath);
            b = BitmapFactory.decodeStream(fis);
            fis.close();
        } catch (IOException e) {
            Crashlytics.log(Log.ERROR, "155_Load_Image", e.getMessage());
            _1000.errorOccurred = true;
            e.printStackTrace();
        }

        return b;
    }

    /**
     * Turns the JSON array stored under key back into a list of strings; Gson returns null when
     * the key is absent.
     */
    public ArrayList<String> loadStringList(String key) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences("mikrotik_manager", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = sharedPreferences.getString(key, null);
        Type type = new TypeToken<ArrayList<String>>() {}.getType();
        return gson.fromJson(json, type);
    }

    @Override
    public int getCount() {
        return groupCount;
    }

    @Override
    public Object getItem(int position) {
        // Returns the row index itself; the card data is read in getView.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // one view type per row, so a row's view is only reused for the same row; a list view
    // takes no fewer than one type
    @Override
    public int getViewTypeCount() {
        return Math.max(1, getCount());
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;

        // A recycled view only comes back for the same view type, which here means the same row.
        if(rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.l_155, parent, false);
        }

        TextView tvLea = (TextView) rowView.findViewById(R.id.tv_155_username1);
        TextView tvLeb = (TextView) rowView.findViewById(R.id.tv_155_password1);
        TextView tvLec = (TextView) rowView.findViewById(R.id.tv_155_serial1);
        TextView tvLed = (TextView) rowView.findViewById(R.id.tv_155_price1);
        TextView tvLee = (TextView) rowView.findViewById(R.id.tv_155_expirity1);
        TextView tvLeaA = (TextView) rowView.findViewById(R.id.tv_155_username2);
        TextView tvLebA = (TextView) rowView.findViewById(R.id.tv_155_password2);
        TextView tvLecA = (TextView) rowView.findViewById(R.id.tv_155_serial2);
        TextView tvLedA = (TextView) rowView.findViewById(R.id.tv_155_price2);
        TextView tvLeeA = (TextView) rowView.findViewById(R.id.tv_155_expirity2);
        TextView tvLeaB = (TextView) rowView.findViewById(R.id.tv_155_username3);
        TextView tvLebB = (TextView) rowView.findViewById(R.id.tv_155_password3);
        TextView tvLecB = (TextView) rowView.findViewById(R.id.tv_155_serial3);
        TextView tvLedB = (TextView) rowView.findViewById(R.id.tv_155_price3);
        TextView tvLeeB = (TextView) rowView.findViewById(R.id.tv_155_expirity3);
        ImageView background1 = (ImageView) rowView.findViewById(R.id.img_155_background);
        ImageView background2 = (ImageView) rowView.findViewById(R.id.img_155_b_background);
        ImageView background3 = (ImageView) rowView.findViewById(R.id.img_155_c_background);

        // For example, with scaledDensity 2 this gives 10 / 2 = 5.
        float fontSize = 10 / context.getResources().getDisplayMetrics().scaledDensity;

        // The cuts add up: a first username of 14 characters takes off 0.221, 0.4, 0.44 and 0.44,
        // so 5 becomes 3.499. Only the first username counts, so every row gets the same size.
        if (usernames.get(0).length() > 13) {
            fontSize -= 0.221;
        }

        if (usernames.get(0).length() > 11) {
            fontSize -= 0.4;
        }

        if (usernames.get(0).length() > 9) {
            fontSize -= 0.44;
        }

        if (usernames.get(0).length() > 7) {
            fontSize -= 0.44;

            // Sizes are set only in this last branch, so usernames of 7 characters or fewer keep
            // the layout's size; setTextSize(float) takes scaled-pixel units.
            tvLea.setTextSize(fontSize);
            tvLeaA.setTextSize(fontSize);
            tvLeaB.setTextSize(fontSize);
            tvLeb.setTextSize(fontSize);
            tvLebA.setTextSize(fontSize);
            tvLebB.setTextSize(fontSize);
            tvLec.setTextSize(fontSize);
            tvLecA.setTextSize(fontSize);
            tvLecB.setTextSize(fontSize);
            tvLed.setTextSize(fontSize);
            tvLedA.setTextSize(fontSize);
            tvLedB.setTextSize(fontSize);
            tvLee.setTextSize(fontSize);
            tvLeeA.setTextSize(fontSize);
            tvLeeB.setTextSize(fontSize);
        }

        ArrayList<String> positions;
        ArrayList<String> visibilty;
        ArrayList<String> color;
        ArrayList<String> backgrounds;

        // The five lists hold one entry per template. TemplateListFragment removes the same index
        // from all five when a template is deleted, which keeps templateIndex pointing at matching
        // entries.
        if (prefs.contains("ar_templates_positions")) {
             positions = loadStringList("ar_templates_positions");
             visibilty = loadStringList("ar_templates_visibility");
             color = loadStringList("ar_templates_color");
             backgrounds = loadStringList("ar_background_name");
        } else {
             positions = new ArrayList<>();
             visibilty = new ArrayList<>();
             color = new ArrayList<>();
             backgrounds = new ArrayList<>();
        }

        // comma-separated "x y" pairs for username, password, serial, price and expiry
        String thisPosition = positions.get(templateIndex);
        // Each coordinate is halved: a username pair of "40 60" gives uX 20 and uY 30, used as the
        // view's x and y inside the card.
        float uX = Float.valueOf(thisPosition.split(",")[0].split(" ")[0]) / 2;
        float uY = Float.valueOf(thisPosition.split(",")[0].split(" ")[1]) / 2;
        float pX = Float.valueOf(thisPosition.split(",")[1].split(" ")[0]) / 2;
        float pY = Float.valueOf(thisPosition.split(",")[1].split(" ")[1]) / 2;
        float sX = Float.valueOf(thisPosition.split(",")[2].split(" ")[0]) / 2;
        float sY = Float.valueOf(thisPosition.split(",")[2].split(" ")[1]) / 2;
        float prX = Float.valueOf(thisPosition.split(",")[3].split(" ")[0]) / 2;
        float prY = Float.valueOf(thisPosition.split(",")[3].split(" ")[1]) / 2;
        float eX = Float.valueOf(thisPosition.split(",")[4].split(" ")[0]) / 2;
        float eY = Float.valueOf(thisPosition.split(",")[4].split(" ")[1]) / 2;
        // Comma-separated flags in the same field order as the positions. Only "t" fills and
        // places a field; otherwise the field keeps the layout's text and position.
        String thisVisibility = visibilty.get(templateIndex);

        if(thisVisibility.split(",")[0].equals("t")) {
            // The first card of a row is username index position*3, so row 1 starts at index 3.
            tvLea.setText(usernames.get(position * 3));
            tvLea.setX(uX);
            tvLea.setY(uY);
        }

        if(thisVisibility.split(",")[1].equals("t")) {
            if (matchMode.equals("different")) {
                tvLeb.setText(passwords.get(position * 3));
            }

            if (matchMode.equals("match")) {
                tvLeb.setText(usernames.get(position * 3));
            }

            tvLeb.setX(pX);
            tvLeb.setY(pY);
        }

        // the row's first card; the counter moves on to its second and third
        nextSerial = firstSerial + position * 3;
        // When the serial is hidden the counter does not move; the reset above still gives later
        // rows the right start.
        if(thisVisibility.split(",")[2].equals("t")) {
            tvLec.setX(sX);
            tvLec.setY(sY);
            tvLec.setText(String.valueOf(nextSerial));
            nextSerial++;
        }

        if(thisVisibility.split(",")[3].equals("t")) {
            tvLed.setX(prX);
            tvLed.setY(prY);
            tvLed.setText(price);
        }

        if(thisVisibility.split(",")[4].equals("t")) {
            tvLee.setX(eX);
            tvLee.setY(eY);
            tvLee.setText(expiry);
        }

        // Only "w" changes the colour, and only for this card's five text fields; any other value
        // keeps the layout's colour.
        String thisColor = color.get(templateIndex);
        if (thisColor.equals("w")) {
            tvLea.setTextColor(context.getResources().getColor(R.color.white_));
            tvLeb.setTextColor(context.getResources().getColor(R.color.white_));
            tvLec.setTextColor(context.getResources().getColor(R.color.white_));
            tvLed.setTextColor(context.getResources().getColor(R.color.white_));
            tvLee.setTextColor(context.getResources().getColor(R.color.white_));
        }

        String thisBackground = backgrounds.get(templateIndex);
        // An empty name skips loading; otherwise the same file is decoded again for each card in
        // the row.
        if (!thisBackground.equals("")) {
            Bitmap bmp = loadImage(backgrounds.get(templateIndex));

            background1.setImageBitmap(bmp);
        }

        // Example: with 7 usernames, row 2 holds only index 6, so 7 > 7 fails and the second card
        // is hidden; the next check hides the third.
        if (usernames.size() > (position * 3) + 1) {

            if (thisVisibility.split(",")[0].equals("t")) {
                tvLeaA.setX(uX);
                tvLeaA.setY(uY);
                tvLeaA.setText(usernames.get((position * 3) + 1));
            }

            if (thisVisibility.split(",")[1].equals("t")) {
                tvLebA.setX(pX);
                tvLebA.setY(pY);

                if (matchMode.equals("different")) {
                    tvLebA.setText(passwords.get((position * 3) + 1));
                }

                if (matchMode.equals("match")) {
                    tvLebA.setText(usernames.get((position * 3) + 1));
                }
            }

            if(thisVisibility.split(",")[2].equals("t")) {
                tvLecA.setX(sX);
                tvLecA.setY(sY);
                // Continues from the first card, giving firstSerial + position*3 + 1 when both
                // serials are shown.
                tvLecA.setText(String.valueOf(nextSerial));
                nextSerial++;
            }

            if(thisVisibility.split(",")[3].equals("t")) {
                tvLedA.setX(prX);
                tvLedA.setY(prY);
                tvLedA.setText(price);
            }

            if(thisVisibility.split(",")[4].equals("t")) {
                tvLeeA.setX(eX);
                tvLeeA.setY(eY);
                tvLeeA.setText(expiry);
            }

            if (thisColor.equals("w")) {
                tvLeaA.setTextColor(context.getResources().getColor(R.color.white_));
                tvLebA.setTextColor(context.getResources().getColor(R.color.white_));
                tvLecA.setTextColor(context.getResources().getColor(R.color.white_));
                tvLedA.setTextColor(context.getResources().getColor(R.color.white_));
                tvLeeA.setTextColor(context.getResources().getColor(R.color.white_));
            }

            if (!thisBackground.equals("")) {

                Bitmap bmp = loadImage(backgrounds.get(templateIndex));

                background2.setImageBitmap(bmp);
            }

        } else {
            RelativeLayout layout_155_b = (RelativeLayout) rowView.findViewById(R.id.layout_155_b);
            // GONE, so the hidden card takes no space in the row.
            layout_155_b.setVisibility(View.GONE);
        }

        if (usernames.size() > (position * 3) + 2) {

            if (thisVisibility.split(",")[0].equals("t")) {
                tvLeaB.setX(uX);
                tvLeaB.setY(uY);
                tvLeaB.setText(usernames.get((position * 3) + 2));
            }

            if (thisVisibility.split(",")[1].equals("t")) {
                tvLebB.setX(pX);
                tvLebB.setY(pY);

                if (matchMode.equals("different")) {
                    tvLebB.setText(passwords.get((position * 3) + 2));
                }

                if (matchMode.equals("match")) {
                    tvLebB.setText(usernames.get((position * 3) + 2));
                }
            }

            if(thisVisibility.split(",")[2].equals("t")) {
                tvLecB.setX(sX);
                tvLecB.setY(sY);
                tvLecB.setText(String.valueOf(nextSerial));
                nextSerial++;
            }

            if(thisVisibility.split(",")[3].equals("t")) {
                tvLedB.setX(prX);
                tvLedB.setY(prY);
                tvLedB.setText(price);
            }

            if(thisVisibility.split(",")[4].equals("t")) {
                tvLeeB.setX(eX);
                tvLeeB.setY(eY);
                tvLeeB.setText(expiry);
            }

            if (thisColor.equals("w")) {
                tvLeaB.setTextColor(context.getResources().getColor(R.color.white_));
                tvLebB.setTextColor(context.getResources().getColor(R.color.white_));
                tvLecB.setTextColor(context.getResources().getColor(R.color.white_));
                tvLedB.setTextColor(context.getResources().getColor(R.color.white_));
                tvLeeB.setTextColor(context.getResources().getColor(R.color.white_));
            }

            if (!backgrounds.get(templateIndex).equals("")) {
                Bitmap bmp = loadImage(backgrounds.get(templateIndex));

                background3.setImageBitmap(bmp);
            }

        } else {
            RelativeLayout layout_155_c = (RelativeLayout) rowView.findViewById(R.id.layout_155_c);
            layout_155_c.setVisibility(View.GONE);
        }

        return rowView;
    }

}
