/*
 * Serializable base class whose five public string fields are inherited by Banji, Course and Kemu;
 * it has no behaviour of its own.
 */
package com.zalravio.model;

import java.io.Serializable;

public class BasicEntity implements Serializable {

    private static final long serialVersionUID = 8948942845671673978L;
    
    public String keshi;// 课时
    public String teacher;// 老师
    public String courseId;// 选课的Id
    public String jindu;// 学习进度
    public String courseType;// 课程类型
}
