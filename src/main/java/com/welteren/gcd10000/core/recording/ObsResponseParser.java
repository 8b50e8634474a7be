/*
 * Turns JSON response strings from the recording service into OBS_AUTH values, OBS_FILE lists and
 * maps, and time lists, then into RecordListVO rows for display. Each parse method accepts only a
 * top-level code of "200" and reads data as a string that it parses again, so data may be a nested
 * object or a JSON text. On other codes parseObsAuth, parseFileList, parseTimeList and parseFile
 * return null, while parseMultiObs and parseIFrameMap return empty results. A JSONException leaves
 * whatever was filled so far, except in parseObsAuth, which returns null.
 */
package com.welteren.gcd10000.core.recording;

import com.welteren.gcd10000.core.entity.MULTI_OBS;
import com.welteren.gcd10000.core.entity.OBS_AUTH;
import com.welteren.gcd10000.core.entity.OBS_FILE;
import com.welteren.gcd10000.core.entity.RecordListVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObsResponseParser {

    /**
     * 解析 OBS 鉴权信息
     *
     * @param obsAuth 返回的 OBS 鉴权数据
     *
     * @return OBS_AUTH
     */
    public static OBS_AUTH parseObsAuth(String obsAuth) {
        OBS_AUTH wrapAuth = new OBS_AUTH();
        JSONObject jsonObject;
        JSONObject oAuth;
        try {
            jsonObject = new JSONObject(obsAuth);
            // optString turns a numeric 200 into "200", so a number and a string code both pass;
            // missing fields below come out as empty strings, not null.
            if ("200".equals(jsonObject.optString("code"))) {
                oAuth = new JSONObject(jsonObject.optString("data"));
                wrapAuth.endpoint = oAuth.optString("endpoint");
                wrapAuth.bucket = oAuth.optString("bucket");
                wrapAuth.accesskey = oAuth.optString("accesskey");
                wrapAuth.secretkey = oAuth.optString("secretkey");
            } else {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return wrapAuth;
    }

    /**
     * 解析 OBS 文件列表
     *
     * @param fileList 返回的 OBS 文件列表数据
     *
     * @return List<OBS_FILE>
     */
    public static List<OBS_FILE> parseFileList(String fileList) {
        List<OBS_FILE> obsFiles = new ArrayList<>();
        JSONObject jsonObject;
        JSONObject jsonData;
        JSONObject jsonOBsObject;
        JSONArray jsonEntries;
        OBS_FILE obsFile;
        try {
            jsonObject = new JSONObject(fileList);
            if ("200".equals(jsonObject.optString("code"))) {
                jsonData = new JSONObject(jsonObject.optString("data"));
                // entries is also re-parsed from its string form; a missing entries key gives ""
                // and a JSONException, so the method returns an empty list.
                jsonEntries = new JSONArray(jsonData.optString("entries"));
                for (int i = 0; i < jsonEntries.length(); i++) {
                    jsonOBsObject = jsonEntries.optJSONObject(i);
                    obsFile = new OBS_FILE();
                    // Fields absent from an entry take the defaults given here, or 0 and "" where
                    // none is given; type defaults to 0x01.
                    obsFile.duration = jsonOBsObject.optInt("duration", 0);
                    obsFile.size = jsonOBsObject.optLong("size", 0);
                    obsFile.indexes = jsonOBsObject.optString("indexes");
                    obsFile.endtime = jsonOBsObject.optLong("endtime");
                    obsFile.fileUrl = jsonOBsObject.optString("fileUrl");
                    obsFile.beginTime = jsonOBsObject.optLong("beginTime");
                    obsFile.dueTime = jsonOBsObject.optString("dueTime");
                    obsFile.type = jsonOBsObject.optInt("type", 0x01);
                    obsFile.pos = jsonOBsObject.optLong("pos", 0);
                    obsFile.i = jsonOBsObject.optLong("i");
                    obsFile.time = jsonOBsObject.optLong("time");
                    obsFiles.add(obsFile);
                }
            } else {
                return null;
            }
        } catch (JSONException e) {
            // The list is still returned, holding the entries parsed before the error.
            e.printStackTrace();
        }
        return obsFiles;
    }

    /**
     * 解析 OBS 数据
     *
     * @param multiObs 返回的 OBS 数据
     *
     * @return MULTI_OBS
     */
    public static MULTI_OBS parseMultiObs(String multiObs) {
        MULTI_OBS multiOBSFile = new MULTI_OBS();
        JSONObject jsonObject;
        JSONObject jsonData;
        JSONObject jsonOBsObject;
        JSONArray jsonArrayMerge;
        JSONArray jsonArrayChannes;
        JSONArray jsonChannelFiles;
        MULTI_OBS.OBS_MERGE obsMerge;
        OBS_FILE obsFile;
        try {
            jsonObject = new JSONObject(multiObs);
            if ("200".equals(jsonObject.optString("code"))) {
                jsonData = new JSONObject(jsonObject.optString("data"));
                jsonArrayMerge = jsonData.optJSONArray("channelMerge");
                // A missing channelMerge or channes array is skipped and leaves its list empty.
                for (int i = 0; jsonArrayMerge != null && i < jsonArrayMerge.length(); i++) {
                    obsMerge = new MULTI_OBS.OBS_MERGE();
                    jsonOBsObject = jsonArrayMerge.optJSONObject(i);
                    obsMerge.beginTime = jsonOBsObject.optLong("beginTime");
                    // Merge entries read their end time from the key endtime, as the file entries
                    // do.
                    obsMerge.endTime = jsonOBsObject.optLong("endtime");
                    obsMerge.type = jsonOBsObject.optInt("type");
                    multiOBSFile.listMerge.add(obsMerge);
                }
                jsonArrayChannes = jsonData.optJSONArray("channes");
                for (int i = 0; jsonArrayChannes != null && i < jsonArrayChannes.length(); i++) {
                    jsonOBsObject = jsonArrayChannes.optJSONObject(i);
                    int channel = jsonOBsObject.optInt("channel");
                    List<OBS_FILE> tempFiles = new ArrayList<>();
                    jsonChannelFiles = jsonOBsObject.optJSONArray("channelFiles");
                    for (int j = 0; j < jsonChannelFiles.length(); j++) {
                        JSONObject jsonObject1;
                        jsonObject1 = jsonChannelFiles.optJSONObject(j);
                        obsFile = new OBS_FILE();
                        obsFile.duration = jsonObject1.optInt("duration", 0);
                        obsFile.size = jsonObject1.optLong("size", 0);
                        // Unlike parseFileList, these entries carry stream and no indexes,
                        // dueTime, i or time, and pos is read with optInt.
                        obsFile.stream = jsonObject1.optInt("stream", 0);
                        obsFile.endtime = jsonObject1.optLong("endtime");
                        obsFile.fileUrl = jsonObject1.optString("fileUrl");
                        obsFile.beginTime = jsonObject1.optLong("beginTime");
                        obsFile.type = jsonObject1.optInt("type", 0x01);
                        obsFile.pos = jsonObject1.optInt("pos", 0);
                        tempFiles.add(obsFile);
                    }
                    // Keys are channel minus one, so channel 1 is stored at 0 and a missing
                    // channel at -1; a repeated channel replaces the earlier list.
                    multiOBSFile.recordMap.put(channel - 1, tempFiles);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The object is always returned, empty after a non-200 code and partly filled after a
        // parse error.
        return multiOBSFile;
    }


    /**
     * 解析各通道的 I 帧文件
     * @param string  返回的数据，entries 是json数组
     */
     public  static Map<Integer, OBS_FILE> parseIFrameMap(String string){
         Map<Integer,OBS_FILE>  iFrameInfoList=  new HashMap<>();
         try {
             JSONObject jsonObject = new JSONObject(string);
             if ("200".equals(jsonObject.optString("code"))) {
                 JSONObject  jsonObject2=new JSONObject(jsonObject.optString("data"));
                 JSONArray jsonArray=jsonObject2.optJSONArray("entries");
                 for(int i=0;jsonArray != null && i<jsonArray.length();i++){
                     JSONObject object1 = jsonArray.optJSONObject(i);
                     int channel = object1.optInt("channel");
                     JSONObject iFrameObject = object1.optJSONObject("iFrameObject");
                     // Entries without an iFrameObject are skipped; each kept one becomes one
                     // OBS_FILE keyed by channel minus one, and a later entry for the same channel
                     // replaces an earlier one.
                     if (iFrameObject == null) continue;
                     OBS_FILE temp = new OBS_FILE();
                     temp.size = iFrameObject.optLong("size", 0);
                     temp.stream = iFrameObject.optInt("stream", 0);
                     temp.endtime = iFrameObject.optLong("endtime");
                     temp.fileUrl = iFrameObject.optString("fileUrl");
                     temp.beginTime = iFrameObject.optLong("beginTime");
                     temp.type = iFrameObject.optInt("type", 0x01);
                     temp.pos = iFrameObject.optLong("pos", 0);
                     iFrameInfoList.put(channel -1, temp);
                 }
             }
         } catch (JSONException e) {
             e.printStackTrace();
         }
        return iFrameInfoList;
    }

    /**
     * 解析 时间列表
     *
     * @param timeList 返回的时间列表
     *
     * @return List<String>
     */
    public static List<String> parseTimeList(String timeList) {
        List<String> times = new ArrayList<>();
        JSONObject jsonObject;
        JSONObject jsonData;
        JSONObject jsonOBsObject;
        JSONArray jsonEntries;
        try {
            jsonObject = new JSONObject(timeList);
            if ("200".equals(jsonObject.optString("code"))) {
                jsonData = new JSONObject(jsonObject.optString("data"));
                jsonEntries = new JSONArray(jsonData.optString("entries"));
                for (int i = 0; i < jsonEntries.length(); i++) {
                    jsonOBsObject = jsonEntries.optJSONObject(i);
                    // A missing time field adds an empty string rather than skipping the entry.
                    times.add(jsonOBsObject.optString("time"));
                }
            } else {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return times;
    }

    /**
     * 解析单个 OBS 文件
     *
     * @param file 返回的 OBS 文件数据
     *
     * @return OBS_FILE
     */
    public static OBS_FILE parseFile(String file) {
        OBS_FILE obsFile = new OBS_FILE();
        JSONObject jsonObject;
        JSONObject jsonData;
        try {
            jsonObject = new JSONObject(file);
            if ("200".equals(jsonObject.optString("code"))) {
                jsonData = new JSONObject(jsonObject.optString("data"));
                obsFile.duration = jsonData.optInt("duration", 0);
                obsFile.size = jsonData.optLong("size", 0);
                obsFile.indexes = jsonData.optString("indexes");
                obsFile.endtime = jsonData.optLong("endtime");
                obsFile.fileUrl = jsonData.optString("fileUrl");
                obsFile.beginTime = jsonData.optLong("beginTime");
                obsFile.dueTime = jsonData.optString("dueTime");
                obsFile.type = jsonData.optInt("type", 0x01);
                obsFile.pos = jsonData.optLong("pos", 0);
                obsFile.i = jsonData.optLong("i");
                obsFile.time = jsonData.optLong("time");
            } else {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // After a parse error the partly filled object is returned, not null.
        return obsFile;
    }


    /**
     * 从OBS文件列表中获取前端需要的文件列表数据
     *
     * @param obsFiles OBS文件列表
     *
     * @return List<RecordListVO>
     */
    public static List<RecordListVO> toRecordVos(List<OBS_FILE> obsFiles) {
        List<RecordListVO> recordVos = new ArrayList<>();
        // Null or empty input gives an empty list.
        if (obsFiles != null && obsFiles.size() > 0) {
            for (int i = 0; i < obsFiles.size(); i++) {
                OBS_FILE file = obsFiles.get(i);
                // File rows get "" as the first argument and the file URL, and keep the OBS_FILE
                // itself for playback.
                RecordListVO temp = new RecordListVO(
                        "",
                        file.type + "",
                        String.valueOf(file.beginTime),
                        String.valueOf(file.endtime),
                        file.fileUrl
                );
                //这里留给播放那里使用
                temp.setObs_file(file);
                recordVos.add(temp);
            }
        }
        return recordVos;
    }

    /**
     * 从合并列表中获取前端需要的文件列表数据
     *
     * @param merges OBS合并列表
     *
     * @return List<RecordListVO>
     */
    public static List<RecordListVO> toMergeVos(List<MULTI_OBS.OBS_MERGE> merges) {
        List<RecordListVO> mergeVos = new ArrayList<>();
        if (merges != null && merges.size() > 0) {
            for (int i = 0; i < merges.size(); i++) {
                MULTI_OBS.OBS_MERGE obs = merges.get(i);
                // Merge rows get "1" as the first argument and an empty URL, and carry no
                // OBS_FILE.
                RecordListVO temp = new RecordListVO(
                        "1",
                        obs.type + "",
                        String.valueOf(obs.beginTime),
                        String.valueOf(obs.endTime),
                        ""
                );
                mergeVos.add(temp);
            }
        }
        return mergeVos;
    }

}
