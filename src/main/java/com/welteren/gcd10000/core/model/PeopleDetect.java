/*
 * Mutable bean for one detection setup: an enable flag, a sensitivity, per-action switches, a
 * schedule, and a rectangle given by its top-left and bottom-right corners. Only enable is a
 * boolean. Every other value, including the switches and coordinates, is a String that starts
 * null, so readers must parse and null-check them. Each field has a getter and setter that store
 * and return it unchanged.
 */
package com.welteren.gcd10000.core.model;

public class PeopleDetect{

    private boolean enable;
    /**
     * The getSenstive and setSenstive accessors share this spelling, so the bean property name is
     * senstive.
     */
    private String senstive;
    private String beepAlert;
    private String mail;
    private String ftp;
    private String alarmOut;
    private String snapshot;
    private String record;
    /**
     * allDay and timeBlockList are stored independently; this class does not make one override the
     * other.
     */
    private String allDay;
    private String timeBlockList;

    /**
     * Corner coordinates are Strings with no ordering check, so a topLeftX of 10 with a
     * bottomRightX of 5 is stored as is.
     */
    private String topLeftX;
    private String topLeftY;
    private String bottomRightX;
    private String bottomRightY;


    /**
     * The boolean field gives isEnable and setEnable accessors and defaults to false.
     */
    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getSenstive() {
        return senstive;
    }

    public void setSenstive(String senstive) {
        this.senstive = senstive;
    }

    public String getBeepAlert() {
        return beepAlert;
    }

    public void setBeepAlert(String beepAlert) {
        this.beepAlert = beepAlert;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getFtp() {
        return ftp;
    }

    public void setFtp(String ftp) {
        this.ftp = ftp;
    }

    public String getAlarmOut() {
        return alarmOut;
    }

    public void setAlarmOut(String alarmOut) {
        this.alarmOut = alarmOut;
    }

    public String getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(String snapshot) {
        this.snapshot = snapshot;
    }

    public String getRecord() {
        return record;
    }

    public void setRecord(String record) {
        this.record = record;
    }

    public String getAllDay() {
        return allDay;
    }

    public void setAllDay(String allDay) {
        this.allDay = allDay;
    }

    public String getTimeBlockList() {
        return timeBlockList;
    }

    public void setTimeBlockList(String timeBlockList) {
        this.timeBlockList = timeBlockList;
    }

    public String getTopLeftX() {
        return topLeftX;
    }

    public void setTopLeftX(String topLeftX) {
        this.topLeftX = topLeftX;
    }

    public String getTopLeftY() {
        return topLeftY;
    }

    public void setTopLeftY(String topLeftY) {
        this.topLeftY = topLeftY;
    }

    public String getBottomRightX() {
        return bottomRightX;
    }

    public void setBottomRightX(String bottomRightX) {
        this.bottomRightX = bottomRightX;
    }

    public String getBottomRightY() {
        return bottomRightY;
    }

    public void setBottomRightY(String bottomRightY) {
        this.bottomRightY = bottomRightY;
    }
}
