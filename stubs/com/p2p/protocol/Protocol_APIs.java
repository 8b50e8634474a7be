// Stand-in for the native LAN protocol library (com.p2p.protocol) of "p6s---ip:port" devices.
// No such device exists here and no socket goes anywhere but 127.0.0.1: a device is online (and
// a login succeeds) only when it is at 127.0.0.1 and its port accepts a TCP connection. With a
// user handle, stream, talk, playback and control handles are kept and commands are accepted,
// but no media flows (the on*Data callbacks are never called) and queries that need an answer
// from the device (info, network, records) fail with -1. getLocalPlayHead reads the .prv frame
// header written by FfmpegIF.P2PtoP6SHead.
package com.p2p.protocol;

import com.welteren.gcd10000.core.entity.RealMediaHeader;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Protocol_APIs {
    private static final Protocol_APIs instance = new Protocol_APIs();
    private static final Set<Integer> users = ConcurrentHashMap.newKeySet();
    /** Stream, talk and history handles -> their user handle. */
    private static final ConcurrentHashMap<Integer, Integer> streams = new ConcurrentHashMap<>();
    private static final AtomicInteger nextHandle = new AtomicInteger(1);

    public int recordhStream = -1;
    public String recordFileName;
    public boolean isRecording;
    public boolean isStopRecording;
    private boolean callBackSet;

    public static Protocol_APIs getInstance() {
        return instance;
    }

    /** Registers P2PNewDevProtocol's onStreamData/onAudioData/onTalkData as receivers. */
    public int initCallBack() {
        callBackSet = true;
        return 0;
    }

    /** 0 = online, -1 = offline. ip holds the address as text. */
    public static int videoNetClientDeviceIsOnline(byte[] ip, int port, int timeoutMs) {
        String host = new String(ip, StandardCharsets.US_ASCII).trim();
        if (!host.equals("127.0.0.1") && !host.equals("localhost")) {
            return -1;
        }
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), timeoutMs);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public static int videoNetClientUserLogin(byte[] ip, int port, String userName, String password, int[] hUser) {
        if (videoNetClientDeviceIsOnline(ip, port, 10000) != 0) {
            return -1;
        }
        hUser[0] = nextHandle.getAndIncrement();
        users.add(hUser[0]);
        return 0;
    }

    public static int videoNetClientUserLogout(int hUser) {
        streams.values().removeIf(u -> u == hUser);
        return users.remove(hUser) ? 0 : -1;
    }

    private static int open(int hUser, int[] handle) {
        if (!users.contains(hUser)) {
            handle[0] = -1;
            return -1;
        }
        handle[0] = nextHandle.getAndIncrement();
        streams.put(handle[0], hUser);
        return 0;
    }

    private static int known(int handle) {
        return streams.containsKey(handle) ? 0 : -1;
    }

    private static int close(int handle) {
        return streams.remove(handle) != null ? 0 : -1;
    }

    /** Opens a real-time stream; hStream[0] gets the stream handle. */
    public static int videoNetClientRealStreamConnect(int hUser, int channel, int streamType, int mediaType, int[] hStream) {
        return open(hUser, hStream);
    }

    public static int videoNetClientRealStreamDisconnect(int hStream) {
        return close(hStream);
    }

    public static int videoNetClientStreamMediaCB(int hStream) {
        return instance.callBackSet ? known(hStream) : -1;
    }

    public static int videoNetClientStreamMediaControl(int hStream, int command) {
        return known(hStream);
    }

    public static int videoNetClientHistoryStreamMultiTypeCreate(int hUser, String startTime, String endTime, int streamType, int speed, int[] hHistory) {
        return open(hUser, hHistory);
    }

    public static int videoNetClientHistoryStreamCB(int hHistory) {
        return videoNetClientStreamMediaCB(hHistory);
    }

    public static int videoNetClientHistoryStreamPosition(int hHistory, String time) {
        return known(hHistory);
    }

    public static int videoNetClientHistoryStreamDestroy(int hHistory) {
        return close(hHistory);
    }

    public static int videoNetClientVoiceStreamConnect(int hUser, int[] hTalk) {
        return open(hUser, hTalk);
    }

    public static int videoNetClientVoiceStreamCB(int hTalk) {
        return videoNetClientStreamMediaCB(hTalk);
    }

    /** Returns the bytes accepted, or -1 for an unknown talk handle. */
    public static int videoNetClientVoiceStreamSend(int hTalk, byte[] data, int len) {
        return known(hTalk) == 0 ? len : -1;
    }

    public static int videoNetClientVoiceStreamDisconnect(int hTalk) {
        return close(hTalk);
    }

    public static int videoNetClientPTZControl(int hUser, int channel, int command, int speed) {
        return users.contains(hUser) ? 0 : -1;
    }

    public static int videoNetClientForceIFrame(int hUser, int channel) {
        return users.contains(hUser) ? 0 : -1;
    }

    /** No device answers here: the queries below fail and leave their outputs unset. */
    public static int videoNetClientGetDeviceInfo(int hUser, String[] info) {
        return -1;
    }

    public static int videoNetClientGetNetcfg(int hUser, String[] json) {
        return -1;
    }

    public static int videoNetClientGetNetcardInfo(int hUser, int[] netcardType) {
        return -1;
    }

    public static int videoNetClientDataExistCheck(int hUser, String startTime, String endTime, int[] days) {
        return -1;
    }

    public static int videoNetClientHistoryStreamMultiTypeQuery(int hUser, int channel, String dayTime, String startTime, String endTime, String[] json) {
        return -1;
    }

    /** Parses a 28-byte .prv frame header; null when it is not one. */
    public static RealMediaHeader getLocalPlayHead(byte[] head) {
        if (head == null || head.length < 28 || head[10] != 'P' || head[11] != '6') {
            return null;
        }
        ByteBuffer b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
        int frameno = b.getInt(0), frametype = b.getInt(4), codec = head[8] & 0xff;
        int codecId = codec == 0 ? 78 : codec == 4 ? 80 : codec == 1 ? 138 : codec == 2 ? 137 : codec;
        RealMediaHeader h = new RealMediaHeader(frametype, frameno, 0, codecId, b.getInt(16), b.getInt(20), b.getInt(24));
        h.resevered[0] = head[9];
        return h;
    }
}
