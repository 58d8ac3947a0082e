/*
 * Holds one custom permission string, nested under permission in the same form as the platform's
 * Manifest.permission constants.
 */
package com.melvilio;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.melvilio.permission.JPUSH_MESSAGE";
    }
}
