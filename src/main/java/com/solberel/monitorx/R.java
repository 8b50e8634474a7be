package com.solberel.monitorx;

public final class R {
    private R() {
    }
}
