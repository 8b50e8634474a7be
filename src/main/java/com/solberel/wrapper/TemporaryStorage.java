/*
 * Holds process-wide maps shared between callers: deviceList, network and devCapMap keyed by
 * string. getInstance creates the single instance lazily on its first call, under the static
 * method's class lock. The maps are plain HashMaps with no locking of their own.
 */
package com.solberel.wrapper;

import com.welteren.gcd10000.core.model.DEV_CAP;
import com.solberel.common.Constants.Constants;
import com.solberel.device.xrs.RegisterBoradcastFilter;

import io.flutter.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 临时存储数据单例对象
 */
public class TemporaryStorage {

    private static TemporaryStorage  temporaryStorage;
    /**
     * No initializer, so this stays null until a caller assigns it.
     */
    public Map<String, Object> deviceList;
    public Map<String, Object> network = new HashMap<>();
    public Map<String,DEV_CAP> devCapMap = new HashMap<>();

    public static synchronized TemporaryStorage getInstance(){
        if (temporaryStorage == null){
            synchronized (RegisterBoradcastFilter.class){
                Log.i(Constants.TAG.TAG_INIT, ">>>>创建>>>临时缓存数据对象");
                temporaryStorage = new TemporaryStorage();
                Log.i(Constants.TAG.TAG_INIT, ">>>>完成创建>>>临时缓存数据对象");
            }
        }
        return temporaryStorage;
    }
}
