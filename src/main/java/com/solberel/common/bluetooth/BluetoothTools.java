/*
 * Runs Bluetooth LE device discovery and Wi-Fi provisioning through BLEManager, and reports each
 * outcome as a MonitorxWrapper notice tagged with a ResponseCode. One instance is created lazily.
 * Its constructor and searchBle both check that Bluetooth is enabled before setting up the
 * manager, and send BLE_ENABLE_FALSE when it is not. searchBle collects matching devices by
 * address and sends the growing list on each new match and again when the search stops. The
 * connect, Wi-Fi and 5G methods call the manager directly, and the replies come back through the
 * shared listener, which tags received data with the Wi-Fi step last requested.
 */
package com.solberel.common.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.util.Log;

import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;
import com.solberel.common.Constants.Constants;
import com.solberel.common.response.ResponseCode;
import com.solberel.wrapper.MonitorxWrapper;
import com.velleno.blelibrary.BLEManager;

import java.util.HashMap;
import java.util.Map;

public class BluetoothTools {

    private Context context;
    private static BluetoothTools instance;
    private Map<String,Integer> currentProcessBLueDevice = new HashMap<>();
    /**
     * Address-to-name map of accepted devices; searchBle replaces it with an empty map at the
     * start of each search.
     */
    private Map<String, String> xrsMap;
    /**
     * Address-to-result map of accepted devices, used to skip later sightings of an address
     * already seen.
     */
    private Map<String, SearchResult> map;
    /**
     * Result of the last Bluetooth check, refreshed in the constructor and on each searchBle.
     */
    private boolean initStatus;
    // 0: ssid being set, 1: password being set
    private int status = -1;

    /**
     * Field initializers run before the constructor body, so the listener is already built when
     * init() attaches it. If Bluetooth is off, setup waits until a later searchBle finds it on.
     */
    private BluetoothTools(Context context) {
        this.context = context;
        this.initStatus = BluetoothTools.isBluetoothEnabled(context);
        if (initStatus) {
            init();
        } else {
            MonitorxWrapper.getInstance().sendNotice(ResponseCode.BLE_ENABLE_FALSE, "BluetoothTools");
        }
    }

    /**
     * Double-checked locking creates the instance once. The context is used only on that first
     * call, and later calls ignore their argument.
     */
    public static BluetoothTools getInstance(Context context) {
        if (BluetoothTools.instance == null) {
            synchronized (BluetoothTools.class) {
                if (BluetoothTools.instance == null)
                    BluetoothTools.instance = new BluetoothTools(context);
            }
        }
        return BluetoothTools.instance;
    }

    /**
     * A null default adapter means the device has no Bluetooth, which is reported the same as
     * Bluetooth turned off.
     */
    public static boolean isBluetoothEnabled(Context context) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return false;
        } else {
            return bluetoothAdapter.isEnabled();
        }
    }

    /**
     * Sets up the manager and its callbacks before the listener is attached. Repeated calls from
     * searchBle run this again each time; the callbacks made first are kept.
     */
    private void init() {
        BLEManager.getInstance(context).init();
        BLEManager.getInstance(context).initCallback();
        BLEManager.getInstance(context).setListener(listener);
    }

    private BLEManager.OnBLEConnectListener listener = new BLEManager.OnBLEConnectListener() {
        @Override
        public void onConnectSuccess(String uuid) {
            Log.i(ResponseCode.BLE_CONNECT_SUCCESS.getDesc(), ">>>>>>>>>>>>蓝牙连接成功回调函数>>>>>>>>>>>>>>>>> ");
            MonitorxWrapper.getInstance().sendNotice(ResponseCode.BLE_CONNECT_SUCCESS,"");
        }

        @Override
        public void onConnectFailed(String uuid) {
            Log.i(ResponseCode.BLE_CONNECT_FAILED.getDesc(), ">>>>>>>>>>>>蓝牙连接失败回调函数>>>>>>>>>>>>>>>>> ");
            MonitorxWrapper.getInstance().sendNotice(ResponseCode.BLE_CONNECT_FAILED,"");
        }

        @Override
        public void onRecvData(int cmd, int key, HashMap<String, Object> value) {
            Log.i(ResponseCode.BLE_CONFIGURE.getDesc(), ">>>>>>>>>>>>配置信息回调函数>>>>>>>>>>>>>>>>> ");
            value.put("_cmd", cmd);
            value.put("_key", key);
            value.put("_option", status);
            MonitorxWrapper.getInstance().sendNotice(ResponseCode.BLE_CONFIGURE,value);
        }

        @Override
        public void onLog(String s) {
            Log.i(ResponseCode.BLE_CONFIGURE.getDesc(), ">LOG>>>>>>> " + s);
        }
    };


    public void searchBle() {
        map = new HashMap<>();
        xrsMap = new HashMap<>();
        this.initStatus = BluetoothTools.isBluetoothEnabled(context);
        if (initStatus) {
            init();
            BLEManager.getInstance(context).searchBle(new SearchResponse() {
                @Override
                public void onSearchStarted() {
                    Log.i(Constants.BLUE.BLUE_TOOLS, ">>>>>>>>>>>>开始搜索蓝牙设备>>>>>>>>>>>>>>>>> ");
                }

                @Override
                public void onDeviceFounded(SearchResult device) {
                    // Addresses already kept are skipped before the name is read.
                    if (device != null && !map.containsKey(device.getAddress())) {
                        // Only devices whose name starts with "ZWBLE" are kept; a nameless one is "NULL".
                        if (device.getName().startsWith("ZWBLE")) {
                            map.put(device.getAddress(), device);
                            int size = xrsMap.size();
                            xrsMap.put(device.getAddress(), device.getName());
                            // Compares sizes so the full list is sent only when this address added
                            // a new entry.
                            if(size != xrsMap.size()) {
                                MonitorxWrapper.getInstance().sendNotice(ResponseCode.GET_XRS_BLE_LIST, xrsMap);
                            }
                        }
                    }
                }

                @Override
                public void onSearchStopped() {
                    Log.i(Constants.BLUE.BLUE_TOOLS, ">>>>>>>>>>>>停止搜索蓝牙设备>>>>>>>>>>>>>>>>> ");
                    // Sends the final address-to-name list when the search ends, including when no
                    // device was kept.
                    MonitorxWrapper.getInstance().sendNotice(ResponseCode.BLE_SEARCH_AFOOT_UNKOWN,xrsMap);
                }

                @Override
                public void onSearchCanceled() {
                    Log.i(Constants.BLUE.BLUE_TOOLS, ">>>>>>>>>>>>退出搜索蓝牙设备>>>>>>>>>>>>>>>>> ");
                }
            });
        }else{
            MonitorxWrapper.getInstance().sendNotice(ResponseCode.BLE_ENABLE_FALSE, "BluetoothTools");
        }
    }

    public void connectBle(String deviceAddress) {
        BLEManager.getInstance(context).connectBle(deviceAddress);
    }

    /**
     * Blocks the calling thread for 500 ms between the SSID and password steps. If the sleep is
     * interrupted, it ends early and the password is still sent. status is not changed here, so
     * replies carry whatever step was recorded before.
     */
    public void configureNetwork(String ssid, String wifiPassword) {
        BLEManager.getInstance(context).setWifiSsid(ssid);
        try {
            Thread.sleep(500);
        } catch (Exception e) {
            io.flutter.Log.i(Constants.TAG.TAG_INIT, " 休眠 0.5秒后，开始设置密码。默认ssid设置成功");
        }
        BLEManager.getInstance(context).setWifiPassword(wifiPassword);
    }


    public void setBlueWifiSsid(String value) {
        // status is set before the request so that data arriving in reply is tagged with this
        // step.
        status = 0;
        BLEManager.getInstance(context).setWifiSsid(value);
    }

    public void setBlueWifiPwd(String value) {
        status =1;
        BLEManager.getInstance(context).setWifiPassword(value);
    }

    /**
     * The result comes back through the listener's onRecvData, not as a return value.
     */
    public void getBle5GInfo(){
        BLEManager.getInstance(context).getBle5GInfo();
    }
}
