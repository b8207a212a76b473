/*
 * Checks the network and system monitor screens and the users-monitoring menu against the test
 * router held by the base class. Lists are read through loadedList, which waits until the list
 * exists and has an adapter, and column, which builds each adapter row and collects one TextView's
 * text. Clicks on rows or icons are verified through the next started intent, which must target
 * _080 with a caller extra naming the list to show.
 */
package com.quamerex.mikrotek_manager;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MonitorTest extends AppTest {

    /**
     * Waits on both the view and its adapter because the list is filled only after the router
     * answers; reading it earlier would find no adapter.
     */
    private static ListView loadedList(_050 main, int id) {
        until(() -> main.findViewById(id) != null && ((ListView) main.findViewById(id)).getAdapter() != null);
        return main.findViewById(id);
    }

    /**
     * Builds each row through getView with no recycled view, so it reads every adapter entry, not
     * only the rows laid out on screen; a row without the textId view would throw.
     */
    private static List<String> column(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            texts.add(((TextView) adapter.getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    @Test
    public void networkCountsMatchTheRouterAndRowsOpenTheirLists() {
        _050 main = startMain();
        ListView list = loadedList(main, R.id.list_60_network_state);
        // Four counts in row order, matching the callers array below for positions 0 to 3.
        assertEquals(List.of("2", "3", "2", "2"), column(list, R.id.tv_67_value));

        String[] callers = {"active", "hosts", "wireless", "available_antennas"};
        for (int i = 0; i < callers.length; i++) {
            // Position and id are both i; the view is null because only the item click listener
            // matters here.
            list.performItemClick(null, i, i);
            Intent opened = started();
            assertEquals(_080.class.getName(), opened.getComponent().getClassName());
            assertEquals(callers[i], opened.getStringExtra("caller"));
        }

        // Emptying the active list should turn its count to 0 on the next refresh.
        router.set("/ip/hotspot/active", List.of());
        int before = router.received().size();
        main.findViewById(R.id.img_60_refresh_network).performClick();
        until(() -> "0".equals(column(list, R.id.tv_67_value).get(0)));
        // One refresh sends five commands, measured as the growth of the router's received log.
        assertEquals(before + 5, router.received().size());

        // With the router stopped, a refresh ends in the connection toast instead of new counts.
        router.stop();
        main.findViewById(R.id.img_60_refresh_network).performClick();
        assertEquals(string(R.string.sure_connecting_mikrotik), toast());
    }

    @Test
    public void systemMonitorShowsCpuRamAndHddFromTheRouter() {
        _050 main = open(R.id.nav_monitor_system);
        ListView list = loadedList(main, R.id.list_65_system_state);
        assertEquals(List.of(string(R.string.cpu_usage), string(R.string.ram_usage), string(R.string.hard_usage)),
                column(list, R.id.tv_65_name));
        // Percentages are shown with two digits and a percent sign, so 7 appears as 07%.
        assertEquals(List.of("07%", "31%", "23%"), column(list, R.id.tv_65_percent));

        // An empty resource answer gives the same connection toast as a stopped router.
        router.set("/system/resource", List.of());
        main.findViewById(R.id.img_65_refresh_system).performClick();
        assertEquals(string(R.string.sure_connecting_mikrotik), toast());
    }

    @Test
    public void eachUsersMonitoringIconAndRowOpensItsList() {
        _050 main = open(R.id.nav_monitoring);
        until(() -> main.findViewById(R.id.img_70_active) != null);
        // Each entry is icon id, row layout id and expected caller; the inner loop clicks entry[0]
        // then entry[1], so the icon and the row must open the same list.
        Object[][] entries = {
                {R.id.img_70_active, R.id.linear_active, "active"},
                {R.id.img_70_hosts, R.id.linear_hosts, "hosts"},
                {R.id.img_70_ip_binding, R.id.linear_binding, "binding"},
                {R.id.img_70_wireless, R.id.linear_wireless, "wireless"},
                {R.id.img_70_neighbors, R.id.linear_neighbors, "available_antennas"},
        };
        for (Object[] entry : entries) {
            for (int view = 0; view < 2; view++) {
                main.findViewById((Integer) entry[view]).performClick();
                Intent opened = started();
                assertEquals(_080.class.getName(), opened.getComponent().getClassName());
                assertEquals(entry[2], opened.getStringExtra("caller"));
            }
        }
    }
}
