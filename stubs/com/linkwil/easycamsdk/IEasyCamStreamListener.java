// Stand-in for the EasyCam SDK's frame callback interface (linkwil).
package com.linkwil.easycamsdk;

public interface IEasyCamStreamListener {
    void callback(int handle, byte[] data, int len, int codecId, long timestamp, int seq, int width, int height,
                  int wifiQuality, int ivpType, int ivpRectNum, IVPRect[] ivpRects, String uid, int pbSessionNo, boolean isLast);
}
