/*
 * Mutable bean describing one device's SIM card and 4G module. It has twelve private fields, each
 * read and written through a getter and setter that store and return values unchanged, plus a
 * toString. Nothing validates input, so every String starts null and signalStrength starts at 0
 * until set.
 */
package com.welteren.gcd10000.core.model;

public class CardInfo
{

    private String did; //设备 id
    private String version; // 版本
    private boolean isInUse; // 是否使用中
    private String operator; // 运营商
    /**
     * A primitive int, so an unset card reports 0 rather than null, and a real zero reading looks
     * the same.
     */
    private int signalStrength; // 信号强度
    private String iccid; // 卡 ID
    private String imei; // 设备imei码
    private String type4GModuleVersion; // 4G模组版本
    private String cardWorkMode; // 4G工作模式：自动、2G、3G
    private String registerStatus;
    private String imsi;
    private String act; // 网络制式：GSM、UMTS、LTE

    public String getVersion()
    {
        return version;
    }
    public void setVersion( String version )
    {
        this.version = version;
    }
    /**
     * Bean naming for a boolean: isInUse reads and setInUse writes, so bean-aware tools see the
     * property as inUse, not isInUse.
     */
    public boolean isInUse()
    {
        return isInUse;
    }

    /**
     * The parameter is inUse while the field is isInUse, so the plain assignment reaches the field
     * without this.
     */
    public void setInUse( boolean inUse )
    {
        isInUse = inUse;
    }

    public String getOperator()
    {
        return operator;
    }

    public void setOperator( String operator )
    {
        this.operator = operator;
    }

    public int getSignalStrength()
    {
        return signalStrength;
    }

    /**
     * Stored as given with no range check, so negative or out-of-scale values pass through.
     */
    public void setSignalStrength( int signalStrength )
    {
        this.signalStrength = signalStrength;
    }

    public String getIccid()
    {
        return iccid;
    }

    public void setIccid( String iccid )
    {
        this.iccid = iccid;
    }

    public String getImei()
    {
        return imei;
    }

    public void setImei( String imei )
    {
        this.imei = imei;
    }

    public String getType4GModuleVersion()
    {
        return type4GModuleVersion;
    }

    public void setType4GModuleVersion( String type4GModuleVersion )
    {
        this.type4GModuleVersion = type4GModuleVersion;
    }

    public String getDid()
    {
        return did;
    }

    public void setDid( String did )
    {
        this.did = did;
    }

    public String getCardWorkMode()
    {
        return cardWorkMode;
    }

    public void setCardWorkMode( String cardWorkMode )
    {
        this.cardWorkMode = cardWorkMode;
    }

    public String getRegisterStatus()
    {
        return registerStatus;
    }

    public void setRegisterStatus( String registerStatus )
    {
        this.registerStatus = registerStatus;
    }

    public String getImsi()
    {
        return imsi;
    }
    public void setImsi( String imsi )
    {
        this.imsi = imsi;
    }

    public String getAct()
    {
        return act;
    }

    public void setAct( String act )
    {
        this.act = act;
    }


    @Override
    public String toString()
    {
        // The text covers did through cardWorkMode only; registerStatus, imsi and act are not
        // printed, and type4GModuleVersion appears under the label _4GModuleVersion.
        return "CardInfo{" +
                "did='" + did + '\'' +
                "version='" + version + '\'' +
                ", isInUse=" + isInUse +
                ", operator='" + operator + '\'' +
                ", signalStrength=" + signalStrength +
                ", iccid='" + iccid + '\'' +
                ", imei='" + imei + '\'' +
                ", _4GModuleVersion='" + type4GModuleVersion + '\'' +
                ", cardWorkMode='" + cardWorkMode + '\'' +
                '}';
    }
}
