/*
 * Turns a URL-encoded GBK JSON reply into a list of Banji entries, stamping each with the kemu id
 * and type given to the constructor; the reply's "S" field chooses between building the list and
 * recording "Msg" for getErrorMsg.
 */
package com.zalravio.json;

import android.text.TextUtils;

import com.zalravio.model.Banji;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BanjiParser {
	private static final String TAG = BanjiParser.class.getSimpleName();
	
	private String mKemuId;
	private  int mType;
	private String mErrorMsg;
	
	/**
	 * Both values are copied onto every Banji that parseBanji builds rather than read from the
	 * reply.
	 */
	public BanjiParser(String kemuId, int type){
		mKemuId = kemuId;
		mType = type;
	}
	
	public String getErrorMsg(){
		return mErrorMsg;
	}
	
	/**
	 * Returns null for empty input or malformed JSON, an empty list when "BanjiList" is an empty
	 * array, and otherwise one Banji per array element in array order.
	 */
	public List<Banji> parseBanji(String jsonString){
		List<Banji> banjiList = null;
		if (TextUtils.isEmpty(jsonString)) {
			banjiList = null;
		} else {
			try {
				JSONObject obj = new JSONObject(URLDecoder.decode(jsonString, "GBK"));
				String isSucceed = obj.optString("S");
				if("1".equals(isSucceed)){
					banjiList = new ArrayList<Banji>();
					// getJSONArray throws when the key is missing or not an array, which lands in
					// the catch and yields null.
					JSONArray banjiArray = obj.getJSONArray("BanjiList");
					if(banjiArray != null){
						for (int i = 0; i < banjiArray.length(); i++) {
							JSONObject banjiObj = banjiArray.getJSONObject(i);
							Banji banji = new Banji();
							banji.kemuId = mKemuId;
							banji.type = mType;
							banji.banjiId =  banjiObj.optString("banjiID");
							banji.banjiName =  banjiObj.optString("banjiName");
							banji.teacher =  banjiObj.optString("teacher");
							banji.keshi =  banjiObj.optString("keshi");
							banji.jindu =  banjiObj.optString("jindu");
							banji.IsDownload =  banjiObj.optString("IsDownload");
							banjiList.add(banji);
						}
					}
				}else{
					// Only this branch writes mErrorMsg; a successful parse leaves whatever an
					// earlier call stored.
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
