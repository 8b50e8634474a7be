/*
 * Helpers for raw HTTP response text: getResponseXML cuts out the body, createReader and str2Is
 * let getHttpXmlInfo and XmlUtils parse XML from a string, and checkInvalid screens response text
 * for failure markers. decode shifts every byte of a string down by one.
 */
package com.velleno.utils.xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class HttpUtils {

    public static final int HTTP_200 = 200;
    public static final int HTTP_401 = 401;
    public static final int HTTP_404 = 404;

    public static InputStream str2Is(String str) {
        // Bytes come from the platform default charset.
        ByteArrayInputStream stream = new ByteArrayInputStream(str.getBytes());
        return stream;
    }

    // SAX reader that does not resolve external entities
    static SAXReader createReader() {
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            // If the parser rejects either feature, the exception is printed and the reader is
            // still returned with its default settings.
            e.printStackTrace();
        }
        return reader;
    }

    public static String getResponseXML(String htmlStr) {
        String result = "";
        // For "HTTP/1.1 200 OK\r\n\r\n<a/>\n", start is 15, becomes 19 after skipping the
        // separator, end is 23, and the result is "<a/>"; the text after the last newline is never
        // included.
        int start = htmlStr.indexOf("\r\n\r\n");
        int end = htmlStr.lastIndexOf("\n");
        // start of 0 is rejected too, so a response with no status or header lines yields an empty
        // string.
        if (start <= 0 || end <= 0 || start > end) {
            return result;
        }
        start += 4;
        try {
            // If the separator ends the text, start exceeds end, substring throws and the empty
            // result is kept.
            result = htmlStr.substring(start, end);
        }catch (Exception e){

        }

        return result;
    }
    public static String getHttpXmlInfo(String xml) {
        SAXReader reader = createReader();
        Document doc = null;
        String rootName = null;
        try {
            doc  = reader.read(str2Is(xml));
            // Only the root element's name is returned, or null if parsing fails.
            rootName = doc.getRootElement().getName();
        } catch (DocumentException e) {
            e.printStackTrace();
        }
        return rootName;
    }
    public static boolean checkInvalid(String respnseData){
        // Null and empty input count as valid and return true; any one marker below returns false.
        if ( respnseData != null && respnseData.length() > 0){
            if ( respnseData.contains("invalid") ){
                return false;
            }else if ( respnseData.contains("\"result\":\"failed\"") ){
                return false;
            }else if ( respnseData.contains("404") && respnseData.contains("HTTP") ){
                return false;
            }
        }
        return true;
    }

    public static String decode(String str){
        //解码：每个字节减一
        byte[] b = str.getBytes();
        for(int i=0;i<b.length;i++){
            // Subtraction wraps within a byte, so 0x00 becomes 0xFF; for example 'b' becomes 'a'.
            b[i] -=1;
        }
        return new String(b);
    }
}
