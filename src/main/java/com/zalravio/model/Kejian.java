/*
 * Serializable record of one lesson video: string ids and names, duration, playback URL, teacher,
 * purchase flag, and download size and state.
 */
package com.zalravio.model;

import java.io.Serializable;

public class Kejian implements Serializable {

    private static final long serialVersionUID = 6618811571626843087L;
    
    public String classId;// 班级id
    public String className;// 班级名称
    public String kemuId;
    public String kemuName;
    public String banjiId;
    public String banjiName;
    public String kejianId;
    public String kejianName;
    public String updateTime;
    public String timelength;//视频播放长度
    public String isLastStudy;//是否上次学习的课件
    public String ZhiboUrl;//视频回放地址
    public String teacher;//老师名字
    public String lessionAddress;
    public String kemuname_banji;
    
    /**
     * These match the same-named fields of DownloadChildItem, but the ids here are strings while
     * DownloadChildItem uses ints.
     */
    public double download_daxiao;
    public int downloadstate;// 下载状态
    public boolean isDownloadMode;
    public String isAllow;//是否购买



}
