package com.welteren.gcd10000.core.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 设备的一块网卡的配置；接收方按 Parcelable 读取。
 */
public class NetworkVO implements Parcelable {
    public String type;
    public String dhcp;
    public String ip;
    public String netmask;
    public String gw;
    public String mac;
    public String dns1;
    public String dns2;

    public NetworkVO(String type, String dhcp, String ip, String netmask, String gw, String mac, String dns1, String dns2) {
        this.type = type;
        this.dhcp = dhcp;
        this.ip = ip;
        this.netmask = netmask;
        this.gw = gw;
        this.mac = mac;
        this.dns1 = dns1;
        this.dns2 = dns2;
    }

    public String getType() {
        return type;
    }

    public String getMac() {
        return mac;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the constructor's parameter order, because CREATOR reads the
        // strings back in that order.
        dest.writeString(type);
        dest.writeString(dhcp);
        dest.writeString(ip);
        dest.writeString(netmask);
        dest.writeString(gw);
        dest.writeString(mac);
        dest.writeString(dns1);
        dest.writeString(dns2);
    }

    public static final Creator<NetworkVO> CREATOR = new Creator<NetworkVO>() {
        @Override
        public NetworkVO createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so each readString gets the next field in the
            // written order.
            return new NetworkVO(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString());
        }

        @Override
        public NetworkVO[] newArray(int size) {
            return new NetworkVO[size];
        }
    };
}
