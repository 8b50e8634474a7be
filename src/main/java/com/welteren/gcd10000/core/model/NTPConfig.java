/*
 * Mutable holder for one did's time-sync settings and sync status, all kept as Strings. enable,
 * serverName, timeZone and timeSyncInterval are public and also have accessors, so callers may use
 * either path. did and the two status fields are private and reachable only through their getters
 * and setters.
 */
package com.welteren.gcd10000.core.model;

public class NTPConfig {

    private String did;
    public String enable;
    public String serverName;
    public String timeZone;
    /**
     * A String, so no unit or numeric range is enforced, and readers must parse it.
     */
    public String timeSyncInterval;

    /**
     * Both status fields start null and change only through their setters.
     */
    private String lastSuccessSyncNTPTime;
    private String synchronizeNTPNowStatus;


    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getTimeSyncInterval() {
        return timeSyncInterval;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public void setTimeSyncInterval(String timeSyncInterval) {
        this.timeSyncInterval = timeSyncInterval;
    }

    public String getLastSuccessSyncNTPTime() {
        return lastSuccessSyncNTPTime;
    }

    public void setLastSuccessSyncNTPTime(String lastSuccessSyncNTPTime) {
        this.lastSuccessSyncNTPTime = lastSuccessSyncNTPTime;
    }

    public String getSynchronizeNTPNowStatus() {
        return synchronizeNTPNowStatus;
    }

    public void setSynchronizeNTPNowStatus(String synchronizeNTPNowStatus) {
        this.synchronizeNTPNowStatus = synchronizeNTPNowStatus;
    }
}
