/*
 * Robolectric tests for the received-calls screen, which shows the rows of the calls table as a
 * list. Each test seeds that table through DBManager, builds the activity, and then reads rows by
 * asking the list's adapter for views directly. The tests cover the row order, clearing a posted
 * notification, the message icon and its toast, a delete mode that a long click enters and that
 * back or the delete button leaves, and clearing the whole log from the options menu. storedCalls
 * then checks what actually reached the database, apart from what the list shows.
 */
package com.developer.shivagra.donotdisturb_dnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReceivedActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Opens its own DBManager for each insert and closes it again, so rows are stored before the
     * activity queries the table.
     */
    private void log(String name, String number, String time, String message) {
        DBManager db = new DBManager(app).open();
        db.insert(DBHelper.TABLE_NAME_CALLS, name, number, time, message);
        db.close();
    }

    /**
     * Counts the rows in the calls table itself, so a test can tell a real delete from one that
     * only changed the list.
     */
    private int storedCalls() {
        DBManager db = new DBManager(app).open();
        Cursor cursor = db.fetch(DBHelper.TABLE_NAME_CALLS);
        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }

    /** Three calls logged oldest first; the text of their times sorts the other way. */
    private ActivityController<ReceivedActivity> openWithThreeCalls() {
        // Sorting the time strings as text in reverse gives Mar, Jan, Feb, while the expected
        // order is Mar, Feb, Jan, so row 1 tells the two orderings apart.
        log("Asha", "5550001", "Jan 05, 2026 09:00:00 PM", "I'll call you later");
        // An empty name and an empty message check how a row falls back when either field is
        // missing.
        log("", "5550002", "Feb 01, 2026 08:00:00 AM", "");
        log("Ravi", "5550003", "Mar 01, 2026 07:00:00 AM", "In a meeting.");
        ActivityController<ReceivedActivity> controller = Robolectric.buildActivity(ReceivedActivity.class).setup();
        // Runs any work queued on the main looper during setup, so the list is filled before the
        // test asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Passing a null convertView makes the adapter build a fresh row each time, so a row's look
     * must come from state the adapter keeps and not from an earlier view.
     */
    private static View row(ReceivedActivity activity, int position) {
        ListView list = activity.findViewById(R.id.list_show_calls);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Throws ClassCastException unless the adapter gives the row a ColorDrawable background.
     */
    private int background(View row) {
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    @Test
    public void listsLoggedCallsNewestFirstAndClearsNotifications() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The notification is posted before the screen opens, so the zero count below shows that
        // opening the screen cancels it.
        notifications.notify(2018, new Notification());
        ReceivedActivity activity = openWithThreeCalls().get();

        assertEquals(0, notifications.getActiveNotifications().length);
        assertEquals(3, ((ListView) activity.findViewById(R.id.list_show_calls)).getCount());
        assertEquals("Ravi", text(row(activity, 0), R.id.received_name));
        assertEquals("5550003", text(row(activity, 0), R.id.received_number));
        assertEquals("Mar 01, 2026 07:00:00 AM", text(row(activity, 0), R.id.received_time));
        // With no name, the number moves into the name field and the number field is left empty.
        assertEquals("5550002", text(row(activity, 1), R.id.received_name));
        assertEquals("", text(row(activity, 1), R.id.received_number));
        assertEquals("Asha", text(row(activity, 2), R.id.received_name));
    }

    @Test
    public void messageIconOnlyWhereAMessageWasSent() {
        ReceivedActivity activity = openWithThreeCalls().get();
        // Row 1 was logged with an empty message, so it gets no icon.
        assertEquals(View.GONE, row(activity, 1).findViewById(R.id.received_message).getVisibility());
        View icon = row(activity, 0).findViewById(R.id.received_message);
        assertEquals(View.VISIBLE, icon.getVisibility());
        icon.performClick();
        assertEquals("In a meeting.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteModeTogglesRowsAndDeletesTheChecked() {
        ReceivedActivity activity = openWithThreeCalls().get();
        View delete = activity.findViewById(R.id.received_delete);
        // A plain click outside delete mode must not show the delete button.
        row(activity, 1).performClick();
        assertEquals(View.GONE, delete.getVisibility());

        row(activity, 0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, delete.getVisibility());
        int[] inWindow = new int[2];
        delete.getLocationInWindow(inWindow);
        assertTrue(delete.getHeight() >= delete.getMinimumHeight());
        // The button must fit inside the window and be no shorter than its minimum height.
        assertTrue(inWindow[1] + delete.getHeight() <= activity.getWindow().getDecorView().getHeight());
        // The checked colour shows up on a freshly built row, so the checked set lives outside the
        // row views.
        assertEquals(activity.getColor(R.color.ressd), background(row(activity, 0)));
        row(activity, 2).performClick();
        // The second click on row 1 unchecks it, leaving rows 0 and 2 checked.
        row(activity, 1).performClick();
        row(activity, 1).performClick();
        assertEquals(activity.getColor(R.color.white), background(row(activity, 1)));

        delete.performClick();
        assertEquals(View.GONE, delete.getVisibility());
        // Rows 0 and 2 (Ravi and Asha) are removed, so only the call from 5550002 is left, in the
        // list and in the table.
        assertEquals(1, ((ListView) activity.findViewById(R.id.list_show_calls)).getCount());
        assertEquals("5550002", text(row(activity, 0), R.id.received_name));
        assertEquals(1, storedCalls());
    }

    @Test
    public void deleteModeSurvivesRotationAndBackLeavesItUnchecked() {
        ActivityController<ReceivedActivity> controller = openWithThreeCalls();
        ReceivedActivity activity = controller.get();
        row(activity, 2).performLongClick();

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        shadowOf(Looper.getMainLooper()).idle();
        // assertSame shows the activity handled the orientation change in place and was not
        // recreated, which is why delete mode is still on.
        assertSame(activity, controller.get());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.received_delete).getVisibility());

        // The first back only leaves delete mode and unchecks row 2, and the second back finishes
        // the activity, with no rows deleted.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.received_delete).getVisibility());
        assertEquals(activity.getColor(R.color.white), background(row(activity, 2)));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(3, storedCalls());
    }

    @Test
    public void clearLogEmptiesListAndTable() {
        ReceivedActivity activity = openWithThreeCalls().get();
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
        // RoboMenu lets the test inflate and use the options menu without an action bar.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.clear_log));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, ((ListView) activity.findViewById(R.id.list_show_calls)).getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(0, storedCalls());
    }
}
