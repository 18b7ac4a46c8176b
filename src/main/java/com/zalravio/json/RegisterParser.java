/*
 * Decodes a GBK URL-encoded registration reply and parses it as JSON. A "user" object becomes an
 * Account carrying the caller's password, which is passed to Utils.setAccount. An "error" object
 * puts its "msg" into a static field read by getError, and the result is null. The field is reset
 * at the start of every call, so getError reflects only the latest parse.
 */
package com.zalravio.json;

import com.zalravio.model.Account;
import com.zalravio.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterParser {

    public static final String TAG = RegisterParser.class.getSimpleName();
    
    private static String error = null;
    
    public static String getError() {
        return error;
    }
    
    public static Account parse(String returnData, String password) {
        // Stays null unless the "user" branch succeeds, so a reply with neither key, or one that
        // fails to parse, returns null.
        Account user = null;
        JSONObject jsonObject;
        error = null;
        if (!Utils.isEmptyOrNull(returnData)) {
            try {
                jsonObject = new JSONObject(URLDecoder.decode(returnData,"GBK"));
                if (jsonObject.has("user")) {// 说明注册成功  
                    String userData = jsonObject.getString("user");
                    if (Utils.isEmptyOrNull(userData)) {
                        return null;
                    }
                    JSONObject userJson = new JSONObject(userData);
                    user = new Account();
                    user.userId = userJson.optInt("UserID");
                    user.userName = userJson.optString("UserName");
                    user.password =  password;
                    Utils.setAccount(user);
                } else if(jsonObject.has("error")){ //用户名的验证
                    String errorData = jsonObject.optString("error");
                    if (!Utils.isEmptyOrNull(errorData)) {
                        JSONObject errorDataJson = new JSONObject(errorData);
                        // getString throws when "msg" is absent; the catch then leaves error null
                        // and the method returns null.
                        error = errorDataJson.getString("msg");
                    }
                    return null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return user;
    }
}
