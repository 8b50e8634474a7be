// Stand-in for CS2's AiPN 3CS event list structure (com.cs2), filled by AiPN_3CS_QueryEventList.
package com.cs2;

public class st_AiPN_3CS_EventList {
    int numEvents;

    public int getNumEvents() {
        return numEvents;
    }
}
