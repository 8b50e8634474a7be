/*
 * Holds the time overlay settings of a single OSD: an on/off flag and an X/Y position. XStream
 * maps it to a DisplayTime element, the same alias used by the DisplayTime class in the mosd
 * package.
 */
package com.welteren.gcd10000.core.model.osd;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("DisplayTime")
public class DisplayTime {
    // 时间显示使能
    private boolean Enable;
    // 时间显示位置X坐标
    private int PosX;
    // 时间显示位置Y坐标
    private int PosY;

    public boolean isEnable() {
        return Enable;
    }

    public void setEnable(boolean enable) {
        Enable = enable;
    }

    public int getPosX() {
        return PosX;
    }

    public void setPosX(int posX) {
        PosX = posX;
    }

    public int getPosY() {
        return PosY;
    }

    public void setPosY(int posY) {
        PosY = posY;
    }
}
