/*
 * Holds the ad network identifiers; MainActivity passes adStartApp_ID and adMob_appId to the
 * StartApp and AdMob initializers.
 */
package com.eldavex.mycham;

public class Consts {
    public static String adMob_INT1 = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    public static String adMob_appId = "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX";
    public static String adStartApp_ID = "YOUR_STARTAPP_APP_ID";
}
