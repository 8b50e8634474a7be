/*
 * Callback contract for receiving audio and video. Implementers are given session info per
 * channel, frames as a Bitmap or as raw image bytes with width, height and an isH264 flag, raw
 * data chunks with sequence fields, and a date passed as year, month and a byte day. The constants
 * give a one-character link string and default channel numbers.
 */
package com.welteren.gcd10000.core.P2PInterface;

import android.graphics.Bitmap;

/**
 * 接口 : 音视频接收服务
 */
public interface IAVListener {

    String DEFAULT_CHANNEL_LINK = "_";

    int DEFAULT_CHANNEL_ONE = 10000;
    int DEFAULT_CHANNEL_TWO = 10002;
    int DEFAULT_CHANNEL_THREE = 10003;
    int DEFAULT_CHANNEL_FOUR = 10004;
    int DEFAULT_CHANNEL_FIVE = 10005;

    void updateAVInfo(String callId, int avChannel, int bSndOK, int bHasRcv, String path);

    void updateMoreVFrame(String path, int bufSize, Bitmap bmp);

    void updateMoreYUVFrame( String path,int bufsize,byte[] image,int w,int h,int isH264,String sid);

    void updateMoreDataAVInfo(   String sid,// 设备ID
                                 int width,  byte[] buf,int size ,int lenght,
                                 int channel,
                                 int curSeq, int isGetSeq, int render);
    void updateMoreDataAVInfoDate(String sid,
            int year,
                                     int month,
                                     byte day);


}
