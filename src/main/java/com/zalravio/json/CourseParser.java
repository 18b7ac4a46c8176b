/*
 * Parses a URL-encoded GBK course reply into three outputs: the returned list of per-course Kemu
 * lists, plus Course and KaoShi lists kept in fields and read afterwards through getCourseList and
 * getKaoshiList. Within one call, each course appended to courseList is matched by the Kemu list
 * appended to the result in the same loop step. isSucceed, getState and getErrorMsg expose the
 * rest of the reply, so the getters are meaningful only after parseCourse has run.
 */
package com.zalravio.json;

import android.text.TextUtils;

import com.zalravio.model.Course;
import com.zalravio.model.KaoShi;
import com.zalravio.model.Kemu;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseParser {
	private static final String TAG = CourseParser.class.getSimpleName();
	/**
	 * Both lists are created once per instance and never cleared, so a second parseCourse call
	 * appends to the first call's entries.
	 */
	private List<Course> courseList = new ArrayList<Course>();
	private List<KaoShi> kaoshiList = new ArrayList<KaoShi>();
	private String mErrorMsg;
	private String mUserName;
	private int mState;
	private boolean isSucceed;

	public CourseParser(String userName){
		mUserName = userName;
	}
	
	public List<Course> getCourseList(){
		return courseList;
	}
	
	public List<KaoShi> getKaoshiList(){
		return kaoshiList;
	}
	
	public int getState(){
		return mState;
	}
	
	public boolean isSucceed(){
		return isSucceed;
	}
	
	public String getErrorMsg(){
		return mErrorMsg;
	}
	
	public List<List<Kemu>> parseCourse(String jsonString, int type){
		List<List<Kemu>> allKemuList = null;
		if (TextUtils.isEmpty(jsonString)) {
			allKemuList = null;
		} else {
			try {
				JSONObject obj = new JSONObject(URLDecoder.decode(jsonString, "GBK"));
				// Updated whenever the reply decodes into a JSON object; empty input leaves the
				// previous value.
				isSucceed = "1".equals(obj.optString("S"));
				if(isSucceed){
					allKemuList = new ArrayList<List<Kemu>>();
					JSONArray courseArray = obj.getJSONArray("CourseList");
					if(courseArray != null){
						for (int i = 0; i < courseArray.length(); i++) {
							JSONObject courseObj = courseArray.getJSONObject(i);
							Course course = new Course();
							course.courseId = courseObj.optString("ProductID");
							course.courseName =  courseObj.optString("ProductName");
							course.courseType =  courseObj.optString("ProductType");
							course.teacher =  courseObj.optString("Teacher");
							course.keshi =  courseObj.optString("keshi");
							course.jindu =  courseObj.optString("jindu");
							course.lastStudyTime =  courseObj.optString("LastStudyTime");
							course.userName = mUserName;
							courseList.add(course);
							
							// kemuList is required per course; a missing key throws and the method
							// returns null, but the courses already appended to courseList stay
							// there.
							JSONArray kemuArray = courseObj.getJSONArray("kemuList");
							List<Kemu> kemuList = new ArrayList<Kemu>();
							if(kemuArray != null){
								for (int j = 0; j < kemuArray.length(); j++) {
									JSONObject kemuObj = kemuArray.getJSONObject(j);
									Kemu kemu = new Kemu();
									// Each Kemu inherits the parent course's id and type and is
									// marked type 1, independent of the type argument.
									kemu.courseId = course.courseId;
									kemu.courseType = course.courseType;
									kemu.kemuId = kemuObj.optString("kemuID");
									kemu.kemuName =  kemuObj.optString("kemuName");
									kemu.teacher =  kemuObj.optString("Teacher");
									kemu.keshi =  kemuObj.optString("keshi");
									kemu.jindu =  kemuObj.optString("jindu");
									kemu.type = 1;
									kemuList.add(kemu);
								}
							}
							allKemuList.add(kemuList);
						}
					}
					
					// optInt gives 0 when UserState is absent.
					mState = obj.optInt("UserState");
					// UserClass is read only after every course is processed; if it is missing the
					// return is null although courseList already holds this reply's courses.
					JSONArray kaoshiArray = obj.getJSONArray("UserClass");
					if(kaoshiArray != null){
						for (int i = 0; i < kaoshiArray.length(); i++) {
							JSONObject kaoshiObj = kaoshiArray.getJSONObject(i);
							KaoShi kaoShi = new KaoShi();
							kaoShi.kaoshiId = kaoshiObj.optInt("ClassID");
							kaoShi.kaoshiName =  kaoshiObj.optString("ClassName");
							// Unlike each Kemu, each KaoShi takes the caller's type; column_index
							// is fixed at -1 here, whereas FreeKaoShiParser stores row numbers
							// from 0.
							kaoShi.type = type;
							kaoShi.column_index = -1;
							kaoshiList.add(kaoShi);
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
				allKemuList = null;
			}
		}
		return allKemuList;
	}
	
}
