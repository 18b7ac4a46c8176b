/*
 * Offers two ways to read KaoShi entries from a URL-encoded GBK JSON reply: parseKaoshi reads one
 * flat "ClassList", and parseKaoshi4Win8 reads a grid whose rows are stored under numbered keys.
 * Both return null for empty input or malformed JSON and keep "Msg" for getErrorMsg when "S" is
 * not "1".
 */
package com.zalravio.json;

import android.text.TextUtils;

import com.zalravio.model.KaoShi;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FreeKaoShiParser {
	private static final String TAG = FreeKaoShiParser.class.getSimpleName();
	
	private String mErrorMsg;
	
	public FreeKaoShiParser() {
	}
	
	public String getErrorMsg(){
		return mErrorMsg;
	}
	
	/**
	 * The result holds one inner list per row, in row order.
	 */
	public List<ArrayList<KaoShi>> parseKaoshi4Win8(String jsonString) {
		List<ArrayList<KaoShi>> kaoShiList = null;
		if (TextUtils.isEmpty(jsonString)) {
			kaoShiList = null;
		} else {
			try {
				JSONObject obj = new JSONObject(URLDecoder.decode(jsonString,"GBK"));
				String isSucceed = obj.optString("S");
				if ("1".equals(isSucceed)) {
					// count sets how many rows are read; e.g. count 3 reads Row0, Row1 and Row2,
					// and a missing count gives 0 and an empty outer list.
					int count = obj.optInt("count");
					kaoShiList = new ArrayList<ArrayList<KaoShi>>();
					for (int k = 0; k < count; k++) {
						// A missing RowN key throws, so a count larger than the rows present makes
						// the whole call return null.
						JSONArray KaoShiArray = obj.getJSONArray("Row" + k);
						if (KaoShiArray != null) {
							ArrayList<KaoShi> kaoShis = new ArrayList<KaoShi>();
							for (int i = 0; i < KaoShiArray.length(); i++) {
								JSONObject KaoShiObj = KaoShiArray.getJSONObject(i);
								KaoShi mKaoshi = new KaoShi();
								mKaoshi.kaoshiId = KaoShiObj.optInt("ClassID");
								mKaoshi.kaoshiName = KaoShiObj.optString("ClassName");
								mKaoshi.kaoshiImageUrl = KaoShiObj.optString("ImageUrl");
								// Each entry records its row number, so entries from Row2 carry
								// column_index 2.
								mKaoshi.column_index = k;
								kaoShis.add(mKaoshi);
							}
							kaoShiList.add(kaoShis);
						}
					}
				}else {
					mErrorMsg = obj.optString("Msg");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				kaoShiList = null;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return kaoShiList;
	}
	
	/**
	 * Unlike parseKaoshi4Win8, entries here do not get column_index set, and an empty "ClassList"
	 * yields an empty list.
	 */
	public List<KaoShi> parseKaoshi(String jsonString) {
		List<KaoShi> kaoShiList = null;
		if (TextUtils.isEmpty(jsonString)) {
			kaoShiList = null;
		} else {
			try {
				JSONObject obj = new JSONObject(URLDecoder.decode(jsonString,"GBK"));
				String isSucceed = obj.optString("S");
				if ("1".equals(isSucceed)) {
					kaoShiList = new ArrayList<KaoShi>();
					JSONArray KaoShiArray = obj.getJSONArray("ClassList");
					if (KaoShiArray != null) {
						for (int i = 0; i < KaoShiArray.length(); i++) {
							JSONObject KaoShiObj = KaoShiArray.getJSONObject(i);
							KaoShi mKaoshi = new KaoShi();
							mKaoshi.kaoshiId = KaoShiObj.optInt("ClassID");
							mKaoshi.kaoshiName = KaoShiObj.optString("ClassName");
							mKaoshi.kaoshiImageUrl = KaoShiObj.optString("ImageUrl");
							kaoShiList.add(mKaoshi);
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
				kaoShiList = null;
			}
		}
		return kaoShiList;

	}
}
