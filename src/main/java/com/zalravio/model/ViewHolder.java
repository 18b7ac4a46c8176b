/*
 * Bundles the widgets of one download row: title, progress text, size, length, progress bar,
 * layout, download label, delete label and teacher. It exposes them through getters and setters so
 * a VideoDownloadTask can reach its row. It only stores the references it is given; every field is
 * null until its setter runs.
 */
package com.zalravio.model;

import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ViewHolder{
	private TextView title;
	/**
	 * Text form of progress, kept separately from progressBar; setting one does not update the
	 * other.
	 */
	private TextView progress;
	private TextView size;
	private TextView length;
	private ProgressBar progressBar;
	private RelativeLayout relativeLayout;
	private TextView downloadtextView;
	private TextView download_delete;
	private TextView teacher;

	public TextView getTeacher() {
		return teacher;
	}

	public void setTeacher(TextView teacher) {
		this.teacher = teacher;
	}

	public TextView getTitle() {
		return title;
	}
	public void setTitle(TextView title) {
		this.title = title;
	}
	public TextView getProgress() {
		return progress;
	}
	public void setProgress(TextView progress) {
		this.progress = progress;
	}
	public TextView getSize() {
		return size;
	}
	public void setSize(TextView size) {
		this.size = size;
	}
	public TextView getLength() {
		return length;
	}
	public void setLength(TextView length) {
		this.length = length;
	}
	public ProgressBar getProgressBar() {
		return progressBar;
	}
	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	public RelativeLayout getRelativeLayout() {
		return relativeLayout;
	}

	public void setRelativeLayout(RelativeLayout relativeLayout) {
		this.relativeLayout = relativeLayout;
	}

	public TextView getDownloadtextView() {
		return downloadtextView;
	}

	public void setDownloadtextView(TextView downloadtextView) {
		this.downloadtextView = downloadtextView;
	}

	public TextView getDownload_delete() {
		return download_delete;
	}

	public void setDownload_delete(TextView download_delete) {
		this.download_delete = download_delete;
	}

}
