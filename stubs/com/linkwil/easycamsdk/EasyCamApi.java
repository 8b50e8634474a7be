// Stand-in for the EasyCam SDK's native API (linkwil): suspending a record stream handle while its
// frame queue is full answers success. No native code.
package com.linkwil.easycamsdk;

public class EasyCamApi {
    private static final EasyCamApi instance = new EasyCamApi();

    public static EasyCamApi getInstance() {
        return instance;
    }

    public int SetRecordSuspended(int handle, boolean suspend) {
        return 0;
    }
}
