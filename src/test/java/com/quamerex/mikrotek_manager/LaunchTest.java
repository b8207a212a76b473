/*
 * Checks the splash screen _1000. It must open the login screen _1010, whose three input fields
 * and login button must be present. It must still do so when it was stopped before its delay ran
 * out.
 */
package com.quamerex.mikrotek_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LaunchTest extends AppTest {

    @Test
    public void splashOpensTheLoginScreen() {
        Robolectric.buildActivity(_1000.class).setup();
        Intent next = started();
        assertEquals(_1010.class.getName(), next.getComponent().getClassName());

        _1010 login = Robolectric.buildActivity(_1010.class, next).setup().get();
        for (int id : new int[] {R.id.et_username, R.id.et_password, R.id.et_ip_add}) {
            assertTrue(login.findViewById(id) instanceof EditText);
            assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
        }
        assertTrue(login.findViewById(R.id.btn_login) instanceof Button);
    }

    @Test
    public void aSplashLeftBeforeItsTimeOpensTheLoginOnReturn() throws Exception {
        ActivityController<_1000> splash = Robolectric.buildActivity(_1000.class).setup();
        // The splash is paused and stopped first, and tasksDone lets its background task finish
        // while it is away; the login may start only after start and resume.
        splash.pause().stop();
        tasksDone();
        splash.start().resume();
        assertEquals(_1010.class.getName(), started().getComponent().getClassName());
    }
}
