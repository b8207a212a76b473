/*
 * Tests the user search screen: search picks a user type in the spinner, types a name and presses
 * search, and shown joins each laid-out row's texts with spaces. Type 0 finds hotspot users and
 * type 1 user manager users, both answered by the test router; an empty name and an unknown name
 * each give their own toast.
 */
package com.quamerex.mikrotek_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class UserSearchTest extends AppTest {

    private static _050 openSearch() {
        _050 main = open(R.id.nav_search_user);
        until(() -> main.findViewById(R.id.btn_220_search) != null);
        return main;
    }

    /**
     * setSelection works by position, so userType is the spinner index.
     */
    private static void search(_050 main, int userType, String name) {
        ((Spinner) main.findViewById(R.id.spinner_220_user_type)).setSelection(userType);
        ((EditText) main.findViewById(R.id.et_220_username)).setText(name);
        main.findViewById(R.id.btn_220_search).performClick();
    }

    private static List<String> shown(_050 main) {
        ListView list = main.findViewById(R.id.list_220);
        until(() -> list.getChildCount() > 0);
        List<String> rows = new ArrayList<>();
        // Each row becomes its texts joined by spaces, so a name row reads name u1002.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(String.join(" ", texts(list.getChildAt(i))).trim());
        return rows;
    }

    @Test
    public void findsAHotspotUserAndSharesItsData() {
        _050 main = openSearch();
        search(main, 0, "u1002");
        List<String> rows = shown(main);
        assertTrue(rows.contains("name u1002") && rows.contains("limit-bytes-out 2048 MB"));
        ListView list = main.findViewById(R.id.list_220);
        // The laid-out first row must match a freshly built adapter view for position 0.
        assertEquals(texts(list.getChildAt(0)), texts(list.getAdapter().getView(0, null, list)));

        main.findViewById(R.id.btn_220_share).performClick();
        Intent chooser = started();
        // The share button wraps a SEND intent in a chooser; its text has one key = value line per
        // field.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("name = u1002\n") && text.contains("email = 7@500RY_8.ptd\n"));
    }

    @Test
    public void findsAUserManagerUser() {
        _050 main = openSearch();
        search(main, 1, "um1001");
        assertTrue(shown(main).contains("password 5521"));
    }

    @Test
    public void anEmptyOrUnknownNameIsTold() {
        _050 main = openSearch();
        search(main, 0, "");
        assertEquals(string(R.string.enter_username), toast());
        search(main, 0, "nobody");
        // The empty name is told at once, but the no_user toast comes after the router answers, so
        // it is waited on.
        until(() -> string(R.string.no_user).equals(toast()));
    }
}
