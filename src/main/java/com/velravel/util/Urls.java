package com.velravel.util;

/**
 * Endpoints of the app's API and of the mobile-money lookup. Their base address is the setting
 * "velravel.server" (a system property), which by default points at the stand-in server on this
 * machine.
 */
public class Urls {
    public static final String BASE_URL = System.getProperty("velravel.server", "http://localhost:8089/");

    public static final String uniwallet_mobile_verify = BASE_URL + "uniwallet/verifyMobile";

    public static final String checkMobile = BASE_URL + "api/checkMobile";
    public static final String GET_OTP = BASE_URL + "api/getOtp";
    public static final String VERIFY_OTP = BASE_URL + "api/verifyOtp";
    public static final String registrationUrl = BASE_URL + "api/registration";
    public static final String save_qrcode = BASE_URL + "api/saveQrcode";
    public static final String loginUrl = BASE_URL + "api/login";
    public static final String UPDATE_DEVICE_ID = BASE_URL + "api/updateDeviceId";
    public static final String forgotPinUrl = BASE_URL + "api/forgotPin";
    public static final String verifyPin = BASE_URL + "api/verifyPin";
    public static final String match_pin = BASE_URL + "api/matchPin";
    public static final String change_pin = BASE_URL + "api/changePin";
    public static final String update_profile = BASE_URL + "api/updateProfile";
    public static final String contact_us = BASE_URL + "api/contactUs";
    public static final String TransactionHistory = BASE_URL + "api/transactionHistory";
    public static final String START_TRANSACTION = BASE_URL + "api/startTransaction";
    public static final String GET_TRANSACTION_STATUS = BASE_URL + "api/transactionStatus";
}
