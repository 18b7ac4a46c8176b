/*
 * Shows one course video (Kejian) with its name, teacher and duration, plus an action button. The
 * button's look and click behavior depend on isAllow ("T" or "F") and on isDownloadMode. In play
 * mode a click checks connectivity, warns on non-WiFi networks through dialogs, then opens either
 * the player or a web view for a live URL. In download mode a click builds a DownloadChildItem and
 * queues it through Utils.downLoad. The button also reflects any matching task in
 * DownloadService's shared task map, which is read each time setUI runs.
 */
package com.zalravio.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalravio.R;
import com.zalravio.model.DownloadChildItem;
import com.zalravio.model.Kejian;
import com.zalravio.service.DownloadService;
import com.zalravio.util.DialogUtil;
import com.zalravio.util.IntentUtil;
import com.zalravio.util.Utils;

public class FreeKejianItemView extends LinearLayout {
	private static final String TAG = FreeKejianItemView.class.getSimpleName();

	/**
	 * These codes are compared with the downloadStatus of shared download tasks; INIT has no case
	 * in setUI, so that status leaves the button as the earlier blocks set it.
	 */
	private static final int INIT = 0;
	private static final int DOWNLOA_ING = 1;
	private static final int PAUSE = 2;
	private static final int DOWNLOAD_FINISH = 3;

	private Context mContext;
	private Kejian mKejian;

	private TextView mKejianName;

	private TextView mKejianTeacher;

	private TextView mKejianTime;

	private TextView imagevfeeorplay;

	private TextView freedownload_text;

	public FreeKejianItemView(Context context) {
		super(context);
		mContext = context;
	}

	public FreeKejianItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public FreeKejianItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public FreeKejianItemView(Context context, Kejian data) {
		super(context);
		this.mContext = context;
		this.mKejian = data;
		this.initView();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		this.initView();
	}

	private void initView() {
		removeAllViews();

		View view = LayoutInflater.from(mContext).inflate(
				R.layout.freekejian_item_view, null);
		addView(view);

		mKejianName = (TextView) view.findViewById(R.id.freekejian_name);
		mKejianTeacher = (TextView) view.findViewById(R.id.freekejian_teacher);
		mKejianTime = (TextView) view.findViewById(R.id.freekejian_time_length);

		freedownload_text = (TextView) findViewById(R.id.freedownload_text);
		// The fee badge gets its background once here; setUI only toggles its visibility.
		freedownload_text.setBackgroundResource(R.drawable.feepay);
		imagevfeeorplay = (TextView) view.findViewById(R.id.freekejian_right);

		this.setUI();
	}

	public Kejian getKejian() {
		return mKejian;
	}

	public void setKejian(Kejian kejian) {
		this.mKejian = kejian;
		this.setUI();
	}

	/**
	 * Does nothing while the record is null. The four isAllow/isDownloadMode blocks below run in
	 * order, and a later block overrides visibility set by an earlier one.
	 */
	private void setUI() {
		if (mKejian != null) {
			mKejianName.setText(mKejian.kejianName);
			mKejianTeacher.setText(String.format(
					mContext.getString(R.string.teacher), mKejian.teacher));

			mKejianTime.setText(Utils.timeUtil(mKejian.timelength));

			// Allowed and not in download mode: show the play icon and hide the fee badge.
			if ("T".equals(mKejian.isAllow) && !mKejian.isDownloadMode) {
				imagevfeeorplay.setBackgroundResource(R.drawable.play_icon);
				imagevfeeorplay.setVisibility(View.VISIBLE);
				freedownload_text.setVisibility(View.INVISIBLE);
			}

			// Not allowed: hide the action button and show the fee badge. In download mode, the
			// block after next then hides the badge as well.
			if ("F".equals(mKejian.isAllow) || "F" == mKejian.isAllow)
			{
				imagevfeeorplay.setVisibility(View.INVISIBLE);
				freedownload_text.setVisibility(View.VISIBLE);
			}
			
			// Allowed in download mode: the button becomes a download label with its icon above
			// the text.
			if (mKejian.isDownloadMode && "T".equals(mKejian.isAllow)) {
				imagevfeeorplay.setText(R.string.download);
				imagevfeeorplay.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.need_download_normal, 0, 0);
				imagevfeeorplay.setVisibility(View.VISIBLE);
				freedownload_text.setVisibility(View.INVISIBLE);
			}

			if (mKejian.isDownloadMode && "F".equals(mKejian.isAllow)) {
				imagevfeeorplay.setVisibility(View.INVISIBLE);
				freedownload_text.setVisibility(View.INVISIBLE);
			}

			// Matches lessionAddress against the task map keys; only in download mode does a
			// task's status override the label and icon, e.g. status 1 shows the downloading
			// label.
			for (String vid : DownloadService.videoDownloadTaskMap.keySet()) {
				if (mKejian.lessionAddress.equals(vid) && mKejian.isDownloadMode) {
					int downloadStatus = DownloadService.videoDownloadTaskMap.get(vid).downloadStatus;
					switch (downloadStatus) {
					case DOWNLOA_ING:
						imagevfeeorplay.setText(R.string.downloading);
						imagevfeeorplay.setCompoundDrawablesWithIntrinsicBounds(0,
								R.drawable.download_ing, 0, 0);
						break;
					case PAUSE:
						imagevfeeorplay.setText(R.string.download);
						imagevfeeorplay.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.need_download_normal,
								0, 0);
						break;
					case DOWNLOAD_FINISH:
						imagevfeeorplay.setText(R.string.downloaded);
						imagevfeeorplay.setCompoundDrawablesWithIntrinsicBounds(0,
								R.drawable.download_finish, 0, 0);
						break;
					}
				}
			}
			// Play mode gets the network-checking play flow and download mode gets the enqueue
			// flow; lessons that are not allowed get no listener here.
			if (!mKejian.isDownloadMode && "T".equals(mKejian.isAllow)) {
				imagevfeeorplay.setOnClickListener(playClickListener);
			}

			if (mKejian.isDownloadMode && "T".equals(mKejian.isAllow)) {
				imagevfeeorplay.setOnClickListener(downloadListener);
			}
		}
	}

	/**
	 * Continue button of the mobile-data warning: closes the dialog and plays anyway.
	 */
	private DialogInterface.OnClickListener continueListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
			playVideo();
		}
	};

	private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
		}
	};

	private DialogInterface.OnClickListener setWlanListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// API levels above 10 open the general settings screen; older levels open the wireless
			// settings screen.
			if (Build.VERSION.SDK_INT > 10) {
				// 3.0以上打开设置界面
				mContext.startActivity(new Intent(
						android.provider.Settings.ACTION_SETTINGS));
			} else {
				mContext.startActivity(new Intent(
						android.provider.Settings.ACTION_WIRELESS_SETTINGS));
			}

		}
	};
	
	private View.OnClickListener playClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			detectNetWork();
		}
	};

	private View.OnClickListener downloadListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Switches the button to the downloading state before queuing, so the label changes
			// even if Utils.downLoad returns false; only a true result shows the success toast.
			imagevfeeorplay.setText(R.string.downloading);
			imagevfeeorplay.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.download_ing, 0, 0);
			freedownload_text.setVisibility(View.INVISIBLE);
			// The id and size fields are parsed with Integer.valueOf and Double.valueOf, which
			// throw NumberFormatException on non-numeric text.
			DownloadChildItem mDownloadChildItem = new DownloadChildItem(
					Integer.valueOf(mKejian.kemuId), mKejian.kemuName,
					Integer.valueOf(mKejian.banjiId), mKejian.banjiName,
					Integer.valueOf(mKejian.kejianId), mKejian.kejianName,
					Double.valueOf(mKejian.download_daxiao),
					Integer.valueOf(mKejian.downloadstate),
					String.valueOf(mKejian.lessionAddress), mKejian.timelength,
					mKejian.isAllow, mKejian.teacher, mKejian.kemuname_banji);
			boolean download = Utils.downLoad(mContext, mDownloadChildItem,
					R.string.free_activity);
			if (download == true) {
				Toast.makeText(mContext, R.string.add_cache_succeed,
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * With no connection, shows the network-error dialog with a settings option. A connection
	 * whose type is not "WIFI" (ignoring case) shows the mobile-data warning, whose continue
	 * button plays. WiFi plays directly.
	 */
	private void detectNetWork() {
		if (!Utils.isNetConnected(mContext)) {
			DialogUtil.showNetErrorDialog(mContext, setWlanListener,
					cancelListener);
		} else {
			// 非WIFI网络时先提示用户
			if (!"WIFI".equalsIgnoreCase((Utils.getNetworkType(mContext)))) {
				DialogUtil.showWlanDialog(mContext, continueListener,
						setWlanListener);
			} else {
				playVideo();
			}
		}
	}

	private void playVideo() {
		// An empty ZhiboUrl means a recorded lesson: the server is notified of the free play, then
		// the player starts with the video, lesson and class ids; otherwise the live URL opens in
		// a web view.
		if (TextUtils.isEmpty(mKejian.ZhiboUrl)) {

			{
				Utils.notifyServerFreePlay(mContext.getApplicationContext(),
						mKejian.lessionAddress);
			}

			String uid = "YOUR_UID";
			Bundle bundle = new Bundle();
			bundle.putString("uid", uid);
			bundle.putString("vid", mKejian.lessionAddress);
			bundle.putString("kejianID", mKejian.kejianId);
			bundle.putString("banjiId", mKejian.banjiId);
			bundle.putString("apiKey", "YOUR_API_KEY");
			bundle.putString("local", null);

			// 启动播放界面
			IntentUtil.startPlayActivity(mContext, bundle);
		} else {
			IntentUtil.startWebViewActivity(mContext, mKejian.ZhiboUrl);
		}
	}
}
