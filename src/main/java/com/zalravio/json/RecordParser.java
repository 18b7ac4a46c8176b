/*
 * Decodes a GBK URL-encoded reply and returns its "S" field parsed as an int, or 0 when the input
 * is empty or decoding or JSON parsing fails.
 */
package com.zalravio.json;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordParser {

    private static final String TAG = RecordParser.class.getSimpleName();

    public static int parseRecord(String jsonString) {
        int recordId = 0;
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONObject jsonObject = new JSONObject(URLDecoder.decode(jsonString,"GBK"));
                // A missing S gives "" from optString, which Integer.parseInt rejects with a
                // NumberFormatException that is not caught here.
                recordId = Integer.parseInt(jsonObject.optString("S"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return recordId;
    }

}
