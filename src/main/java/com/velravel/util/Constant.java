package com.velravel.util;

/**
 * Preference keys, the credentials sent to the app's API and to the mobile-money lookup, and the
 * country code put in front of the stored numbers.
 */
public class Constant {
    public static final String ID = "id";
    public static final String MOBILE = "mobile";
    public static final String FULL_NAME = "full_name";
    public static final String EMAIL = "email";
    public static final String PROFILE_PIC = "profile_pic";
    public static final String QRCODE_PIC = "qrcode_pic";
    public static final String DEVICE_TOKEN_SERVER = "device_token_server";
    public static final String CONTACT_US_EMAIL = "contact_us_email";
    public static final String CONTACT_US_NUMBER = "contact_us_number";
    public static final String IS_FIRST_LOGIN = "is_first_login";
    public static final String FCM_TOKEN = "fcm_token";

    public static final String ApiAuthenticationKey = "velravel-app-key";
    public static final String Authkey = "velravel-otp-key";
    public static final String merchantId = "velravel-merchant";
    public static final String productId = "1";
    public static final String apiKey = "velravel-momo-key";

    public static final String country_code = "233";
}
