/*
 * Reads single fields out of a JSON response string with org.json. Each getter parses the string
 * afresh and returns null for null input. On malformed JSON it prints the stack trace and returns
 * its default, which is an empty string, or -5000 for the code.
 */
package com.velleno.hiai.utlis;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginDataUtils {

    /**
     * 从LoginData中获取 token
     * @param data LoginData
     * @return token，解析失败或不存在时为空字符串
     */
    public static String getToken(String data){
        // Null input yields null rather than an empty string, so callers see two different "no
        // token" values.
        if (data == null)
            return null;

        String token = "";
        try {
            JSONObject jsonObject = new JSONObject(data);
            // The token sits inside the nested "data" object; when "data" is missing or not an
            // object, the result stays "".
            JSONObject dataJosnObject =  jsonObject.optJSONObject("data");
            if (dataJosnObject != null){
                token = dataJosnObject.optString("token");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return token;
    }


    /**
     * 从LoginData中获取 "data" 字段
     */
    public static String getData(String data){
        if (data == null)
            return null;

        String dataStr = "";
        try {
            JSONObject jsonObject = new JSONObject(data);
            // optString turns a nested object into its JSON text, so a "data" object comes back as
            // a JSON string.
            dataStr = jsonObject.optString("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dataStr;
    }

    // 解析失败时返回 -5000
    public static int getCodeInt(final String data){
        if (data == null)
            return -5000;

        int code = -5000;
        try {
            JSONObject jsonObject = new JSONObject(data);
            // The code may be a JSON number or a string, since optString gives "200" either way,
            // and parseInt turns it into 200. A missing code gives "" and "1.5" is rejected, so
            // both throw NumberFormatException, which is caught here and leaves -5000.
            String codeStr = jsonObject.optString("code");
            code = Integer.parseInt(codeStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return code;
    }

    public static String getErrorMsg(final String data){
        if (data == null)
            return null;

        String errorStr = "";
        try {
            JSONObject jsonObject = new JSONObject(data);
            errorStr = jsonObject.optString("error");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return errorStr;
    }

    public static String getEmail(final String data){
        if (data == null)
            return null;

        String emailStr = "";
        try {
            JSONObject jsonObject = new JSONObject(data);
            emailStr = jsonObject.optString("email");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return emailStr;
    }
}
