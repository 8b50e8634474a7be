/*
 * Chooses which device operation implementation the MonitorxWrapper singleton holds, based on a
 * device type string, and reports whether the type was handled.
 */
package com.solberel.utils;

import android.text.TextUtils;

import com.solberel.device.xrs.DeviceXWSOperationImpl;
import com.solberel.wrapper.MonitorxWrapper;

public class InitDeviceOperation {
    public String deviceType;

    public static boolean isDeviceType(String deviceType) {
        MonitorxWrapper monitorxWrapper = MonitorxWrapper.getInstance();
        // For an empty type, an existing operation is kept only when its class name contains
        // "XWS"; otherwise a new DeviceXWSOperationImpl is installed, and the result is true
        // either way.
        if (TextUtils.isEmpty(deviceType)) {
            if (monitorxWrapper.getDeviceOperation() == null) {
                monitorxWrapper.setDeviceOperation(new DeviceXWSOperationImpl());
            } else if (monitorxWrapper.getDeviceOperation() != null && !monitorxWrapper.getDeviceOperation().getClass().getName().contains("XWS")) {
                monitorxWrapper.setDeviceOperation(new DeviceXWSOperationImpl());
            }
            return true;
        }

        // Because isVP returns false and isXRS returns true, any non-empty type reaches the XRS
        // branch, which always installs a new DeviceXWSOperationImpl.
        if (InitDeviceOperation.isVP(deviceType)) {
            return true;
        }
        if (InitDeviceOperation.isXRS(deviceType)) {
            monitorxWrapper.setDeviceOperation(new DeviceXWSOperationImpl());
            return true;
        }
        return false;
    }

    private static boolean isVP(String deviceType) {
        return false;
    }

    private static boolean isXRS(String deviceType) {
        return true;
    }

}
