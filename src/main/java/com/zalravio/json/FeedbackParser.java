/*
 * Reads the integer value of the "S" field from a URL-encoded GBK JSON reply, returning 0 for
 * input JsonParseUtil.isEmptyOrNull rejects, for a missing or empty "S", and for JSON or encoding
 * errors.
 */
package com.zalravio.json;

import android.text.TextUtils;

import com.zalravio.util.JsonParseUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackParser {
	public static final String TAG = "FeedbackParser";

    public static int parse(String returnData) {
        int returnCode = 0;
        if(!JsonParseUtil.isEmptyOrNull(returnData)) {
            try {
                JSONObject json = new JSONObject(URLDecoder.decode(returnData, "GBK"));
                String tmp = json.optString("S");
                if(!TextUtils.isEmpty(tmp)) {
                    // A reply of {"S":"1"} returns 1.
                    returnCode = Integer.parseInt(tmp);
                }
            } catch (JSONException e) {
            } catch (UnsupportedEncodingException e) {
            }
        }

        return returnCode;
    }
}
