/*
 * Checks that the router management screen's restart and power-off icons send their commands only
 * after the confirmation dialog is accepted, read from the test router's received log, and that a
 * stopped router gives the connection toast instead.
 */
package com.quamerex.mikrotek_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PowerTest extends AppTest {

    @Test
    public void rebootAndShutdownReachTheRouterAfterTheirConfirmation() {
        _050 main = open(R.id.nav_mikrotik_management);
        until(() -> main.findViewById(R.id.img_170_restart) != null);

        main.findViewById(R.id.img_170_restart).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.sure_restart), shadowOf(dialog).getMessage().toString());
        // Cancelling must close the dialog without the reboot command reaching the router.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        until(() -> !dialog.isShowing());
        assertFalse(router.received().contains("/system/reboot"));

        // Icon id paired with the router command it must send.
        Object[][] commands = {{R.id.img_170_restart, "/system/reboot"}, {R.id.img_170_power_off, "/system/shutdown"}};
        for (Object[] command : commands) {
            main.findViewById((Integer) command[0]).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            until(() -> router.received().contains(command[1]));
            assertEquals(string(R.string.command_sent), toast());
            // Cleared so the next command's toast is checked on its own.
            ShadowToast.reset();
        }

        router.stop();
        main.findViewById(R.id.img_170_restart).performClick();
        // Even after confirming, a stopped router gives only the connection toast.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(string(R.string.sure_connecting_mikrotik), toast());
    }
}
