/*
 * Plain holder for the outcome of setting a network card on a device: result, device id, network
 * type and AP mode.
 */
package com.solberel.utils;

public class NetcardInfo {

    String result;     //设置网卡结果
    String did;
    String netcartType;// 网络类型
    String apMode;

    public NetcardInfo(){};

    public NetcardInfo(String result, String did, String netcartType, String apMode) {
        this.result = result;
        this.did = did;
        this.netcartType = netcartType;
        this.apMode = apMode;
    }

}
