/*
 * Runs the feedback screen: the user types a message, and a background task sends it to the
 * server. A text watcher keeps `userContent` trimmed and turns the send button on or off. A click
 * first checks the network and the content, then shows a spinner and hands `runnable` to the
 * shared thread pool. The task builds and encrypts the request, reads the server's return code and
 * passes the outcome to `handler` through `sendMsg`. The handler runs on the main thread, where it
 * closes the spinner, shows a toast and closes the screen on success.
 */
package com.zalravio.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalravio.R;
import com.zalravio.http.HttpDownload;
import com.zalravio.http.HttpDownloadException;
import com.zalravio.http.ThreadPoolWrap;
import com.zalravio.json.FeedbackParser;
import com.zalravio.util.StringUtils;
import com.zalravio.util.TripleDES;
import com.zalravio.util.Utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;

@SuppressLint("HandlerLeak")
public class FeedBackActivity extends Activity {

	private static final String TAG = FeedBackActivity.class.getSimpleName();
	/**
	 * 反馈内容
	 */
	private EditText content;
	/**
	 * Trimmed text of `content`, refreshed after every edit by `mTextWatcher` and read by
	 * `runnable` on the worker thread.
	 */
	private String userContent;
	/**
	 * 发送按钮
	 */
	private Button sendBackBtn;
	/**
	 * 返回键
	 */
	private ImageView backBtn;
	/**
	 * 计时
	 */
	private long beginTime;
	/**
	 * 反馈成功
	 */
	private static final int FEEDBACK_SUCCESS = 0x01;
	/**
	 * 反馈失败
	 */
	private static final int RETURN_DATA_ISNULL = 0x02;
	/**
	 * 无网络
	 */
	private static final int CONNECT_ERROR = 0x03;
	private ProgressDialog mProgressDialog;
	/**
	 * 用户名
	 */
	private String userName;
	public final String NAME_SAVE_USER_INFO = "userInfo";
	public final String NAME_SAVE_USER_NAME = "UserName";
	/**
	 * Built in `onCreate` on the main thread, so messages sent from the worker thread are handled
	 * where touching views is allowed.
	 */
	private Handler handler;
	/**
	 * After the first offline tap it becomes false, so later offline taps return without a toast.
	 */
	private boolean connectSwitch = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_activity);
		findViews();
		// If no account name is returned, `userName` stays null, and string concatenation writes
		// the text "null" into the UserName parameter.
		if (Utils.getAccountName() != null) {
			userName = Utils.getAccountName();
		}
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case FEEDBACK_SUCCESS:
					cancelProgressDialog();
					Toast.makeText(FeedBackActivity.this, R.string.feedback_success, Toast.LENGTH_SHORT).show();
					finish();
					break;
				// The server answered but the parser returned 0, so the screen stays open and the
				// user can send again.
				case RETURN_DATA_ISNULL:
					cancelProgressDialog();
					Toast.makeText(FeedBackActivity.this, R.string.feedback_failed, Toast.LENGTH_SHORT).show();
					break;
				// Checks the connection again here to pick between the no-network message and the
				// general failure message.
				case CONNECT_ERROR:
					cancelProgressDialog();
					if (!Utils.isNetConnected(FeedBackActivity.this)) {
						Toast.makeText(FeedBackActivity.this, R.string.notice_network_error, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(FeedBackActivity.this, R.string.feedback_failed, Toast.LENGTH_SHORT).show();
					}
					break;
				}
			};
		};
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		sendBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!Utils.isNetConnected(FeedBackActivity.this)) {
					if (connectSwitch) {
						Toast.makeText(getApplicationContext(), "没有网络，请稍后重试", Toast.LENGTH_SHORT).show();
						connectSwitch = false;
					}
					return;
				}
				// The watcher already disables the button on empty text, but this guard also
				// covers text that is only spaces at click time.
				if (StringUtils.isEmptyOrNull(userContent)) {
					Toast.makeText(getApplicationContext(), "请输入反馈内容", Toast.LENGTH_SHORT).show();
					return;
				}
				// The dialog must exist before the task starts, because the handler's
				// `cancelProgressDialog` is what closes it.
				showProcessDialog();
				// 发送反馈到服务器
				ThreadPoolWrap.getThreadPool().executeTask(runnable);

			}
		});
	}

	private void findViews() {
		backBtn = (ImageView) findViewById(R.id.feedback_back);
		sendBackBtn = (Button) findViewById(R.id.btnSubmit);
		content = (EditText) findViewById(R.id.txtContent);
		content.addTextChangedListener(mTextWatcher);
		// Sets the button state from whatever text the field holds at creation, using the same
		// rule as `afterTextChanged`.
		userContent = content.getText().toString().trim();
		if (StringUtils.isEmptyOrNull(userContent)) {
			content.setHint(getString(R.string.feedback_hint));
			sendBackBtn.setSelected(false);// 发送按钮不可用
			sendBackBtn.setClickable(false);
			sendBackBtn.setEnabled(false);
			sendBackBtn.setBackgroundResource(R.drawable.reset_bg);
		} else {
			sendBackBtn.setSelected(true);// 发送按钮可用
			sendBackBtn.setClickable(true);
			sendBackBtn.setEnabled(true);
			sendBackBtn.setBackgroundResource(R.drawable.download_a_btn);
		}
	}

	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try {
				// For example, user "abc" with content "hi" gives
				// "Action=Feedback&UserName=abc&Content=hi". The whole string is then URL-encoded
				// as UTF-8, so & and = become %26 and %3D, passed to `keyEncrypt`, and put into
				// the `url_login` format.
				String params = "Action=Feedback&UserName=" + userName + "&Content=" + userContent.trim();
				Log.i(TAG, "params>>>>" + params);
				String url = String.format(FeedBackActivity.this.getString(R.string.url_login),
						TripleDES.keyEncrypt(URLEncoder.encode(params, "utf-8")));
				Log.i(TAG, "url>>>>>>>>>>>>>>>>>>>>>>>>" + url);
				HttpDownload downloader = new HttpDownload(url);
				// 发送反馈到服务器端
				int returncode = FeedbackParser.parse(downloader.getContent());
				if (returncode == 0) {
					// 发送失败
					sendMsg(RETURN_DATA_ISNULL);
				} else {
					sendMsg(FEEDBACK_SUCCESS);
				}
			} catch (MalformedURLException e) {
				sendMsg(CONNECT_ERROR);
			} catch (IOException e) {
				e.printStackTrace();
				sendMsg(CONNECT_ERROR);
			} catch (HttpDownloadException e) {
				e.printStackTrace();
				sendMsg(CONNECT_ERROR);
			}
		}
	};

	TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {

		}

		@Override
		public void beforeTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			userContent = content.getText().toString().trim();
			if (StringUtils.isEmptyOrNull(userContent)) {
				sendBackBtn.setClickable(false);
				sendBackBtn.setSelected(false);
				sendBackBtn.setEnabled(false);
				sendBackBtn.setBackgroundResource(R.drawable.reset_bg);
			} else {
				sendBackBtn.setSelected(true);
				sendBackBtn.setClickable(true);
				sendBackBtn.setEnabled(true);
				sendBackBtn.setBackgroundResource(R.drawable.download_a_btn);
			}

		}
	};

	/**
	 * 发送消息
	 * 
	 * @param what
	 */
	private void sendMsg(int what) {
		// The handler was created on the main thread, so `handleMessage` runs there.
		Message msg = new Message();
		msg.what = what;
		handler.sendMessage(msg);
	}

	@Override
	public void onResume() {
		this.beginTime = SystemClock.elapsedRealtime();
		super.onResume();
	}

	@Override
	public void onPause() {

		// Adds the time spent in front since `onResume` to the running total.
		Utils.addLifeTime(SystemClock.elapsedRealtime() - beginTime);
		super.onPause();
	}

	private void showProcessDialog() {
		// 普通风格显示文字
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(getString(R.string.feedback_ing));
		mProgressDialog.setIndeterminate(false);
		// A cancelled spinner does not stop the task, so the handler still shows a toast, and on
		// success it still closes the screen.
		mProgressDialog.setCancelable(true);
		mProgressDialog.show();
	}

	private void cancelProgressDialog() {
		try {
			// If the dialog is already null, the `NullPointerException` is caught by the empty
			// catch, so a second call does nothing.
			mProgressDialog.cancel();
			mProgressDialog = null;
		} catch (Exception e) {

		}
	}
}
