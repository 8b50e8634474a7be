/*
 * Turns JSON server responses and XML device replies into strings and model objects, and builds
 * the bind-config XML that HttpHander sends to a device. Most JSON getters parse the whole
 * response, read one top-level key with optString, return null for null input and the empty string
 * when parsing fails. The XML parsers share one pattern: a SAXReader whose entity resolver returns
 * empty input, a case-insensitive check of the root name, then copying matching child elements
 * into a new model object. If the root name does not match or the XML cannot be read, they return
 * null, or an empty list for disks.
 */
package com.solberel.http;

import android.text.TextUtils;

import com.welteren.gcd10000.core.model.BindConfig;
import com.welteren.gcd10000.core.model.DeviceTime;
import com.welteren.gcd10000.core.model.DiskStorage;
import com.welteren.gcd10000.core.model.NTPConfig;
import com.welteren.gcd10000.core.model.P2PDevice;
import com.welteren.gcd10000.core.model.RecordInfo;
import com.velleno.utils.xml.HttpUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class HttpDataUtils {
    // Resolves every external entity to empty content so device XML cannot pull in outside resources
    private static final EntityResolver NO_EXTERNAL_ENTITIES =
            (publicId, systemId) -> new InputSource(new StringReader(""));

    /**
     * Reads the nested data.token value, so {"data":{"token":"abc"}} gives "abc"; a missing data
     * object or unparsable text leaves the result as "".
     */
    public static String getToken(String result) {
        String token = "";
        if (null == result) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(result);
            JSONObject dataJson = jsonObject.optJSONObject("data");
            if (dataJson != null) {
                token = dataJson.optString("token");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return token;
    }

    /**
     * optString turns a non-string value into its JSON text, so {"data":{"a":1}} gives the string
     * {"a":1} rather than an object.
     */
    public static String getData(String result) {
        String token = "";
        if (null == result) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(result);
            token = jsonObject.optString("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return token;
    }

    /**
     * A numeric code is returned as text, so {"code":200} and {"code":"200"} both give "200"; a
     * missing key gives "".
     */
    public static String getCode(String result) {
        String code = "";
        if (null == result) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(result);
            code = jsonObject.optString("code");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Returns the entries value as raw text, e.g. an array comes back as its JSON text; getDevices
     * parses the array itself instead of using this.
     */
    public static String getEntries(String result) {
        String entries = "";
        if (null == result) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(result);
            entries = jsonObject.optString("entries");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return entries;
    }

    /**
     * Same pattern as getEntries for the properties key: raw text, "" when missing or unparsable,
     * null only for null input.
     */
    public static String getProperties(String result) {
        String properties = "";
        if (null == result) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(result);
            properties = jsonObject.optString("properties");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return properties;
    }

    /**
     * -5000 is returned both for null input and for any failure, including a missing code key,
     * because optString then gives "" and parseInt throws, which the broad catch absorbs;
     * {"code":"0"} gives 0.
     */
    public static int getCodeInt(String result) {
        int code = -5000;
        if (null == result) {
            return code;
        }
        try {
            JSONObject jsonObject = new JSONObject(result);
            code = Integer.parseInt(jsonObject.optString("code"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * A missing error key gives "", so callers cannot tell it apart from an empty message.
     */
    public static String getErrorMsg(String result) {
        String error = "";
        if (null == result) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(result);
            error = jsonObject.optString("error");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return error;
    }

    /**
     * Reads only a top-level email key; a nested one is not found.
     */
    public static String getEmail(String result) {
        String email = "";
        if (null == result) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(result);
            email = jsonObject.optString("email");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return email;
    }

    /**
     * A missing entries array makes length() throw a NullPointerException, which is caught, so the
     * result is an empty list rather than an exception.
     */
    public static List<P2PDevice> getDevices(String result) {
        List<P2PDevice> devices = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(result);
            JSONArray entriesJson = jsonObject.optJSONArray("entries");
            int length = entriesJson.length();
            JSONObject subEntries;
            // If an entry is not an object, subEntries is null and the NullPointerException ends
            // the loop; devices added before that entry are still returned.
            for (int i = 0; i < length; i++) {
                subEntries = entriesJson.optJSONObject(i);
                //跳过p6s---开头的非法设备
                String did = subEntries.optString("did");
                if (!did.startsWith("p6s---")) {
                    devices.add(convert(subEntries));
                }
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        return devices;
    }

    /**
     * Each field is assigned only when its key exists and is not JSON null (isNull covers both),
     * so absent keys leave P2PDevice's own defaults in place.
     */
    public static P2PDevice convert(JSONObject json) {
        if (json == null) return null;
        P2PDevice device = new P2PDevice();
        if (!json.isNull("id")) {
            // A non-numeric id makes optLong fall back to 0, so "id":"abc" yields "0" while
            // "id":42 yields "42".
            device.id = String.valueOf(json.optLong("id", 0));
        }
        if (!json.isNull("did")) {
            device.did = json.optString("did", "");
        }
        if (!json.isNull("username")) {
            device.username = json.optString("username", "");
        }
        if (!json.isNull("pwd")) {
            device.password = json.optString("pwd", "");
        }
        if (!json.isNull("alias")) {
            device.alias = json.optString("alias", "");
        }
        if (!json.isNull("attr1")) {
            device.attr1 = json.optString("attr1", "");
        }
        if (!json.isNull("attr2")) {
            device.attr2 = json.optString("attr2", "");
        }
        if (!json.isNull("attr3")) {
            device.attr3 = json.optString("attr3", "");
        }
        if (!json.isNull("host")) {
            device.host = json.optString("host", "");
        }
        if (!json.isNull("shareNumber")) {
            device.shareNumber = json.optInt("shareNumber", 0);
        }

        // attr3 holding a non-negative integer marks the device as shared: "0" and "3" give true;
        // "-1", "abc", "" and the text "null" (what optString returns for JSON null) give false.
        String deviceType = json.optString("attr3");
        if (!TextUtils.isEmpty(deviceType) && !"null".equals(deviceType) && isNonNegativeInt(deviceType)) {
            device.sharedDevice = true;
        } else {
            device.sharedDevice = false;
        }
        // When encrypt is present but empty or JSON null, attr1 is set again without the isNull
        // check, so a JSON-null attr1 becomes the text "null" here.
        if (json.has("encrypt")) {
            String encrypt = json.optString("encrypt");
            if (TextUtils.isEmpty(encrypt) || "null".equals(encrypt)) {
                if (json.has("attr1")) {
                    device.attr1 = json.optString("attr1");
                }
            }
        }
        if (!json.isNull("subStatus")) {
            device.subStatus = json.optString("subStatus", "");
        }
        if (!json.isNull("account")) {
            device.account = json.optString("account", "");
        }
        if (!json.isNull("createTime")) {
            device.createTime = json.optString("createTime", "");
        }
        if (!json.isNull("sn")) {
            device.sn = json.optString("sn", "");
        }

        return device;
    }

    /**
     * Text that is not a plain integer, such as " 5" or one beyond int range like "99999999999",
     * counts as false rather than throwing.
     */
    private static boolean isNonNegativeInt(String text) {
        try {
            return Integer.parseInt(text) >= 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Unlike the other getters, null input gives "" instead of null.
     */
    public static String getUserIdByData(String result) {
        String userId = "";
        if (null == result) {
            return userId;
        }
        try {
            JSONObject jsonObject = new JSONObject(result);
            userId = jsonObject.optString("userId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userId;
    }

    /**
     * Only a shareNumber that parses to exactly 0 counts as host; non-numeric text leaves flag at
     * -1, so it is neither host nor guest.
     */
    public static boolean isHost(String shareNumber) {
        if (TextUtils.isEmpty(shareNumber)) {
            return false;
        }
        int flag = -1;
        try {
            flag = Integer.parseInt(shareNumber);
        } catch (Exception e) {
        }
        return flag == 0;
    }

    /**
     * Any positive number, e.g. "2", counts as guest; "0" is host, and empty or non-numeric text
     * is neither.
     */
    public static boolean isGuest(String shareNumber) {
        if (TextUtils.isEmpty(shareNumber)) {
            return false;
        }
        int flag = -1;
        try {
            flag = Integer.parseInt(shareNumber);
        } catch (Exception e) {
        }
        return flag > 0;
    }

    /**
     * sCode is placed verbatim between the SCode tags; a null sCode becomes the text "null"
     * through String.format.
     */
    public static String getBindConfig(String sCode) {
        return String.format("<DeviceBindConfig version=\"1.0\">\n" +
                "<SCode>%1$s</SCode>\n" +
                "</DeviceBindConfig>", sCode);
    }

    /**
     * Unknown children are ignored, and a repeated SCode or SCodeValid element overwrites the
     * earlier value, so the last one wins.
     */
    public static BindConfig parseBindConfig(String xml) {
        SAXReader reader = new SAXReader();
        // The resolver has to be set before read() so that entity resolution during parsing goes
        // through it.
        reader.setEntityResolver(NO_EXTERNAL_ENTITIES);
        BindConfig bindConfig = null;
        try {
            Document document = reader.read(HttpUtils.str2Is(xml));
            Element root = document.getRootElement();
            // The BindConfig is created only after the root matches, which is why a wrong root
            // yields null instead of an empty object.
            if ("DeviceBindConfig".equalsIgnoreCase(root.getName())) {
                Iterator<Element> it = root.elementIterator();
                bindConfig = new BindConfig();
                while (it.hasNext()) {
                    Element element = it.next();
                    if ("SCode".equalsIgnoreCase(element.getName())) {
                        bindConfig.SCode = element.getText();
                    } else if ("SCodeValid".equalsIgnoreCase(element.getName())) {
                        bindConfig.SCodeValid = element.getText();
                    }
                }
            }
        } catch (DocumentException e) {
            e.printStackTrace();
        }
        return bindConfig;
    }

    /**
     * All NTP values are kept as raw element text; none are parsed into numbers or booleans here.
     */
    public static NTPConfig parseNTPConfig(String xml) {
        SAXReader reader = new SAXReader();
        reader.setEntityResolver(NO_EXTERNAL_ENTITIES);
        NTPConfig ntpConfig = null;
        try {
            Document document = reader.read(HttpUtils.str2Is(xml));
            Element root = document.getRootElement();
            if ("NTP".equalsIgnoreCase(root.getName())) {
                Iterator<Element> it = root.elementIterator();
                ntpConfig = new NTPConfig();
                while (it.hasNext()) {
                    Element element = it.next();
                    if ("Enable".equalsIgnoreCase(element.getName())) {
                        ntpConfig.setEnable(element.getText());
                    } else if ("ServerName".equalsIgnoreCase(element.getName())) {
                        ntpConfig.setServerName(element.getText());
                    } else if ("TimeZone".equalsIgnoreCase(element.getName())) {
                        ntpConfig.setTimeZone(element.getText());
                    } else if ("TimeSyncInterval".equalsIgnoreCase(element.getName())) {
                        ntpConfig.setTimeSyncInterval(element.getText());
                    } else if ("LastSuccessSyncNTPTime".equalsIgnoreCase(element.getName())) {
                        ntpConfig.setLastSuccessSyncNTPTime(element.getText());
                    } else if ("SynchronizeNTPNowStatus".equalsIgnoreCase(element.getName())) {
                        ntpConfig.setSynchronizeNTPNowStatus(element.getText());
                    }
                }
            }
        } catch (DocumentException e) {
            e.printStackTrace();
        }
        return ntpConfig;
    }

    /**
     * Returns null for a non-Time root; a Time root with no known children gives a DeviceTime with
     * nothing set.
     */
    public static DeviceTime parseDeviceTime(String xml) {
        SAXReader reader = new SAXReader();
        reader.setEntityResolver(NO_EXTERNAL_ENTITIES);
        DeviceTime deviceTime = null;
        try {
            Document document = reader.read(HttpUtils.str2Is(xml));
            Element root = document.getRootElement();
            if ("Time".equalsIgnoreCase(root.getName())) {
                Iterator<Element> it = root.elementIterator();
                deviceTime = new DeviceTime();
                while (it.hasNext()) {
                    Element element = it.next();
                    if ("DateTimeFormat".equalsIgnoreCase(element.getName())) {
                        deviceTime.setDateTimeFormat(element.getText());
                    } else if ("TimeFormat".equalsIgnoreCase(element.getName())) {
                        deviceTime.setTimeFormat(element.getText());
                    } else if ("SystemTime".equalsIgnoreCase(element.getName())) {
                        deviceTime.setSystemTime(element.getText());
                    }
                }
            }
        } catch (DocumentException e) {
            e.printStackTrace();
        }
        return deviceTime;
    }

    /**
     * A numeric field with non-integer text throws NumberFormatException, which stops parsing;
     * disks already added, including the partly filled current one, are still returned.
     */
    public static List<DiskStorage> parseDeviceDiskStorage(String xml) {
        SAXReader reader = new SAXReader();
        reader.setEntityResolver(NO_EXTERNAL_ENTITIES);
        List<DiskStorage> diskStorageList = new ArrayList<>();
        try {
            Document document = reader.read(HttpUtils.str2Is(xml));
            Element root = document.getRootElement();
            if ("DiskList".equalsIgnoreCase(root.getName())) {
                Iterator<Element> it = root.elementIterator();
                DiskStorage diskStorage = null;
                while (it.hasNext()) {
                    Element element = it.next();
                    if ("Disk".equalsIgnoreCase(element.getName())) {
                        Iterator<Element> childIt = element.elementIterator();
                        // A Disk with no child elements adds no entry, and the setters below only
                        // run inside a loop that needs a child, so they never act on a null
                        // diskStorage.
                        if (childIt.hasNext()) {
                            diskStorage = new DiskStorage();
                            diskStorageList.add(diskStorage);
                        }
                        while (childIt.hasNext()) {
                            Element child = childIt.next();
                            if ("DiskID".equalsIgnoreCase(child.getName())) {
                                // Capacity and percent values are parsed as int, so "1024" becomes
                                // 1024 but "1024.5" throws and ends the parse.
                                diskStorage.setDiskId(Integer.parseInt(child.getText()));
                            } else if ("DiskTypeName".equalsIgnoreCase(child.getName())) {
                                diskStorage.setDiskTypeName(child.getText());
                            } else if ("TotalCapacity".equalsIgnoreCase(child.getName())) {
                                diskStorage.setTotalCapacity(Integer.parseInt(child.getText()));
                            } else if ("AvailableCapacity".equalsIgnoreCase(child.getName())) {
                                diskStorage.setAvailableCapacity(Integer.parseInt(child.getText()));
                            } else if ("DiskStorageType".equalsIgnoreCase(child.getName())) {
                                diskStorage.setDiskStorageType(child.getText());
                            } else if ("DiskStorageAttribute".equalsIgnoreCase(child.getName())) {
                                diskStorage.setDiskStorageAttribute(child.getText());
                            } else if ("PictureCapacityPercent".equalsIgnoreCase(child.getName())) {
                                diskStorage.setPictureCapacityPercent(Integer.parseInt(child.getText()));
                            } else if ("RecordCapacityPercent".equalsIgnoreCase(child.getName())) {
                                diskStorage.setRecordCapacityPercent(Integer.parseInt(child.getText()));
                            } else if ("DiskFormatStatus".equalsIgnoreCase(child.getName())) {
                                diskStorage.setDiskFormatStatus(child.getText());
                            }
                        }
                    }
                }
            }
        } catch (DocumentException | NumberFormatException e) {
            e.printStackTrace();
        }
        return diskStorageList;
    }

    /**
     * Unlike the other checks, TimeBlock matching is a case-sensitive substring test, so names
     * such as TimeBlock1 or MonTimeBlock are all collected.
     */
    public static RecordInfo parseDeviceRecordInfo(String xml) {
        SAXReader reader = new SAXReader();
        reader.setEntityResolver(NO_EXTERNAL_ENTITIES);
        RecordInfo info = null;
        try {
            Document document = reader.read(HttpUtils.str2Is(xml));
            Element root = document.getRootElement();
            if ("RecordScheduleV2".equalsIgnoreCase(root.getName())) {
                Iterator<Element> it = root.elementIterator();
                info = new RecordInfo();
                while (it.hasNext()) {
                    Element element = it.next();
                    if ("Enable".equalsIgnoreCase(element.getName())) {
                        // Boolean.parseBoolean gives true only for "true" in any letter case; "1"
                        // or "yes" give false.
                        info.setEnable(Boolean.parseBoolean(element.getText()));
                    } else if ("RecordType".equalsIgnoreCase(element.getName())) {
                        info.setRecordType(element.getText());
                    } else if (element.getName().contains("TimeBlock")) {
                        // Blocks are appended in document order, so the list keeps the order in
                        // which the device sent them.
                        info.getTimeBlock().add(element.getText());
                    }
                }
            }
        } catch (DocumentException e) {
            e.printStackTrace();
        }
        return info;
    }

}
