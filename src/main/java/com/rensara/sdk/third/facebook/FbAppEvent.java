package com.rensara.sdk.third.facebook;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.rensara.sdk.bean.EGUserInfo;
import com.rensara.utils.EGUtil;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Facebook app events of the SDK, logged through AppEventsLogger.
 */
public class FbAppEvent {

    private static final String TAG = "FbAppEvent";

    /**
     * Logs a completed registration for a new user, with the registration method taken from the
     * user's account type: "1" guest (device), "2" Facebook, "4" Google, otherwise EG account.
     */
    public static void logRegEventByType(EGUserInfo info) {
        // info must not be null. Types other than "1", "2" and "4", including null, are logged as
        // "EGAccount".
        String type = info.thirdAccountType;
        String method;
        if ("1".equals(type)) {
            method = "Device";
        } else if ("2".equals(type)) {
            method = "Facebook";
        } else if ("4".equals(type)) {
            method = "Google";
        } else {
            method = "EGAccount";
        }
        // Uses the Facebook SDK's application context, so the SDK must be initialized before this
        // runs.
        logRegEventWithParams(FacebookSdk.getApplicationContext(), method);
    }

    /**
     * Logs a completed registration with the given registration method.
     */
    public static void logRegEventWithParams(Context context, String method) {
        EGUtil.log(TAG, "logRegEvent method=" + method);
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, method);
        AppEventsLogger.newLogger(context).logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, params);
    }

    /**
     * Logs an achieved-level event. The level is sent as a string, so 12 goes out as "12".
     */
    public static void loggerLevel(Context context, int level) {
        EGUtil.log(TAG, "loggerLevel level=" + level);
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_LEVEL, String.valueOf(level));
        AppEventsLogger.newLogger(context).logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, params);
    }

    public static void loggerTutorial(Context context) {
        EGUtil.log(TAG, "loggerTutorial");
        AppEventsLogger.newLogger(context).logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL);
    }

    /**
     * @param price    amount paid
     * @param currency ISO 4217 currency code, e.g. "USD"
     */
    public static void logPurchase(Context context, double price, String currency) {
        EGUtil.log(TAG, "logPurchase price=" + price + " currency=" + currency);
        // BigDecimal.valueOf goes through Double.toString, so 4.99 stays 4.99.
        // Currency.getInstance throws for a null or unknown code, and then nothing is logged.
        AppEventsLogger.newLogger(context).logPurchase(BigDecimal.valueOf(price), Currency.getInstance(currency));
    }

    public static void logEvent(Context context, String event) {
        EGUtil.log(TAG, "logEvent event=" + event);
        AppEventsLogger.newLogger(context).logEvent(event);
    }
}
