/*
 * Decodes a URL-encoded, GBK-charset JSON reply and pulls out one count string, storing the
 * reply's "Msg" for getErrorMsg when the "S" field is anything but "1".
 */
package com.zalravio.json;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class AnswerCountParser {
	private static final String TAG = AnswerCountParser.class.getSimpleName();
	
	private String mErrorMsg;
	
	public AnswerCountParser(){
		
	}
	
	public String getErrorMsg(){
		return mErrorMsg;
	}
	
	public String parseAnswerCount(String jsonString){
		String answerCount = null;
		// Cleared on every call so getErrorMsg reflects only the latest parse.
		mErrorMsg = null;
		if (TextUtils.isEmpty(jsonString)) {
			answerCount = null;
		} else {
			try {
				JSONObject obj = new JSONObject(URLDecoder.decode(jsonString, "GBK"));
				String isSucceed = obj.optString("S");
				if("1".equals(isSucceed)){
					// optString gives "" when "Num" is absent, so a success reply can still return
					// an empty string.
					answerCount = obj.optString("Num");
				}else{
					mErrorMsg = obj.optString("Msg");
					String errorcode = obj.optString("ErrorCode");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return answerCount;
	}
}
