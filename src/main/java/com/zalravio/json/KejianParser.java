/*
 * Parses a URL-encoded GBK JSON reply into Kejian entries and captures paging data alongside them.
 * Each entry is stamped with the banji and kemu given to the constructor; after a successful
 * parse, getMinId, getMaxId, getNext and getClassId return the reply's MinID, MaxID, next and
 * ClassID, so they should be read after parseKejian.
 */
package com.zalravio.json;

import android.text.TextUtils;

import com.zalravio.model.Kejian;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KejianParser {
	private static final String TAG = KejianParser.class.getSimpleName();
	
	/**
	 * These paging fields stay null until a successful parse and keep their old values when a
	 * later parse fails.
	 */
	private String mNext;
	private String mMinId;
	private String mMaxId;
	private String mClassId;
	private String mBanjiName;
	private String mBanjiId;
	private String mKemuId;
	private String mKemuName;
	private String mErrorMsg;
	
	public KejianParser(String banjiId, String banjiName, String kemuId, String kemuName){
		mBanjiId = banjiId;
		mBanjiName = banjiName;
		mKemuId = kemuId;
		mKemuName = kemuName;
	}
	
	public String getErrorMsg(){
		return mErrorMsg;
	}
	
	public String getMinId(){
		return mMinId;
	}
	
	public String getMaxId(){
		return mMaxId;
	}
	
	public String getNext(){
		return mNext;
	}
	
	public String getClassId(){
		return mClassId;
	}
	
	/**
	 * Returns null for empty input or malformed JSON, including a missing "kejianList"; otherwise
	 * one Kejian per array element in order.
	 */
	public List<Kejian> parseKejian(String jsonString){
		List<Kejian> kejianList = null;
		if (TextUtils.isEmpty(jsonString)) {
			kejianList = null;
		} else {
			try {
				JSONObject obj = new JSONObject(URLDecoder.decode(jsonString, "GBK"));
				String isSucceed = obj.optString("S");
				if("1".equals(isSucceed)){
					kejianList = new 	ArrayList<Kejian>();
					JSONArray kejianArray = obj.getJSONArray("kejianList");
					if(kejianArray != null){
						for (int i = 0; i < kejianArray.length(); i++) {
							JSONObject kejianObj = kejianArray.getJSONObject(i);
							Kejian kejian = new Kejian();
							kejian.banjiId = mBanjiId;
							kejian.banjiName = mBanjiName;
							kejian.kemuId = mKemuId;
							kejian.kemuName = mKemuName;
							// Joined label, e.g. kemu "Math" and banji "A" give "Math-A"; a null
							// name is written as "null".
							kejian.kemuname_banji = mKemuName+"-"+mBanjiName;
							kejian.isDownloadMode = false;
							kejian.kejianId =  kejianObj.optString("kejianID");
							kejian.kejianName =  kejianObj.optString("kejianName");
							kejian.teacher =  kejianObj.optString("teacher");
							kejian.updateTime =  kejianObj.optString("updateTime");
							kejian.lessionAddress =  kejianObj.optString("lessionAddress");
							kejian.timelength =  kejianObj.optString("timelength");
							kejian.isAllow =  kejianObj.optString("IsAllow");
							kejian.isLastStudy =  kejianObj.optString("isLastStudy");
							// optString returns "" for absent keys, so entries without a ZhiboUrl
							// or isLastStudy get empty strings, not null.
							kejian.ZhiboUrl = kejianObj.optString("ZhiboUrl");
							kejianList.add(kejian);
						}
					}
					// optString gives "" when a paging key is missing.
					mMinId = obj.optString("MinID");
					mMaxId = obj.optString("MaxID");
					mNext = obj.optString("next");
					
					mClassId = obj.optString("ClassID");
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
