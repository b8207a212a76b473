/*
 * Builds a PDF of cards from user names and passwords passed in the intent, saves it in the public
 * Downloads folder and lets the user open or share it. onCreate reads the extras, fixes a
 * timestamp for the file name and, once storage permission is held, starts PrintPdfTask. That task
 * splits the users into pages of 36, shows each page through TemplateAdapter, draws the on-screen
 * layout onto a PDF page and finally writes the file. OpenPdfTask then re-enables the controls and
 * opens the file. Both tasks check the started flag and, while the activity is stopped, park their
 * UI result in onNextStart until onStart runs it.
 */
package com.quamerex.mikrotek_manager;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/* Creates template pdf cards and save and display them */

public class _150 extends android.support.v7.app.AppCompatActivity {
    /**
     * These intent extras are read in onCreate and passed unchanged to every TemplateAdapter;
     * timestamp also names the output file.
     */
    String price, timestamp, expiryDate, templateNo, cardType;
    RelativeLayout cardLayout;
    View pageView;
    PdfDocument pdfDocument;
    /**
     * pageNumber starts at 1 and grows by one for each captured page; passwordCount holds the
     * password_size extra.
     */
    int pageNumber = 1, passwordCount;
    Uri dataUri = null;
    boolean started = false;
    /**
     * What a task's result would have shown while the activity was stopped. onStart runs it.
     */
    Runnable onNextStart;
    /**
     * Serial base handed to each page's adapter; it defaults to 0 when the max_serial extra is
     * absent.
     */
    long maxSerial = 0;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back returns to _050 in a fresh task, with CLEAR_TASK dropping this activity, and passes
        // k=OK.
        Intent mainIntent = new Intent(_150.this, _050.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mainIntent.putExtra("k", "OK");
        startActivity(mainIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_150);
        cardLayout = (RelativeLayout) findViewById(R.id.relative_150);

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        maxSerial = getIntent().getLongExtra("max_serial", 0);
        price = getIntent().getStringExtra("price");
        pageView = findViewById(R.id.relative_150);

        Button readButton = (Button) findViewById(R.id.btn_150_read);
        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPdf();
            }
        });
        Button shareButton = (Button) findViewById(R.id.btn_150_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharePdf();
            }
        });

        // Second-level timestamp fixed once here, so savePdf, openPdf and sharePdf all build the
        // same file name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        timestamp = sdf.format(new Date());
        dataUri = getIntent().getData();
        expiryDate = getIntent().getStringExtra("expiry_date");
        templateNo = getIntent().getStringExtra("template_no");
        cardType = getIntent().getStringExtra("card_type");

        // checkStoragePermission asks only when no rationale is due; otherwise nothing starts here
        // until the permission is granted.
        if (checkStoragePermission())
            new PrintPdfTask().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, whether it was handled or not.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent mainIntent = new Intent(_150.this, _050.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                mainIntent.putExtra("k", "OK");
                startActivity(mainIntent);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks only the first result and ignores requestCode, so a grant for either request code
        // starts a new PrintPdfTask.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            new PrintPdfTask().execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // started gates the UI work in both tasks' onPostExecute, so toasts and opening the file
        // happen only while the activity is visible; what they could not do then is done now.
        started = true;
        // Cleared before it runs so it fires once; since each deferral overwrites the field, only
        // the latest deferred result is kept.
        if (onNextStart != null) {
            Runnable next = onNextStart;
            onNextStart = null;
            next.run();
        }
        // Every onStart sends the log, so coming back from the PDF viewer sends it again.
        sendUsageLog("Cards Created");
    }

    @Override
    protected void onStop() {
        super.onStop();
        started = false;
    }

    private void sendUsageLog(final String usageStats) {
        // The serial falls back to "00" when none has been saved.
        String serial = getSharedPreferences("mikrotik_manager", MODE_PRIVATE).getString("serial", "00");
        final String data = "s=" + serial + "&pn=" + usageStats;
        // The request runs on a plain thread; any exception is printed and dropped, and nothing
        // reports back to the UI.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    new ApiClient().request(data, "Userlog", 2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void sharePdf() {
        // Rebuilds the same path that savePdf wrote, using the timestamp fixed in onCreate.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MiCloudTik_" + timestamp + ".pdf");
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("application/pdf");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        try {
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException anfe) {
            Crashlytics.log(Log.ERROR,"150_Share_PDF",anfe.getMessage());
            _1000.errorOccurred = true;
            Toast.makeText(_150.this, R.string.no_whatsapp, Toast.LENGTH_SHORT).show();
        } catch (Exception e){
            Crashlytics.log(Log.ERROR,"150_Share_PDF2",e.getMessage());
            _1000.errorOccurred = true;
            Toast.makeText(_150.this, R.string.no_whatsapp, Toast.LENGTH_SHORT).show();
        }
    }

    private boolean checkStoragePermission() {
        boolean hasPermission = true;
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, no request is made and false is still returned.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(_150.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                ActivityCompat.requestPermissions(_150.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            hasPermission = false;
        }
        return hasPermission;
    }

    /**
     * Runs on PrintPdfTask's background thread after that page's adapter has been posted; it adds
     * one 595×842-point page, the A4 size.
     */
    private void capturePage() throws IOException {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Without the permission, it requests it with code 3 and returns without adding a
            // page, so pageNumber stays unchanged.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
            return;
        }

        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(595, 842, pageNumber).create();
        PdfDocument.Page page = pdfDocument.startPage(pageInfo);
        // Draws the view as it currently stands, so the page shows whatever the list displays at
        // this moment.
        pageView.draw(page.getCanvas());

        // A started page must be finished before the next one starts or the document is written.
        pdfDocument.finishPage(page);

        pageNumber++;
    }

    private void openPdf() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MiCloudTik_" + timestamp + ".pdf");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // resolveActivity is checked before the data and type are set, so it only tests for any
        // ACTION_VIEW handler.
        if (intent.resolveActivity(getPackageManager()) != null) {
            intent.setDataAndType(Uri.fromFile(file), "application/pdf");
            startActivity(Intent.createChooser(intent, getString(R.string.open_file_by)));
        } else
            try {
                Intent intentShare = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
                startActivity(Intent.createChooser(intentShare, getString(R.string.open_file_by)));
            } catch (ActivityNotFoundException error) {
                Crashlytics.log(Log.ERROR,"150_Open_PDF_File",error.getMessage());
                _1000.errorOccurred = true;
                Toast.makeText(_150.this, getText(R.string.no_suitable_app), Toast.LENGTH_SHORT).show();
            }
        TextView pathText = (TextView) findViewById(R.id.tv_150_file_path);
        // The saved path is shown after either branch, even when no app could open the file.
        pathText.setText(getString(R.string.file_saved_in) + " \n " + file.getPath());
    }

    /**
     * Called once, after every page has been captured. A failed write is logged and thrown on. The
     * document is closed in finally even when the write fails, so no pages can be added afterwards.
     * If the stream never opened, fos is null and the close failure is logged by the inner catch.
     */
    private void savePdf() throws IOException {
        // Overwrites any file with the same name; because of the timestamp, names differ from one
        // second to the next.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MiCloudTik_" + timestamp + ".pdf");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            pdfDocument.writeTo(fos);
        } catch (IOException e) {
            Crashlytics.log(Log.ERROR,"150_Save_PDF_Doc",e.getMessage());
            _1000.errorOccurred = true;
            e.printStackTrace();
            // Rethrown so that PrintPdfTask returns "error".
            throw e;
        } finally {
            pdfDocument.close();
            try {
                fos.close();
            } catch (Exception error) {
                Crashlytics.log(Log.ERROR,"150_Save_PDF_Doc2",error.getMessage());
                _1000.errorOccurred = true;
            }
        }
    }

    /**
     * Waits 2 s, then re-enables the controls and opens the file once the activity is started.
     */
    private class OpenPdfTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Fixed delay; an interrupt is only logged, and the result is still shown
                // afterwards.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                Crashlytics.log(Log.ERROR,"150_Open_PDF",e.getMessage());
                _1000.errorOccurred = true;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void aVoid) {
            super.onPostExecute(aVoid);
            if (started) {
                ProgressBar progressBar = (ProgressBar) findViewById(R.id.prog_150);
                progressBar.setVisibility(View.GONE);

                Button readButton = (Button) findViewById(R.id.btn_150_read);
                Button shareButton = (Button) findViewById(R.id.btn_150_share);
                readButton.setEnabled(true);
                shareButton.setEnabled(true);

                ListView listView = (ListView) findViewById(R.id.list_150);
                listView.setEnabled(true);
                openPdf();
            } else {
                // Re-runs this same onPostExecute from onStart, when the started check passes.
                onNextStart = new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(aVoid);
                    }
                };
            }
        }
    }

    /**
     * Each page gets new cardList and passwordList objects, filled in the background before its
     * publishProgress, so the adapter already shown keeps its own lists.
     */
    private class PrintPdfTask extends AsyncTask<Void, String, String> {
        ListView listView;
        ArrayList<String> cardList, passwordList;

        @Override
        protected String doInBackground(Void... voids) {
            // user_extra is required; its bundle holds the user list under user_bundle.
            Bundle userBundle = getIntent().getBundleExtra("user_extra");
            @SuppressWarnings("unchecked")
            ArrayList<String> userList = (ArrayList<String>) userBundle.getSerializable("user_bundle");
            passwordCount = getIntent().getIntExtra("password_size", 0);
            ArrayList<String> passwords = new ArrayList<>();
            // Passwords are read only when password_size is positive; otherwise the list stays
            // empty and no page gets passwords.
            if (passwordCount > 0) {
                Bundle passwordBundle = getIntent().getBundleExtra("password_extra");
                //noinspection unchecked
                passwords = (ArrayList<String>) passwordBundle.getSerializable("password_bundle");
            }

            pdfDocument = new PdfDocument();

            // Each page holds up to 36 cards
            for (int i = 0; i < userList.size(); i += 36) {
                cardList = new ArrayList<>();
                passwordList = new ArrayList<>();
                for (int j = 0; i + j < userList.size() && j < 36; j++) {
                    cardList.add(userList.get(i + j));
                    // When passwords exist, the user at index i+j takes the password at the same
                    // index, so the password list must be at least as long as the user list.
                    if (passwords.size() > 0)
                        passwordList.add(passwords.get(i + j));
                }
                // Posts to the UI thread to set the adapter with this page's lists; capturePage
                // below runs only after a 2 s sleep.
                publishProgress("1");
                try {
                    Thread.sleep(2000);
                    // If the sleep is interrupted, capturePage is skipped and that page is left
                    // out of the document.
                    capturePage();
                } catch (InterruptedException e) {
                    Crashlytics.log(Log.ERROR,"150_Print_Pages",e.getMessage());
                    _1000.errorOccurred = true;
                    e.printStackTrace();
                }catch (IOException e){
                    Crashlytics.log(Log.ERROR,"150_Print_Pages2",e.getMessage());
                    _1000.errorOccurred = true;
                }
                // Raised after the page is drawn, so each page's cards carry the serials the
                // router gave them. Example: max_serial 100 gives 101 on page one and 137 on
                // page two.
                maxSerial += 36;
            }
            try {
                // Written once after all pages are done; a failure turns into the "error" result.
                savePdf();
            } catch (IOException e) {
                Crashlytics.log(Log.ERROR,"150_Print_Pages3",e.getMessage());
                _1000.errorOccurred = true;
                e.printStackTrace();
                return "error";
            }
            // Any result other than "error" counts as success in onPostExecute.
            return " ";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created on the UI thread before doInBackground starts; each page replaces them.
            cardList = new ArrayList<>();
            passwordList = new ArrayList<>();
            listView = (ListView) findViewById(R.id.list_150);
            // The list stays disabled through every page until OpenPdfTask enables it again.
            listView.setEnabled(false);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // "1" is the only value ever published.
            if (values[0].equals("1")) {
                // Reads the task's current lists and maxSerial on the UI thread.
                TemplateAdapter adapter = new TemplateAdapter(_150.this, cardList, passwordList, dataUri, price,
                        expiryDate, templateNo, maxSerial, cardType);
                listView.setAdapter(adapter);
            }
        }

        @Override
        protected void onPostExecute(final String s) {
            super.onPostExecute(s);
            if (started) {
                if (s.equals("error")) {
                    // On error the progress bar is hidden here, because OpenPdfTask, which hides
                    // it on success, is not started.
                    findViewById(R.id.prog_150).setVisibility(View.GONE);
                    Toast.makeText(_150.this, getText(R.string.error_in_mission), Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(_150.this, getText(R.string.mission_done_successfully), Toast.LENGTH_SHORT).show();
                // On success, hiding the progress bar and enabling the buttons and list are left
                // to OpenPdfTask.
                new OpenPdfTask().execute();
            } else {
                // Same deferral as in OpenPdfTask: the result waits in onNextStart until the
                // activity starts again.
                onNextStart = new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(s);
                    }
                };
            }
        }
    }
}
