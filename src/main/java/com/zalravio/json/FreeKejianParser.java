/*
 * Parses a URL-encoded GBK JSON reply into Kejian entries for one banji id and publishes two
 * pieces of shared state: the static "next" value read through getNext, and
 * FreeKeJianActivity.isDownloadShow, set when any entry has IsAllow "T".
 */
package com.zalravio.json;

import android.text.TextUtils;

import com.zalravio.activity.FreeKeJianActivity;
import com.zalravio.model.Kejian;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FreeKejianParser {
	private static final String TAG = FreeKejianParser.class.getSimpleName();
	
	/**
	 * Static, so getNext reports the "next" value from the most recent successful parse by any
	 * instance, not only this one.
	 */
	private static String mNext;
	private String mBanjiId;
	private String mErrorMsg;
	
	public FreeKejianParser(String banjiId){
		mBanjiId = banjiId;
	}
	
	public String getErrorMsg(){
		return mErrorMsg;
	}
	
	public static String getNext(){
		return mNext;
	}
	
	public List<Kejian> parseKejian(String jsonString){
		List<Kejian> kejianList = null;
		if (TextUtils.isEmpty(jsonString)) {
			kejianList = null;
		} else {
			try {
				JSONObject obj = new JSONObject(URLDecoder.decode(jsonString, "GBK"));
				String isSucceed = obj.optString("S");
				if("1".equals(isSucceed)){
					kejianList = new ArrayList<Kejian>();
					JSONArray kejianArray = obj.getJSONArray("kejianList");
					if(kejianArray != null){
						for (int i = 0; i < kejianArray.length(); i++) {
							JSONObject kejianObj = kejianArray.getJSONObject(i);
							Kejian kejian = new Kejian();
							kejian.banjiId = mBanjiId;
							kejian.isDownloadMode = false;
							kejian.kejianId =  kejianObj.optString("kejianID");
							kejian.kejianName =  kejianObj.optString("kejianName");
							kejian.teacher =  kejianObj.optString("teacher");
							kejian.updateTime =  kejianObj.optString("updateTime");
							kejian.lessionAddress =  kejianObj.optString("lessionAddress");
							kejian.timelength =  kejianObj.optString("timelength");
							kejian.isAllow =  kejianObj.optString("IsAllow");
							kejianList.add(kejian);
							
							// This method never sets the flag back to false, so one entry with
							// IsAllow "T" keeps it true across later parses.
							if("T".equals(kejian.isAllow)){
								FreeKeJianActivity.isDownloadShow = true;
							}
						}
					}
					// Written only on success and after the list is built; a failure reply or JSON
					// error leaves the previous value.
					mNext = obj.optString("next");
				}else{
					mErrorMsg = obj.optString("Msg");
					String errorcode = obj.optString("ErrorCode");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
				kejianList = null;
			}
		}
		return kejianList;
	}
	
}
