/*
 * Broadcast receiver for phone-state broadcasts: for any action but an outgoing call it reads the
 * current call state and, only while ringing, hands the caller's number to a new
 * IncomingCallListener.
 */
package com.lorvavo.fonad.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lorvavo.fonad.service.IncomingCallListener;

public class PhoneStateReceiver extends BroadcastReceiver {

    public static final String UNKNOWN_NUMBER = "Private Number";

    public PhoneStateReceiver(){
        Log.i("PhoneStateReceiver", "Phone state instance created.");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("PhoneStateReceiver", "Phone state message received: " + intent);
        // getAction must not be null here, or equals throws.
        if (!intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int state = telephony.getCallState();

            if (TelephonyManager.CALL_STATE_RINGING == state) {
                IncomingCallListener customPhoneListener = new IncomingCallListener(context);
                customPhoneListener.updateImageView();
                // incoming_number is the extra name TelephonyManager uses for the caller's number,
                // and it may be absent.
                String incomingNumber = intent.getStringExtra("incoming_number");
                Log.i("PhoneStateReceiver", "Calling listener with phone number: " + incomingNumber);
                customPhoneListener.phoneRinging(state, getValidIncomingNumber(incomingNumber));
            }
        }
    }

    /**
     * Null, empty or whitespace-only numbers become "Private Number"; any other value passes
     * through untrimmed.
     */
    private String getValidIncomingNumber(String incomingNumber) {
        if (incomingNumber == null || incomingNumber.trim().isEmpty()) {
            return UNKNOWN_NUMBER;
        }
        return incomingNumber;
    }
}
