/*
 * Puts the ringer back to silent whenever this receiver fires while the shared PhoneCallDetector
 * reports no call in progress. It does this only when silent-mode access is granted, and it leaves
 * the ringer alone during ringing or active calls.
 */
package com.developer.shivagra.donotdisturb_dnd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

public class VolumeChangeReceiver extends BroadcastReceiver {

    private PhoneCallDetector mCallDetector;
    private Utility mUtilInstance;

    public VolumeChangeReceiver(PhoneCallDetector mCallDetector) {
        this.mCallDetector = mCallDetector;
        mUtilInstance = Utility.getInstance();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // when the ringer changes while no call is active, put the phone back to silent
        if (mCallDetector.getLastPhoneState() == TelephonyManager.CALL_STATE_IDLE) {
            if (mUtilInstance.checkSilentPermission(context))
                mUtilInstance.silentPhone(context, AudioManager.RINGER_MODE_SILENT);
        }
    }

}
