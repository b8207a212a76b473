/*
 * Tests the list screen _080, which monitor screens open with a caller extra naming one router
 * table. Each test builds _080 directly after loggedIn, then reads rows through row, which builds
 * adapter entries where position 0 is the header of chosen column names. The number menu item, the
 * column chooser dialog and the refresh item are driven through onOptionsItemSelected, and the
 * chosen columns persist in shared preferences per caller.
 */
package com.quamerex.mikrotek_manager;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class ResultsTest extends AppTest {

    /**
     * loggedIn comes first because the screen is built in the same call; setup runs it through to
     * resumed.
     */
    private static _080 open(String caller) {
        loggedIn();
        return Robolectric.buildActivity(_080.class, new Intent().putExtra("caller", caller)).setup().get();
    }

    /** The shown texts of a row of the list (row 0 is the header). */
    private static List<String> row(_080 screen, int position) {
        ListView list = screen.findViewById(R.id.list_80_);
        // The adapter is set only after the router answers, so rows are read once it appears.
        until(() -> list.getAdapter() != null);
        ListAdapter adapter = list.getAdapter();
        return texts(adapter.getView(position, null, list));
    }

    @Test
    public void eachListShowsTheChosenColumnsOfTheRoutersRows() {
        // Each entry is caller, header texts, first data row texts and the number of rows the
        // router holds.
        Object[][] lists = {
                {"active", List.of("User", "Uptime", "Bytes out"), List.of("u1001", "1h2m3s", "20 MB"), 2},
                {"hosts", List.of("Address", "Uptime", "Bytes out"), List.of("10.5.50.12", "1h5m12s", "21 MB"), 3},
                {"binding", List.of("MAC address", "Address", "Disabled"), List.of("00:0C:42:AA:10:01", "10.5.50.2", "No"), 2},
                {"wireless", List.of("MAC address", "Interface", "Uptime"), List.of("3C:A0:67:12:9F:01", "wlan1", "1h5m10s"), 2},
                {"available_antennas", List.of("MAC address", "Address", "Interface"), List.of("D4:CA:6D:0E:33:41", "192.168.88.2", "ether1"), 2},
        };
        for (Object[] list : lists) {
            _080 screen = open((String) list[0]);
            assertEquals(list[1], row(screen, 0));
            assertEquals(list[2], row(screen, 1));
            // The number item title is the label, two spaces, then the count; active with 2 rows
            // ends in "  2".
            assertEquals(string(R.string.number) + "  " + list[3], screen.menu.findItem(R.id.action_number).getTitle().toString());
            // The adapter also holds the header, so 2 rows give 3 entries.
            assertEquals((int) list[3] + 1, ((ListView) screen.findViewById(R.id.list_80_)).getAdapter().getCount());
        }
        // Position 2 checks that rows after the first are shown too.
        assertEquals(List.of("64:D1:54:7A:90:12", "192.168.88.3", "ether1"), row(open("available_antennas"), 2));
    }

    @Test
    public void theColumnChooserRefusesAFourthColumnAndSavesTheChoice() {
        _080 screen = open("hosts");
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_choose_column));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        // Columns 0, 4 and 7 are picked, then 1 is refused as a fourth; the saved array marks
        // exactly 0, 4 and 7, so the refused click leaves no trace.
        for (int column : new int[] {0, 4, 7, 1}) {
            choices.performItemClick(null, column, column);
        }
        assertEquals(string(R.string.cant_select_more_than_3), toast());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> !dialog.isShowing());
        // One t or f per column in the chooser's order, eight for hosts.
        assertEquals("[\"t\",\"f\",\"f\",\"f\",\"t\",\"f\",\"f\",\"t\"]", RuntimeEnvironment.getApplication()
                .getSharedPreferences("mikrotik_manager", Context.MODE_PRIVATE).getString("hosts_list_states", null));
        // The header now shows the three picked columns in column order.
        assertEquals(List.of("MAC address", "Authorized", "Bridge port"), row(screen, 0));
        assertEquals(List.of("3C:A0:67:12:9F:01", "Yes", "wlan1"), row(screen, 1));
    }

    @Test
    public void refreshQueriesAgainAndTellsAnEmptyTableFromADownRouter() {
        _080 screen = open("wireless");
        row(screen, 1);
        // An empty registration table is an empty answer, not a failure, so it gets its own toast.
        router.set("/interface/wireless/registration-table", List.of());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        assertEquals(string(R.string.no_wireless_device), toast());
        router.stop();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        // With the router stopped the network toast comes after the failed query, so it is waited
        // on.
        until(() -> string(R.string.sure_connecting_network).equals(toast()));
    }
}
