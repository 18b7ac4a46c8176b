/*
 * Parses a URL-encoded GBK JSON reply into Kemu entries, attaching the caller's kaoshiId and
 * kaoshiType to each as courseId and courseType; failure replies store "Msg" for getErrorMsg.
 */
package com.zalravio.json;

import android.text.TextUtils;

import com.zalravio.model.Kemu;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FreeKemuParser {
	private static final String TAG = FreeKemuParser.class.getSimpleName();
	
	private String mErrorMsg;
	
	public FreeKemuParser() {
	}
	
	public String getErrorMsg(){
		return mErrorMsg;
	}
	
	/**
	 * Returns null for empty input or malformed JSON, including a missing "KemuList"; an empty
	 * array gives an empty list.
	 */
	public List<Kemu> parsekemu(String jsonString, String kaoshiId, String kaoshiType) {
		List<Kemu> kemuList = null;
		if (TextUtils.isEmpty(jsonString)) {
			kemuList = null;
		} else {
			try {
				JSONObject obj = new JSONObject(URLDecoder.decode(jsonString,"GBK"));
				String isSucceed = obj.optString("S");
				if ("1".equals(isSucceed)) {
					kemuList =  new ArrayList<Kemu>();
					JSONArray kemuArray = obj.getJSONArray("KemuList");
					if (kemuArray != null) {
						for (int i = 0; i < kemuArray.length(); i++) {
							JSONObject kemuObj = kemuArray.getJSONObject(i);
							Kemu kemu = new Kemu();
							// Keys here are capitalised (KemuID, KemuName), unlike the lowercase
							// kemuID and kemuName read by CourseParser.
							kemu.kemuId = kemuObj.optString("KemuID");
							kemu.kemuName =  kemuObj.optString("KemuName");
							kemu.keshi =  kemuObj.optString("keshi");
							kemu.teacher =  kemuObj.optString("Teacher");
							// The caller's ids are copied onto each entry rather than read from
							// the reply; jindu and type are not set here.
							kemu.courseId = kaoshiId;
							kemu.courseType = kaoshiType;
							
							kemuList.add(kemu);
						}
					}
				}else{
					mErrorMsg = obj.optString("Msg");
					String errorcode = obj.optString("ErrorCode");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
				kemuList = null;
			}
		}
		return kemuList;
	}
}
