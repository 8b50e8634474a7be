// Stand-in for the EasyCam SDK's native API (linkwil): keeps which record stream handles are
// suspended while their frame queue is full. No native code.
package com.linkwil.easycamsdk;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class EasyCamApi {
    private static final EasyCamApi instance = new EasyCamApi();
    private final Set<Integer> suspended = ConcurrentHashMap.newKeySet();

    public static EasyCamApi getInstance() {
        return instance;
    }

    public int SetRecordSuspended(int handle, boolean suspend) {
        if (suspend) {
            suspended.add(handle);
        } else {
            suspended.remove(handle);
        }
        return 0;
    }
}
