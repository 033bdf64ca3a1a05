/*
 * Tests the share picker SendShareActivity under Robolectric. setUp installs four apps whose
 * activities take a plain-text SEND, and start opens the picker with the title and msg extras.
 * Each test then reads the grid, or taps an item to get the edit dialog, and checks the intent
 * that is started or that the activity finishes. The last test checks ViewMoreActivity, which
 * starts a store search and finishes.
 */
package com.norronor.apps.share.apkshare;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;

import com.norronor.apps.share.apkshare.utils.ViewMoreActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SendShareActivityTest {

    /** Installs an app whose activity takes a plain-text SEND. */
    static void addTextTarget(String packageName, String label) throws Exception {
        // A zero install time and version "1" are enough, since these tests read only labels,
        // packages and activities.
        AppShareFixture.installApp(packageName, label, "1", 0);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        // The activity class is the package plus ".Send", which the share test expects as the
        // started component.
        AppShareFixture.addActivity(new ComponentName(packageName, packageName + ".Send"), filter);
    }

    /** Started as AppShareActivity.startShare builds the intent. */
    static SendShareActivity start() {
        Bundle bundle = new Bundle();
        bundle.putString("title", "Try this app");
        bundle.putString("msg", "It shares package files.");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendShareActivity.class).putExtras(bundle);
        SendShareActivity activity = Robolectric.buildActivity(SendShareActivity.class, intent).setup().get();
        // Drains the main looper so anything queued during setup has run before the grid is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static List<Object> gridTitles(SendShareActivity activity) {
        GridView grid = (GridView) activity.findViewById(R.id.gv1);
        List<Object> titles = new ArrayList<Object>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each grid item is a map, and its "title" entry holds the app label.
            titles.add(((HashMap<?, ?>) grid.getAdapter().getItem(i)).get("title"));
        }
        return titles;
    }

    static AlertDialog tapGridItem(SendShareActivity activity, int position) {
        shadowOf((GridView) activity.findViewById(R.id.gv1)).performItemClick(position);
        // Idles the main looper so the tap's dialog is built before getLatestAlertDialog fetches
        // the newest one.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Before
    public void setUp() throws Exception {
        // The install order differs from the expected grid order, so the grid's own ordering is
        // what puts Mail and Messenger first.
        addTextTarget("org.example.zeta", "Zeta Chat");
        addTextTarget("com.whatsapp", "Messenger");
        addTextTarget("org.example.alpha", "Alpha Notes");
        addTextTarget("com.google.android.gm", "Mail");
    }

    @Test
    public void preferredAppsComeFirstInListOrderThenTheRestByPackage() {
        // Mail and Messenger lead although they were installed fourth and second; the rest follow
        // by package, org.example.alpha before org.example.zeta.
        assertEquals(Arrays.asList("Mail", "Messenger", "Alpha Notes", "Zeta Chat"), gridTitles(start()));
    }

    @Test
    public void shareLaunchesThePickedAppWithTheTitleAndEditedText() {
        SendShareActivity activity = start();
        // Position 2 in that order is Alpha Notes, so the send must name org.example.alpha.Send.
        AlertDialog dialog = tapGridItem(activity, 2);
        EditText text = (EditText) dialog.findViewById(R.id.step2et);
        // The text field starts with the msg extra; the edit must reach EXTRA_TEXT while
        // EXTRA_SUBJECT keeps the title.
        assertEquals("It shares package files.", text.getText().toString());
        text.setText("Edited message");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // getNextStartedActivity takes the oldest intent the application started, or null when
        // there is none.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(new ComponentName("org.example.alpha", "org.example.alpha.Send"), sent.getComponent());
        assertEquals("Try this app", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Edited message", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelOrATouchOutsideCloses() {
        SendShareActivity activity = start();
        tapGridItem(activity, 0).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        SendShareActivity touched = start();
        // A single ACTION_DOWN at (1, 1) on the overlay layout, with no item tapped, must finish
        // the picker.
        touched.findViewById(R.id.overLinearLayout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(touched.isFinishing());
    }

    @Test
    public void moreAppsOpensTheStoresPageOfThisMakerAndCloses() {
        ViewMoreActivity activity = Robolectric.buildActivity(ViewMoreActivity.class).create().get();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://market.android.com/search?q=pub:" + Utils.sPublisher, started.getDataString());
        assertTrue(activity.isFinishing());
    }
}
