/*
 * Holds the title text overlay of an OSD: an on/off flag, an X/Y position and the text itself,
 * mapped by XStream to a DisplayName element.
 */
package com.welteren.gcd10000.core.model.osd;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("DisplayName")
public class DisplayName {
    /**
     * XStream writes this field as an attribute of the DisplayName element, unlike the other
     * fields, which become child elements.
     */
    @XStreamAsAttribute
    private String Version;

    // 标题文本使能
    private boolean Enable;
    // 标题文本位置X坐标
    private int PosX;
    // 标题文本位置Y坐标
    private int PosY;
    // 标题文本内容
    private String Name;

    public String getVersion() {
        return Version;
    }

    public void setVersion(String version) {
        Version = version;
    }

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

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }
}
