/*
 * Gathers the app's shared helpers behind one lazily created instance: runtime permission requests
 * and checks for phone state, contacts, SMS and call log; reading and writing settings in the
 * DNDPrefs file; ringer control; running-service detection; and the two notification channels.
 * Settings live in one private SharedPreferences file keyed by the constants at the top, so
 * setSharedPrefs writes exactly the keys the getters read back with their defaults. The permission
 * arrays are index-aligned, so PERMISSIONS[i] pairs with PERMISSIONS_REQUEST[i]. On Android O and
 * above, createNotificationChannel has to run before the channel ids are queried in
 * isNotificationChannelEnabled.
 */
package com.developer.shivagra.donotdisturb_dnd;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class Utility {

    /**
     * The request codes in this class (151, 201, 301 and 101 to 104) are all distinct, so a result
     * callback can tell from the code alone which request returned.
     */
    static final int DO_NOT_DISTURB_ACCESS_CODE = 151;
    /**
     * Name of the private preferences file; the string constants after it are keys inside that
     * file.
     */
    static final String PREFS = "DNDPrefs";
    static final String PREFASK = "DNDPrefsAsked";
    static final String DND_CHECK = "DNDCheck";
    static final String DND_OPTION_CHOICE = "DNDBlockChoice";
    static final String SMS_CHECK = "SMSCheck";
    static final String DND_MESSAGE = "SMS";
    static final String DND_SELECTED_SIM = "SIMNumber";
    static final int SELECT_MESSAGE_ACTIVITY_REQUEST_CODE = 301;

    /**
     * Set once by getInstance; the fields declared further down belong to this single object.
     */
    private static Utility instance;

    /**
     * Field initializers run before this body even though they are declared further down, so the
     * four-slot array already exists here; e.g. index 2 ends up mapping SEND_SMS to 103.
     */
    private Utility() {
        PERMISSIONS_REQUEST[0] = PERMISSION_REQUEST_CODE_READ_PHONE_STATE;
        PERMISSIONS_REQUEST[1] = PERMISSION_REQUEST_CODE_READ_CONTACTS;
        PERMISSIONS_REQUEST[2] = PERMISSION_REQUEST_CODE_SEND_SMS;
        PERMISSIONS_REQUEST[3] = PERMISSION_REQUEST_CODE_READ_CALL_LOG;
    }

    /**
     * The outer null test skips the lock once the instance exists; the inner test stops a thread
     * that waited on the lock from building a second one.
     */
    static Utility getInstance() {
        if(instance == null) {
            synchronized (Utility.class) {
                if(instance == null) {
                    instance = new Utility();
                }
            }
        }
        return instance;
    }


    static final int ASK_MULTIPLE_PERMISSION_REQUEST_CODE = 201;

    private static final int PERMISSION_REQUEST_CODE_READ_PHONE_STATE = 101;
    private static final int PERMISSION_REQUEST_CODE_READ_CONTACTS = 102;
    private static final int PERMISSION_REQUEST_CODE_SEND_SMS = 103;
    private static final int PERMISSION_REQUEST_CODE_READ_CALL_LOG = 104;

    private String[] PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.READ_CALL_LOG
    };
    /**
     * One slot per entry in PERMISSIONS, in the same order, filled by the constructor.
     */
    private int[] PERMISSIONS_REQUEST = new int[4];

    /**
     * Index 0 is the service channel and index 1 the call channel; CHANNEL_NAME holds the matching
     * string resource ids at the same indexes.
     */
    private final String CHANNEL_ID[] = {
            "com.developer.DND.service",
            "com.developer.DND.Call"
    };

    private final int CHANNEL_NAME[] = {
            R.string.channel_name_dnd_running,
            R.string.channel_name_call_receivced
    };

    private final String CHANNEL_GROUP_KEY = "com.developer.DND";

    /**
     * Stays null until createNotificationChannel runs.
     */
    private NotificationChannel[] channel;


    /**
     * Asks only while the PREFASK flag reads false; setSharedPrefs never writes that key, so the
     * flag must be stored elsewhere for asking to stop.
     */
    void setPermissions(Activity activity) {

        SharedPreferences sharedpreferences = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        boolean permissionAsked = sharedpreferences.getBoolean(PREFASK, false);

        if (!permissionAsked) {
            // On API 22 and lower each missing permission is requested on its own, with its
            // per-permission code from PERMISSIONS_REQUEST; both rationale branches make the same
            // request.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {//If SDK less than marshmallow

                for (int i = 0; i < PERMISSIONS.length; i++) {


                    if (ContextCompat.checkSelfPermission(activity, PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED) {//Checks if permission denied

                        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, PERMISSIONS[i])) {

                            ActivityCompat.requestPermissions(activity, new String[]{PERMISSIONS[i]}, PERMISSIONS_REQUEST[i]);
                        } else {
                            ActivityCompat.requestPermissions(activity, new String[]{PERMISSIONS[i]}, PERMISSIONS_REQUEST[i]);


                        }
                    }


                }
            } else {//If SDK is marshmallow or above
                // From API 23 all four permissions go in one request under code 201, and the grant
                // results come back in the same order as PERMISSIONS.
                activity.requestPermissions(PERMISSIONS, ASK_MULTIPLE_PERMISSION_REQUEST_CODE);
            }
        }


    }

    /**
     * Counts the permissions PackageManager reports as granted for this package and returns true
     * only when the count equals the array length; e.g. three of four granted gives 3 != 4, so
     * false. Any exception is printed and treated as not granted.
     */
    boolean checkPermission(Activity activity) {
        try {
            int allGranted = 0;
            PackageManager pm = activity.getPackageManager();
            for (int i = 0; i < PERMISSIONS.length; i++) {
                if (pm.checkPermission(PERMISSIONS[i], activity.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                    allGranted++;
                }
            }
            if (allGranted == PERMISSIONS.length) {
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Each getter reopens the same file and returns its default when the key was never written:
     * false for both checks, 0 for the block option, null for the message and -1 for the SIM.
     */
    boolean isPrefrenceDNDCheck(Activity activity) {

        SharedPreferences sharedpreferences = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return sharedpreferences.getBoolean(DND_CHECK, false);

    }

    int getPrefrenceDNDOption(Activity activity) {
        SharedPreferences sharedpreferences = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return sharedpreferences.getInt(DND_OPTION_CHOICE, 0);
    }

    String getPrefrenceDNDMessage(Activity activity) {
        SharedPreferences sharedpreferences = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return sharedpreferences.getString(DND_MESSAGE, null);
    }

    boolean isPrefrenceSMSCheck(Activity activity) {

        SharedPreferences sharedpreferences = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return sharedpreferences.getBoolean(SMS_CHECK, false);

    }

    int getPrefrenceDNDSimNumber(Activity activity) {

        SharedPreferences sharedpreferences = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return sharedpreferences.getInt(DND_SELECTED_SIM, -1);

    }

    /**
     * All five values go through one editor and commit() writes them synchronously, so a getter
     * called right after sees them; putString with a null message removes the key, which reads
     * back as null.
     */
    void setSharedPrefs(boolean dndCheck, int blockOption, boolean sendSMS, String message, int simNumber, Activity activitycontext) {

        SharedPreferences sharedpreferences = activitycontext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        editor.putBoolean(DND_CHECK, dndCheck);
        editor.putInt(DND_OPTION_CHOICE, blockOption);
        editor.putBoolean(SMS_CHECK, sendSMS);
        editor.putString(DND_MESSAGE, message);
        editor.putInt(DND_SELECTED_SIM, simNumber);
        editor.commit();

    }

    /**
     * Both getters hand out the internal arrays, not copies, so a caller that writes into them
     * changes what setPermissions and checkPermission use.
     */
    public String[] getPermissionName() {
        return PERMISSIONS;
    }

    int[] getPermissionsRequest() {
        return PERMISSIONS_REQUEST;
    }

    /**
     * state goes straight to setRingerMode, so it must be one of the AudioManager RINGER_MODE
     * constants.
     */
    void silentPhone(Context context, int state) {

        AudioManager audioManager = (AudioManager) context.getSystemService(context.AUDIO_SERVICE);
        audioManager.setRingerMode(state);
    }

    /**
     * On API 24 and above the result is the policy-access grant; on any lower version the method
     * returns true without asking the system.
     */
    boolean checkSilentPermission(Context applicationcontext) {

        NotificationManager notificationManager = (NotificationManager) applicationcontext.getSystemService(applicationcontext.NOTIFICATION_SERVICE);
        // Check if the notification policy access has been granted for the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!notificationManager.isNotificationPolicyAccessGranted()) {
                return false;
            } else {
                return true;
            }
        }

        return true;

    }

    /**
     * Passing Integer.MAX_VALUE removes the size limit on the returned list; matching is on the
     * fully qualified class name, and the first match is logged and returns true.
     */
    boolean isMyServiceRunning(Context applicationContext, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) applicationContext.getSystemService(applicationContext.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.d("Shivam", service.service.getClassName());
                return true;
            }
        }
        return false;
    }


    /**
     * Both channels use IMPORTANCE_LOW and private lockscreen visibility, and only the call
     * channel turns on a blue light; creating a channel whose id already exists does not add
     * another one.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    protected void createNotificationChannel(Activity activity) {

        channel = new NotificationChannel[2];

        channel[0] = new NotificationChannel(CHANNEL_ID[0],
                activity.getResources().getString(CHANNEL_NAME[0]),
                NotificationManager.IMPORTANCE_LOW);
        channel[0].enableLights(false);
        channel[0].setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        channel[1] = new NotificationChannel(CHANNEL_ID[1],
                activity.getResources().getString(CHANNEL_NAME[1]),
                NotificationManager.IMPORTANCE_LOW);
        channel[1].enableLights(true);
        channel[1].setLightColor(Color.BLUE);
        channel[1].setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel[0]);
        manager.createNotificationChannel(channel[1]);
    }

    /**
     * These ids are the same strings the channels were created with, so notifications posted under
     * them land in those channels.
     */
    protected String getDNDServiceChannelId() {
        return CHANNEL_ID[0];
    }

    protected String getDNDCallChannelId() {
        return CHANNEL_ID[1];
    }

    /**
     * On API 26 and above it looks channels up by the CHANNEL_ID entries, so
     * createNotificationChannel must have run first; below API 26 it falls back to whether
     * notifications are enabled for the app as a whole.
     */
    public boolean isNotificationChannelEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Both channels count as enabled only while they keep the importance they were created with
            NotificationChannel dndServiceChannel = manager.getNotificationChannel(CHANNEL_ID[0]);
            // A user who turns a channel off sets its importance to NONE, which differs from LOW
            // and gives false; raising it to DEFAULT also gives false, and the call channel is
            // read only after the service channel passes.
            if (dndServiceChannel.getImportance() == NotificationManager.IMPORTANCE_LOW) {
                NotificationChannel dndCallChannel = manager.getNotificationChannel(CHANNEL_ID[1]);
                if (dndCallChannel.getImportance() == NotificationManager.IMPORTANCE_LOW) {
                    return true;
                }
                return false;
            }else{
                return false;
            }
        } else {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        }
    }

}
