package com.brarobex.chat.call;

import android.content.Intent;

/**
 * This Interface contains all methods like Hang up methods
 */
public interface CallActivityInterface {
    //call me when the call is hung up
    void CallHangedUp(Intent intent,boolean finishActivity);
    //call me to play tones, make sure to call me only for incoming and outgoing calls and not when call is accepted
    void CallRing(Intent intent);
    //call me when there is an incoming call
    void IncomingCall(Intent intent);
    //call me  when call is accepted
    void CallStarted(Intent intent);
    //call me when the SIP service has started
    void SIPServiceStarted(Intent intent);
}
