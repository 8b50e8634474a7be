/*
 * Holds the time overlay settings of a multi-line OSD: an on/off flag and an X/Y position. XStream
 * maps it to a DisplayTime element whose children take the field names.
 */
package com.welteren.gcd10000.core.model.mosd;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("DisplayTime")
public class DisplayTime {
    // 显示时间开关
    private boolean Enable;
    // 时间显示X坐标
    private int PosX;
    // 时间显示Y坐标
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
