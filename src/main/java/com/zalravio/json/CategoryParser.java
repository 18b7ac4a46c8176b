/*
 * Builds a two-level tree from a URL-encoded GBK JSON reply: each element of "list" becomes a
 * CategeryBean whose nested "CategoryList" items become SubjectBean children. Failure replies
 * store "Msg" for getErrorMsg; empty input or any JSON error returns null.
 */
package com.zalravio.json;

import android.text.TextUtils;

import com.zalravio.model.CategeryBean;
import com.zalravio.model.SubjectBean;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryParser {
	private static final String TAG = CategoryParser.class.getSimpleName();
	
	private String mErrorMsg;
	
	public CategoryParser() {
	}
	
	public String getErrorMsg(){
		return mErrorMsg;
	}
	
	public List<CategeryBean> parseCategery(String jsonString) {
		List<CategeryBean> categeryBeans = null;
		if (TextUtils.isEmpty(jsonString)) {
			categeryBeans = null;
		} else {
			try {
				JSONObject obj = new JSONObject(URLDecoder.decode(jsonString,"GBK"));
				String isSucceed = obj.optString("S");
				if ("1".equals(isSucceed)) {
					categeryBeans = new ArrayList<CategeryBean>();
					JSONArray categeryList = obj.getJSONArray("list");
					for (int i = 0; i < categeryList.length(); i++) {
						JSONObject categeryobj = categeryList.getJSONObject(i);
						CategeryBean categeryBean = new CategeryBean();
						// This parser marks only the first category as checked.
						if (i == 0) {
							categeryBean.isChecked = true;
						}
						// getInt, getString and getJSONArray are strict: a missing CategoryID,
						// CategoryName or CategoryList throws and discards the whole result, while
						// subject fields use opt methods and fall back to 0 or "".
						categeryBean.categeryID = categeryobj.getInt("CategoryID");
						categeryBean.categeryName = categeryobj.getString("CategoryName");
						JSONArray subjectList = categeryobj.getJSONArray("CategoryList");
						for (int j = 0; j < subjectList.length(); j++) {
							JSONObject subjectobj = subjectList.getJSONObject(j);
							SubjectBean kaoShi = new SubjectBean();
							// ClassID maps to kaoshiId, e.g. {"ClassID":5,"ClassName":"X"} gives
							// kaoshiId 5; a missing ClassID gives 0.
							kaoShi.kaoshiId = subjectobj.optInt("ClassID");
							kaoShi.kaoshiName = subjectobj.optString("ClassName");
							kaoShi.kaoshiImageUrl = subjectobj.optString("ImageUrl");
							categeryBean.subjectLists.add(kaoShi);
						}
						categeryBeans.add(categeryBean);
					}
				}else {
					mErrorMsg = obj.optString("Msg");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
				categeryBeans = null;
			}
		}
		return categeryBeans;

	}
}
