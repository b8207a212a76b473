/*
 * Tests the card template editor and template list, whose state lives in five parallel JSON string
 * arrays in the mikrotik_manager preferences, named in LISTS. Entry i of every array belongs to
 * template i, so a save must append to all five and a delete must remove the same index from all
 * five. The editor test drags a field, sets colour and visibility, picks backgrounds through
 * PickedImages and saves; the list test seeds two templates with twoTemplates and deletes both.
 */
package com.quamerex.mikrotek_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class TemplatesTest extends AppTest {
    /**
     * Every list holds one entry per template; the tests count entries by splitting on the quoted
     * comma between them.
     */
    static final String[] LISTS = {"ar_template_names", "ar_templates_positions", "ar_templates_visibility",
            "ar_templates_color", "ar_background_name"};

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("mikrotik_manager", Context.MODE_PRIVATE);
    }

    /**
     * The chooser's wrapped intent must ask for one image only; the result is then fed back as if
     * the user picked image.
     */
    private static void pick(_050 main, Uri image) {
        main.findViewById(R.id.btn_200_choose_background).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        // The default true makes a missing extra fail the check as well.
        assertFalse(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        until(() -> true);
    }

    /**
     * Down, move and up at one point plus the offset; the until pass between move and up separates
     * the move from the release.
     */
    private static void drag(View field, float dx, float dy) {
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        until(() -> true);
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
    }

    @Test
    public void theEditorSavesWhereTheFieldsWereDraggedWithColourShownFieldsAndBackground() throws Exception {
        _050 main = open(R.id.nav_add_template);
        // Drags the username field 30 right and 20 down; the saved positions must start with 30.0
        // 20.0.
        drag(main.findViewById(R.id.tv_200_username), 30, 20);
        main.findViewById(R.id.radio_200_white).performClick();
        // Clicking the price option hides the price field, saved as the f in the fourth visibility
        // slot.
        main.findViewById(R.id.radio_200_price).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.tv_200_price).getVisibility());

        // A 200 pixel image is refused with a toast and a red size note; the 40 pixel one after it
        // is accepted.
        pick(main, PickedImages.image("large.png", 200));
        assertEquals(string(R.string.image_size_error), toast());
        TextView note = main.findViewById(R.id.tv_200_image_size);
        assertEquals(Color.RED, note.getCurrentTextColor());
        assertEquals(View.VISIBLE, note.getVisibility());
        pick(main, PickedImages.image("small.png", 40));
        assertNotNull(((ImageView) main.findViewById(R.id.img_200_background)).getDrawable());

        // Without write storage permission the save stores nothing.
        main.findViewById(R.id.btn_200_save_template).performClick();
        assertFalse(prefs().contains("ar_template_names"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.findViewById(R.id.btn_200_save_template).performClick();
        assertEquals(string(R.string.template_added), toast());
        assertEquals("[\"Template 1\"]", prefs().getString("ar_template_names", null));
        assertTrue(prefs().getString("ar_templates_positions", null).startsWith("[\"30.0 20.0,"));
        assertEquals("[\"t,t,t,f,t\"]", prefs().getString("ar_templates_visibility", null));
        // The white radio saves the colour as w.
        assertEquals("[\"w\"]", prefs().getString("ar_templates_color", null));
        // Strips brackets and quotes to get the single background file name, which must exist with
        // content in the app's folder on external storage.
        String background = prefs().getString("ar_background_name", null).replaceAll("[\\[\\]\"]", "");
        assertTrue(new File(new File(Environment.getExternalStorageDirectory(), "MiCloudTik"), background).length() > 0);

        // A fresh editor saved untouched adds a second entry to every list, under the next default
        // name.
        main = open(R.id.nav_add_template);
        main.findViewById(R.id.btn_200_save_template).performClick();
        for (String list : LISTS) assertEquals(2, prefs().getString(list, null).split("\",\"").length);
        assertTrue(prefs().getString("ar_template_names", null).endsWith("\"Template 2\"]"));
    }

    /** Two templates as the editor saves them. */
    static void twoTemplates() {
        // Positions hold five x y pairs per template, in the same field order as the visibility
        // flags; empty background names mean no image.
        prefs().edit().putString("ar_template_names", "[\"Blue\",\"Plain\"]")
                .putString("ar_templates_positions", "[\"20.0 10.0,200.0 10.0,4.0 90.0,120.0 90.0,220.0 90.0\",\"0.0 0.0,150.0 0.0,0.0 60.0,100.0 60.0,200.0 60.0\"]")
                .putString("ar_templates_visibility", "[\"t,t,t,t,t\",\"t,f,t,f,t\"]")
                .putString("ar_templates_color", "[\"w\",\"b\"]")
                .putString("ar_background_name", "[\"\",\"\"]").commit();
    }

    @Test
    public void theListShowsTheTemplatesAndDeletesOneFromAllFiveListsOnConfirmation() {
        twoTemplates();
        _050 main = open(R.id.nav_view_templates);
        ListView list = main.findViewById(R.id.list_190_templates);
        until(() -> list.getChildCount() == 2);
        assertTrue(texts(list.getChildAt(0)).contains("Blue"));
        assertTrue(texts(list.getChildAt(1)).contains("Plain"));
        View blueUser = list.getChildAt(0).findViewById(R.id.tv_195_username);
        // The list divides saved x by 1.2 and keeps y, so x 20 shows at about 16.67 and y stays
        // 10.
        assertEquals(20 / 1.2f, blueUser.getX(), 0.01);
        assertEquals(10f, blueUser.getY(), 0.01);
        // The second template's second flag is f, which hides its password field.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.tv_195_password).getVisibility());

        // Clicking a row asks to delete it; accepting removes index 0 from all five lists, leaving
        // Plain with colour b.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(string(R.string.deleted), toast());
        assertEquals("[\"Plain\"]", prefs().getString("ar_template_names", null));
        assertEquals("[\"b\"]", prefs().getString("ar_templates_color", null));
        for (String key : LISTS) assertEquals(1, prefs().getString(key, null).split("\",\"").length);

        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting the last template shows the no_templates toast, hides the list and leaves every
        // list as an empty array.
        until(() -> string(R.string.no_templates).equals(toast()));
        assertEquals(View.GONE, list.getVisibility());
        for (String key : LISTS) assertEquals("[]", prefs().getString(key, null));
    }
}
