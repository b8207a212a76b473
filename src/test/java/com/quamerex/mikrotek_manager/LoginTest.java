/*
 * Drives the login screen _1010 against RouterServer and NewsServer. A good login saves the
 * router's version and serial, sends a licence request with that serial and the package name, and
 * records the refusal. A version 5 router is known by its MAC. A wrong password goes no further
 * than a toast.
 */
package com.quamerex.mikrotek_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends AppTest {

    /**
     * Fills and submits the login form; save ticks the remember checkbox, whose effect the first
     * test checks on a new login screen.
     */
    private _1010 logIn(String password, boolean save) {
        _1010 login = Robolectric.buildActivity(_1010.class).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText("admin");
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        ((EditText) login.findViewById(R.id.et_ip_add)).setText("127.0.0.1");
        ((CheckBox) login.findViewById(R.id.check_login)).setChecked(save);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("mikrotik_manager", Context.MODE_PRIVATE);
    }

    @Test
    public void loginSavesTheRouterThenTheLicenceServerRefuses() {
        logIn("admin", true);
        assertEquals(string(R.string.sure_connecting_network), toast());
        assertEquals("6.40.5", prefs().getString("version", null));
        // Version and serial are saved, then the licence answer, here a refusal, sets a to f, and
        // no screen starts.
        assertEquals("6A2B05C3D1E7", prefs().getString("serial", null));
        assertEquals(List.of("s=6A2B05C3D1E7&p=com.quamerex.mikrotek_manager"), news.licenceRequests());
        assertEquals("f", prefs().getString("a", null));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        _1010 again = Robolectric.buildActivity(_1010.class).setup().get();
        assertEquals("admin", ((EditText) again.findViewById(R.id.et_username)).getText().toString());
        assertEquals("admin", ((EditText) again.findViewById(R.id.et_password)).getText().toString());
        assertEquals("127.0.0.1", ((EditText) again.findViewById(R.id.et_ip_add)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.check_login)).isChecked());
    }

    @Test
    public void versionFiveRoutersAreKnownByTheirMac() {
        Map<String, String> resource = router.rows("/system/resource").get(0);
        // The version carries a suffix after the number, which is dropped when saved, as the
        // expected 5.26 shows.
        resource.put("version", "5.26 (stable)");
        router.set("/system/resource", List.of(resource));
        logIn("admin", false);
        toast();
        assertEquals("5.26", prefs().getString("version", null));
        assertEquals("E4:8D:8C:1A:2B:01", prefs().getString("serial", null));
        // For this version the saved serial is a MAC address, and the router has received the
        // reset-mac-address command.
        assertTrue(router.received().contains("/interface/ethernet/reset-mac-address"));
    }

    @Test
    public void aWrongPasswordIsRefused() {
        logIn("wrong", false);
        assertEquals(string(R.string.invalid_username_password), toast());
        // A refused login stops before the licence server is asked.
        assertTrue(news.licenceRequests().isEmpty());
    }
}
