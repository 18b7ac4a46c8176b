/*
 * Serializable row for one downloadable lesson video. It carries kemu, banji and kejian ids and
 * names, size, duration, purchase flag, teacher, vid and download state, all set through the
 * single constructor.
 */
package com.zalravio.model;

import java.io.Serializable;

public class DownloadChildItem  implements Serializable{
	
	private static final long serialVersionUID = 4482411809977568221L;
	
	public int kemuID;
	public String kemuName;
	public int banjiId;
	public String banjiName;
	public int kejianId;
	public String kejiantitle;
	public double download_daxiao;
	public String timeLength;//视频播放长度
	public String IsAllow;//整门课程是否购买
	public String teacher;//老师名字
	public String kemuname_banji;

	public String vid;
    public int downloadstate;// 下载状态
	/**
	 * Not a constructor parameter, so it starts false.
	 */
	public boolean isManage;

	
	/**
	 * Parameter order differs from field order: downloadstate comes right after download_daxiao
	 * and before vid, so callers must pass the state in that position.
	 */
	public DownloadChildItem(int kemuID, String kemuName, int banjiId,
                             String banjiName, int kejianId, String kejiantitle,
                             double download_daxiao, int downloadstate,String vid,
                             String timeLength,String IsAllow, String teacher, String kemuname_banji) {
		super();
		this.kemuID = kemuID;
		this.kemuName = kemuName;
		this.banjiId = banjiId;
		this.banjiName = banjiName;
		this.kejianId = kejianId;
		this.kejiantitle = kejiantitle;
		this.download_daxiao = download_daxiao;
		this.downloadstate = downloadstate;
		this.vid = vid;
		this.timeLength = timeLength;
		this.IsAllow = IsAllow;
		this.teacher = teacher;
		this.kemuname_banji = kemuname_banji;
	}
}
