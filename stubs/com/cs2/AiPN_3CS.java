// Stand-in for CS2's AiPN 3CS cloud event library (native, com.cs2). No socket and no cloud here:
// the event store is empty, so queries return no events and loading or downloading an event
// reports that it does not exist (-2).
package com.cs2;

public class AiPN_3CS {
    private static final int NO_SUCH_EVENT = -2;
    private static boolean initialized;

    public static long AiPN_3CS_GetAPIVersion(long[] version) {
        version[0] = 0x00010000L;
        return version[0];
    }

    public static synchronized int AiPN_3CS_Initialize(String info, String authWord, String repositoryFolder, int[] sktErrno) {
        sktErrno[0] = 0;
        if (initialized) {
            return AiPN_3CSConstants.ERROR_AiPN_3CS_AlreadyInitialize;
        }
        initialized = true;
        return AiPN_3CSConstants.ERROR_AiPN_3CS_NoError;
    }

    public static synchronized int AiPN_3CS_DeInitialize() {
        initialized = false;
        return AiPN_3CSConstants.ERROR_AiPN_3CS_NoError;
    }

    public static int AiPN_3CS_APIBreak() {
        return AiPN_3CSConstants.ERROR_AiPN_3CS_NoError;
    }

    public static int AiPN_3CS_Sync(String did, String subscribeKey, int option, int[] sktErrno) {
        sktErrno[0] = 0;
        return AiPN_3CSConstants.ERROR_AiPN_3CS_NoError;
    }

    public static int AiPN_3CS_QueryEventList(st_AiPN_3CS_EventList list, String did, long start, long end, int limit, int desc, int checkLocal) {
        list.numEvents = 0;
        return AiPN_3CSConstants.ERROR_AiPN_3CS_NoError;
    }

    public static int AiPN_3CS_ReleaseEventList(st_AiPN_3CS_EventList list) {
        list.numEvents = 0;
        return AiPN_3CSConstants.ERROR_AiPN_3CS_NoError;
    }

    public static int AiPN_3CS_LoadEventPushContent(st_AiPN_3CS_Event evt, String did, int[] sktErrno) {
        sktErrno[0] = 0;
        return NO_SUCH_EVENT;
    }

    public static int AiPN_3CS_LoadEventFileList(st_AiPN_3CS_Event evt, String did, int[] sktErrno) {
        sktErrno[0] = 0;
        return NO_SUCH_EVENT;
    }

    public static int AiPN_3CS_DownloadFile(st_AiPN_3CS_File file, String did, String savePath, int syncIconOption, int[] sktErrno) {
        sktErrno[0] = 0;
        return NO_SUCH_EVENT;
    }

    public static int AiPN_3CS_GetFileDownloadStatus(st_AiPN_3CS_File file, String did, String savePath, long[] offset, long[] total) {
        offset[0] = 0;
        total[0] = 0;
        return NO_SUCH_EVENT;
    }

    /** The list comes from AiPN_3CS_QueryEventList, so it holds no events to delete. */
    public static int AiPN_3CS_DeleteEventsCloud(st_AiPN_3CS_EventList list, int[] sktErrno) {
        sktErrno[0] = 0;
        return AiPN_3CSConstants.ERROR_AiPN_3CS_NoError;
    }

    public static int AiPN_3CS_DeleteEvents(st_AiPN_3CS_EventList list) {
        return AiPN_3CSConstants.ERROR_AiPN_3CS_NoError;
    }
}
