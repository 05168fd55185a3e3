/*
 * Turns TelephonyManager call-state changes into call events: incoming ringing, answered, outgoing
 * start, missed call, and incoming or outgoing call end. Each event is chosen by comparing the new
 * state with the previous one. The previous state, start time, direction and number are static, so
 * all instances share them. Subclasses implement the six callbacks, and each callback receives the
 * service given to the constructor.
 */
package com.developer.shivagra.donotdisturb_dnd;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.Date;

public abstract class PhoneCallDetector extends PhoneStateListener
{
    /**
     * Starts at IDLE, so an initial IDLE report is ignored as a repeat and fires no end event.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static Date callStartTime;
    private static boolean isIncoming;
    /**
     * Set only when ringing, so outgoing-call callbacks receive the number kept from the most
     * recent ringing call.
     */
    private static String savedNumber;
    PhoneCallService mService = null;

    public PhoneCallDetector(PhoneCallService service)
    {
        mService = service;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber)
    {
        // Events are raised before the superclass handler runs.
        callStateChanged(state, incomingNumber);
        super.onCallStateChanged(state, incomingNumber);
    }

    //Derived classes should override these to respond to specific events of interest
    protected abstract void onOutgoingCallStarted(PhoneCallService service, String number, Date start);
    protected abstract void onIncomingCallEnded(PhoneCallService service, String number, Date start, Date end);
    protected abstract void onOutgoingCallEnded(PhoneCallService service, String number, Date start, Date end);
    protected abstract void onMissedCall(PhoneCallService service, String number, Date start);
    protected abstract void onIncomingCallReceived(PhoneCallService service, String number, Date start);
    protected abstract void onIncomingCallAnswered(PhoneCallService service, String number, Date start);

    private void callStateChanged(int state, String number)
    {
        // Repeated reports of the same state are ignored, so each transition fires at most one
        // callback.
        if (lastState == state)
        {
            //No change, debounce extras
            return;
        }

        switch (state)
        {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncoming = true;
                callStartTime = new Date();
                savedNumber = number;
                onIncomingCallReceived(mService, number, callStartTime);
                break;
            // Example: IDLE, RINGING, OFFHOOK fires received and then answered; IDLE straight to
            // OFFHOOK fires outgoing started.
            case TelephonyManager.CALL_STATE_OFFHOOK:
                //Transition from ringing to offhook means an incoming call was picked up
                if (lastState == TelephonyManager.CALL_STATE_RINGING)
                {
                    isIncoming = true;
                    callStartTime = new Date();
                    onIncomingCallAnswered(mService, savedNumber, callStartTime);
                }
                else
                {
                    //Otherwise, this call is outgoing
                    isIncoming = false;
                    callStartTime = new Date();
                    onOutgoingCallStarted(mService, savedNumber, callStartTime);
                }
                break;
            // RINGING to IDLE is a missed call with no end time; OFFHOOK to IDLE ends the call,
            // and isIncoming picks the incoming or outgoing callback.
            case TelephonyManager.CALL_STATE_IDLE:
                //Going to idle from ringing means this is a missed call
                if (lastState == TelephonyManager.CALL_STATE_RINGING)
                {
                    onMissedCall(mService, savedNumber, callStartTime);
                }
                else if (isIncoming)
                {
                    onIncomingCallEnded(mService, savedNumber, callStartTime, new Date());
                }
                else
                {
                    onOutgoingCallEnded(mService, savedNumber, callStartTime, new Date());
                }
                break;
        }
        // Updated only after the callbacks, so getLastPhoneState still returns the previous state
        // while they run.
        lastState = state;
    }

    public int getLastPhoneState()
    {
        return lastState;
    }
}
