/*
 * Event tokens that SdkPlatform passes to new AdjustEvent when tracking events.
 */
package com.dortavio.imp;

public class AdjustConstants {
    public static final String FIRST_OPEN = "trjp2w";
    public static final String PURCHASES = "viyg83";
}
