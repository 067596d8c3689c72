/*
 * Declares the app's custom push-message permission name as a string constant.
 */
package com.belranor.ling;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.belranor.ling.permission.JPUSH_MESSAGE";
    }
}
