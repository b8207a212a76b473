/*
 * Shows one message with a title, body, date, an optional image and an optional action button. The
 * extras read in onCreate decide what is visible: a non-empty imagePath loads the image with Glide
 * from a fixed base address, and a non-empty action_content shows a button that fires an intent
 * built from that string. Home in the action bar goes to _1010.
 */
package com.quamerex.mikrotek_manager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

public class _320 extends android.support.v7.app.AppCompatActivity {
    String topic, body, createdAt,imagePath, actionName, actionContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_320);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        topic = getIntent().getStringExtra("topic");
        body = getIntent().getStringExtra("body");
        createdAt = getIntent().getStringExtra("created_at");
        imagePath = getIntent().getStringExtra("imagePath");
        actionName = getIntent().getStringExtra("action_name");
        actionContent = getIntent().getStringExtra("action_content");
        TextView titleText = (TextView) findViewById(R.id.tv_310_title);
        TextView contentText = (TextView) findViewById(R.id.tv_310_content);
        TextView dateText = (TextView) findViewById(R.id.tv_310_date);
        ImageView imageView = (ImageView) findViewById(R.id.img_310);
        Button button = (Button) findViewById(R.id.btn_310_action);
        // isEmpty is called on each of these extras, so each must be present. action_name only
        // relabels the button, while its visibility follows action_content.
        if (!actionName.isEmpty())
            button.setText(actionName);
        if (!actionContent.isEmpty()) {
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Action content is "<intent action>[,<data uri>]"
                    Intent intent = new Intent(actionContent.split(",")[0]);
                    if (actionContent.split(",").length > 1){
                        intent.setData(Uri.parse(actionContent.split(",")[1]));
                    }
                    // Only for this one action string is the k extra filled, from a string
                    // resource.
                    if (actionContent.split(",")[0].equals("com.example.micloudtik.main")){
                        intent.putExtra("k", getString(R.string.test_encoding_english));
                    }
                    // Starts the target in a new task, clearing that task first.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            });
        } else
            button.setVisibility(View.GONE);

        titleText.setText(topic);
        contentText.setText(body);
        dateText.setText(createdAt);
        if (!imagePath.isEmpty()){
            imageView.setVisibility(View.VISIBLE);
            // imagePath is appended to a fixed base address; fitCenter scales the image to fit
            // inside the view.
            Glide.with(this).load("https://media.example/uploads/"+imagePath)
                    .apply(new com.bumptech.glide.request.RequestOptions().fitCenter()).into(imageView);
        }else {
            imageView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent appIntent = new Intent(_320.this, _1010.class);
            // CLEAR_TOP reuses an existing _1010 in the task and closes the activities above it.
            appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(appIntent);
        }
        // Returns true for every item, home or not.
        return true;
    }
}
