/*
 * Drives the main activity's navigation drawer and checks that each menu entry puts the expected
 * fragment into the relative_layout container and sets the matching activity title. It also checks
 * that back with the drawer closed returns to the network monitor. Both tests read the current
 * screen through shown, which looks the fragment up by container id instead of keeping a
 * reference, so each check sees whatever fragment the last transaction left.
 */
package com.quamerex.mikrotek_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;

import org.junit.Test;

public class MainScreenTest extends AppTest {

    /**
     * Returns the fragment now in the container; the always-true until is a single pass before the
     * lookup and does not wait on any state of its own.
     */
    private static Fragment shown(_050 main) {
        until(() -> true);
        return main.getSupportFragmentManager().findFragmentById(R.id.relative_layout);
    }

    @Test
    public void eachDrawerItemShowsItsScreenWithItsTitle() {
        _050 main = startMain();
        // The network monitor is the screen shown at start, before any drawer item is picked.
        assertTrue(shown(main) instanceof NetworkInfoFragment);
        // Each row is menu item id, title string id and expected fragment class; two pairs of
        // items share a fragment class, so only the title tells them apart.
        Object[][] items = {
                {R.id.nav_monitor_system, R.string.monitoring_system, SystemStateFragment.class},
                {R.id.nav_monitoring, R.string.users_monitoring, HomeMenuFragment.class},
                {R.id.nav_search_user, R.string.user_search, HotspotUserFragment.class},
                {R.id.nav_cards_management_hotspot, R.string.cards_add_hotspot, CreateUserFragment.class},
                {R.id.nav_cards_management_usermanager, R.string.cards_add_usermanager, CreateUserFragment.class},
                {R.id.nav_one_card_hotspot, R.string.one_card_add_hotspot, CreateUserFragment2.class},
                {R.id.nav_one_card_usermanager, R.string.one_card_add_usermanager, CreateUserFragment2.class},
                {R.id.nav_view_templates, R.string.view_templates, TemplateListFragment.class},
                {R.id.nav_add_template, R.string.add_template, TemplateEditorFragment.class},
                {R.id.nav_latest_news, R.string.latest_news, NewsFragment.class},
                {R.id.nav_about_company, R.string.about_company, ContactFragment.class},
                {R.id.nav_mikrotik_management, R.string.mikrotik_management, PowerFragment.class},
                {R.id.nav_monitor_network, R.string.monitoring_network, NetworkInfoFragment.class},
        };
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The last row returns to the network monitor, so the loop also checks getting back to the
        // start screen after visiting the others.
        for (Object[] item : items) {
            // performIdentifierAction with flags 0 runs the item's action as a tap would, without
            // opening the drawer view.
            nav.getMenu().performIdentifierAction((Integer) item[0], 0);
            assertEquals(string((Integer) item[1]), main.getTitle().toString());
            assertEquals(item[2], shown(main).getClass());
        }
    }

    @Test
    public void backWithTheDrawerClosedReturnsToTheNetworkMonitor() {
        // Starts from a screen other than the monitor so the back press has something to undo.
        _050 main = open(R.id.nav_latest_news);
        main.onBackPressed();
        assertTrue(shown(main) instanceof NetworkInfoFragment);
        assertEquals(string(R.string.monitoring_network), main.getTitle().toString());
    }
}
