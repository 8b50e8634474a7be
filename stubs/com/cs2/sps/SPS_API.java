// Stand-in for CS2's SPS library (native, com.cs2.sps) that uploads AiPN subscriptions to the SPS
// servers. No socket and no SPS server here: CS2_SPS_Upload reports that none can be reached.
package com.cs2.sps;

public class SPS_API {
    private static boolean initialized;

    public static int CS2_SPS_Initialize() {
        initialized = true;
        return 0;
    }

    public static int CS2_SPS_DeInitialize() {
        initialized = false;
        return 0;
    }

    /** Returns -1 (not initialised) or -2 (no SPS server reachable); ret is left untouched. */
    public static int CS2_SPS_Upload(String spsInfo, String auth, String did, String preSubKey, int index, String command,
                                     String fileName, byte[] fileData, int fileSize, byte[] ret, int retSize) {
        return initialized ? -2 : -1;
    }
}
