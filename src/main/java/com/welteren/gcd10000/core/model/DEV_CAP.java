/*
 * Records what one device supports as a flat set of public fields: channel counts and limits,
 * alarm, detection and AI feature flags, audio alarm types, storage, night-vision, codec and
 * stream options. Nothing here computes or validates, and each field keeps its initializer until
 * something assigns it. Most booleans start false and most Strings start empty, so an unassigned
 * capability reads as absent or blank rather than throwing on use.
 */
package com.welteren.gcd10000.core.model;

import java.io.Serializable;

/**
 * Every field is a primitive or a String, so implementing Serializable lets a whole instance pass
 * through Java serialization as is.
 */
public class DEV_CAP implements Serializable{
    /**
     * These ints have no initializer and start at 0, so an unassigned count cannot be told apart
     * from a real zero.
     */
    public int AChNum;
    public int DChNum;
    public int DChStart;
    /**
     * The leading underscore is needed because a Java identifier cannot start with the digit 4;
     * _4GConfigSupport below follows the same pattern.
     */
    public int _4GConfigUIVersion;
    public int PolygonRegionMaxLine;

    /**
     * The bounds default to 1 and 100 and apply until assigned; nothing here keeps Min at or below
     * Max.
     */
    public int HumanSensitivityLevelMin = 1;
    public int HumanSensitivityLevelMax = 100;


    public boolean PassengerFlowUpperLimit = false;
    public boolean PushTraverseLine = false;
    public boolean PassengerFlowBackToNormal = false;
    public boolean PushFaceDetect = false;
    public boolean PushGasDetection = false;
    public boolean PushCarDetect = false;

    public boolean FireDetect = false;
    public boolean ElectronicFence = false;
    public boolean TraversePlane = false;
    public boolean PassengerFlowStatistics = false;


    public boolean PTZ_Advance_Cruise = false;
    public boolean PTZ_Advance_Watch = false;
    /**
     * One of only four booleans that start true, with FTP, PeoplePolygonRegion and StoragePercent;
     * they read as enabled unless set false.
     */
    public boolean PTZDigitZoom = true;

    /**
     * Held as a String, unlike the int channel counts above, and starts empty.
     */
    public String ChannelID = "";

    public boolean ColorNight = false;
    /**
     * Each night-mode boolean has a same-named Detail String beside it; the two are independent,
     * so a false flag may still carry text.
     */
    public String ColorNightDetail = "";
    public boolean IntelligentNight = false;
    public String IntelligentNightDetail = "";
    /**
     * Capabilities stored as Strings start empty rather than null, so methods such as equals or
     * isEmpty can be called on them before assignment.
     */
    public String cloud_upgrade = "";
    public boolean Motor = false;
    public String AudioAlarm = "";
    public boolean AlarmOutCount = false;


    public boolean SD = false;
    public boolean FTP = true;
    public boolean Email = false;

    /**
     * Unlike the other String fields here, did has no initializer and is null until assigned.
     */
    public String did;
    public boolean playbackSpeedSupport = false;


    /*AlarmCtl 的声音报警分类*/
    public String AudioAlarmType_Custom = "";
    public String AudioAlarmType_Alarm = "";
    public String AudioAlarmType_dog = "";
    public String AudioAlarmType_warning = "";
    public String AudioAlarmType_monitoring = "";
    public String AudioAlarmType_welcome = "";


    public String MaskDetect_Support = "";
    public boolean TraverseLine = false;
    public boolean PolygonRegion = false;
    public boolean PeoplePolygonRegion = true;
    public boolean AIOverlayHuman = false;
    public boolean AIOverlayFace = false;
    public boolean AIOverlayDetectArea = false;
    public boolean AIOverlayPolygonRegion = false;

    /*用户选项*/
    public String isShakingHead="";
    /**
     * Like isShakingHead above, this is-prefixed field is a String, not a boolean, and starts
     * empty.
     */
    public String isDeviceShared="";

    public boolean Offline = false;
    public boolean Online = false;
    public boolean DiskError = false;
    public boolean DiskFull = false;
    public boolean IlleagalAccess = false;
    public boolean Restore = false;
    public boolean EncodeError = false;
    public boolean IPConflict = false;
    public boolean Motion = false;
    public boolean VideoLost = false;
    public boolean AILineCross = false;
    public boolean VideoException = false;
    public boolean AlarmIn = false;
    public boolean SystemMessage = false;
    public boolean Facedetect = false;
    public boolean AITraversePlane = false;
    public boolean AIFieldInvade = false;
    public boolean AIPIR = false;
    public boolean HumanShape = false;
    public boolean ExceptionTemperature = false;
    public boolean BlackList = false;
    public boolean AITripWire = false;
    public boolean AICarDetect = false;
    public boolean AIFlameDetect = false;
    public boolean AIQiutPostDetect = false;
    public boolean LowVoltage = false;
    public boolean PoisonAirAI = false;
    public boolean Key2Call = false;

    public boolean WakeUp = false;
    public boolean FaceTemp = false;
    public boolean VideoShelter = false;
    public boolean CryDetect = false;

    /*声音报警分类 Enable*/
    public String AudioAlarmType_DeepWater = "";
    public String AudioAlarmType_PrivateTerritory = "";
    public String AudioAlarmType_DangerZone = "";
    public String AudioAlarmType_ValuableObjects = "";
    public String AudioAlarmType_HighWarning = "";
    public String AudioAlarmType_PrivateParking = "";
    public String AudioAlarmType_MindPersonalBelongings = "";
    public String AudioAlarmType_CatchThief = "";
    public String AudioAlarmType_Help = "";

    public boolean G711u = false;
    public boolean AMR = false;
    /**
     * Both ints lack initializers and start at 0, unlike the 1 and 100 defaults of the sensitivity
     * bounds.
     */
    public int mosdCharCountEveryLine;
    public int mosdLineEveryOsd;

    /*云存储支持的类型*/
    public String CloudStorage_Support = "";

    public boolean AudioAlarmParaPlan = false;
    /**
     * No initializer, so it takes Java's default false, as do AwakeSchedule and FullDuplexTalkback
     * further down.
     */
    public boolean multiOsd;

    public String PeopleTrackAutoCalibration = "";
    public String MicroPower = "";
    public boolean RecordPlanV2 = false;
    public boolean FlipSwitch = false;
    public boolean AdvancePeopleTrack = false;
    public boolean EmailV2 = false;

    public String StorageCapacity = "";
    public boolean AlarmOutVersion = false;
    public boolean AIOTConfigV1 = false;
    public String ImageMode_enable = "";
    public String ImageMode_Normal = "";
    public String ImageMode_FaceNoExposure = "";
    public String ImageMode_LicensePlate = "";
    public boolean DevEventSnapshot = false;
    public boolean oneClickAlarmTrigger = false;
    public boolean LightAlarm = false;
    public String IrCutMode_VariableInfrared = "";
    public String IrCutMode_VariableWhite = "";
    public String isDisableIrLed = "";
    public String isWiredNetwork = "";

    public boolean LightCapability = false;
    public boolean NightLed = false;
    public boolean PeopleDetect = false;
    public boolean FaceDetect = false;
    public boolean ObjectTrack = false;
    public boolean DetectRegion = false;

    public boolean OffDutyDetect = false;
    public boolean OffDutyCount = false;

    public boolean PeopleTrack = false;
    public boolean MotionTrack = false;
    public boolean HumanSensitivity = false;

    public boolean CarDetect = false;
    public boolean StoragePercent = true;
    public boolean GasDetection = false;

    /*快进快退*/
    public boolean fastPlayback = false;
    public boolean AwakeSchedule;
    public boolean FullDuplexTalkback ;

    /**
     * Seven separate level flags rather than one value; nothing ties them together, so any mix of
     * them may be true at once.
     */
    public boolean Highest = false;
    public boolean Higher = false;
    public boolean High = false;
    public boolean Middle = false;
    public boolean Low = false;
    public boolean Lower = false;
    public boolean Lowest = false;
    public boolean isAlarmOutPlan = false;

    /*垃圾分类动态显示*/
    public String HazardousWaste = "";
    public String ResidualWaste = "";
    public String HouseholdFoodWaste = "";
    public String RecyclableWaste = "";
    public String ClassificationAll = "";
    public String Classification = "";
    public boolean VoiceCustom = false;
    public boolean AECSupport = false;
    public boolean RejectEmptyPassword =false;


    public boolean _4GConfigSupport = false;
    public boolean PowerSupport = false;
    public boolean PowerLow = false;
    public boolean CardSupport = false;
    public boolean CardCut = false;

    //码流类型
    public boolean isMainStreamType = false;
    /**
     * The main and sub stream flags are independent booleans, both false by default.
     */
    public boolean isSubStreamType = false;
    public boolean isPowerLineFrequencyStrength = false;
}
