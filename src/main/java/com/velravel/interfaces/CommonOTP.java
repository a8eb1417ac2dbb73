package com.velravel.interfaces;

public interface CommonOTP {

    /** Receives the one-time code read from an incoming SMS. */
    interface OTPListener {
        void onOTPReceived(String otp);
    }
}
