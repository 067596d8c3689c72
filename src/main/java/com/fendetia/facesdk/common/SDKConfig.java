package com.fendetia.facesdk.common;

/**
 * SDK settings: the temp folder for captured faces (set by the SDK screens from the app's cache
 * folder) and the face cloud's base URL, taken from system property "ling.facecloud".
 */
public class SDKConfig {
    /**
     * Null until an SDK screen sets it, and File(null, name) then resolves name alone.
     */
    public static String TEMP_PATH;

    public static String faceCloudHost() {
        return System.getProperty("ling.facecloud", "http://127.0.0.1:8687");
    }
}
