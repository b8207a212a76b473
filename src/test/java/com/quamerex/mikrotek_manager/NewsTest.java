/*
 * Exercises the news feature against the fake news server in the base class: the news list
 * fragment, the empty and unreachable cases, the notifications and update dialog the main screen
 * raises at start, the usage log sent on start and stop, and the news detail activity _320. Shared
 * preferences under mikrotik_manager carry the last seen news id and the serial between the app
 * and these tests. Results are read only through views, toasts, started intents, notifications and
 * the server's recorded requests.
 */
package com.quamerex.mikrotek_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class NewsTest extends AppTest {

    @Test
    public void theNewsListShowsTheServersItemsAndTheirActions() {
        // The first request for all news fails once, so the list filling shows that the screen
        // gets past one failed request.
        news.failOnce("AllNotification");
        _050 main = open(R.id.nav_latest_news);
        ListView list = main.findViewById(R.id.list_300);
        // Waits for more than one laid-out child so rows 0 and 1 can both be read below.
        until(() -> list.getChildCount() > 1);
        // All five items are in the adapter even when fewer are laid out.
        assertEquals(5, list.getAdapter().getCount());

        View first = list.getChildAt(0);
        assertEquals(List.of("Welcome to Mikrotik Manager", "2026-11-01",
                "Monitor your router, manage hotspot users and print cards from one place.", "Visit our site"), texts(first));
        // The image loads after the texts, so the test waits for its drawable separately.
        ImageView image = first.findViewById(R.id.img_310);
        until(() -> image.getDrawable() != null);
        assertEquals(List.of("Card templates", "2026-11-05",
                "You can now save your own card templates.\nOpen \"Add template\" from the menu."), texts(list.getChildAt(1)));
        // An item without an image hides the image view entirely rather than leaving it empty.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.img_310).getVisibility());

        // The action button opens the item's link as a VIEW intent.
        first.findViewById(R.id.btn_310_action).performClick();
        Intent action = started();
        assertEquals(Intent.ACTION_VIEW, action.getAction());
        assertEquals(Uri.parse("https://example.com/"), action.getData());
    }

    @Test
    public void noItemsOrNoServerIsNoNews() {
        // Zero items and a stopped server must both end in the same no_news toast.
        news.setItems(0);
        open(R.id.nav_latest_news);
        assertEquals(string(R.string.no_news), toast());
        news.stop();
        // Cleared so the second check cannot pass on the toast from the first.
        ShadowToast.reset();
        open(R.id.nav_latest_news);
        assertEquals(string(R.string.no_news), toast());
    }

    @Test
    public void theMainScreenNotifiesNewerNewsOffersTheUpdateAndLogsItsUse() {
        // Seeds the last seen id and the serial before the activity starts, since the start-up
        // news check and usage log read them.
        RuntimeEnvironment.getApplication().getSharedPreferences("mikrotik_manager", Context.MODE_PRIVATE)
                .edit().putString("latest_news_id", "1").putString("serial", "6A2B05C3D1E7").commit();
        loggedIn();
        ActivityController<_050> main = Robolectric.buildActivity(_050.class, new Intent().putExtra("k", "OK")).setup();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for three notifications and the update dialog together, so both the news request
        // and the update prompt have finished.
        until(() -> shadowOf(manager).size() == 3 && ShadowDialog.getLatestDialog() != null);
        // The server is asked only for news after the stored id.
        assertEquals(List.of("id=1"), news.latestRequests());
        // The stored id moves to the newest item received, 5.
        assertEquals("5", RuntimeEnvironment.getApplication().getSharedPreferences("mikrotik_manager", Context.MODE_PRIVATE)
                .getString("latest_news_id", null));

        // getNotification takes a notification id: id 3 is the update notice and id 2 the contact
        // item.
        Notification last = shadowOf(manager).getNotification(3);
        assertEquals("New version available", shadowOf(last).getContentTitle().toString());
        // The pending intent may carry a stack of intents; the last one is the detail screen the
        // user lands on.
        Intent[] opened = shadowOf(last.contentIntent).getSavedIntents();
        Intent detail = opened[opened.length - 1];
        assertEquals(_320.class.getName(), detail.getComponent().getClassName());
        assertEquals("2026-12-01", detail.getStringExtra("created_at"));
        assertEquals("update.png", detail.getStringExtra("imagePath"));
        assertEquals("Contact us", shadowOf(shadowOf(manager).getNotification(2)).getContentTitle().toString());

        // The update dialog's content text is looked for among all texts in its window.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(string(R.string.new_version_content)));
        // Pausing and stopping the activity sends the second log entry; both entries carry the
        // stored serial.
        main.pause().stop();
        until(() -> news.userlog().size() == 2);
        assertEquals(List.of("s=6A2B05C3D1E7&pn=Started", "s=6A2B05C3D1E7&pn=Stopped"), news.userlog());
    }

    @Test
    public void theNewsDetailShowsItsExtrasAndGoesHomeToTheLogin() {
        // action_content packs an action and its data, split at the comma into ACTION_DIAL and the
        // tel URI checked below.
        Intent intent = new Intent().putExtra("topic", "Contact us").putExtra("body", "Call us")
                .putExtra("created_at", "2026-11-20").putExtra("imagePath", "welcome.png")
                .putExtra("action_name", "Call").putExtra("action_content", "android.intent.action.DIAL,tel:123456");
        _320 detail = Robolectric.buildActivity(_320.class, intent).setup().get();
        assertEquals("Contact us", ((TextView) detail.findViewById(R.id.tv_310_title)).getText().toString());
        assertEquals("Call us", ((TextView) detail.findViewById(R.id.tv_310_content)).getText().toString());
        assertEquals("2026-11-20", ((TextView) detail.findViewById(R.id.tv_310_date)).getText().toString());
        ImageView image = detail.findViewById(R.id.img_310);
        until(() -> image.getDrawable() != null);

        detail.findViewById(R.id.btn_310_action).performClick();
        Intent action = started();
        assertEquals(Intent.ACTION_DIAL, action.getAction());
        assertEquals(Uri.parse("tel:123456"), action.getData());

        // The home button leads to _1010, not back to whatever opened the detail.
        detail.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent home = started();
        assertNotNull(home.getComponent());
        assertEquals(_1010.class.getName(), home.getComponent().getClassName());
    }
}
