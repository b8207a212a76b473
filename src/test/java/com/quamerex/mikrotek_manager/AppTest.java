/*
 * Base of the app tests: before each test it starts and resets RouterServer and NewsServer, and
 * its static helpers build screens, drive the main looper and read what the app did. until is the
 * one waiting loop, and started, toast and open rely on it. tasksDone adds a wait for background
 * tasks before the looper runs their results. loggedIn writes the preferences the main screen
 * needs, so startMain and open can skip the login and licence screens.
 */
package com.quamerex.mikrotek_manager;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.NewsServer;
import standin.RouterServer;

/** Starts the stand-ins afresh and runs the main thread while the app's background tasks finish. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    RouterServer router;
    NewsServer news;

    @Before
    public void startStandIns() {
        // Each test begins with freshly started and reset servers, so rows one test wrote to a
        // server are not read by the next.
        router = RouterServer.start();
        router.reset();
        news = NewsServer.start();
        news.reset();
    }

    /** What the login (_1010) saves, so a screen behind the licence check can start. */
    static void loggedIn() {
        RuntimeEnvironment.getApplication().getSharedPreferences("mikrotik_manager", Context.MODE_PRIVATE).edit()
                .putString("a", "t").putString("address", "127.0.0.1").putString("username", "admin")
                .putString("password", "admin").putString("version", "6.40.5").commit();
    }

    /** The main screen, started as _130_one and _150 start it. */
    static _050 startMain() {
        loggedIn();
        // The "k" extra set to "OK" is the same extra that CardsTest shows the card screens
        // sending back to _050.
        return Robolectric.buildActivity(_050.class, new Intent().putExtra("k", "OK")).setup().get();
    }

    /** The main screen showing the drawer item's screen. */
    static _050 open(int navItem) {
        _050 main = startMain();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(navItem, 0);
        // A condition that holds at once makes until a single pass of the main looper, which is
        // enough to run what the menu action posted.
        until(() -> true);
        return main;
    }

    /**
     * Runs the main looper and then tests the condition, every 20 ms, and fails the test once 15 s
     * pass without it holding. The looper runs before each check, so results that background
     * threads posted are seen by the condition.
     */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the app's background tasks started so far are done, then runs what they posted. */
    static void tasksDone() throws Exception {
        FutureTask<Void> mark = new FutureTask<>(() -> null);
        // SERIAL_EXECUTOR runs its tasks one at a time in submission order, so when this empty
        // marker completes, every AsyncTask queued on it earlier has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(mark);
        mark.get(15, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the app starts. */
    static Intent started() {
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call to started yields a
        // different launch; the one-element array carries it out of the lambda.
        until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The next toast's text. */
    static String toast() {
        until(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The visible texts in a view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // An invisible or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
