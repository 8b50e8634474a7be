/*
 * Decides from the prefix of a device id whether it is an IOT device; null or empty ids return
 * false.
 */
package com.solberel.utils;

import android.text.TextUtils;

public class DidUtils {
    public static boolean isIOT(String did){
        if (TextUtils.isEmpty(did)){
            return false;
        }

        if (did.startsWith("IOTB")){
            return true;
        }

        if (did.startsWith("IOTD")){
            return true;
        }

        if (did.startsWith("IOTE")){
            return true;
        }

        // Only the text before the first dash is checked, and IOTA may appear anywhere in it:
        // "XIOTA-7" gives true.
        String[] parts = did.split("-");
        if (parts[0].contains("IOTA")){
            return true;
        }

        return false;
    }
}
