/*
 * Converts nested parameter maps into XML text. The three public methods differ only in the
 * attributes on the root element and in whether the did key is dropped; all of them share the
 * recursive append.
 */
package com.solberel.utils;

import java.util.List;
import java.util.Map;

/**
 * 把 Flutter 传来的参数 Map 转成设备设置接口的 XML 正文。嵌套 Map 成为子节点，List 成为同名的重复节点，
 * 文本做 XML 转义。
 */
public class XmlUtils {
    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";

    /** 原样转换（如 MultiLineOSD：DisplayTime 子节点、多个 OSD 节点） */
    public static String convertMapToXml(Map<String, Object> map, String root) {
        return toXml(map, root, "", false);
    }

    /** 根节点带 Version="1.0"，不写入目标设备的 did（如 AudioStream） */
    public static String customConvertMapToXml(Map<String, Object> map, String root) {
        return toXml(map, root, " Version=\"1.0\"", true);
    }

    /** 根节点带 Version="1.0"，写入全部键（如 OSD、AudioAlarmConfig） */
    public static String customConvertMapToXmls(Map<String, Object> map, String root) {
        return toXml(map, root, " Version=\"1.0\"", false);
    }

    private static String toXml(Map<String, Object> map, String root, String attrs, boolean skipDid) {
        // Every output starts with the XML declaration and the root element; entries follow in the
        // map's own iteration order, so a HashMap gives no fixed element order.
        StringBuilder sb = new StringBuilder(HEAD).append("<").append(root).append(attrs).append(">");
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (!(skipDid && "did".equals(e.getKey()))) {
                append(sb, e.getKey(), e.getValue());
            }
        }
        return sb.append("</").append(root).append(">").toString();
    }

    @SuppressWarnings("unchecked")
    private static void append(StringBuilder sb, String name, Object value) {
        // A list yields one element per item under the same name, so OSD: [a, b] gives
        // <OSD>a</OSD><OSD>b</OSD>, and an empty list writes nothing at all.
        if (value instanceof List) {
            for (Object item : (List<Object>) value) {
                append(sb, name, item);
            }
            return;
        }
        sb.append("<").append(name).append(">");
        if (value instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                append(sb, e.getKey(), e.getValue());
            }
        } else if (value != null) {
            // A null value gives an empty element. & is replaced first so that the &lt; and &gt;
            // entities added after it are not escaped a second time.
            sb.append(value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        }
        sb.append("</").append(name).append(">");
    }
}
