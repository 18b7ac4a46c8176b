/*
 * Decodes a GBK URL-encoded login reply, parses it as JSON and turns it into an Account. When the
 * reply has a "user" object, parse fills in the id and name, attaches the caller's password and
 * passes the account to Utils.setAccount. When it has an "error" object instead, the message goes
 * into a static field read through getError and the result is null. That field is shared by all
 * callers and parse never clears it, so getError can still return the message from an earlier
 * call.
 */
package com.zalravio.json;

import com.zalravio.model.Account;
import com.zalravio.util.JsonParseUtil;
import com.zalravio.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginParser {

    public static final String TAG = LoginParser.class.getSimpleName();
    /**
     * Written only on the "error" branch and kept until a later error reply overwrites it.
     */
    private static String error = null;

    public static String getError() {
        return error;
    }

    /**
     * Returns null when the reply holds "error" or an empty "user", or is not valid JSON. The password comes from the
     * caller, because the user object supplies only UserID and UserName.
     */
    public static Account parse(String returnData, String password) {
        Account user = null;
        JSONObject jsonObject;
        if (!Utils.isEmptyOrNull(returnData)) {
            try {
                // The account exists before the keys are checked. A valid reply holding neither
                // "user" nor "error" therefore returns an Account with userId 0 and null names.
                user = new Account();
                // URL decoding happens first. If the runtime lacks GBK, or the decoded text is not
                // valid JSON, a catch below returns null.
                jsonObject = new JSONObject(URLDecoder.decode(returnData,"GBK"));
                if (jsonObject.has("user")) {// 说明登录成功
                    String userData = jsonObject.optString("user");
                    if (JsonParseUtil.isEmptyOrNull(userData)) {
                        return null;
                    }
                    JSONObject userJson = new JSONObject(userData);
                    // optInt yields 0 when UserID is absent or not numeric.
                    user.userId = userJson.optInt("UserID");
                    user.userName = userJson.optString("UserName");
                    user.password =  password;
                    Utils.setAccount(user);
                }else if(jsonObject.has("error")){
                    String errorData = jsonObject.optString("error");
                    if (Utils.isEmptyOrNull(errorData)) {
                        return null;
                    }
                    JSONObject errorJson = new JSONObject(errorData);
                    // The -1 id and the message are written to the local account, but null is
                    // returned, so only the static error field carries the message out.
                    user.userId = -1;
                    user.userName = errorJson.optString("msg");
                    error = user.userName;
                    errorJson.optString("returncode");
                    return null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }
        return user;
    }
}
