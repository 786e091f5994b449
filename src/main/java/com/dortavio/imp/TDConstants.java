/*
 * Event names for SdkPlatform's TD events; onSdkOk passes APP_OPEN to onTalkingDataCustomEvent on
 * every start.
 */
package com.dortavio.imp;

public class TDConstants {
    public static final String APP_OPEN = "onCreate";
    public static final String PAY_FINISH = "Pay_firstFinish";
}
