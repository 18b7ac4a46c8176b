/*
 * Serializable record of one question and its answer, filled field by field by QAParser. type is
 * copied from that parser's constructor, and digest is true unless the reply gave exactly "false".
 */
package com.zalravio.model;

import java.io.Serializable;

public class Answer implements Serializable {
    
    private static final long serialVersionUID = -5890611754823900295L;
    
    public String questionStu;// 提问的学生
    public String questionId;// 问题的ID
    public String questionTitle;// 问题的标题
    public String questionContent;// 问题的内容
    public String questionTime;// 问题的提问时间
    public String questionBanji;// 问题提问到哪个班季
    public boolean digest;// 问题是否加精
    
    public String answerTeacher;// 老师的名字
    public String answerId;// 答案的ID
    public String answerTime;// 答案的时间
    public String answerContent;// 答案的内容
    public int type;
}
