/*
 * Converts a URL-encoded GBK JSON reply into Banji entries for the given kemu id, storing "Msg"
 * for getErrorMsg on a failure reply and returning null for empty input or malformed JSON.
 */
package com.zalravio.json;

import android.text.TextUtils;
import android.util.Log;

import com.zalravio.model.Banji;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FreeBanjiParser {
	private static final String TAG = FreeBanjiParser.class.getSimpleName();
	
	private String mErrorMsg;
	
	public FreeBanjiParser() {
	}
	
	public String getErrorMsg(){
		return mErrorMsg;
	}
	
	public List<Banji> parseFreeBanji(String jsonString, String kemuId) {
		List<Banji> banjiList = null;
		if (TextUtils.isEmpty(jsonString)) {
			banjiList = null;
		} else {
			try {
				JSONObject obj = new JSONObject(URLDecoder.decode(jsonString,"GBK"));
				String isSucceed = obj.optString("S");
				if ("1".equals(isSucceed)) {
					banjiList = new ArrayList<Banji>();
					JSONArray banjiArray = obj.getJSONArray("BanjiList");
					if (banjiArray != null) {
						for (int i = 0; i < banjiArray.length(); i++) {
							JSONObject banjiObj = banjiArray.getJSONObject(i);
							Banji banji = new Banji();
							// BanjiID is read as an int and turned back into text, so 42 or "42"
							// both give "42" and a missing or non-numeric value gives "0".
							banji.banjiId = String.valueOf(banjiObj.optInt("BanjiID"));
							banji.banjiName = banjiObj.optString("BanjiName");
							
							banji.teacher = banjiObj.optString("Teacher");
							banji.keshi = banjiObj.optString("keshi");
							// kemuId comes from the caller, not the reply; this parser does not
							// assign type, jindu or IsDownload.
							banji.kemuId = kemuId;
							// Logs the raw text form of BanjiID at debug level, beside the
							// converted id stored above.
							Log.d(TAG, "banjiObj.optString(BanjiID); = " + banjiObj.optString("BanjiID"));
							banjiList.add(banji);
						}
					}
				}else {
					mErrorMsg = obj.optString("Msg");
					String errorcode = obj.optString("ErrorCode");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
				banjiList = null;
			}
		}
		return banjiList;

	}
}
