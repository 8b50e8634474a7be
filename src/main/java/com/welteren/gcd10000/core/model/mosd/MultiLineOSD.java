/*
 * Groups a device ID with one time overlay and a list of OSD entries for a multi-line on-screen
 * display, serialised by XStream as a MultiLineOSD element.
 */
package com.welteren.gcd10000.core.model.mosd;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.welteren.gcd10000.core.model.osd.OSD;

import java.util.List;

@XStreamAlias("MultiLineOSD")
public class MultiLineOSD {
    private String did;

    // 时间显示
    private DisplayTime DisplayTime;

    /**
     * Holds osd.OSD entries; null until set or parsed.
     */
    private List<OSD> OSD;

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public DisplayTime getDisplayTime() {
        return DisplayTime;
    }

    public void setDisplayTime(DisplayTime displayTime) {
        DisplayTime = displayTime;
    }

    public List<OSD> getOSD() {
        return OSD;
    }

    public void setOSD(List<OSD> OSD) {
        this.OSD = OSD;
    }
}
