/*
 * Foreground service that listens for call-state and ringer-mode changes while DND is on. onCreate
 * starts it in the foreground with a notification that opens DNDActivity. onStartCommand creates a
 * CallReceiver, registers it with TelephonyManager for call-state updates, and registers a
 * VolumeChangeReceiver, built around that same CallReceiver, for RINGER_MODE_CHANGED_ACTION
 * broadcasts. onDestroy stops the call listener and unregisters the broadcast receiver. The
 * service cannot be bound.
 */
package com.developer.shivagra.donotdisturb_dnd;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class PhoneCallService extends Service
{
    CallReceiver callDetector;
    private VolumeChangeReceiver mVolumeReceiver;

    private NotificationCompat.Builder mNotificationBuilder;
    /**
     * Fixed id for the foreground notification; startForeground ties this notification to the
     * service.
     */
    private final int NOTIFICATION_ID = 2019;

    private Utility mUtilInstance;

    public PhoneCallService()
    {
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        mUtilInstance = Utility.getInstance();
        startForeground(NOTIFICATION_ID, createNotification());
    }

    private Notification createNotification()
    {
        // The switch has only a default branch, so the body always runs and the version test
        // inside chooses the builder.
        switch (Build.VERSION.SDK_INT)
        {
            default:
            {
                // Up to API 25 the builder takes no channel; from API 26 notifications need a
                // channel id, supplied here by Utility.
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1)
                    mNotificationBuilder = new NotificationCompat.Builder(this);
                else
                    mNotificationBuilder = new NotificationCompat.Builder(this, mUtilInstance.getDNDServiceChannelId());

                Intent intent = new Intent(getApplicationContext(),DNDActivity.class);
                // SINGLE_TOP reuses DNDActivity when it is already on top, instead of stacking
                // another copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Request code 0 and no flags, so the same PendingIntent is returned on each call.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
                mNotificationBuilder.setContentIntent(pendingIntent);
                mNotificationBuilder.setSmallIcon(R.drawable.contextual_icon);
                Bitmap icon = BitmapFactory.decodeResource(getResources(),R.drawable.notification_icon);
                mNotificationBuilder.setLargeIcon(icon);
                mNotificationBuilder.setContentTitle(getResources().getString(R.string.dnd_service_ruuning));
                mNotificationBuilder.setContentText(getResources().getString(R.string.dnd_service_text));
                mNotificationBuilder.setSubText("");

                return mNotificationBuilder.build();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);
        mUtilInstance = Utility.getInstance();
        callDetector = new CallReceiver(this);
        mVolumeReceiver = new VolumeChangeReceiver(callDetector);
        IntentFilter filter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
        registerReceiver(mVolumeReceiver, filter);
        TelephonyManager TelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The CallReceiver gets call-state updates from this point until onDestroy passes
        // LISTEN_NONE.
        TelephonyMgr.listen(callDetector, PhoneStateListener.LISTEN_CALL_STATE);
        // START_STICKY asks the system to restart the service after it is killed; the intent
        // argument is never read, so a null one on restart is fine.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public void onDestroy()
    {
        if(callDetector != null)
        {
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(callDetector, PhoneStateListener.LISTEN_NONE);
            callDetector = null;
        }

        if(mVolumeReceiver != null)
            unregisterReceiver(mVolumeReceiver);

        super.onDestroy();
    }
}
