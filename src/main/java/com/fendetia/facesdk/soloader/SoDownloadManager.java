package com.fendetia.facesdk.soloader;

/**
 * Where face engine libraries fetched from the face cloud (MsdkSoUpdate) are kept; the engine
 * loads from here when the app carries none. Set by SuperID from the app's files folder.
 */
public class SoDownloadManager {
    /**
     * Empty until SuperID sets it. It is static, so one path serves every caller in the process.
     */
    public static String mFilePath = "";
}
