/*
 * Exercises PhoneCallService and its CallReceiver by writing the preferences Done would save,
 * starting the service through a ServiceController and then playing call states on the shadow
 * TelephonyManager. setUp grants policy access, provides two SIMs with subscription ids 10 and 11
 * in slots 0 and 1, gives the default ringtone a known length so the receiver's MediaPlayer can
 * use it, and registers a contacts provider holding one number. Assertions read the SmsManager
 * shadow of each subscription, the CALLS table through DBManager, the ringer mode and the
 * notifications posted.
 */
package com.developer.shivagra.donotdisturb_dnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

import contacts.PhoneLookupProvider;

@RunWith(RobolectricTestRunner.class)
public class PhoneCallServiceTest {

    /**
     * FRIEND is inserted into the contacts provider in setUp; STRANGER is not, so lookups for it
     * find no name.
     */
    private static final String FRIEND = "5550001";
    private static final String STRANGER = "5550002";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private ServiceController<PhoneCallService> controller;
    /**
     * Taken from the service's own context after start so state changes reach the listener the
     * service registered.
     */
    private TelephonyManager telephony;

    @Before
    public void setUp() {
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(10).setSimSlotIndex(0).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(11).setSimSlotIndex(1).buildSubscriptionInfo());
        // ShadowMediaPlayer needs media info for a data source before it can prepare it; here a
        // 30000 ms duration with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        ContentValues friend = new ContentValues();
        friend.put(ContactsContract.PhoneLookup.NUMBER, FRIEND);
        friend.put(ContactsContract.PhoneLookup.DISPLAY_NAME, "Asha");
        // Registers PhoneLookupProvider under the contacts authority and inserts the one known
        // caller into it.
        Robolectric.setupContentProvider(PhoneLookupProvider.class, ContactsContract.AUTHORITY)
                .insert(ContactsContract.Contacts.CONTENT_URI, friend);
    }

    /** The settings as Done saves them, then the service as Android starts it. */
    private PhoneCallService start(int option, boolean sms, String message, int sim) {
        // commit writes synchronously so the service sees the values when created; with sms false
        // the saved message is empty, and sim is a slot index where -1 means none picked.
        app.getSharedPreferences("DNDPrefs", 0).edit().putBoolean("DNDCheck", true).putInt("DNDBlockChoice", option)
                .putBoolean("SMSCheck", sms).putString("SMS", sms ? message : "").putInt("SIMNumber", sim).commit();
        // startCommand passes flags 0 and start id 1.
        controller = Robolectric.buildService(PhoneCallService.class).create().startCommand(0, 1);
        telephony = (TelephonyManager) controller.get().getSystemService(Context.TELEPHONY_SERVICE);
        return controller.get();
    }

    private void state(int state) {
        // Later states carry no number; only the ringing state names the caller.
        shadowOf(telephony).setCallState(state, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void call(String number, int... states) {
        // Ringing with the caller's number comes first, then each given state in order; missedCall
        // is ringing followed straight by idle.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        for (int state : states) {
            state(state);
        }
    }

    private void missedCall(String number) {
        call(number, TelephonyManager.CALL_STATE_IDLE);
    }

    private static ShadowSmsManager sms(int subscription) {
        // The argument is a subscription id, not a slot: slot 1 maps to 11 and slot 0 to 10.
        return shadowOf(SmsManager.getSmsManagerForSubscriptionId(subscription));
    }

    private Cursor loggedCalls() {
        // The tests read columns straight away, so the cursor returned is already on its first
        // row; the missed-call test finds the later call there.
        return new DBManager(app).open().fetch(DBHelper.TABLE_NAME_CALLS);
    }

    @Test
    public void runsInTheForegroundAndListensToCalls() {
        PhoneCallService service = start(0, true, "In a meeting.", 1);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The service runs in the foreground under notification id 2019, whose tap opens
        // DNDActivity, and its phone-state listener is a CallReceiver.
        assertEquals(2019, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.dnd_service_ruuning), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.dnd_service_text), notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(DNDActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(shadowOf(telephony).getListener() instanceof CallReceiver);
    }

    @Test
    public void missedCallIsSilencedAnsweredBySmsLoggedAndNotified() {
        start(0, true, "In a meeting.", 1);
        call(STRANGER);
        // While ringing the ringer is silent; going to idle without an answer makes the call
        // missed.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        state(TelephonyManager.CALL_STATE_IDLE);

        ShadowSmsManager.TextSmsParams sent = sms(11).getLastSentTextMessageParams();
        assertEquals(STRANGER, sent.getDestinationAddress());
        assertEquals("In a meeting.", sent.getText());
        // SIM slot 1 sends through subscription 11 only, so subscription 10 stays empty.
        assertNull(sms(10).getLastSentTextMessageParams());

        missedCall(FRIEND);
        Cursor calls = loggedCalls();
        assertEquals(2, calls.getCount());
        assertEquals("Asha", calls.getString(calls.getColumnIndex("name")));
        calls.moveToNext();
        // A caller not in contacts is logged under the unknown-caller string, together with number
        // and sent message.
        assertEquals(app.getString(R.string.unknown_caller), calls.getString(calls.getColumnIndex("name")));
        assertEquals(STRANGER, calls.getString(calls.getColumnIndex("number")));
        assertEquals("In a meeting.", calls.getString(calls.getColumnIndex("message")));
        // The time ends in a 12-hour clock with seconds, for example "... 09:05:03 PM".
        assertTrue(calls.getString(calls.getColumnIndex("time")).matches(".* \\d\\d:\\d\\d:\\d\\d (AM|PM)"));

        // Each missed call posts notification 2018, whose tap opens ReceivedActivity.
        Notification notification = shadowOf(notifications).getNotification(2018);
        assertEquals(app.getString(R.string.notification_title), notification.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ReceivedActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void answeredCallSendsAndLogsNothing() {
        start(0, true, "In a meeting.", 1);
        // Passing through OFFHOOK marks the call answered: no SMS, no row and no missed-call
        // notification.
        call(STRANGER, TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE);
        assertNull(sms(11).getLastSentTextMessageParams());
        assertEquals(0, loggedCalls().getCount());
        assertNull(shadowOf(notifications).getNotification(2018));
    }

    @Test
    public void blockOptionsPickCallersByContacts() {
        // Option 1 answers only callers found in contacts; option 2, written below while the
        // service runs, answers only the others, so the preference is read again on each call.
        start(1, true, "In a meeting.", 0);
        missedCall(STRANGER);
        assertNull(sms(10).getLastSentTextMessageParams());
        missedCall(FRIEND);
        assertEquals(FRIEND, sms(10).getLastSentTextMessageParams().getDestinationAddress());

        // Cleared so the following null check covers only calls made after this point.
        sms(10).clearLastSentTextMessageParams();
        app.getSharedPreferences("DNDPrefs", 0).edit().putInt("DNDBlockChoice", 2).commit();
        missedCall(FRIEND);
        assertNull(sms(10).getLastSentTextMessageParams());
        missedCall(STRANGER);
        assertEquals(STRANGER, sms(10).getLastSentTextMessageParams().getDestinationAddress());
        // Of the four missed calls only the two that were answered by SMS are logged.
        assertEquals(2, loggedCalls().getCount());
    }

    @Test
    public void missedCallWithoutContactsPermissionIsStillAnsweredLoggedAndNotified() {
        // Robolectric grants the app every permission its manifest asks for; a refused one is left out
        String[] requested = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions;
        // Without READ_CONTACTS the lookup finds no name, yet with option 0 the call is still
        // answered, logged as unknown and notified.
        Arrays.asList(requested).replaceAll(name -> Manifest.permission.READ_CONTACTS.equals(name) ? null : name);
        start(0, true, "In a meeting.", 1);
        missedCall(FRIEND);
        assertEquals(FRIEND, sms(11).getLastSentTextMessageParams().getDestinationAddress());
        Cursor calls = loggedCalls();
        assertEquals(1, calls.getCount());
        assertEquals(app.getString(R.string.unknown_caller), calls.getString(calls.getColumnIndex("name")));
        assertNotNull(shadowOf(notifications).getNotification(2018));
    }

    @Test
    public void nothingIsSentWithSmsOffOrNoSim() {
        start(0, false, "In a meeting.", 1);
        missedCall(STRANGER);
        assertNull(sms(11).getLastSentTextMessageParams());
        Cursor calls = loggedCalls();
        // With SMS off nothing is sent and the logged message is the empty string that start
        // saved.
        assertEquals("", calls.getString(calls.getColumnIndex("message")));
        // Destroyed first so only the next service listens; the database keeps its row, which is
        // why the count below reaches 2.
        controller.destroy();

        // With SIM -1 no subscription sends, but the call is still logged.
        start(0, true, "In a meeting.", -1);
        missedCall(STRANGER);
        assertNull(sms(10).getLastSentTextMessageParams());
        assertNull(sms(11).getLastSentTextMessageParams());
        assertEquals(2, loggedCalls().getCount());
    }

    @Test
    public void callerNotPickedRingsUntilAnsweredAndRingsAgainNextTime() {
        // callDetector and mMediaPlayer are read straight from the service and receiver objects.
        CallReceiver receiver = start(1, true, "In a meeting.", 0).callDetector;
        call(STRANGER);
        // A stranger is not picked under option 1, so the ringer stays normal and the receiver's
        // player rings instead.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertTrue(receiver.mMediaPlayer.isPlaying());
        // As on a phone, a player used in a state that does not allow it goes to its error state
        shadowOf(receiver.mMediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        state(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(receiver.mMediaPlayer.isPlaying());
        state(TelephonyManager.CALL_STATE_IDLE);
        // Answering stops the player and the call's end sets silent mode again.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        call(STRANGER);
        // The next unpicked call rings again; ending it unanswered stops the player and still
        // sends nothing.
        assertTrue(receiver.mMediaPlayer.isPlaying());
        state(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(receiver.mMediaPlayer.isPlaying());
        assertNull(sms(10).getLastSentTextMessageParams());
    }

    @Test
    public void ringerChangeOutsideACallGoesBackToSilent() {
        start(0, true, "In a meeting.", 1);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // The service reacts to the ringer-change broadcast by setting silent again.
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    }

    @Test
    public void destroyedServiceLeavesCallsAlone() {
        start(0, true, "In a meeting.", 1);
        // After destroy, calls, ringer changes and the database are left untouched: no silence, no
        // SMS, no row.
        controller.destroy();

        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        missedCall(STRANGER);
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertNull(sms(11).getLastSentTextMessageParams());
        assertEquals(0, loggedCalls().getCount());
    }
}
