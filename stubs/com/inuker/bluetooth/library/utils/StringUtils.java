// Stand-in for the inuker BluetoothKit library's com.inuker.bluetooth.library.utils.StringUtils (isBlank only).
package com.inuker.bluetooth.library.utils;

public class StringUtils {
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
