/*
 * Maps a PTZ command name to its protocol code and sends it to the device for the parsed channel
 * and speed, then logs the result; the owner's ptzBusy is true for the length of the device call.
 */
package com.welteren.gcd10000.core.device;

import com.p2p.protocol.Protocol_APIs;
import com.welteren.gcd10000.core.recording.Logger;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Starts a PTZ movement (direction, zoom or focus), or stops it when stepMode is "stop"; other PTZ
 * commands are refused meanwhile.
 */
class PtzControlTask implements Runnable {
    /** Command names; the index is the protocol's PTZ command code. */
    static final List<String> COMMANDS = Arrays.asList("stop", "up", "down", "left", "right", "zoomin", "zoomout", "focusin", "focusout");
    final P2PNewDevProtocol owner;
    final String command;
    final P2PNewDevProtocol.DeviceSession snr;
    final String channel;
    final String speed;
    final String stepMode;

    PtzControlTask(P2PNewDevProtocol owner, String command, P2PNewDevProtocol.DeviceSession snr, String channel, String speed, String stepMode) {
        this.owner = owner;
        this.command = command;
        this.snr = snr;
        this.channel = channel;
        this.speed = speed;
        this.stepMode = stepMode;
    }

    @Override
    public void run() {
        // Lowercasing with a fixed English locale lets "ZoomIn" match "zoomin" (code 5) whatever
        // the phone's language settings are.
        int code = COMMANDS.indexOf(command.toLowerCase(Locale.ENGLISH));
        // An unknown name returns before ptzBusy is touched, even when stepMode is "stop".
        if (code < 0) {
            Logger.error("dev_", "ptzControl 不支持的命令:" + command);
            return;
        }
        owner.ptzBusy = true;
        try {
            if ("stop".equalsIgnoreCase(stepMode)) {
                code = 0;
            }
            // A non-numeric channel or speed throws NumberFormatException here; the finally block
            // still resets ptzBusy.
            int ret = Protocol_APIs.videoNetClientPTZControl(snr.hUser, Integer.parseInt(channel), code, Integer.parseInt(speed));
            Logger.warn("dev_", "ptzControl " + snr.did + " " + command + " ret:" + ret);
        } finally {
            owner.ptzBusy = false;
        }
    }
}
