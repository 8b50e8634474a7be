/*
 * Process-wide singleton that keeps a per-device add-mode flag and the time it was set, mirrored
 * in the SharedPreferences file "search_skip". init must run first: it loads stored "flag_time"
 * strings into a concurrent map keyed by device id, and until then nothing is persisted or
 * removed. isSearchCodeAllowed reads the map and seeds default entries. recordSearchCodeResult
 * changes an entry and persists real changes. updateSearchCodeWhenTimeout alters memory only, and
 * removeSearchCode clears only the stored value.
 */
package com.welteren.gcd10000.core.device;

import android.content.Context;
import android.content.SharedPreferences;

import com.welteren.gcd10000.core.entity.SearchCodeInfo;
import com.welteren.gcd10000.core.recording.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 搜网码缓存管理类，按设备保存搜网模式及其记录时间
 */
public class SearchCodeCache {
    /**
     * volatile so that double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile SearchCodeCache instance;
    
    private Context context;
    private SharedPreferences prefs;
    /**
     * Keyed by device id; entries are created only by init or by isSearchCodeAllowed.
     */
    private ConcurrentHashMap<String, SearchCodeInfo> searchCodes = new ConcurrentHashMap<>();
    
    // SP key 后缀
    private static final String SUFFIX_4G = "_4g";
    private static final String SUFFIX_WIFI = "_wifi";
    private static final String SUFFIX_SKIP = "_skip";
    
    private SearchCodeCache() {}
    
    public static SearchCodeCache getInstance() {
        if (instance == null) {
            synchronized (SearchCodeCache.class) {
                if (instance == null) {
                    instance = new SearchCodeCache();
                }
            }
        }
        return instance;
    }
    
    /**
     * 初始化，加载所有搜网码记录
     */
    public void init(Context context) {
        this.context = context;
        // Mode 0 is Context.MODE_PRIVATE.
        prefs = context.getSharedPreferences("search_skip", 0);
        Map<String, ?> all = prefs.getAll();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            String key = entry.getKey();
            String value = (String) entry.getValue();
            try {
                // Key "abc_skip" gives id "abc"; a key without "_" leaves id as "", and an id
                // containing "_" is cut at its first underscore.
                String[] split = key.split("_");
                String id = "";
                if (split.length > 1) {
                    id = split[0];
                }
                // Value "true_5000" gives addMode true and timeMill 5000; a value without "_" is
                // skipped, and a bad number throws NumberFormatException, which is caught, logged
                // and skips the entry.
                String[] values = value.split("_");
                if (values.length > 1) {
                    SearchCodeInfo searchCodeInfo = new SearchCodeInfo();
                    searchCodeInfo.addMode = Boolean.parseBoolean(values[0]);
                    searchCodeInfo.timeMill = Long.parseLong(values[1]);
                    searchCodes.put(id, searchCodeInfo);
                }
            } catch (Exception e) {
                Logger.error("core_", "initSearchCode:" + "exception");
            }
        }
    }
    
    /**
     * 查询设备是否允许使用指定搜网码
     * @param id 设备标识
     * @return true表示允许使用该搜网码
     */
    public boolean isSearchCodeAllowed(String id) {
        SearchCodeInfo searchCodeInfo = searchCodes.get(id);
        boolean addMode = false;
        if (searchCodeInfo != null) {
            // addMode 为 true 时仅在记录后3小时之内有效
            if (!searchCodeInfo.addMode || System.currentTimeMillis() - searchCodeInfo.timeMill <= 3 * 60 * 60 * 1000L) {
                addMode = searchCodeInfo.addMode;
            }
        } else {
            // 首次查询，记录默认值
            SearchCodeInfo info = new SearchCodeInfo();
            info.addMode = false;
            info.timeMill = System.currentTimeMillis();
            searchCodes.put(id, info);
        }
        Logger.error("core_", "getSearchCodeBeforeConn:" + addMode);
        return addMode;
    }
    
    /**
     * 记录搜网码结果
     * @param id 设备标识
     * @param connResult 要记录的搜网模式
     */
    public void recordSearchCodeResult(String id, boolean connResult) {
        // Ids with no entry in memory are ignored, so isSearchCodeAllowed or init must have seen
        // the id first.
        SearchCodeInfo info = searchCodes.get(id);
        if (info != null) {
            // Memory is updated even when prefs is null, that is, when init has not run.
            info.addMode = connResult;
            if (prefs != null) {
                // A missing or malformed stored value counts as false, so recording false for a
                // new device writes nothing and keeps its timeMill.
                String oldStr = prefs.getString(id + SUFFIX_SKIP, "");
                String [] split = oldStr.split("_");
                boolean oldCode = false;
                if (split.length > 1) {
                    oldCode = Boolean.parseBoolean(split[0]);
                }
                // Writing only on a change means timeMill is reset only when the flag flips, so a
                // true flag's 3-hour window counts from the switch.
                if (oldCode == connResult) {
                    Logger.error("core_", "putSearchCodeWhenSucc:oldCode" + oldCode + " codeValue:" + connResult);
                } else {
                    info.timeMill = System.currentTimeMillis();
                    // Stored as "flag_time", e.g. "true_5000", the format init splits on "_".
                    String codeWrite = info.addMode + "" + "_" + info.timeMill;
                    prefs.edit().putString(id + SUFFIX_SKIP, codeWrite).apply();
                    Logger.error("core_", "putSearchCodeWhenSucc:oldCode" + oldCode + " codeValue:" + connResult);
                }
            }
        }
    }
    
    /**
     * 连接超时时将搜网模式切换为 addMode
     * @param id 设备标识
     */
    public void updateSearchCodeWhenTimeout(String id) {
        SearchCodeInfo searchCodeInfo = searchCodes.get(id);
        if (searchCodeInfo != null) {
            // Changes only memory: the timeout switch is not persisted and timeMill is reset to
            // the switch time.
            if (!searchCodeInfo.addMode) { // 仅在当前未启用 addMode 时切换
                searchCodeInfo.addMode = true;
                searchCodeInfo.timeMill = System.currentTimeMillis();
                Logger.error("core_", "updateSearchCodeWhenTimeout:" + true);
            }
        }
    }
    
    /**
     * 移除搜网码记录
     * @param id 设备标识
     */
    public void removeSearchCode(String id) {
        if (prefs != null) {
            // Only the stored value goes; the in-memory entry stays and is still answered until
            // the process restarts.
            prefs.edit().remove(id + SUFFIX_SKIP).apply();
            Logger.error("core_", "removeSearchCode:" + id);
        }
    }
}
