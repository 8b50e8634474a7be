// Stand-in for the EasyCam SDK's mp4 stream callback interface (linkwil).
package com.linkwil.easycamsdk;

public interface IEasyCamMp4Stream {
    void onMp4Receive(int playType, byte[] data, int len, int frameType, long timestampUs, int audioFlag, int channelIndex,
                      int videoCodecMode, int width, int height, int v1Ret, int v2Ret, IVPRect[] vpRects, String did);

    void onPBEnd(boolean end);

    void onMp4End(boolean success);
}
