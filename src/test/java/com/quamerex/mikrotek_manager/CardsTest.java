/*
 * Drives the card-making screens end to end against RouterServer. The chain runs from a form on
 * _050 (fill), to _120 or _120_one for hours, days and amount, to _130_one for profile, expiry,
 * price and template, and finally to _150 for the PDF. started takes each intent the app launches,
 * and launch checks its target before building the next screen from it, so the chain moves one
 * screen at a time. The router's rows are compared with the names and values handed along. Other
 * tests cover field checks, version refusal, taken names, resumed screens, an unsavable PDF and
 * back navigation.
 */
package com.quamerex.mikrotek_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CardsTest extends AppTest {

    /**
     * Every test starts with the two templates that TemplatesTest.twoTemplates stores, and with
     * permission to write external storage, so that writing the PDF to Downloads is not refused.
     */
    @Before
    public void templatesAndStorage() {
        TemplatesTest.twoTemplates();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        // Checks that the intent really targets the expected screen before building it, so a wrong
        // navigation fails here rather than in a later view lookup.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /** The card form (l_110): username length and prefix, card count, card type, password length. */
    static void fill(_050 main, String length, String prefix, String cards, int cardType, String passwordLength) {
        type(main, R.id.et_110_username_length, length);
        type(main, R.id.et_110_username_prefix, prefix);
        type(main, R.id.et_110_cards_no, cards);
        ((Spinner) main.findViewById(R.id.spinner_110_card_type)).setSelection(cardType);
        // The looper runs after the spinner selection, so its listener has fired before the
        // password length is typed and Next is pressed.
        until(() -> true);
        type(main, R.id.et_110_password_length, passwordLength);
        main.findViewById(R.id.btn_110_next).performClick();
    }

    /** Profiles loaded, then the expiry date picked and the chosen profile set, as the user does on _130_one. */
    static void chooseOnCardScreen(_130_one card, int profile) {
        // Waits until the profile spinner is enabled, which whatFinishesWhileACardScreenIsAway
        // shows happens once the screen's background load is done.
        until(() -> card.findViewById(R.id.spinner_110_profile).isEnabled());
        ((Spinner) card.findViewById(R.id.spinner_110_profile)).setSelection(profile);
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN touch on the expiry field is what opens the date picker.
        card.findViewById(R.id.et_130_cards_expiry).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so 11 is December and the field then reads
        // 2027/12/31.
        picker.updateDate(2027, 11, 31);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> true);
        assertEquals("2027/12/31", ((EditText) card.findViewById(R.id.et_130_cards_expiry)).getText().toString());
    }

    /**
     * Returns only the rows the app added to a router menu, where seeded is how many rows the menu
     * held before the test. For example, with 3 hotspot users seeded and 40 cards made, the
     * sublist holds rows 3 through 42.
     */
    List<Map<String, String>> added(String menu, int seeded) {
        List<Map<String, String>> rows = router.rows(menu);
        return rows.subList(seeded, rows.size());
    }

    /**
     * Walks the whole batch hotspot flow for 40 cards with six-digit names and four-digit
     * passwords, through the form, hours, card and PDF screens. At each hand-over it checks the
     * intent extras, the users written to the router, and the PDF that is saved and shared.
     */
    @Test
    public void batchHotspotCardsGoOnTheRouterWithSerialsAndIntoAPdf() throws Exception {
        _050 main = open(R.id.nav_cards_management_hotspot);
        fill(main, "6", "", "40", 0, "4");
        Intent next = started();
        // The highest serial already on the router is 9, which is why the emails below count from
        // 10.
        assertEquals(9, next.getLongExtra("max_serial", 0));
        List<String> names = (ArrayList<String>) next.getBundleExtra("user_extra").getSerializable("user_bundle");
        assertEquals(40, names.size());
        assertTrue(names.stream().allMatch(n -> n.matches("\\d{6}")));

        _120 hours = launch(_120.class, next);
        String[] values = {"2", "30", "2048"};
        int[] ids = {R.id.et_120_hours_no, R.id.et_120_days_no, R.id.et_120_amount_size};
        // Each pass presses Next with the field still empty, expects an error on it, then fills
        // it, so hours, days and amount are each checked in turn.
        for (int i = 0; i < ids.length; i++) {
            hours.findViewById(R.id.btn_120_next).performClick();
            assertNotNull(((EditText) hours.findViewById(ids[i])).getError());
            type(hours, ids[i], values[i]);
        }
        hours.findViewById(R.id.btn_120_next).performClick();

        _130_one card = launch(_130_one.class, started());
        chooseOnCardScreen(card, 1);
        type(card, R.id.et_130_price, "1000");
        card.findViewById(R.id.btn_130_create).performClick();
        Intent toPdf = started();
        List<Map<String, String>> users = added("/ip/hotspot/user", 3);
        assertEquals(40, users.size());
        for (int i = 0; i < 40; i++) {
            Map<String, String> user = users.get(i);
            assertEquals(names.get(i), user.get("name"));
            assertTrue(user.get("password").matches("\\d{4}"));
            // Profile 1 in the spinner is 1week; the one-card tests show that profile 0 is 1day.
            assertEquals("1week", user.get("profile"));
            assertEquals("2147483648", user.get("limit-bytes-out"));
            assertEquals("7200", user.get("limit-uptime"));
            assertEquals("30@1000RY_" + (10 + i) + ".ptd", user.get("email"));
        }

        _150 pdf = launch(_150.class, toPdf);
        Intent viewer = started().getParcelableExtra(Intent.EXTRA_INTENT);
        ListView lastPage = pdf.findViewById(R.id.list_150);
        // The last page of the list has two children, and the first holds the cards at indexes 36
        // to 38 with serials 46 to 48, that is, 10 plus the index.
        assertEquals(2, lastPage.getChildCount());
        assertEquals(List.of(names.get(36), users.get(36).get("password"), "46", "1000", "2027/12/31",
                names.get(37), users.get(37).get("password"), "47", "1000", "2027/12/31",
                names.get(38), users.get(38).get("password"), "48", "1000", "2027/12/31"), texts(lastPage.getChildAt(0)));
        // The row on screen must match a row the adapter builds afresh.
        assertEquals(texts(lastPage.getChildAt(0)), texts(lastPage.getAdapter().getView(0, null, lastPage)));
        File saved = new File(viewer.getData().getPath());
        // The PDF is written directly into the public Downloads folder, under the name the viewer
        // intent points at.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), saved.getName()), saved);
        String text = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.ISO_8859_1);
        // ISO-8859-1 maps every byte to one character, so the PDF header and its page count of 2
        // can be searched as text.
        assertTrue(text.startsWith("%PDF") && text.contains("/Count 2"));

        pdf.findViewById(R.id.btn_150_share).performClick();
        Intent share = started();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(viewer.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * With card type 1 and no password length, each user's password equals its six-digit username.
     * Each user gets admin as customer and the chosen profile as actual-profile. Template 1
     * reaches the PDF screen as template_no "1".
     */
    @Test
    public void batchUserManagerCardsGetTheOwnerCustomerAndTheirProfile() {
        _050 main = open(R.id.nav_cards_management_usermanager);
        fill(main, "6", "", "3", 1, "");
        _130_one card = launch(_130_one.class, started());
        chooseOnCardScreen(card, 1);
        ((Spinner) card.findViewById(R.id.spinner_130_template)).setSelection(1);
        card.findViewById(R.id.btn_130_create).performClick();
        Intent toPdf = started();
        assertEquals("1", toPdf.getStringExtra("template_no"));
        List<Map<String, String>> users = added("/tool/user-manager/user", 2);
        assertEquals(3, users.size());
        for (Map<String, String> user : users) {
            assertTrue(user.get("username").matches("\\d{6}"));
            assertEquals(user.get("username"), user.get("password"));
            assertEquals("admin", user.get("customer"));
            assertEquals("1week", user.get("actual-profile"));
        }
    }

    @Test
    public void aRouterVersionOutsideTheListIsRefused() {
        _050 main = open(R.id.nav_cards_management_usermanager);
        // The version changes after the screen opened but before the form is sent, so it is
        // checked on submit. With 7.10 the user sees the incompatibility toast and no user is
        // added.
        RuntimeEnvironment.getApplication().getSharedPreferences("mikrotik_manager", 0).edit().putString("version", "7.10").commit();
        fill(main, "6", "", "3", 1, "");
        until(() -> ShadowToast.showedToast(string(R.string.version_incompatible)));
        assertTrue(added("/tool/user-manager/user", 2).isEmpty());
    }

    @Test
    public void theCardFormChecksItsFields() {
        // Each row gives username length, prefix, card count, password length and the expected
        // error. Length 4 with prefix ab is refused, and so is 19. Counts of 0 and 289 cards are
        // refused, as is a password length of 16, and 19 with a space-padded prefix.
        Object[][] cases = {{"4", "ab", "10", "4", R.string.username_length_error}, {"19", "", "10", "4", R.string.username_length_error},
                {"6", "", "0", "4", R.string.cards_no_error}, {"6", "", "289", "4", R.string.cards_no_error},
                {"6", "", "10", "16", R.string.password_length_error}, {"19", "ab   ", "10", "4", R.string.username_length_error}};
        _050 main = open(R.id.nav_cards_management_hotspot);
        for (Object[] fields : cases) {
            fill(main, (String) fields[0], (String) fields[1], (String) fields[2], 0, (String) fields[3]);
            assertEquals(string((Integer) fields[4]), toast());
            ShadowToast.reset();
        }
        // With the template list emptied, a batch that passes the field checks is stopped with a
        // request to add a template first.
        TemplatesTest.prefs().edit().putString("ar_template_names", "[]").commit();
        fill(main, "6", "", "10", 0, "4");
        assertEquals(string(R.string.add_template_first), toast());
        ShadowToast.reset();
        main = open(R.id.nav_one_card_hotspot);
        // The one-card form is sent with no card count, still goes through the username check, and
        // no form in this test starts a screen.
        fill(main, "19", "ab   ", "", 0, "4");
        assertEquals(string(R.string.username_length_error), toast());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void usersAlreadyOnTheRouterAreReadInEachForm() {
        // A hotspot user already on the router does not block either hotspot form, and each form
        // still moves on to its own hours screen.
        router.set("/ip/hotspot/user", List.of(Map.of("name", "u1", "email", "ali_")));
        Object[][] forms = {{R.id.nav_cards_management_hotspot, "3", _120.class}, {R.id.nav_one_card_hotspot, "", _120_one.class}};
        for (Object[] form : forms) {
            fill(open((Integer) form[0]), "6", "", (String) form[1], 0, "4");
            assertEquals(((Class<?>) form[2]).getName(), started().getComponent().getClassName());
        }

        List<Map<String, String>> taken = new ArrayList<>();
        // Names 100 through 998 are taken for the admin customer. With a username length of 3 and
        // version 5.26, both user-manager forms then report that all numbers are used.
        for (int name = 100; name < 999; name++) taken.add(Map.of("name", String.valueOf(name), "customer", "admin"));
        router.set("/tool/user-manager/user", taken);
        Object[][] userManagerForms = {{R.id.nav_cards_management_usermanager, "3"}, {R.id.nav_one_card_usermanager, ""}};
        for (Object[] form : userManagerForms) {
            _050 main = open((Integer) form[0]);
            RuntimeEnvironment.getApplication().getSharedPreferences("mikrotik_manager", 0).edit().putString("version", "5.26").commit();
            ShadowToast.reset();
            fill(main, "3", "", (String) form[1], 1, "");
            assertEquals(string(R.string.all_numbers_used), toast());
        }
    }

    @Test
    public void batchUserManagerCardsWithoutATemplateStillGetTheChosenProfile() {
        _050 main = open(R.id.nav_cards_management_usermanager);
        fill(main, "6", "", "2", 1, "");
        Intent next = started();
        // The template list is emptied only after the form has passed, so the card screen must
        // work with no template and still apply the chosen profile.
        TemplatesTest.prefs().edit().putString("ar_template_names", "[]").commit();
        _130_one card = launch(_130_one.class, next);
        chooseOnCardScreen(card, 1);
        card.findViewById(R.id.btn_130_create).performClick();
        started();
        for (Map<String, String> user : added("/tool/user-manager/user", 2)) assertEquals("1week", user.get("actual-profile"));
    }

    /** What _130_one hands _150 for three hotspot cards without passwords. */
    private static Intent toPdf() {
        loggedIn();
        android.os.Bundle users = new android.os.Bundle();
        users.putSerializable("user_bundle", new ArrayList<>(List.of("501234", "501235", "501236")));
        return new Intent().putExtra("user_extra", users).putExtra("price", "1000").putExtra("expiry_date", "2027/12/31")
                .putExtra("template_no", "0").putExtra("card_type", "only").putExtra("max_serial", 9L);
    }

    @Test
    public void whatFinishesWhileACardScreenIsAwayIsShownWhenItIsBack() throws Exception {
        loggedIn();
        Intent intent = new Intent().putExtra("user_extra", new android.os.Bundle()).putExtra("title", string(R.string.cards_add_hotspot));
        // The card screen is only created, so its profile load runs before the screen is shown.
        // tasksDone finishes that load, and the test checks that start and resume show the result.
        ActivityController<_130_one> card = Robolectric.buildActivity(_130_one.class, intent).create();
        tasksDone();
        card.start().resume();
        assertTrue(card.get().findViewById(R.id.spinner_110_profile).isEnabled());
        assertTrue(card.get().findViewById(R.id.btn_130_create).isEnabled());

        // The same holds for the PDF screen: the file is written while the screen is away, and the
        // viewer intent still starts once it resumes.
        ActivityController<_150> pdf = Robolectric.buildActivity(_150.class, toPdf()).create();
        tasksDone();
        pdf.start().resume();
        assertEquals(Intent.ACTION_VIEW, ((Intent) started().getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertTrue(pdf.get().findViewById(R.id.btn_150_read).isEnabled());
    }

    @Test
    public void aPdfThatCannotBeSavedIsReportedAndNotOpened() throws Exception {
        // a folder already stands where the PDF of the next seconds would go
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Directories take the file names for the next ten seconds in the yyyy_MM_dd_HH_mm_ss
        // pattern, so whichever second the save runs in, a directory already stands at its path.
        long now = System.currentTimeMillis();
        for (int second = 0; second < 10; second++) {
            new File(downloads, "MiCloudTik_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date(now + second * 1000)) + ".pdf").mkdirs();
        }
        Robolectric.buildActivity(_150.class, toPdf()).setup();
        assertEquals(string(R.string.error_in_mission), toast());
        tasksDone();
        // After the error toast no viewer intent is started, even once the background tasks are
        // done.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** The one-card summary's rows. */
    private static List<String> summary() {
        // Waits for the summary dialog's list, then renders each adapter row and joins its visible
        // texts with spaces.
        until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.list_135_dialog) != null);
        ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.list_135_dialog);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) texts.add(String.join(" ", texts(rows.getAdapter().getView(i, null, rows))));
        return texts;
    }

    @Test
    public void oneHotspotCardIsAddedSummedUpAndShared() {
        _050 main = open(R.id.nav_one_card_hotspot);
        fill(main, "5", "a", "", 0, "6");
        _120_one hours = launch(_120_one.class, started());
        type(hours, R.id.et_120_hours_no, "1");
        type(hours, R.id.et_120_days_no, "7");
        type(hours, R.id.et_120_amount_size, "4096");
        hours.findViewById(R.id.btn_120_next).performClick();
        _130_one card = launch(_130_one.class, started());
        chooseOnCardScreen(card, 0);
        card.findViewById(R.id.btn_130_create).performClick();
        List<String> summary = summary();
        Map<String, String> user = added("/ip/hotspot/user", 3).get(0);
        assertTrue(user.get("name").matches("a\\d{4}"));
        assertEquals("7@RY_10.ptd", user.get("email"));
        assertEquals("4294967296", user.get("limit-bytes-out"));
        // The empty price shows as its label followed by a single space.
        assertEquals(List.of(string(R.string.username) + " " + user.get("name"), string(R.string.password) + " " + user.get("password"),
                string(R.string.price) + " ", string(R.string.card_expiry) + " 2027/12/31", string(R.string.hours_no) + " 1",
                string(R.string.usage_days_no) + " 7", string(R.string.download_amount_mega) + " 4096", string(R.string.serial_no) + " 10"),
                summary);

        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The share goes through a chooser whose inner intent carries the text, and that text
        // begins with the username line.
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(string(R.string.username) + " = " + user.get("name") + "\n"));
    }

    @Test
    public void oneUserManagerCardIsAddedWithItsProfile() {
        _050 main = open(R.id.nav_one_card_usermanager);
        fill(main, "6", "", "", 1, "");
        _130_one card = launch(_130_one.class, started());
        chooseOnCardScreen(card, 0);
        card.findViewById(R.id.btn_130_create).performClick();
        List<String> summary = summary();
        Map<String, String> user = added("/tool/user-manager/user", 2).get(0);
        assertEquals("1day", user.get("actual-profile"));
        // The user-manager summary shows the username twice, once as the password, since the two
        // are equal.
        assertEquals(List.of(string(R.string.username) + " " + user.get("username"), string(R.string.password) + " " + user.get("username"),
                string(R.string.card_expiry) + " 2027/12/31"), summary);
    }

    @Test
    public void backFromTheCardScreensReachesTheMainScreenPastTheLicenceCheck() {
        loggedIn();
        Intent toPdf = new Intent().putExtra("user_extra", new android.os.Bundle());
        _150 pdf = Robolectric.buildActivity(_150.class, toPdf).create().get();
        // Pressing back on the PDF screen starts the main screen with k set to OK, the same extra
        // startMain uses.
        pdf.onBackPressed();
        Intent back = started();
        assertEquals("OK", back.getStringExtra("k"));

        // With the router stopped, the card screen shows an error dialog, and its negative button
        // also returns to the main screen with k set to OK.
        router.stop();
        Robolectric.buildActivity(_130_one.class, new Intent().putExtra("user_extra", new android.os.Bundle())
                .putExtra("title", string(R.string.cards_add_hotspot))).setup();
        until(() -> ShadowDialog.getLatestDialog() != null);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("OK", started().getStringExtra("k"));
        // Launching the main screen with that intent starts no further activity, so the screen
        // does not send the user back through the licence check.
        launch(_050.class, back);
        until(() -> true);
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
