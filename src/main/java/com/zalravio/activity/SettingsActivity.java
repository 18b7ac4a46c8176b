/*
 * Settings screen that routes every row to one shared click listener. Depending on the row, it
 * opens the about or feedback screen, clears the cache on a background thread, runs a
 * UmengUpdateAgent update check, or starts logout. Clearing the cache and the update check show
 * the same spinner dialog, which is dismissed on the main thread when a result arrives. The
 * login/logout row and button switch label and background in onResume and again after a confirmed
 * logout, based on Utils.getLogout together with whether an account name is stored.
 */
package com.zalravio.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zalravio.R;
import com.zalravio.db.ExamORM;
import com.zalravio.util.DialogUtil;
import com.zalravio.util.ExamHelper;
import com.zalravio.util.IntentUtil;
import com.zalravio.util.Utils;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class SettingsActivity extends Activity{
	private View newVersonLayout;
	private View mClearView;
	private View aboutLayout;
	private View feedBackLayout;
	private View logOutLayout; 
	private TextView mLogOutText;
	private Button loginOrlogout;
	private ProgressDialog mProgressDialog;
	private long beginTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity);
		findViews();
	}

	private void findViews() {
		loginOrlogout=(Button)findViewById(R.id.loginOrlogout);
		aboutLayout=  findViewById(R.id.setting_about_rl);
		logOutLayout= findViewById(R.id.setting_logout_rl);
		feedBackLayout= findViewById(R.id.setting_feedback_rl);
		newVersonLayout= findViewById(R.id.setting_newverson_detect);
		mClearView = findViewById(R.id.setting_clear_cache_container);
		// The label is looked up inside the logout row so its text can be switched between login
		// and logout.
		mLogOutText=(TextView)logOutLayout.findViewById(R.id.logout);
		
		setOnItemClickListener();
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
	}

	private void setOnItemClickListener() {

		MyClickListener listener = new MyClickListener();
		loginOrlogout.setOnClickListener(listener);
		aboutLayout.setOnClickListener(listener);
		logOutLayout.setOnClickListener(listener);
		feedBackLayout.setOnClickListener(listener);
		newVersonLayout.setOnClickListener(listener);
		mClearView.setOnClickListener(listener);
	}

	/**
	 * Dispatches on the clicked view's id; the intent is created on every click but only the about
	 * and feedback branches use it.
	 */
	private class MyClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			Intent intent=new Intent();
			switch (v.getId()) {
			case R.id.setting_about_rl:
				intent.setClass(SettingsActivity.this, AboutActivity.class);
				startActivity(intent);
				break;
				
			case R.id.setting_clear_cache_container:
				
				// The spinner is shown before clearCache starts its thread, so the result handler
				// has a dialog to cancel.
				showProcessDialog();
				clearCache();
				break;
				
			case R.id.setting_newverson_detect:
				
				showProcessDialog();
				// With auto popup turned off, the listener below decides what to show for each
				// status code, and every handled code closes the spinner first.
				UmengUpdateAgent.setUpdateOnlyWifi(false);
				UmengUpdateAgent.setUpdateAutoPopup(false);
				UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {		
					@Override
					public void onUpdateReturned(int updateStatus,UpdateResponse updateInfo) {
						// Status codes other than 0 to 3 fall through without closing the spinner;
						// it then stays until the user cancels it, which setCancelable(true)
						// allows.
						switch (updateStatus) {
						case 0: // has update
							cancelProgressDialog();
							UmengUpdateAgent.showUpdateDialog(SettingsActivity.this, updateInfo);	
							break;
						case 1: // has no update
							cancelProgressDialog();
							Toast.makeText(SettingsActivity.this, "已是最新版本", Toast.LENGTH_SHORT)
									.show();
							break;
						case 2: // none wifi
							cancelProgressDialog();
							Toast.makeText(SettingsActivity.this, "没有wifi连接， 只在wifi下更新", Toast.LENGTH_SHORT)
									.show();
							break;
						case 3: // time out
							cancelProgressDialog();
							Toast.makeText(SettingsActivity.this, "检查更新超时，请稍后重试", Toast.LENGTH_SHORT)
									.show();
							break;
						}		
					}
				});
				UmengUpdateAgent.update(SettingsActivity.this);
				break;
				
			case R.id.setting_feedback_rl:
				intent.setClass(SettingsActivity.this, FeedBackActivity.class);
				startActivity(intent);
				
				break;
				
			// The logout row and the login/logout button share one flow.
			case R.id.setting_logout_rl:
				logout();
				break;
				
			case R.id.loginOrlogout:
				logout();
				break ;
				
			default:
				break;
			}
		}
	}
	
	private void clearCache(){
		// Handler created on the main thread; the worker sends 1 on success or -1 when
		// ExamORM.clearCache throws, and the handler closes the spinner and shows the matching
		// toast.
		final Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				cancelProgressDialog();
				if(msg.what == 1){
					Toast.makeText(SettingsActivity.this, R.string.clear_cache_msg, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(SettingsActivity.this, R.string.clear_cache_msg_failed, Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		new Thread(){
			public void run() {
				Message msg = new Message();
				try {
					ExamORM.getInstance(SettingsActivity.this).clearCache();
					msg.what = 1;
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = -1;
				}
				handler.sendMessage(msg);
			};
		}.start();
	}
	
	/**
	 * Runs only when the user confirms the dialog. It clears the login through Utils.logout and
	 * calls ExamHelper.refreshLogoutUI, then switches both controls to the same login label and
	 * style that onResume picks for a logged-out state.
	 */
	private DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog,
				int which) {
			
			Utils.logout(SettingsActivity.this);
			ExamHelper.refreshLogoutUI();
			
			mLogOutText.setText(R.string.login);
			loginOrlogout.setText(R.string.login);
			loginOrlogout.setBackgroundResource(R.drawable.login_btn_selector);
		}
		
	};
	
	/**
	 * Declining leaves the login state unchanged.
	 */
	private DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			
		}
	};
	
	
	private void logout() {
		// When marked logged out and no account name is stored, the control means log in and opens
		// the login screen directly; otherwise logout needs confirmation through the dialog.
		if(Utils.getLogout(SettingsActivity.this )&&TextUtils.isEmpty(Utils.getAccountName())){//未注册状态登录
			IntentUtil.startLoginActivity(SettingsActivity.this);
		}else{
			DialogUtil.showConfirmDialog(this, R.drawable.exam8icon,
					R.string.quit_tips_title, R.string.setting_dialog_msg,
					positiveListener, negativeListener);
		}
	}

	@Override
	public void onResume() {
		// Visible-time stamp, paired with onPause for Utils.addLifeTime.
		beginTime=SystemClock.elapsedRealtime();
		super.onResume();
		// Label state is recomputed on every resume, so returning from the login screen after
		// signing in shows the logout controls.
		if(Utils.getLogout(SettingsActivity.this )&&TextUtils.isEmpty(Utils.getAccountName())){
			mLogOutText.setText(R.string.login);
			loginOrlogout.setText(R.string.login);
			loginOrlogout.setBackgroundResource(R.drawable.login_btn_selector);
		}else{
			mLogOutText.setText(R.string.settings_logout);
			loginOrlogout.setText(R.string.logout);
			loginOrlogout.setBackgroundResource(R.drawable.logout_btn_selector);
		}
		
	}

	@Override
	public void onPause() {
		Utils.addLifeTime(SystemClock.elapsedRealtime()-beginTime);
		super.onPause();
	}

	private void showProcessDialog() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The update-check text is also shown while the cache is being cleared, since both actions
		// use this dialog.
		mProgressDialog.setMessage(getString(R.string.detect_update));
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCancelable(true);

		mProgressDialog.show();
	}

	private void cancelProgressDialog() {
		try {
			if (mProgressDialog != null
					&& mProgressDialog.isShowing()) {
				mProgressDialog.cancel();
				mProgressDialog = null;
			}
		} catch (Exception e) {

		}
	}
}
