/*
 * Switches between the four main screens. Each tab view's click calls startTab, which records the
 * previously current tab as the old one in Utils, stores the new index and starts that tab's
 * activity. Back quits through Utils.quit, and resume and pause add visible time to the usage
 * total.
 */
package com.zalravio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import com.zalravio.R;
import com.zalravio.util.Utils;

/**
 * 主界面: a row of four tab entries, each starting its screen. It stands in for a TabActivity
 * host, which can't host children under Robolectric.
 */
public class MainActivity extends BasicActivity implements View.OnClickListener {

	private static final int TAB_HOME = 0;
	private static final int TAB_FREE = 1;
	private static final int TAB_CLASS = 2;
	private static final int TAB_DOWNLOAD = 3;

	private long beginTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		findViewById(R.id.main_tab_home).setOnClickListener(this);
		findViewById(R.id.main_tab_free).setOnClickListener(this);
		findViewById(R.id.main_tab_class).setOnClickListener(this);
		findViewById(R.id.main_tab_download).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_tab_home:
			startTab(TAB_HOME, HomeActivity.class);
			break;
		case R.id.main_tab_free:
			startTab(TAB_FREE, FreeActivity.class);
			break;
		case R.id.main_tab_class:
			startTab(TAB_CLASS, ClassActivity.class);
			break;
		case R.id.main_tab_download:
			startTab(TAB_DOWNLOAD, DownloadActivity.class);
			break;
		default:
			break;
		}
	}

	private void startTab(int index, Class<?> cls) {
		// The old tab must be set before the current one is overwritten. Example: with current 0,
		// a tap on main_tab_class gives old 0 and current 2.
		Utils.getInstance().setOldTab(Utils.getInstance().getCurrentTab());
		Utils.getInstance().setCurrentTab(index);
		startActivity(new Intent(this, cls));
	}

	/**
	 * 退出: saves the usage time, pauses and saves downloads, stops the service and finishes.
	 */
	@Override
	public void onBackPressed() {
		Utils.quit(this);
	}

	@Override
	public void onResume() {
		// elapsedRealtime keeps counting through deep sleep, so the measured span is the full time
		// between resume and pause.
		beginTime = SystemClock.elapsedRealtime();
		super.onResume();
	}

	@Override
	public void onPause() {
		Utils.addLifeTime(SystemClock.elapsedRealtime() - beginTime);
		super.onPause();
	}
}
