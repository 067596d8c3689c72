package com.fendetia.facesdk.common;

/**
 * What the SDK knows of the app and its user for this process: the app token from the face cloud
 * and the phone/name the app passed in ("" when not known).
 */
public class UserInfo {
    private static UserInfo instance;

    public String mAppToken = "";
    public String mAppPhone = "";
    public String mName = "";

    /**
     * Synchronized so threads share one instance; the fields themselves are not guarded.
     */
    public static synchronized UserInfo getInstance() {
        if (instance == null) {
            instance = new UserInfo();
        }
        return instance;
    }
}
