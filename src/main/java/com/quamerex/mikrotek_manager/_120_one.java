/*
 * Form with the same layout and logic as _120. It gathers hours, days and a download amount and
 * forwards them to _130_one. On creation it reads login flag "a" from the "mikrotik_manager"
 * preferences and opens _1010 when the flag is "f". The starting intent must supply a "user_extra"
 * bundle with "user_bundle", and also "title", "password_length", "card_type" and "max_serial".
 * The next button validates the fields, converts hours to seconds and megabytes to bytes, and
 * passes everything on as extras.
 */
package com.quamerex.mikrotek_manager;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;

public class _120_one extends AppCompatActivity {
    EditText hoursInput;
    EditText daysInput;
    EditText amountInput;

    boolean isActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.l_120);
        // Show up navigation on action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Check if login
        SharedPreferences pref = getSharedPreferences("mikrotik_manager", MODE_PRIVATE);
        String id = pref.getString("a", "f");
        // Starting _1010 does not stop this activity, which goes on to read its intent extras and
        // build the form.
        if (id.equals("f")) {
            Intent loginIntent = new Intent(this, _1010.class);
            startActivity(loginIntent);
        }

        String title = getIntent().getStringExtra("title");
        setTitle(title);
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("user_extra");
        final ArrayList userList = (ArrayList) bundle.getSerializable("user_bundle");
        final String passwordLength = getIntent().getStringExtra("password_length");

        hoursInput = (EditText) findViewById(R.id.et_120_hours_no);
        daysInput = (EditText) findViewById(R.id.et_120_days_no);
        amountInput = (EditText) findViewById(R.id.et_120_amount_size);

        Button btnBack = (Button) findViewById(R.id.btn_120_back);
        Button btnNext = (Button) findViewById(R.id.btn_120_next);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation stops at the first empty field, in the order hours, days, amount, so
                // parsing only sees non-empty text.
                if (hoursInput.getText().toString().length() < 1) {
                    hoursInput.setError(getString(R.string.field_cant_be_empty));
                } else if (daysInput.getText().toString().length() < 1) {
                    daysInput.setError(getString(R.string.field_cant_be_empty));
                } else if (amountInput.getText().toString().length() < 1) {
                    amountInput.setError(getString(R.string.field_cant_be_empty));
                } else {

                    Intent i;
                    // Whatever the title, the target is _130_one; FLAG_ACTIVITY_CLEAR_TOP is set
                    // only when the title equals one_card_add_hotspot.
                    if (getTitle().equals(getString(R.string.one_card_add_hotspot))) {
                        i = new Intent(_120_one.this, _130_one.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    } else {
                        i = new Intent(_120_one.this, _130_one.class);
                    }

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("user_bundle", userList);
                    i.putExtra("user_extra", bundle);
                    i.putExtra("password_length", passwordLength);
                    // The hours count times 3600 gives the "uptime" extra in seconds, for example
                    // 3 becomes "10800".
                    i.putExtra("uptime", String.valueOf(Integer.valueOf(hoursInput.getText().toString().trim()) * 60 * 60));
                    i.putExtra("days_no", daysInput.getText().toString().trim());
                    // The amount times 1024*1024 as a long gives bytes, for example 10 becomes
                    // "10485760".
                    i.putExtra("download_amount", String.valueOf(Long.valueOf(amountInput.getText().toString().trim()) * 1024 * 1024));

                    i.putExtra("card_type", getIntent().getStringExtra("card_type"));
                    // The incoming "max_serial" is forwarded unchanged, or 0 when missing.
                    i.putExtra("max_serial", getIntent().getLongExtra("max_serial", 0));
                    i.putExtra("title", getTitle());
                    startActivity(i);
                }
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Only the up button has an action, but true is returned for every menu item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        isActive = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isActive = false;
    }
}
