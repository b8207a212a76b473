/*
 * Opens the about screen from the drawer and checks its map and its contact icons. The map must
 * show one marker titled with the company name, at the expected position and zoom. Each icon must
 * fire an ACTION_VIEW intent with its own tel, http or mailto URI. Once Robolectric refuses
 * unresolved intents, the email icon must end in a toast.
 */
package com.quamerex.mikrotek_manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AboutTest extends AppTest {

    @Test
    public void theMapMarksTheCompanyAndTheContactsFireTheirIntents() {
        _050 main = open(R.id.nav_about_company);
        ContactFragment about = (ContactFragment) main.getSupportFragmentManager().findFragmentByTag("about");
        GoogleMap map = ((SupportMapFragment) about.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
        // The map fills asynchronously, so the test waits for the marker before reading it.
        until(() -> map.getMarkers().size() == 1);
        assertEquals(string(R.string.company_name), map.getMarkers().get(0).getTitle());
        assertEquals(15.338507, map.getMarkers().get(0).getPosition().latitude, 0);
        assertEquals(44.195923, map.getCameraTarget().longitude, 0);
        assertEquals(16, map.getZoom(), 0);

        Object[][] contacts = {{R.id.img_180_phone, "tel:+15550100100"}, {R.id.img_180_website, "http://www.company.example"},
                {R.id.img_180_email, "mailto:info@company.example"}};
        for (Object[] contact : contacts) {
            main.findViewById((Integer) contact[0]).performClick();
            Intent intent = started();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(Uri.parse((String) contact[1]), intent.getData());
        }

        // From here on, starting an intent that no activity handles throws instead of being
        // recorded, and the test pins the toast text the app shows in its place.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        main.findViewById(R.id.img_180_email).performClick();
        assertEquals("+15550100100", toast());
    }
}
