/*
 * Stand-in for st_PPCS_Session of CS2's PPCS P2P library (com.p2p.pppp_api, native); only the
 * fields the project sets are here. See PPCS_APIs.
 */
package com.p2p.pppp_api;

public class st_PPCS_Session {
    public byte searchCode;
    public byte skipDeviceRelay;
}
