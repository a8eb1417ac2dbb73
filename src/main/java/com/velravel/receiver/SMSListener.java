package com.velravel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.velravel.interfaces.CommonOTP;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registered in the manifest for incoming SMS: takes the one-time code (the first group of four
 * to eight digits) out of the message and hands it to the bound listener.
 */
public class SMSListener extends BroadcastReceiver {
    private static final Pattern OTP = Pattern.compile("\\b(\\d{4,8})\\b");
    private static CommonOTP.OTPListener mListener;

    public static void bindListener(CommonOTP.OTPListener listener) {
        mListener = listener;
    }

    public static void unbindListener() {
        mListener = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mListener == null || !Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            text.append(message.getMessageBody());
        }
        Matcher matcher = OTP.matcher(text);
        if (matcher.find()) {
            mListener.onOTPReceived(matcher.group(1));
        }
    }
}
