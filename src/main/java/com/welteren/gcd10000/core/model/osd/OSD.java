/*
 * Describes one device's on-screen display as three independent overlays, title text, time and
 * bad-air indicator, each with its own enable flag and position, plus the device ID. XStream
 * serialises it as an OSD element. Each overlay stays null until set or parsed, so callers must
 * check it before reading its fields.
 */
package com.welteren.gcd10000.core.model.osd;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("OSD")
public class OSD {
    private String did;

    // 标题显示
    private DisplayName DisplayName;
    // 时间显示
    private DisplayTime DisplayTime;
    // 差气显示
    private DisplayBadAir DisplayBadAir;

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public DisplayName getDisplayName() {
        return DisplayName;
    }

    public void setDisplayName(DisplayName displayName) {
        DisplayName = displayName;
    }

    public DisplayTime getDisplayTime() {
        return DisplayTime;
    }

    public void setDisplayTime(DisplayTime displayTime) {
        DisplayTime = displayTime;
    }

    public DisplayBadAir getDisplayBadAir() {
        return DisplayBadAir;
    }

    public void setDisplayBadAir(DisplayBadAir displayBadAir) {
        DisplayBadAir = displayBadAir;
    }
}
