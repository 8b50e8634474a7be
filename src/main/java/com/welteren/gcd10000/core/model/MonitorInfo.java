/*
 * Bundles a did and channel, defaulting to empty and 0, with a Monitor that stays null until
 * assigned.
 */
package com.welteren.gcd10000.core.model;

import com.welteren.gcd10000.core.device.custom.Monitor;

/**
 * 监视器信息
 * 每个界面是用来一次监视指定的对象，这个对象可能包含设备及通道两层信息，需要单独成类
 */
public class MonitorInfo {

    public String did =""; /*设备ID*/
    public int channel = 0; /*通道号*/

    /*底层监控实例*/
    public Monitor monitor;


}
