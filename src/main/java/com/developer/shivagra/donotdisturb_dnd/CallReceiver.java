/*
 * Reacts to the call-state callbacks of PhoneCallDetector to run a do-not-disturb auto-reply. When
 * a call comes in, it reads the saved DND settings and decides whether the caller should get a
 * reply. If so, it silences the ringer and sets isMessageNeedToSend. If not, it restores the
 * normal ringer and loops the default ringtone. Answering or ending the call stops the ringtone
 * and clears the flag. A missed call with the flag still set sends the saved SMS from the chosen
 * SIM slot, logs the call in the CALLS table and posts a notification. The database is opened and
 * closed within each callback that needs it.
 */
package com.developer.shivagra.donotdisturb_dnd;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CallReceiver extends PhoneCallDetector {
    public Utility mUtilInstance;
    /**
     * One fixed id, so each new notification replaces the previous one rather than stacking.
     */
    private final int NOTIFICATION_ID = 2018;
    /**
     * This is non-null only inside onIncomingCallReceived and onMissedCall.
     * checkAndUpdateExistRecord and entryCallsInDB use it, so they may be called only from within
     * those callbacks.
     */
    private DBManager mDbManager;
    /**
     * Kept in a field so the answer, end and missed-call callbacks can stop the ringtone that an
     * unblocked call started.
     */
    MediaPlayer mMediaPlayer;
    /**
     * Set when an incoming call should get a reply and read by onMissedCall. Answering or ending
     * the call clears it, so only unanswered calls trigger the SMS.
     */
    boolean isMessageNeedToSend = false;

    public CallReceiver(PhoneCallService context) {
        super(context);
        mUtilInstance = Utility.getInstance();
    }

    @Override
    protected void onIncomingCallReceived(PhoneCallService context, String number, Date start) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Utility.PREFS, Context.MODE_PRIVATE);
        boolean isDNDEnable = sharedPreferences.getBoolean(Utility.DND_CHECK, false);
        // With the defaults (DND off, option -1), isMessageSendRequired returns false.
        int blockOption = sharedPreferences.getInt(Utility.DND_OPTION_CHOICE, -1);

            try {
                // Opened before the check because isMessageSendRequired calls
                // checkAndUpdateExistRecord, which writes through mDbManager.
                mDbManager = new DBManager(context);
                mDbManager.open();

                if(isMessageSendRequired(context, number, isDNDEnable, blockOption)) {
                    if(mUtilInstance.checkSilentPermission(context)){
                        // Call end and missed call set silent mode again as well.
                        mUtilInstance.silentPhone(context, AudioManager.RINGER_MODE_SILENT);
                    }
                    isMessageNeedToSend = true;
                }
                else {
                    // Without the permission, the ringer mode is left as it is and no ringtone is
                    // started.
                    if(mUtilInstance.checkSilentPermission(context)) {
                        mUtilInstance.silentPhone(context, AudioManager.RINGER_MODE_NORMAL);
                        // The default ringtone loops until a later callback stops it.
                        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                        try {
                            // A stopped player cannot start again, so each call that rings gets
                            // a newly prepared one.
                            if (mMediaPlayer != null)
                                mMediaPlayer.release();
                            mMediaPlayer = new MediaPlayer();
                            mMediaPlayer.setDataSource(context, notificationSound);
                            mMediaPlayer.prepare();
                            mMediaPlayer.setLooping(true);
                            mMediaPlayer.start();
                        } catch (IOException e) {
                            // A failed setup is only printed, and the callback carries on to close
                            // the database.
                            e.printStackTrace();
                        }
                    }
                }
            }
            finally {
                if(mDbManager != null){
                    mDbManager.close();
                    mDbManager = null;
                }
            }
    }

    @Override
    protected void onIncomingCallAnswered(PhoneCallService context, String number, Date start) {
        Log.d("DND", "onIncomingCallAnswered " + number);

        // The player is only stopped here and is released at the next incoming call.
        if(mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying())
                mMediaPlayer.stop();
        }
        isMessageNeedToSend = false;
    }

    @Override
    protected void onIncomingCallEnded(PhoneCallService context, String number, Date start, Date end) {
        Log.d("DND", "onIncomingCallEnded " + number);

        if(mMediaPlayer != null && mMediaPlayer.isPlaying()){
            mMediaPlayer.stop();
        }

        // Whenever the permission is held, the ringer is returned to silent after every ended
        // call, whether or not this call was silenced.
        if(mUtilInstance.checkSilentPermission(context)) {
            mUtilInstance.silentPhone(context, AudioManager.RINGER_MODE_SILENT);
        }
        isMessageNeedToSend = false;
    }

    @Override
    protected void onOutgoingCallStarted(PhoneCallService context, String number, Date start) {
        Log.d("DND", "onOutgoingCallStarted " + number);
    }

    @Override
    protected void onOutgoingCallEnded(PhoneCallService context, String number, Date start, Date end) {
        Log.d("DND", "onOutgoingCallEnded " + number);
    }

    @Override
    protected void onMissedCall(PhoneCallService context, String number, Date start) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Utility.PREFS, Context.MODE_PRIVATE);
        Log.d("DND", "onMissedCall " + number);

        if(mMediaPlayer != null && mMediaPlayer.isPlaying()){
            mMediaPlayer.stop();
        }

        if(mUtilInstance.checkSilentPermission(context)) {
            mUtilInstance.silentPhone(context, AudioManager.RINGER_MODE_SILENT);
        }

        // The flag is still set only if the call was neither answered nor ended, so one reply goes
        // out per unanswered, matching call.
        if(isMessageNeedToSend) {
            try {
                mDbManager = new DBManager(context);
                mDbManager.open();
                // A null message or a SIM value of -1 makes checkAndSendMessage skip the SMS. The
                // call is still logged and the notification still posted.
                String selectedMessage = sharedPreferences.getString(Utility.DND_MESSAGE, null);
                int simNumber = sharedPreferences.getInt(Utility.DND_SELECTED_SIM, -1);

                checkAndSendMessage(context, number, selectedMessage, simNumber);
                entryCallsInDB(context, number, start, selectedMessage);
                sendNotification(context);
                // The flag is cleared so a repeated missed-call callback doesn't send again.
                isMessageNeedToSend = false;
            } finally {
                if (mDbManager != null) {
                    mDbManager.close();
                    mDbManager = null;
                }
            }
        }
    }

    /**
     * Ends the current call through the hidden telephony interface using reflection. It loads
     * ITelephony, takes its first nested class as the stub, and gets the "phone" binder from
     * ServiceManager. It then turns that binder into the interface and calls endCall on it. Any
     * failure along the way is caught, shown as a toast and logged.
     */
    public void endCall(Context context) {
        try {
            Class telephonyClass = Class.forName("com.android.internal.telephony.ITelephony");
            Class[] classes = telephonyClass.getClasses();
            Class stubClass = classes[0];
            Method stubAsInterface = stubClass.getMethod("asInterface", IBinder.class);
            Class serviceManagerClass = Class.forName("android.os.ServiceManager");
            Class serviceManagerNativeClass = Class.forName("android.os.ServiceManagerNative");
            Method getService = serviceManagerClass.getMethod("getService", String.class);
            Method serviceManagerAsInterface = serviceManagerNativeClass.getMethod("asInterface", IBinder.class);
            Binder tmpBinder = new Binder();
            tmpBinder.attachInterface(null, "fake");
            Object ServiceManagerObject = serviceManagerAsInterface.invoke(null, tmpBinder);
            IBinder phoneBinder = (IBinder) getService.invoke(ServiceManagerObject, "phone");
            Object PhoneServiceObject = stubAsInterface.invoke(null, phoneBinder);
            Method endCallMethod = telephonyClass.getMethod("endCall");
            endCallMethod.invoke(PhoneServiceObject);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context,"msg can't disconnect call",Toast.LENGTH_SHORT).show();
            Log.d("unable", "msg cant dissconect call....");
        }
    }

    /**
     * Option 0 replies to all callers, 1 only to callers found in contacts, and 2 only to callers
     * not found there. Any other value means no reply. For example, option 2 with an unsaved
     * number gives true. Without contacts permission, option 1 is always false and option 2 always
     * true.
     */
    private boolean isMessageSendRequired(Context context, String number, boolean isDNDEnable, int blockOption){
        boolean isRequired;
        if(!isDNDEnable)
            return false;

        switch (blockOption) {
            case 0:
                isRequired = true;
                break;
            case 1:
                isRequired = isNumberFound(context, number);
                break;
            case 2:
                isRequired = !isNumberFound(context, number);
                break;
            default:
                isRequired = false;
                break;
        }
        // This runs for every option while DND is on, so stored names for this number are
        // refreshed even when no reply is due.
        checkAndUpdateExistRecord(context, number);
        return isRequired;
    }

    /**
     * Returns true when the contacts phone lookup for the number returns at least one row.
     */
    private boolean isNumberFound(Context context, String number){
        boolean isExist = false;
        // Without the contacts permission every number counts as not found.
        if(context.getPackageManager().checkPermission(Manifest.permission.READ_CONTACTS, context.getPackageName()) == PackageManager.PERMISSION_GRANTED){
            // Uri.encode keeps characters such as '+' or '#' from being read as URI syntax.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            String[] projection = new String[] {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER,
                    ContactsContract.PhoneLookup.DISPLAY_NAME};

            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    isExist = true;
                }
            }
            finally {
                if(cursor != null){
                    cursor.close();
                }
            }
        }
        return isExist;
    }

    /**
     * Sends only when the message is non-empty, a SIM slot is set and SEND_SMS is granted. The
     * value is compared with getSimSlotIndex, so 0 is the first slot and 1 the second. If no
     * active subscription matches, nothing is sent. The null intents mean no sent or delivery
     * report comes back.
     */
    private void checkAndSendMessage(Context context, String number, String message, int simNumber){
        if(message != null && !message.equals("") && simNumber != -1) {
            if(context.getPackageManager().checkPermission(Manifest.permission.SEND_SMS,
                    context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {

                SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
                List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                int subscriptionsCount = subscriptionInfoList.size();
                for (int index = 0; index < subscriptionsCount; index++) {
                    SubscriptionInfo subscriptionInfo = subscriptionInfoList.get(index);
                    if(subscriptionInfo.getSimSlotIndex() == simNumber) {
                        SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(subscriptionInfo.getSubscriptionId());
                        smsManager.sendTextMessage(number, null, message, null, null);
                        break;
                    }
                }
            }
        }
    }

    private void entryCallsInDB(Context context, String number, Date start, String message) {
        // The stored name stays the unknown_caller text unless the lookup finds a contact.
        String name = context.getResources().getString(R.string.unknown_caller);
        String time;

        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] projection = new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER,
                ContactsContract.PhoneLookup.DISPLAY_NAME};

        // Without the contacts permission the lookup is skipped, as a query would throw.
        Cursor cursor = null;
        if (context.getPackageManager().checkPermission(Manifest.permission.READ_CONTACTS, context.getPackageName()) == PackageManager.PERMISSION_GRANTED)
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // 12-hour clock with its AM/PM marker; fetch orders the rows by id, not by this text.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a");
        time = simpleDateFormat.format(start);
        // The five-argument overload writes a CALLS row. The message may be null when no reply
        // text was chosen.
        mDbManager.insert(DBHelper.TABLE_NAME_CALLS, name, number, time, message);
    }

    /**
     * Only with contacts permission, this sets the name on every logged CALLS row for this number
     * to the contact's current name. If the contact is no longer found, the name written is
     * unknown_caller, so earlier rows lose the name they had.
     */
    private void checkAndUpdateExistRecord(Context context, String number){
        String name = context.getResources().getString(R.string.unknown_caller);

        if (context.getPackageManager().checkPermission(Manifest.permission.READ_CONTACTS, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            String[] projection = new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER,
                    ContactsContract.PhoneLookup.DISPLAY_NAME};

            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                // This runs after the cursor is closed, in the finally block, so the update
                // happens even if reading the name fails.
                if (mDbManager.checkIfRecordExist(DBHelper.TABLE_NAME_CALLS, DBHelper.NUMBER, number))
                    mDbManager.update(DBHelper.TABLE_NAME_CALLS, number, name);
            }
        }
    }

    /**
     * On API 25 and below, the builder is made without a channel, and from API 26 on it uses
     * Utility's channel id. A tap opens ReceivedActivity. CLEAR_TOP with SINGLE_TOP reuses an
     * instance already on top instead of stacking a new one. With request code 0 and no flags,
     * each call yields the same PendingIntent.
     */
    private void sendNotification(Context context){
        Resources res = context.getResources();
        NotificationCompat.Builder mBuilder = null;
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            mBuilder = new NotificationCompat.Builder(context);
        }
        else {
            mBuilder = new NotificationCompat.Builder(context, mUtilInstance.getDNDCallChannelId());
        }

        Intent intent = new Intent(context, ReceivedActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent =  PendingIntent.getActivity(context, 0, intent, 0);

        mBuilder.setContentIntent(contentIntent);
        mBuilder.setSmallIcon(R.drawable.contextual_icon);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.notification_icon));
        mBuilder.setContentTitle(res.getString(R.string.notification_title));
        mBuilder.setContentText(res.getString(R.string.notification_content));
        mBuilder.setSubText(res.getString(R.string.notification_sub_content));
        // The notification is removed when tapped, and DEFAULT_ALL adds the default sound,
        // vibration and lights.
        mBuilder.setAutoCancel(true);
        mBuilder.setDefaults(Notification.DEFAULT_ALL);
        // Default priority below API 26; from API 26 the channel's importance decides.
        mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
