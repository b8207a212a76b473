/*
 * Renders news items into rows, where each item is one position across six parallel lists passed
 * in. Each row has an optional title, body, date, image and action button. getView hides any part
 * whose text is empty, loads the image from the server's uploads path with Glide, and wires the
 * button to start an Intent described by the item's action text. Every position gets its own view
 * type, so a recycled row only ever returns to the same position.
 */
package com.quamerex.mikrotek_manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class NewsAdapter extends BaseAdapter {

    /**
     * Parallel lists: index i in each one belongs to the same news item.
     */
    ArrayList titles, contents, imagePaths, dates, actionNames, actionContents;
    Context context;

    public NewsAdapter(Context c, ArrayList titles, ArrayList contents, ArrayList imagePaths, ArrayList dates, ArrayList actionNames, ArrayList actionContents) {
        context = c;
        this.titles = titles;
        this.contents = contents;
        this.imagePaths = imagePaths;
        this.dates = dates;
        this.actionNames = actionNames;
        this.actionContents = actionContents;
    }

    /**
     * One type per position keeps recycled rows from moving to other positions, so views hidden
     * for one item never show up on another.
     */
    public int getViewTypeCount() {
        return getCount();
    }

    public int getItemViewType(int position) {
        return position;
    }

    /**
     * The count comes from titles alone, so the other five lists must be at least as long.
     */
    public int getCount() {
        return titles.size();
    }

    /**
     * Returns the position itself, not the item.
     */
    public Object getItem(int i) {
        return i;
    }

    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.l_310, null);

        }

        TextView tvTitle = (TextView) convertView
                .findViewById(R.id.tv_310_title);
        TextView tvContent = (TextView) convertView
                .findViewById(R.id.tv_310_content);
        TextView tvDate = (TextView) convertView
                .findViewById(R.id.tv_310_date);
        ImageView newsImg = (ImageView) convertView
                .findViewById(R.id.img_310);
        // زر عمل الخبر
        Button newsBtn = (Button) convertView
                .findViewById(R.id.btn_310_action);

        // Empty text hides the view. No branch shows it again, which relies on a view returning
        // only to its own position.
        if (!titles.get(position).equals("")) {
            tvTitle.setText(titles.get(position).toString());
        } else {
            tvTitle.setVisibility(View.GONE);
        }
        if (!contents.get(position).equals("")) {
            tvContent.setText(contents.get(position).toString());
        } else {
            tvContent.setVisibility(View.GONE);
        }
        if (!dates.get(position).equals("")) {
            tvDate.setText(dates.get(position).toString());
        } else {
            tvDate.setVisibility(View.GONE);
        }

        if (!imagePaths.get(position).equals("")) {
            newsImg.setVisibility(View.VISIBLE);
            //تحميل الصور التي تم تخزينها في السيرفر
            newsImg.setVisibility(View.VISIBLE);
            // The stored path is appended to the server's uploads base, and fitCenter scales the
            // image to fit inside the view.
            Glide.with(context)
                    .load("https://news-server.example/uploads/"
                            + imagePaths.get(position)).apply(new com.bumptech.glide.request.RequestOptions().fitCenter())
                    .into(newsImg);
        } else {
            newsImg.setVisibility(View.GONE);
        }

        // The button appears only when there is action text, and its label comes from actionNames
        // at the same position.
        if (!actionContents.get(position).equals("")) {
            newsBtn.setVisibility(View.VISIBLE);
            newsBtn.setText(actionNames.get(position).toString());


            newsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Action text has the form "action,uri". The part before the first comma is
                    // the Intent action, the second part, if present, becomes the data URI, and
                    // anything after a second comma is ignored.
                    final Intent intent = new Intent(actionContents.get(position).toString().split(",")[0]);
                    if ((actionContents.get(position).toString()).split(",").length > 1)
                        intent.setData(Uri.parse(actionContents.get(position).toString().split(",")[1]));
                    // Only for one fixed action string, an extra "k" is added, with its value
                    // taken from a string resource.
                    if ((actionContents.get(position).toString()).split(",")[0].equals("com.example.cloudmanager.main"))
                        intent.putExtra("k", context.getString(R.string.test_encoding_english));
                    // NEW_TASK together with CLEAR_TASK starts the target in a fresh task and
                    // clears any existing task for it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });
        } else {
            newsBtn.setVisibility(View.GONE);
        }
        return convertView;
    }

}
