/*
 * Drives DNDActivity as a user would and checks what it leaves behind: values in the "DNDPrefs"
 * shared preferences, the ringer mode, toasts, dialogs, notification channels and the service it
 * starts or stops. Each test first arranges system state through shadows (SIMs, notification
 * policy access, running services, notification channels), then launch builds the activity and
 * answers its permission request. The helpers click and pickSim perform taps and drain the main
 * looper, so work the activity posts has run before the assertions. The fields app, audio and
 * prefs reach the same application, audio service and preference file the activity uses, so
 * asserting on them reads what the activity did.
 */
package com.developer.shivagra.donotdisturb_dnd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.view.Menu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DNDActivityTest {

    /**
     * The order matters: firstLaunch compares it with assertArrayEquals, and launch pairs the
     * first entry, READ_PHONE_STATE, with the one result that depends on allow.
     */
    static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS, Manifest.permission.READ_CALL_LOG};

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    /**
     * Mode 0 is MODE_PRIVATE; this is the file the tests read "DNDCheck", "DNDBlockChoice",
     * "SMSCheck", "SMS", "SIMNumber" and "DNDPrefsAsked" from.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("DNDPrefs", 0);
    /**
     * Kept so rotationKeepsTheChoices can recreate the activity that launch built last.
     */
    private ActivityController<DNDActivity> controller;

    /** Launches the app and answers the permission request as the user does. */
    private DNDActivity launch(boolean allow) {
        // setup runs the lifecycle up to resumed, during which the activity makes its permission
        // request; no dialog answers it here, so the result is delivered by hand below.
        controller = Robolectric.buildActivity(DNDActivity.class).setup();
        DNDActivity activity = controller.get();
        if (allow) {
            // Granted before the callback so checks made inside onRequestPermissionsResult see the
            // permissions.
            shadowOf(app).grantPermissions(PERMISSIONS);
        } else {
            // Robolectric grants the app every permission its manifest asks for; refused ones are left out
            String[] requested = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions;
            // Arrays.asList is backed by the array, so replaceAll writes nulls into the package's
            // own requested-permissions array; the four permissions then count as not requested
            // and are not granted.
            Arrays.asList(requested).replaceAll(name -> Arrays.asList(PERMISSIONS).contains(name) ? null : name);
        }
        // 0 is PERMISSION_GRANTED and -1 PERMISSION_DENIED; only the first entry follows allow, so
        // allow false gives {-1, 0, 0, 0}, a refused READ_PHONE_STATE.
        activity.onRequestPermissionsResult(201, PERMISSIONS, new int[]{allow ? 0 : -1, 0, 0, 0});
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * performClick runs the listener at once; idling then flushes anything it posted, such as
     * dialogs and toasts.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean checked(Activity activity, int id) {
        // The cast requires the view to be a switch or check box.
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    /**
     * Each call replaces the active list, giving subscription ids 10, 11, ... in slots 0, 1, ...
     * with carrier names "Carrier0", "Carrier1", ...; with three SIMs, index 2 shows as " SIM 3
     * (Carrier2)".
     */
    private void setSims(int count) {
        SubscriptionManager manager = app.getSystemService(SubscriptionManager.class);
        android.telephony.SubscriptionInfo[] sims = new android.telephony.SubscriptionInfo[count];
        for (int i = 0; i < count; i++) {
            sims[i] = SubscriptionInfoBuilder.newBuilder().setId(10 + i).setSimSlotIndex(i)
                    .setCarrierName("Carrier" + i).buildSubscriptionInfo();
        }
        shadowOf(manager).setActiveSubscriptionInfos(sims);
    }

    private void pickSim(DNDActivity activity, int index) {
        click(activity, R.id.sim_drop_down);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the item at the given position, which is
        // the SIM index the tests expect to be saved.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(index));
    }

    private void setPolicyAccess(boolean granted) {
        // Decides whether the activity may switch the ringer to silent; without it Done raises the
        // allow-permission dialog.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(granted);
    }

    /** Opens the message chooser from the main screen; returns the chooser and its intent. */
    static ShadowActivity.IntentForResult openChooser(DNDActivity activity) {
        click(activity, R.id.select_message_drop_down);
        // getNextStartedActivityForResult takes the entry off the started queue, and its intent is
        // what receiveResult needs to route a reply back.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(301, started.requestCode);
        assertEquals(SelectMessageActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    @Test
    public void firstLaunchAsksPermissionsThenShowsSettings() {
        // Built without launch so the state before the permission answer can be checked: settings
        // hidden and the about menu already working.
        DNDActivity activity = Robolectric.buildActivity(DNDActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(201, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        assertEquals(View.GONE, activity.findViewById(R.id.dnd_linear_layout).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.about);
        TextView about = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.alert_title);
        assertEquals(app.getString(R.string.dnd_about), about.getText().toString());

        shadowOf(app).grantPermissions(PERMISSIONS);
        // The answer arrives directly here; afterwards the settings are shown with three block
        // options, "DNDPrefsAsked" is saved and no toast has been shown at all.
        activity.onRequestPermissionsResult(201, PERMISSIONS, new int[]{0, 0, 0, 0});

        assertEquals(View.VISIBLE, activity.findViewById(R.id.dnd_linear_layout).getVisibility());
        assertEquals(3, ((ListView) activity.findViewById(R.id.list_block_options)).getAdapter().getCount());
        assertTrue(prefs.getBoolean("DNDPrefsAsked", false));
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedPermissionsToastAndKeepDndOffBehindTheDialog() {
        DNDActivity activity = launch(false);
        assertEquals(app.getString(R.string.permission_denied_string), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dnd_linear_layout).getVisibility());

        click(activity, R.id.dnd_switch);
        assertFalse(checked(activity, R.id.dnd_switch));
        TextView title = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.alert_title);
        assertEquals(app.getString(R.string.allow_permission), title.getText().toString());
    }

    @Test
    public void settingsAndDoneStartTheServiceSilently() {
        setPolicyAccess(true);
        DNDActivity activity = launch(true);
        click(activity, R.id.dnd_switch);
        ListView options = activity.findViewById(R.id.list_block_options);
        // Item position 2 is the value later read back from "DNDBlockChoice".
        shadowOf(options).performItemClick(2);
        click(activity, R.id.sms_switch);
        assertTrue(activity.findViewById(R.id.select_message_drop_down).isEnabled());
        // The chooser's reply carries the chosen text in the "message" extra, which Done then
        // saves under "SMS".
        shadowOf(activity).receiveResult(openChooser(activity).intent, Activity.RESULT_OK,
                new Intent().putExtra("message", "In a meeting."));

        click(activity, R.id.dnd_done);

        // With policy access granted, Done saves every choice, sets silent mode, creates both
        // notification channels and starts PhoneCallService.
        assertTrue(prefs.getBoolean("DNDCheck", false));
        assertEquals(2, prefs.getInt("DNDBlockChoice", -1));
        assertTrue(prefs.getBoolean("SMSCheck", false));
        assertEquals("In a meeting.", prefs.getString("SMS", null));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(app.getString(R.string.dnd_activate), ShadowToast.getTextOfLatestToast());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("com.developer.DND.service"));
        assertNotNull(notifications.getNotificationChannel("com.developer.DND.Call"));
        assertEquals(PhoneCallService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void smsSwitchFollowsDndSwitch() {
        DNDActivity activity = launch(true);
        click(activity, R.id.sms_switch);
        assertFalse(checked(activity, R.id.sms_switch));

        click(activity, R.id.dnd_switch);
        click(activity, R.id.sms_switch);
        assertTrue(checked(activity, R.id.sms_switch));

        click(activity, R.id.dnd_switch);
        assertFalse(checked(activity, R.id.sms_switch));
        assertFalse(activity.findViewById(R.id.select_message_drop_down).isEnabled());
    }

    @Test
    public void simPickerShownForSeveralSimsSavesThePickedIndex() {
        setSims(3);
        DNDActivity activity = launch(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sms_spinner_linear_layout).getVisibility());
        click(activity, R.id.dnd_switch);
        click(activity, R.id.sms_switch);
        click(activity, R.id.dnd_done);
        // The default 5 is never written by anything, so reading -1 proves Done stored it for the
        // unpicked SIM.
        assertEquals(-1, prefs.getInt("SIMNumber", 5));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.sim_not_selected_message)));

        pickSim(activity, 2);
        assertEquals(" SIM 3 (Carrier2)", ((TextView) activity.findViewById(R.id.sim_text_view)).getText().toString());
        click(activity, R.id.dnd_done);
        assertEquals(2, prefs.getInt("SIMNumber", -1));

        // SIMs are set before the second launch because the picker row's visibility is checked
        // right after building; with one SIM the row is hidden and Done saves slot 0 without any
        // pick.
        setSims(1);
        activity = launch(true);
        assertEquals(View.GONE, activity.findViewById(R.id.sms_spinner_linear_layout).getVisibility());
        click(activity, R.id.dnd_done);
        assertEquals(0, prefs.getInt("SIMNumber", -1));
    }

    @Test
    public void doneWithoutPolicyAccessAsksForItOnce() {
        setPolicyAccess(false);
        DNDActivity activity = launch(true);
        click(activity, R.id.dnd_switch);
        click(activity, R.id.dnd_done);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.allow_permission), ((TextView) dialog.findViewById(R.id.alert_title)).getText().toString());
        // The count is taken before the tap, so the difference counts exactly the toasts that tap
        // caused.
        int toasts = ShadowToast.shownToastCount();
        dialog.findViewById(R.id.negative).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.dnd_activate_no_silent), ShadowToast.getTextOfLatestToast());

        // Dismissing an unrelated later dialog must not repeat the toast tied to the policy
        // dialog; the count stays at one more.
        shadowOf(activity).clickMenuItem(R.id.about);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());

        click(activity, R.id.dnd_done);
        toasts = ShadowToast.shownToastCount();
        // The positive button opens the policy-access settings with request code 151 and shows no
        // toast of its own.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(151, settings.requestCode);
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, settings.intent.getAction());
        assertEquals(toasts, ShadowToast.shownToastCount());

        setPolicyAccess(true);
        // Access is granted before the reply arrives, so handling the settings result finds it and
        // sets silent mode with the activate toast.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(app.getString(R.string.dnd_activate), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationDialogOverThePolicyDialogShowsNoToastOfItsOwn() {
        setPolicyAccess(false);
        // A service channel created beforehand with IMPORTANCE_NONE makes Done stack an
        // enable-notification dialog above the policy dialog.
        app.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("com.developer.DND.service", "off", NotificationManager.IMPORTANCE_NONE));
        DNDActivity activity = launch(true);
        click(activity, R.id.dnd_switch);
        click(activity, R.id.dnd_done);
        // getShownDialogs may hold dialogs of other types, so only AlertDialogs are kept; the last
        // is the newest and the one before it the policy dialog.
        List<AlertDialog> dialogs = ShadowAlertDialog.getShownDialogs().stream()
                .filter(AlertDialog.class::isInstance).map(AlertDialog.class::cast).collect(Collectors.toList());
        AlertDialog notification = dialogs.get(dialogs.size() - 1);
        assertEquals(app.getString(R.string.enable_notification), ((TextView) notification.findViewById(R.id.alert_title)).getText().toString());

        int toasts = ShadowToast.shownToastCount();
        notification.findViewById(R.id.negative).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the notification dialog adds no toast; only cancelling the policy dialog
        // below it does, once.
        assertEquals(toasts, ShadowToast.shownToastCount());
        dialogs.get(dialogs.size() - 2).findViewById(R.id.negative).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.dnd_activate_no_silent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void doneWithDndOffStopsTheServiceAndRestoresTheRinger() {
        setPolicyAccess(true);
        // Silent mode and a running PhoneCallService are set up before launch; the DND switch is
        // never tapped, so Done runs with DND off.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, PhoneCallService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        DNDActivity activity = launch(true);

        click(activity, R.id.dnd_done);

        assertFalse(prefs.getBoolean("DNDCheck", true));
        // Done saves "DNDCheck" false, stops the service that the shadow reports as running and
        // puts the ringer back to normal.
        assertEquals(PhoneCallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(app.getString(R.string.dnd_deactivate), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsTheChoices() {
        setSims(2);
        DNDActivity activity = launch(true);
        click(activity, R.id.dnd_switch);
        shadowOf((ListView) activity.findViewById(R.id.list_block_options)).performItemClick(1);
        click(activity, R.id.sms_switch);
        pickSim(activity, 1);
        shadowOf(activity).receiveResult(openChooser(activity).intent, Activity.RESULT_OK,
                new Intent().putExtra("message", "In a meeting."));

        // recreate destroys the activity and builds a new one from its saved state; the old
        // reference is dropped for the new one.
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(checked(activity, R.id.dnd_switch));
        assertTrue(checked(activity, R.id.sms_switch));
        // Done after recreation still saves block choice 1, SIM index 1 and the chosen message, so
        // none were lost with the old instance.
        click(activity, R.id.dnd_done);

        assertEquals(1, prefs.getInt("DNDBlockChoice", -1));
        assertEquals(1, prefs.getInt("SIMNumber", -1));
        assertEquals("In a meeting.", prefs.getString("SMS", null));
    }

    @Test
    public void menuRatesAboutAndReceivedCalls() {
        DNDActivity activity = launch(true);
        // RoboMenu lets the test inflate the options menu and fetch items by id without a real
        // action bar.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);

        activity.onOptionsItemSelected(menu.findItem(R.id.rate_us));
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.developer.shivagra.donotdisturb_dnd", market.getDataString());

        // checkActivities(true) makes starting an activity that nothing resolves fail, which the
        // activity answers with the not-found toast; it is reset at once so later starts are
        // unaffected.
        shadowOf(app).checkActivities(true);
        activity.onOptionsItemSelected(menu.findItem(R.id.rate_us));
        assertEquals(app.getString(R.string.not_find_app), ShadowToast.getTextOfLatestToast());
        shadowOf(app).checkActivities(false);

        activity.onOptionsItemSelected(menu.findItem(R.id.about));
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dnd_about), ((TextView) about.findViewById(R.id.alert_title)).getText().toString());
        // The about dialog hides its positive button.
        assertEquals(View.GONE, about.findViewById(R.id.positive).getVisibility());

        activity.onOptionsItemSelected(menu.findItem(R.id.received_call));
        assertEquals(ReceivedActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
