/*
 * Event names that SdkPlatform logs through onFBCustomEvent on first install and on each SDK
 * start.
 */
package com.dortavio.imp;

public class FBConstants {
    public static final String APP_OPEN = "Firstopen";
    public static final String APP_INSTALL = "App Installs";
}
