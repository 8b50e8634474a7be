/*
 * Static helpers around Android services: probing a local port, reading the current Wi-Fi band and
 * RSSI from WifiManager, opening the Wi-Fi settings screen, writing a Bitmap as a JPEG under
 * external storage, and logging an Intent's contents. The methods share no state and can be called
 * in any order; the Context-taking ones reach system services or start activities through the
 * given Context.
 */
package com.solberel.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Set;

public class CommonUtils {

    /**
     * Returns true when a server socket can be opened and closed on the port, and false when
     * opening it throws.
     */
    public static boolean isPortAvailable(int port){
        try{
            // Binding and closing at once leaves the port free; a port already bound, or one
            // outside 0..65535 (IllegalArgumentException), throws and yields false, while port 0
            // binds an ephemeral port and yields true.
            new ServerSocket(port).close();
            return true;
        }catch (Exception e){
            return false;
        }
    }

    /**
     * Maps the connected channel's centre frequency in MHz to a band label: 2437 gives "2.4GHz"
     * and 5745 gives "5GHz", while 2414, 5955, the -1 reported when not connected, or a missing
     * service all give null.
     */
    public static String getWifiFrequency(Context context){
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if(wifiManager != null){
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if(wifiInfo != null){
                int frequency = wifiInfo.getFrequency();
                    if(frequency == 2412 || (frequency >= 2417 && frequency <= 2483)){
                        return "2.4GHz";
                    }else if (frequency >= 5180 && frequency <= 5825){
                        return "5GHz";
                    }
            }
        }

        return null;
    }

    /**
     * Returns the current connection's RSSI in dBm, or -100 when the service or connection info is
     * unavailable.
     */
    public static Integer getWifiSignalStrength(Context context){
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null){
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null){
                return wifiInfo.getRssi();
            }
        }
        return -100;
    }

    public void getMobleSignalStrength(){
    }

    public static void openWifiSettings(Context context){
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // NEW_TASK is needed when the Context is not an Activity, for example the application
        // context; starting an activity from such a Context without it throws.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ContextCompat.startActivity(context, intent, null);
    }

    /**
     * 保存bitmap到本地
     */
    public static String saveBitmapToFile(Bitmap bitmap, String path) {
        // The path is resolved under the external storage root, and an existing file there is
        // deleted first, so the new JPEG replaces it. Parent directories are not created, so a
        // missing folder makes the stream open fail; that IOException is printed and null is
        // returned.
        File file = new File(Environment.getExternalStorageDirectory(), path);
        if (file.exists()) {
            file.delete();
        }
        String pathName = file.getAbsolutePath();
        // try-with-resources closes the stream on both the success path and the failure path.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

            fos.flush();
            return pathName;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void delToFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Logs the action, the data URI, each category, and each extra key with the runtime class name
     * of its value, all under the "IntentDebug" tag; a null intent produces a single line.
     */
    public static void printIntentDetails(Intent intent) {
        if (intent == null) {
            Log.d("IntentDebug", "Intent is null");
            return;
        }

        // 打印 action
        Log.d("IntentDebug", "Action: " + intent.getAction());

        // 打印 data（如果有）
        Uri data = intent.getData();
        Log.d("IntentDebug", "Data URI: " + (data != null ? data.toString() : "null"));

        // 打印 categories（如果有）
        Set<String> categories = intent.getCategories();
        if (categories != null) {
            for (String category : categories) {
                Log.d("IntentDebug", "Category: " + category);
            }
        }

        // 打印 extras（如果有）
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Log.d("IntentDebug", "Extras:");
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                String valueType = value != null ? value.getClass().getSimpleName() : "null";
                Log.d("IntentDebug", "  Key: " + key + ", Type: " + valueType + ", Value: " + value);
            }
        } else {
            Log.d("IntentDebug", "No Extras");
        }
    }


    private static boolean killProcessByPort(int port) {
        return false;
    }
}
