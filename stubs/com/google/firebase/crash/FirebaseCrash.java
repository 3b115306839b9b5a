// Stand-in for Firebase Crash Reporting: nothing is sent anywhere; reports go to the log.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    public static void report(Throwable t) {
        Log.w("FirebaseCrash", "report", t);
    }
}
