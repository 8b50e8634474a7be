// Stand-in for the error codes of CS2's AiPN 3CS cloud event library (com.cs2).
package com.cs2;

public class AiPN_3CSConstants {
    public static final int ERROR_AiPN_3CS_NoError = 0;
    public static final int ERROR_AiPN_3CS_AlreadyInitialize = -1;
}
