/*
 * Collects a user name and password, logs in on a pool thread and reports the result on the main
 * thread. A click on login trims both fields and calls remoteLogin, which shows a spinner and
 * queues the request. The worker parses the reply into the account field, stores it, and sends one
 * of three message codes to handler. The handler either keeps the session and finishes, or shows
 * an error toast. onResume and onPause add each visible span to the usage time in Utils.
 */
package com.zalravio.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalravio.R;
import com.zalravio.db.ExamORM;
import com.zalravio.http.HttpDownload;
import com.zalravio.http.HttpDownloadException;
import com.zalravio.http.ThreadPoolWrap;
import com.zalravio.json.LoginParser;
import com.zalravio.model.Account;
import com.zalravio.util.TripleDES;
import com.zalravio.util.Utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;

/**
 * 登录界面. Login goes to url_login with Action=Login; on success the account is kept the way
 * RegisterActivity keeps it.
 */
public class LoginActivity extends Activity {

	/**
	 * These are the message codes the worker thread sends to handler; each one closes the spinner
	 * before its toast.
	 */
	private static final int LOGIN_SUCCESS = 1;
	private static final int LOGIN_INFO_ERROR = 2;
	private static final int CONNECT_ERROR = 3;

	private static final int REQUEST_REGISTER = 1;

	private ProgressDialog mProgressDialog;
	private Handler handler;

	private EditText username;
	private EditText password;

	private String strName;
	private String strPassword;

	/**
	 * The pool thread writes this before it sends LOGIN_SUCCESS, and handleMessage reads it only
	 * after that message arrives.
	 */
	private Account account;

	private long beginTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		username = (EditText) findViewById(R.id.login_username);
		password = (EditText) findViewById(R.id.login_password);
		Button loginBtn = (Button) findViewById(R.id.login_login);
		TextView registerView = (TextView) findViewById(R.id.login_register);

		// The handler is created on the main thread, so handleMessage runs there and may touch
		// views and Utils even though the messages come from a pool thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case LOGIN_SUCCESS:

					cancelProgressDialog();
					Toast.makeText(LoginActivity.this, R.string.login_success, Toast.LENGTH_SHORT).show();
					Utils.setLogout(LoginActivity.this, false);
					Utils.setAccountName(strName);
					Utils.setAccount(account);
					Utils.notifyServerLogin(getApplicationContext(), strName);
					finish();
					break;
				case LOGIN_INFO_ERROR:

					cancelProgressDialog();
					// The error is read from LoginParser after parse has run on the worker; a null
					// or empty error falls back to the generic login_failed text.
					String error = LoginParser.getError();
					if (TextUtils.isEmpty(error)) {
						error = getString(R.string.login_failed);
					}
					Toast.makeText(LoginActivity.this, error, Toast.LENGTH_SHORT).show();
					break;
				case CONNECT_ERROR:

					cancelProgressDialog();
					// A connection failure is split by the current network state: with no network
					// the toast is notice_network_error, otherwise it is
					// notice_connect_server_error.
					if (!Utils.isNetConnected(LoginActivity.this)) {
						Toast.makeText(LoginActivity.this, R.string.notice_network_error, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(LoginActivity.this, R.string.notice_connect_server_error, Toast.LENGTH_SHORT).show();
					}
					break;
				}
			}
		};

		findViewById(R.id.login_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		loginBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				strName = username.getText().toString().trim();
				strPassword = password.getText().toString().trim();
				// Input made only of spaces trims to empty and is rejected here, so no request
				// starts.
				if (TextUtils.isEmpty(strName) || TextUtils.isEmpty(strPassword)) {
					Toast.makeText(LoginActivity.this, R.string.login_input_empty, Toast.LENGTH_SHORT).show();
				} else {
					remoteLogin(strName, strPassword);
				}
			}
		});

		registerView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(LoginActivity.this, RegisterActivity.class), REQUEST_REGISTER);
			}
		});
	}

	/**
	 * The password is sent as typed, the same form RegisterActivity sends with Reg.
	 */
	private void remoteLogin(final String username, final String password) {
		showProcessDialog();

		ThreadPoolWrap.getThreadPool().executeTask(new Runnable() {
			@Override
			public void run() {
				try {
					StringBuilder prefix = new StringBuilder();
					prefix.append("Action=").append("Login").append("&UserName=").append(username)
							.append("&PassWord=").append(password);
					// The whole query string is URL-encoded and then passed through
					// TripleDES.keyEncrypt, and the result is the single value formatted into
					// url_login.
					String loginInfo = TripleDES.keyEncrypt(URLEncoder.encode(prefix.toString()));
					String url = String.format(getString(R.string.url_login), loginInfo);
					HttpDownload downloader = new HttpDownload(url);
					// A null result from parse is reported as LOGIN_INFO_ERROR, while a failed
					// request throws and is reported as CONNECT_ERROR.
					account = LoginParser.parse(downloader.getContent(), password);
					if (account == null) {
						sendMsg(LOGIN_INFO_ERROR);
					} else {
						// stored before the message, so notifyServerLogin finds the last user
						account.password = TripleDES.keyEncrypt(password);
						ExamORM.getInstance(getApplicationContext()).insertOrUpdateAccount(account, System.currentTimeMillis(), 1);
						sendMsg(LOGIN_SUCCESS);
					}
				} catch (MalformedURLException e) {
					sendMsg(CONNECT_ERROR);
				} catch (IOException | HttpDownloadException e) {
					sendMsg(CONNECT_ERROR);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 注册成功后登录界面也关闭
		if (requestCode == REQUEST_REGISTER && resultCode == Activity.RESULT_OK
				&& data != null && data.getBooleanExtra("result_key", false)) {
			finish();
		}
	}

	private void sendMsg(int msgId) {
		Message msg = new Message();
		msg.what = msgId;
		handler.sendMessage(msg);
	}

	private void showProcessDialog() {
		mProgressDialog = new ProgressDialog(LoginActivity.this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(getString(R.string.login_ing));
		mProgressDialog.setIndeterminate(false);
		// The user can dismiss the dialog, but the request keeps running and its message still
		// arrives. cancelProgressDialog then finds no showing dialog and does nothing.
		mProgressDialog.setCancelable(true);

		mProgressDialog.show();
	}

	private void cancelProgressDialog() {
		try {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.cancel();
				mProgressDialog = null;
			}
		} catch (Exception e) {

		}
	}

	@Override
	public void onResume() {
		// beginTime marks when the screen became visible; onPause adds the span to the usage
		// total, so each resume and pause pair counts once.
		beginTime = SystemClock.elapsedRealtime();
		super.onResume();
	}

	@Override
	public void onPause() {
		Utils.addLifeTime(SystemClock.elapsedRealtime() - beginTime);
		super.onPause();
	}
}
