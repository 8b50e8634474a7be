// Stand-in for CS2's DPS push library (native, com.dps.ppcs_api) and its push server. No socket:
// the server address is ignored. DPS_TokenAcquire hands out this process's 32-character token;
// DPS_RecvNotify waits up to its timeout and reports that no message is waiting (-3), or -1 when
// DPS is not (or no longer) initialised.
package com.dps.ppcs_api;

import java.security.SecureRandom;

public class DPS_API {
    private static final Object lock = new Object();
    private static boolean initialized;
    private static String token;

    public static int DPS_Initialize(String server, int port, String aesKey, int mode) {
        synchronized (lock) {
            initialized = true;
            return 0;
        }
    }

    public static int DPS_DeInitialize() {
        synchronized (lock) {
            initialized = false;
            lock.notifyAll();
            return 0;
        }
    }

    /** Writes the token (0-terminated when it fits) into buf; 0 = OK, -1 = not initialised. */
    public static int DPS_TokenAcquire(byte[] buf, int size) {
        synchronized (lock) {
            if (!initialized) {
                return -1;
            }
            if (token == null) {
                byte[] b = new byte[16];
                new SecureRandom().nextBytes(b);
                StringBuilder sb = new StringBuilder();
                for (byte x : b) {
                    sb.append(String.format("%02x", x));
                }
                token = sb.toString();
            }
            int n = Math.min(token.length(), Math.min(size, buf.length));
            System.arraycopy(token.getBytes(), 0, buf, 0, n);
            if (n < Math.min(size, buf.length)) {
                buf[n] = 0;
            }
            return 0;
        }
    }

    public static int DPS_RecvNotify(String token, byte[] buf, int[] len, int timeoutMs) {
        long end = System.currentTimeMillis() + Math.max(0, timeoutMs);
        synchronized (lock) {
            try {
                for (long left; initialized && (left = end - System.currentTimeMillis()) > 0; ) {
                    lock.wait(left);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            len[0] = 0;
            return initialized ? -3 : -1;
        }
    }

    /** seconds[0] = seconds since the server was last heard from (always 0 here). */
    public static int DPS_GetLastAliveTime(int[] seconds) {
        synchronized (lock) {
            seconds[0] = 0;
            return initialized ? 0 : -1;
        }
    }
}
