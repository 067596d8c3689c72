package com.belranor.ling.utils;

/**
 * App-wide settings and session state.
 * The backend's address is a setting ("ling.server", default http://127.0.0.1:8686): the app talks to the
 * server on this machine.
 */
public class Constant {

    /**
     * Read once, when Constant is first loaded, so set the property before that.
     */
    public static String SERVER_HOST = System.getProperty("ling.server", "http://127.0.0.1:8686");

    /**
     * Built once from SERVER_HOST when the class loads. Assigning SERVER_HOST later leaves this on
     * the old address.
     */
    public static String SERVER_FILE_HOST = SERVER_HOST + "/files/";

    /** JMessage application key of the chat service. */
    public static String APP_KEY = System.getProperty("ling.chat.appkey", "ling");

    /** Session key given by the server at login; "-1" means logged out. */
    public static String key = "-1";

    /** Where the user is (set from the location service or picked by hand). */
    public static String nowCity;
    public static double nowLat;
    public static double nowLon;
    public static String nowLocationAddress;

    /** Centre of the current map view, used for searches around it. */
    public static double centerLat;
    public static double centerLon;
}
