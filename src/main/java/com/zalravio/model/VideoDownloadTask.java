/*
 * Holds one video download: its kemu, banji and kejian identity, vid, start and end positions,
 * size, status, finish flag and owning user name. It also holds runtime links to a row's
 * ViewHolder, a DownloadListener and a Downloader from the bokecc SDK. The full constructor sets
 * only the data fields. The three runtime references start null and are attached through setters,
 * so their getters return null until then. Unlike the other model classes here, it is not
 * Serializable.
 */
package com.zalravio.model;

import com.bokecc.sdk.mobile.download.DownloadListener;
import com.bokecc.sdk.mobile.download.Downloader;

public class VideoDownloadTask {
	public String typeName;
	public int kemuId;
	public String kemuName;
	public int banjiId;
	public String banjiName;
	public int kejianId;
	public String kejianName;
	public int downloadStatus;
	public String vid;
	public long start;//开始下载的位置
	public long end;//结束下载的位置
	public double videoSize;
	public int isFinished;
	private ViewHolder holder;
	private DownloadListener downloadListener;
	private Downloader downloader;
	public String timeLength;//视频播放长度
	public String userName;//用户登录账号
	public String isAllow;//整门课程是否购买
	public String teacher;//老师名字
	public String kemuname_banjiname;
	/**
	 * kemuname_banjiname is not a parameter and stays null. The parameters videosize, timelength,
	 * UserName and IsAllow map to videoSize, timeLength, userName and isAllow.
	 */
	public VideoDownloadTask(String typeName, int kemuId, String kemuName, int banjiId, String banjiName,
							 int kejianId, String kejianName, int downloadStatus, String vid, long start,
							 long end, double videosize, int isFinished,String timelength,String UserName,
							 String IsAllow, String teacher){
		this.typeName = typeName;
		this.kemuId = kemuId;
		this.kemuName = kemuName;
		this.banjiId = banjiId;
		this.banjiName = banjiName;
		this.kejianId = kejianId;
		this.kejianName = kejianName;
		this.downloadStatus = downloadStatus;
		this.vid = vid;
		this.start = start;
		this.end = end;
		this.videoSize = videosize;
		this.isFinished = isFinished;
		this.timeLength = timelength;
		this.userName = UserName;
		this.isAllow = IsAllow;
		this.teacher = teacher;
	}
	
	/**
	 * Leaves every field at its default, nulls and zeros, for callers that fill fields one by one.
	 */
	public VideoDownloadTask(){
	}

	public ViewHolder getHolder() {
		return holder;
	}

	public void setHolder(ViewHolder holder) {
		this.holder = holder;
	}

	public DownloadListener getDownloadListener() {
		return downloadListener;
	}

	public void setDownloadListener(DownloadListener downloadListener) {
		this.downloadListener = downloadListener;
	}

	public Downloader getDownloader() {
		return downloader;
	}

	public void setDownloader(Downloader fileDownloader) {
		this.downloader = fileDownloader;
	}
}
