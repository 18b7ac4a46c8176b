/*
 * Turns a GBK URL-encoded question-and-answer reply into a list of Answer objects. Each instance
 * fixes a user name and a type that are copied into every Answer it builds. The instance also
 * keeps the paging flag and error message from the latest parse, so hasNextPage and getErrorMsg
 * only mean something after parseAnswerList has run. Empty input, a failure status or bad JSON all
 * yield null.
 */
package com.zalravio.json;

import android.text.TextUtils;

import com.zalravio.model.Answer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QAParser {

    private static final String TAG = QAParser.class.getSimpleName();

    private String mUserName;

    private String mErrorMsg;
    private int type;

    /**
     * Starts false and changes only when a reply contains "next"; otherwise it keeps the value
     * from an earlier parse.
     */
    private boolean mHasNextPage;

    public QAParser(String userName,int type) {
        mUserName = userName;
        this.type = type;
    }

    /**
     * @return the hasNextPage
     */
    public boolean hasNextPage() {
        return mHasNextPage;
    }

    /**
     * @return the errorMsg
     */
    public String getErrorMsg() {
        return mErrorMsg;
    }

    public List<Answer> parseAnswerList(String jsonString) {
        List<Answer> list = null;
        JSONObject obj = null;
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }
        try {
            obj = new JSONObject(URLDecoder.decode(jsonString,"GBK"));
            // Only the exact string "1" counts as success; any other or missing S goes to the
            // error branch.
            if ("1".equals(obj.optString("S"))) {// 获取问答数据成功
                list = new ArrayList<Answer>();
                // getJSONArray throws when AnswerList is missing, so a success reply without it
                // ends in the catch and returns null.
                JSONArray answerArray = obj.getJSONArray("AnswerList");
                if (answerArray != null) {
                    for (int i = 0; i < answerArray.length(); i++) {
                        JSONObject answerObj = answerArray.getJSONObject(i);
                        Answer answer = new Answer();
                        answer.questionStu = mUserName;
                        answer.questionId = answerObj.optString("qid");
                        answer.questionTitle = answerObj.optString("title");
                        answer.questionContent = answerObj.optString("content");
                        answer.questionTime = answerObj.optString("qtime");
                        answer.questionBanji = answerObj.optString("toPoint");
                        // Only the exact text "false" clears digest. A missing field gives "" from
                        // optString, which counts as true.
                        answer.digest = !"false".equals(answerObj.optString("digest"));
                        answer.answerId = answerObj.optString("aid");
                        answer.answerTime = answerObj.optString("atime");
                        answer.answerContent = answerObj.optString("replayText");
                        answer.answerTeacher = answerObj.optString("teacherName");
                        answer.type = type;
                        list.add(answer);
                    }
                }
                if (obj.has("next")) {
                    // For example "next":"2" sets true and "0" sets false. A non-numeric value
                    // throws NumberFormatException, which is not caught here.
                    mHasNextPage = Integer.parseInt(obj.optString("next")) > 0;
                }
            } else {// 获取问答数据失败
                // Never cleared, so after a later successful parse getErrorMsg still returns this
                // old message.
                mErrorMsg = obj.optString("Msg");
                obj.optString("ErrorCode");
                return null;
            }
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (JSONException e1) {
            e1.printStackTrace();
            return null;
        }
        return list;
    }
}
