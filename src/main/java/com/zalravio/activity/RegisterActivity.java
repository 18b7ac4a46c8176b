/*
 * Collects a username, password, confirmation and email, and checks them locally in validate. Only
 * if every check passes does it hand them to remoteValidate, which builds a signed request on a
 * pool thread. The request digest is an MD5 of the fields joined by "$". The query string is
 * URL-encoded, then encrypted with TripleDES and formatted into the url_login string. The worker
 * thread never touches views: it posts one of three message codes through sendMsg to the handler
 * built in onCreate, which closes the progress dialog, shows a toast and, on success, stores the
 * account and finishes with RESULT_OK.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalravio.R;
import com.zalravio.db.ExamORM;
import com.zalravio.http.HttpDownload;
import com.zalravio.http.HttpDownloadException;
import com.zalravio.http.ThreadPoolWrap;
import com.zalravio.json.RegisterParser;
import com.zalravio.model.Account;
import com.zalravio.util.TripleDES;
import com.zalravio.util.Utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;

public class RegisterActivity extends Activity {
	private static final String TAG = RegisterActivity.class.getSimpleName();

	private ProgressDialog mProgressDialog;
	private Handler handler;
	public final static String NAME_SAVE_USER_INFO = "userInfo";
	public static final String NAME_SAVE_USER_NAME = "UserName";
	public static final String NAME_SAVE_USER_PASSWORD = "UserPassword";

	/**
	 * Message codes posted from the worker thread to handler, each handled by one case in
	 * handleMessage; code 1 is sent when the server accepts the registration.
	 */
	private static final int LOGIN_SUCCESS = 1;
	private static final int REGISTER_INFO_ERROR = 2;
	private static final int CONNECT_ERROR = 3;

	ImageView back;
	private Button registerBtn;
	private Button resetBtn;
	private EditText username;
	private EditText password;
	private EditText password_confirm;
	private EditText email;

	private String strName;
	private String strPassword;
	private String strPasswordConfirm;
	private String strEmail;

	/**
	 * Set on the worker thread from RegisterParser.parse and read by the success case; null means
	 * the server reply did not yield an account.
	 */
	private Account account;
	
	/**
	 * Elapsed-realtime stamp taken in onResume so onPause can pass the time this screen was
	 * visible to Utils.addLifeTime.
	 */
	private long beginTime;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_activity);
		back = (ImageView) findViewById(R.id.register_back);
		registerBtn = (Button) findViewById(R.id.register_register);
		resetBtn = (Button) findViewById(R.id.register_reset);
		username = (EditText) findViewById(R.id.register_username);
		password = (EditText) findViewById(R.id.register_password);
		password_confirm = (EditText) findViewById(R.id.register_password_confirm);
		email = (EditText) findViewById(R.id.register_email);

		// Created on the main thread in onCreate, so handleMessage runs on the UI thread and can
		// safely dismiss the dialog and show toasts for results produced on the pool thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case LOGIN_SUCCESS:

					cancelProgressDialog();
					Toast.makeText(RegisterActivity.this, R.string.register_success, Toast.LENGTH_SHORT).show();
					// store the information;
					Utils.setLogout(RegisterActivity.this,false);
					Utils.setAccountName(strName);
					Utils.setAccount(account);
					// The result intent carries result_key=true so a caller that started this
					// screen for a result can tell registration succeeded.
					Intent intent = new Intent();
					intent.putExtra("result_key",true);
										
					setResult(Activity.RESULT_OK,intent);
					finish();
					break;
				case REGISTER_INFO_ERROR:

					cancelProgressDialog();
					// RegisterParser keeps the last error text itself; when it is empty a fixed
					// English fallback message is shown instead.
					String error = RegisterParser.getError();
					if (TextUtils.isEmpty(error)) {
						error = "server exception, register error";
					}
					Toast.makeText(RegisterActivity.this, error, Toast.LENGTH_SHORT).show();
					break;
				case CONNECT_ERROR:

					cancelProgressDialog();
					// A connection failure is split by a connectivity check: with no network the
					// network notice is shown, otherwise the server notice.
					if (!Utils.isNetConnected(RegisterActivity.this)) {
						Toast.makeText(RegisterActivity.this, R.string.notice_network_error, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(RegisterActivity.this, R.string.notice_connect_server_error, Toast.LENGTH_SHORT).show();
					}
					break;
				}
			}
		};

		// Pressing Enter on the email field acts like the register button, after hiding the soft
		// keyboard.
		email.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					// hide keyboard
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

					// Unlike the register button, this path trims every field before validation,
					// so surrounding spaces do not count toward the length limits.
					strName = username.getText().toString().trim();
					strPassword = password.getText().toString().trim();
					strPasswordConfirm = password_confirm.getText().toString().trim();
					strEmail = email.getText().toString().trim();
					validate(strName, strPassword, strPasswordConfirm, strEmail);
					return true;
				}
				return false;
			}
		});
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		resetBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				username.setText("");
				password.setText("");
				password_confirm.setText("");
				email.setText("");
			}
		});

		registerBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Fields are read untrimmed here, so spaces count toward the length checks;
				// remoteValidate trims them before sending.
				strName = username.getText().toString();
				strPassword = password.getText().toString();
				strPasswordConfirm = password_confirm.getText().toString();
				strEmail = email.getText().toString();

				validate(strName, strPassword, strPasswordConfirm, strEmail);

			}
		});
	}

	/**
	 * Checks run in order and stop at the first failure, each with its own toast: any empty field,
	 * mismatched passwords, username length outside 4..20, password length outside 6..30, then
	 * email format. Example: name "abc" with matching six-letter passwords fails at the username
	 * length check and never reaches the network.
	 */
	private void validate(String username, String password, String password_confirm, String email) {
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password) || TextUtils.isEmpty(password_confirm) || TextUtils.isEmpty(email)){
			Toast.makeText(this, R.string.register_input_empty, Toast.LENGTH_SHORT).show();
		}else if (!password.equals(password_confirm)) {
			Toast.makeText(this, R.string.confirm_password, Toast.LENGTH_SHORT).show();
		} else if (username.length() < 4 || username.length() > 20) {
			Toast.makeText(this, R.string.username_length_error, Toast.LENGTH_SHORT).show();
		} else if (password.length() < 6 || password.length() > 30) {
			Toast.makeText(this, R.string.password_length_error, Toast.LENGTH_SHORT).show();
		} else if (!Utils.isEmail(email.trim())) {
			Toast.makeText(this, R.string.email_error, Toast.LENGTH_SHORT).show();
		} else {
			remoteValidate(username, password, email);
		}
	}

	/**
	 * Shows the progress dialog on the calling thread, then does all network and parsing work on a
	 * ThreadPoolWrap thread; each caught outcome ends in one sendMsg call, whose handler case
	 * closes the dialog.
	 */
	private void remoteValidate(final String username, final String password, final String email) {
		showProcessDialog();

		ThreadPoolWrap.getThreadPool().executeTask(new Runnable() {
			@Override
			public void run() {
				try {
					// The digest input joins a fixed prefix, the action Reg, the username, the
					// password twice (as password and confirmation) and the email with "$"
					// separators.
					StringBuilder para = new StringBuilder();
					para.append("YOUR_TOKEN_KEY").append("$").append("Reg").append("$").append(username.trim()).append("$")
							.append(password.trim()).append("$").append(password.trim()).append("$").append(email.trim());
					String md5str = Utils.md5EncryptStr(para.toString(), true);

					// The same values are sent as named parameters with the digest first; the
					// whole query is URL-encoded, encrypted with TripleDES.keyEncrypt and
					// substituted into url_login.
					StringBuilder prefix = new StringBuilder();
					prefix.append("Md5str=").append(md5str).append("&Action=").append("Reg").append("&UserName=").append(username.trim())
							.append("&PassWord=").append(password.trim()).append("&PwdConfirm=").append(password.trim()).append("&Email=").append(email.trim());
					String registerInfo = TripleDES.keyEncrypt(URLEncoder.encode(prefix.toString()));
					String url = String.format(getString(R.string.url_login), registerInfo);
					HttpDownload downloader = new HttpDownload(url);
					// The plain password is passed to the parser along with the downloaded reply.
					account = RegisterParser.parse(downloader.getContent(), password);
					if (account == null) {
						sendMsg(REGISTER_INFO_ERROR);
					} else {
						// Success is posted first; after that, the account's password is replaced
						// by its TripleDES form and the account is saved through ExamORM with the
						// current time and the flag 1.
						sendMsg(LOGIN_SUCCESS);
						account.password = TripleDES.keyEncrypt(strPassword.trim());
						ExamORM.getInstance(getApplicationContext()).insertOrUpdateAccount(account, System.currentTimeMillis(), 1);
					}
				} catch (MalformedURLException e) {
					// Malformed URL, I/O and download failures are all reported the same way, as
					// CONNECT_ERROR.
					sendMsg(CONNECT_ERROR);
				} catch (IOException | HttpDownloadException e) {
					sendMsg(CONNECT_ERROR);
				}
			}
		});
	}

	/**
	 * Sends only the code in what; handleMessage reads results from the account field and
	 * RegisterParser rather than from the message.
	 */
	private void sendMsg(int msgId) {
		Message msg = new Message();
		msg.what = msgId;
		handler.sendMessage(msg);
	}

	private void showProcessDialog() {
		mProgressDialog = new ProgressDialog(RegisterActivity.this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(getString(R.string.registering));
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCancelable(true);

		mProgressDialog.show();
	}

	/**
	 * Cancels only a showing dialog and clears the reference, so repeated calls do nothing; any
	 * exception from the check or cancel is swallowed.
	 */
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
	public void onResume(){
		beginTime=SystemClock.elapsedRealtime();
		super.onResume();
	}
	@Override
	public void onPause(){
		Utils.addLifeTime(SystemClock.elapsedRealtime()-beginTime);
		super.onPause();
	}
}
