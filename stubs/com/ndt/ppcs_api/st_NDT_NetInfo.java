// Stand-in for CS2's NDT network-info structure (com.ndt.ppcs_api), filled by
// NDT_API.NDT_PPCS_NetworkDetect.
package com.ndt.ppcs_api;

public class st_NDT_NetInfo {
    /** 1 = the server answered the hello, 0 = it did not. */
    public int bServerHelloAck;
    String lanIP = "", wanIP = "";
    int lanPort, wanPort;

    public String getLanIP() {
        return lanIP;
    }

    public int getLanPort() {
        return lanPort;
    }

    public String getWanIP() {
        return wanIP;
    }

    public int getWanPort() {
        return wanPort;
    }
}
