/*
 * Holds the bad-air indicator overlay settings of an OSD: an on/off flag and an X/Y position.
 * XStream maps it to a DisplayBadAir element with child elements named after the fields.
 */
package com.welteren.gcd10000.core.model.osd;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("DisplayBadAir")
public class DisplayBadAir {
    // 差气显示开关
    private boolean Enable;
    // 差气显示X坐标
    private int PosX;
    // 差气显示Y坐标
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
