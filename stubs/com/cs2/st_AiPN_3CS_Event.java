// Stand-in for CS2's AiPN 3CS event structure (com.cs2).
package com.cs2;

public class st_AiPN_3CS_Event {
    long utct;

    /** Event time, UTC seconds. */
    public long getUTCT() {
        return utct;
    }
}
