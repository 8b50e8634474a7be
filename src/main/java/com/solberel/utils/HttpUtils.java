/*
 * Parses raw HTTP response text held in one string: the status line and status code, the XML body
 * after the header block, the body's root element name, and a ResponseStatus document mapped into
 * RESPONSESTATUS. XML is read with dom4j's SAXReader, whose entity resolver returns empty input,
 * so external entities resolve to nothing. Small default helpers turn negative ints into 0 and
 * null strings into "".
 */
package com.solberel.utils;

import com.welteren.gcd10000.core.model.RESPONSESTATUS;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public class HttpUtils {

    public static final int HTTP_200 = 200;
    /**
     * Returns false only when the text contains one of the two error phrases; null or empty text
     * returns true.
     */
    public static boolean checkInvalid(String response) {
        if( response != null && response.length() > 0) {
            if(response.contains("the data is invalid") ||
                    response.contains("invalid command")){
                return false;
            }

            return true;
        }
        return true;
    }

    public static final int HTTP_401 = 401;
    public static final int HTTP_404 = 404;
    /**
     * getBytes uses the platform default charset.
     */
    public static InputStream str2Is(String xml) {
        return new ByteArrayInputStream(xml.getBytes());
    }

    /**
     * 获取http响应码
     */
    public static int getResponseCode(String response) {
        // "HTTP/1.1 200 OK\r\n..." gives the head line "HTTP/1.1 200 OK\r", and the three
        // characters after the first space give 200. No space gives -1, and non-digits there make
        // parseInt throw NumberFormatException to the caller.
        String headLine =  getHeadLine(response);
        if(headLine != null && headLine.length() != 0) {
            String subStr = headLine.trim();
            int startIndex = subStr.indexOf(" ") + 1;
            if(startIndex == 0)
                return -1;
            int endIndex = startIndex + 3;
            if(endIndex > subStr.length()) {
                endIndex = subStr.length();
            }
            return Integer.parseInt(subStr.substring(startIndex, endIndex));
        }
        return -1;
    }

    public static String getHeadLine(String response) {
        // No newline, or a newline at index 0, returns an empty head line, which getResponseCode
        // turns into -1.
        int index = response.indexOf("\n");
        if(index <=  0) {
            return "";
        }
        return response.substring(0, index);
    }

    public static String getResponseXML(String allStr) {
        // The body is taken from after the first CRLFCRLF up to the last "\n", without that
        // newline: "H\r\n\r\n<a/>\n" gives start 1+4=5 and end 9, so "<a/>". A body with no
        // trailing newline sets end before start, substring throws, and "" is returned.
        int startIndex = allStr.indexOf("\r\n\r\n");
        int endIndex = allStr.lastIndexOf("\n");

        if (startIndex <= 0 || endIndex <= 0 || startIndex > endIndex)
        {
            return "";
        }

        startIndex += 4;
        String xmlStr = "";
        try
        {
            xmlStr = allStr.substring(startIndex, endIndex);
        } catch (Exception e)
        {
        }
        return xmlStr;
    }

    /**
     * Returns the root element name, or null when parsing fails.
     */
    public static String getHttpXmlInfo(String response) {
        SAXReader reader = new SAXReader();
        // 不解析外部实体
        reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        Document doc;
        String rootName = null;
        try {
            doc = reader.read(str2Is(response));
            Element root = doc.getRootElement();
            rootName = root.getName();
        } catch (DocumentException e) {
            e.printStackTrace();
        }
        return rootName;
    }

    /**
     * A plain substring test on the raw text, not an XML lookup.
     */
    public static boolean compareXmlAndTag(String response, String configXMLTagName) {
        if (response != null && configXMLTagName != null) {
            if (response.contains(configXMLTagName)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns null when parsing fails or the root is not ResponseStatus (case-insensitive).
     * Otherwise only the direct requestURL and statusCode children are copied, a later duplicate
     * overwrites an earlier one, and an absent child leaves its field unset.
     */
    public static RESPONSESTATUS parseResponse(String responseXML) {
        SAXReader reader = new SAXReader();
        // 不解析外部实体
        reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        Document doc;
        RESPONSESTATUS root = null;
        try {
            doc = reader.read(str2Is(responseXML));
            Element rootEle = doc.getRootElement();
            String rootName = rootEle.getName();
            if ("ResponseStatus".equalsIgnoreCase(rootName)){
                root = new RESPONSESTATUS();
                Iterator it = rootEle.elementIterator();
                while (it.hasNext()) {
                    Element ele = (Element) it.next();
                    String nodeName = ele.getName();
                    if ("requestURL".equalsIgnoreCase(nodeName)) {
                        root.requestURL = ele.getText();
                    } else if ("statusCode".equalsIgnoreCase(nodeName)) {
                        root.statusCode = ele.getText();
                    }
                }
            }
        } catch (DocumentException e) {
            e.printStackTrace();
        }
        return root;

    }

    public static int defaultValue(int value){
        return value < 0 ? 0: value;
    }

    public static String defaultValue(String value){
        return value == null? "": value;
    }

}
