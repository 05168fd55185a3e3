/*
 * Robolectric tests for the message chooser and how its result passes back to the main DND screen.
 * Tests either start the chooser from the main screen's drop-down, using the exact intent that
 * screen started for a result, or open it on its own. The chooser's result is handed back with
 * receiveResult, and pressing the main screen's done button stores the message under "SMS" in the
 * DNDPrefs preferences. Other tests add and delete messages, close and reopen the chooser, and
 * check that the message table keeps the changes, including when the table is empty and when the
 * database is upgraded.
 */
package com.developer.shivagra.donotdisturb_dnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectMessageActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The main screen with permissions allowed, DND and SMS on. */
    private DNDActivity mainScreen() {
        // The permissions and the stored DNDPrefsAsked flag are set before the activity is built,
        // so they are in place when it is created.
        shadowOf(app).grantPermissions(DNDActivityTest.PERMISSIONS);
        app.getSharedPreferences("DNDPrefs", 0).edit().putBoolean("DNDPrefsAsked", true).commit();
        DNDActivity activity = Robolectric.buildActivity(DNDActivity.class).setup().get();
        activity.findViewById(R.id.dnd_switch).performClick();
        activity.findViewById(R.id.sms_switch).performClick();
        return activity;
    }

    /**
     * Idles the main looper after setup so the message list and the current message are loaded
     * before any assertion.
     */
    private static ActivityController<SelectMessageActivity> open(Intent intent) {
        ActivityController<SelectMessageActivity> controller = Robolectric.buildActivity(SelectMessageActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static ActivityController<SelectMessageActivity> open() {
        return open(new Intent(RuntimeEnvironment.getApplication(), SelectMessageActivity.class));
    }

    private static String current(Activity chooser) {
        return ((EditText) chooser.findViewById(R.id.current_message_edittext)).getText().toString();
    }

    private static void add(Activity chooser, String message) {
        ((EditText) chooser.findViewById(R.id.write_message_edittext)).setText(message);
        chooser.findViewById(R.id.add_message_iv).performClick();
    }

    /**
     * Builds a fresh row from the adapter, so clicks on it reach the listeners the adapter sets on
     * that position.
     */
    private static View row(Activity chooser, int position) {
        ListView list = chooser.findViewById(R.id.list_avail_message);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Collects the text of every adapter row in adapter order.
     */
    private static List<String> messages(Activity chooser) {
        ListView list = chooser.findViewById(R.id.list_avail_message);
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            messages.add(((TextView) row(chooser, i).findViewById(R.id.available_message_tv)).getText().toString());
        }
        return messages;
    }

    @Test
    public void chosenMessageIsSavedByDone() {
        DNDActivity main = mainScreen();
        main.findViewById(R.id.select_message_drop_down).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The chooser must be started for a result with this request code, or the main screen
        // would not match the reply.
        assertEquals(301, started.requestCode);
        SelectMessageActivity chooser = open(started.intent).get();

        assertEquals(4, messages(chooser).size());
        // Row 3 is one of the starting messages and offers no delete icon.
        assertEquals(View.GONE, row(chooser, 3).findViewById(R.id.delete_message_iv).getVisibility());
        assertEquals("I'll call you later", current(chooser));
        row(chooser, 3).performClick();
        assertEquals("In a meeting.", current(chooser));
        chooser.findViewById(R.id.right_tick_done).performClick();

        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // Robolectric does not deliver results between activities by itself, so the chooser's code
        // and intent are handed to the main screen by hand.
        shadowOf(main).receiveResult(started.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        main.findViewById(R.id.dnd_done).performClick();
        assertEquals("In a meeting.", app.getSharedPreferences("DNDPrefs", 0).getString("SMS", null));
    }

    @Test
    public void backReturnsTheMessageAndItSurvivesARestart() {
        DNDActivity main = mainScreen();
        main.findViewById(R.id.select_message_drop_down).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        SelectMessageActivity chooser = open(started.intent).get();
        // Adding a message also makes it the current one, and back returns it in the "message"
        // extra.
        add(chooser, "At the gym");
        chooser.onBackPressed();
        assertEquals("At the gym", shadowOf(chooser).getResultIntent().getStringExtra("message"));
        shadowOf(main).receiveResult(started.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        main.findViewById(R.id.dnd_done).performClick();

        // A new main screen pressing done must keep the stored message and not write a default
        // over it.
        DNDActivity restarted = Robolectric.buildActivity(DNDActivity.class).setup().get();
        restarted.findViewById(R.id.dnd_done).performClick();
        assertEquals("At the gym", app.getSharedPreferences("DNDPrefs", 0).getString("SMS", null));
        assertEquals("At the gym", current(open().get()));
    }

    @Test
    public void emptyOrDuplicateMessageIsRefused() {
        SelectMessageActivity chooser = open().get();
        // A message of only spaces counts as empty, so the input is trimmed before the check.
        add(chooser, "   ");
        assertEquals(app.getString(R.string.message_not_empty), ShadowToast.getTextOfLatestToast());
        add(chooser, "In a meeting.");
        assertEquals(app.getString(R.string.already_message_add), ShadowToast.getTextOfLatestToast());
        add(chooser, "Driving");
        add(chooser, "Driving");
        assertEquals(app.getString(R.string.already_message_add), ShadowToast.getTextOfLatestToast());
        // Of the three adds, only the first "Driving" succeeds, giving 4 + 1 = 5 messages.
        assertEquals(5, messages(chooser).size());
    }

    @Test
    public void deletingTheCurrentMessageFallsBackAndChangesAreStored() {
        ActivityController<SelectMessageActivity> controller = open();
        SelectMessageActivity chooser = controller.get();
        add(chooser, "Driving");
        add(chooser, "At the gym");
        assertEquals("At the gym", current(chooser));
        // Row 5 is "At the gym", the current message, and deleting it makes the remaining
        // "Driving" current.
        row(chooser, 5).findViewById(R.id.delete_message_iv).performClick();
        assertEquals("Driving", current(chooser));
        controller.pause().stop().destroy();

        controller = open();
        chooser = controller.get();
        assertEquals(5, messages(chooser).size());
        // The earlier add and delete survive a full destroy, leaving "Driving" at index 4.
        assertEquals("Driving", messages(chooser).get(4));
        row(chooser, 4).findViewById(R.id.delete_message_iv).performClick();
        assertEquals(4, messages(chooser).size());
        // The next chooser opens after this one is only paused, so the delete has to be stored by
        // the time pause returns.
        controller.pause();

        assertEquals(4, messages(open().get()).size());
    }

    @Test
    public void emptyMessageTableTakesANewMessage() {
        DBManager db = new DBManager(app).open();
        // With the message table emptied, the four starting messages are not put back when the
        // chooser opens.
        db.deleteAll(DBHelper.TABLE_NAME_MESSAGE);
        db.close();
        ActivityController<SelectMessageActivity> controller = open();
        add(controller.get(), "Driving");
        assertEquals("Driving", current(controller.get()));
        controller.pause();
        assertEquals(Collections.singletonList("Driving"), messages(open().get()));
    }

    @Test
    public void upgradeRecreatesTheMessagesAndEmptiesTheCalls() {
        DBManager db = new DBManager(app).open();
        db.insert(DBHelper.TABLE_NAME_CALLS, "Asha", "5550001", "Dec 18, 2026 09:15:00 AM", "In a meeting.");
        // Adds a fifth message so the count after the upgrade shows that the table was rebuilt and
        // not left as it was.
        db.insert(DBHelper.TABLE_NAME_MESSAGE, "Driving", 1, 0);
        db.close();
        DBHelper helper = new DBHelper(app);
        // An upgrade from version 1 to 2 drops the stored call and the added "Driving", leaving
        // only the four starting messages.
        helper.onUpgrade(helper.getWritableDatabase(), 1, 2);
        helper.close();
        assertEquals(0, new DBManager(app).open().fetch(DBHelper.TABLE_NAME_CALLS).getCount());
        assertEquals(4, messages(open().get()).size());
    }
}
