/*
 * Returns the RecordID of a GBK URL-encoded reply as an int when its "S" field is exactly "1", and
 * 0 otherwise; decoding and JSON errors are printed and also leave 0.
 */
package com.zalravio.json;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerParser {
    public static final String TAG = PlayerParser.class.getSimpleName();
	public static int parse(String returnData){
        JSONObject jsonObject;
        int recordId = 0;
        if (!TextUtils.isEmpty(returnData)) {
            try {
                jsonObject = new JSONObject(URLDecoder.decode(returnData,"GBK"));
                if("1".equals(jsonObject.optString("S"))){// 获取成功
                    // A missing RecordID makes getString throw JSONException, which is caught and
                    // leaves 0. A non-numeric value throws NumberFormatException, which is not
                    // caught here.
                    recordId = Integer.parseInt(jsonObject.getString("RecordID"));
                } else {
                    recordId = 0;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return recordId;
	}
}
