/*
 * Shows the free exams as picture tiles, drawn from a local cache first and then from the server.
 * `onCreate` stores the screen size, prepares the placeholder bitmap managers and calls
 * `initContext`. `initContext` either draws cached rows at once or shows a spinner, and it always
 * starts `getKaoShiListRunnable` on the thread pool. The task fetches and parses the rows, caches
 * them under category 0 and posts SUCCEED with the list. It posts FAILED or CONNECT_ERROR when
 * something goes wrong. On SUCCEED, `myHandler` rebuilds `LLayoutparent`: a one-item row becomes a
 * wide tile with its name on top, and a two-item row becomes two square tiles. A tap on a tile
 * opens the exam through `startActivity(KaoShi)`.
 */
package com.zalravio.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalravio.ExamApplication;
import com.zalravio.R;
import com.zalravio.db.ExamORM;
import com.zalravio.http.HttpDownload;
import com.zalravio.http.HttpDownloadException;
import com.zalravio.http.ThreadPoolWrap;
import com.zalravio.json.FreeKaoShiParser;
import com.zalravio.model.KaoShi;
import com.zalravio.util.BitmapManager;
import com.zalravio.util.IntentUtil;
import com.zalravio.util.StringUtils;
import com.zalravio.util.TripleDES;
import com.zalravio.util.Utils;
import com.umeng.update.UmengUpdateAgent;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class FreeActivity extends BasicActivity {
	private static final String TAG = FreeActivity.class.getSimpleName();
	private static final boolean PERFORMANCE_DEBUG = false;
	/**
	 * Tile container, which is emptied and refilled on every SUCCEED message.
	 */
	private LinearLayout LLayoutparent;
	private final static int CONNECT_ERROR = 0;
	private final static int SUCCEED = 1;
	private final static int FAILED = 2;
	private ProgressDialog mProgressDialog;
	/**
	 * Uses the rectangle placeholder and loads images for one-item rows.
	 */
	private BitmapManager bmpManager;
	/**
	 * Uses the square placeholder and loads images for two-item rows.
	 */
	private BitmapManager bmpManager_square;
	private BitmapManager bmpManager_rectangle;
	private long beginTime;
	private ExamORM mExamORM;
	/**
	 * Each inner list is one row of tiles. The list is only changed on the main thread, either by
	 * `initdata` or by the handler.
	 */
	private List<ArrayList<KaoShi>> mKaoshimapList = new ArrayList<ArrayList<KaoShi>>();
	private long netBegin = 0;
	private long netEnd = 0;
	private long clientEnd = 0;

	private Runnable getKaoShiListRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				StringBuilder prefix = new StringBuilder();
				prefix.append("Action=GetNewClass");

				String url = String.format(FreeActivity.this.getString(R.string.free_course),
						TripleDES.keyEncrypt(URLEncoder.encode(prefix.toString())));
				HttpDownload downloader = new HttpDownload(url);
				String dataString = downloader.getContent();

				FreeKaoShiParser mKaoshiparser = new FreeKaoShiParser();
				// A null or empty result is treated as failure, and the parser's error text is
				// passed on.
				List<ArrayList<KaoShi>> kaoshimapList = mKaoshiparser.parseKaoshi4Win8(dataString);
				SystemClock.elapsedRealtime();
				if (kaoshimapList != null && kaoshimapList.size() > 0) {
					// 缓存数据
					ExamORM.getInstance(getApplicationContext()).bulkInsertKaoshiwin8(kaoshimapList, 0);
					// the main thread, which draws the tiles from mKaoshimapList, refills it
					myHandler.obtainMessage(SUCCEED, kaoshimapList).sendToTarget();
				} else {
					// 将服务器端返回的错误信息显示出来，以便定位服务器端问题
					Message msg = myHandler.obtainMessage(FAILED);
					// The handler reads this key back and uses a fixed message instead if the text
					// is empty.
					msg.getData().putString("ERROR_MSG_KEY", mKaoshiparser.getErrorMsg());
					msg.sendToTarget();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				myHandler.obtainMessage(CONNECT_ERROR).sendToTarget();
			} catch (IOException e) {
				e.printStackTrace();
				myHandler.obtainMessage(CONNECT_ERROR).sendToTarget();
			} catch (HttpDownloadException e) {
				e.printStackTrace();
				myHandler.obtainMessage(CONNECT_ERROR).sendToTarget();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UmengUpdateAgent.update(this);
		// The screen size is stored in static fields before any tile is built.
		ExamApplication.screenHeight = Utils.getScreenHeight(FreeActivity.this);
		ExamApplication.screenWidth = Utils.getScreenWidth(FreeActivity.this);
		initRectangleBitmapManager();
		initSquareBitmapManager();
		setContentView(R.layout.free_activity);
		findView();
		initContext();
	}

	@SuppressLint("NewApi")
	private void initContext() {
		mExamORM = ExamORM.getInstance(this);
		// The cache only decides between drawing now and showing a spinner. The fetch below always
		// runs, so cached tiles are replaced when SUCCEED arrives.
		if (!mExamORM.isCachedKaoShi(0)) {
			showProcessDialog();
		} else {
			initdata();
		}
		ThreadPoolWrap.getThreadPool().executeTask(getKaoShiListRunnable);
	}

	@Override
	public void onResume() {
		this.beginTime = SystemClock.elapsedRealtime();
		super.onResume();
		// Both init methods create a manager only when the field is null, so calling them on every
		// resume costs nothing after the first time.
		initRectangleBitmapManager();
		initSquareBitmapManager();
	}

	private void initRectangleBitmapManager() {
		if (bmpManager == null) {
			bmpManager = new BitmapManager(BitmapFactory.decodeResource(getResources(), R.drawable.freekaoshi_rectangle));
		}
	}

	private void initSquareBitmapManager() {
		if (bmpManager_square == null) {
			bmpManager_square = new BitmapManager(BitmapFactory.decodeResource(getResources(),
					R.drawable.freekaoshi_square));
		}
	}

	@Override
	public void onPause() {

		Utils.addLifeTime(SystemClock.elapsedRealtime() - beginTime);
		super.onPause();
	}

	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// A toast appears only when the device is offline. A failed request while online just
			// closes the spinner.
			case CONNECT_ERROR:
				cancelProgressDialog();
				if (!Utils.isNetConnected(FreeActivity.this)) {
					Toast.makeText(FreeActivity.this, R.string.notice_network_error, Toast.LENGTH_SHORT).show();
				}
				break;
			case SUCCEED:
				cancelProgressDialog();
				// `initdata` posts with a null object, so the list it already loaded is drawn as
				// it is. The worker thread posts the new rows, which replace the old ones.
				if (msg.obj != null) {
					if (mKaoshimapList.size() > 0) {
						mKaoshimapList.clear();
					}
					mKaoshimapList.addAll((List<ArrayList<KaoShi>>) msg.obj);
				}
				LLayoutparent.removeAllViews();
				// Both branches break after the first item, so each row is drawn once, decided by
				// its size. For example, [[A],[B,C]] gives a wide tile A and then a row B|C. A row
				// of size 0 or of 3 or more draws nothing.
				for (int i = 0; i < mKaoshimapList.size(); i++) {
					for (int j = 0; j < (mKaoshimapList.get(i).size()); j++) {
						if (mKaoshimapList.get(i).get(j) != null) {

						}
						int key = mKaoshimapList.get(i).size();
						if (key == 1) {
							getLinearLayoutOnlyOne(mKaoshimapList.get(i));
							break;
						} else if (key == 2) {
							getLinearLayoutLANDSCAPE(mKaoshimapList.get(i));
							break;
						}
					}
				}
				break;
			case FAILED:
				cancelProgressDialog();
				String error = msg.getData().getString("ERROR_MSG_KEY");
				if (TextUtils.isEmpty(error)) {
					error = "server exception, get free test error";
				}
				Toast.makeText(FreeActivity.this, error, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	@SuppressLint("InflateParams")
	void initdata() {
		// Called from `onCreate` on the main thread. The message is queued, so the cached rows are
		// drawn after `onCreate` returns.
		mKaoshimapList = mExamORM.queryKaoShiList(0);
		myHandler.obtainMessage(SUCCEED).sendToTarget();
	}

	private void findView() {
		LLayoutparent = (LinearLayout) findViewById(R.id.LLayoutparent);
	}

	private void showProcessDialog() {
		// 普通风格显示文字
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(getString(R.string.loading));
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCancelable(true);
		mProgressDialog.show();
	}

	private void cancelProgressDialog() {
		try {
			// Checking null and `isShowing` makes repeated calls do nothing. A dialog the user
			// dismissed with back is not cancelled again.
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.cancel();
				mProgressDialog = null;
			}

		} catch (Exception e) {

		}
	}

	void getLinearLayoutLANDSCAPE(ArrayList<KaoShi> mKaoshiList) {
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setLayoutParams(llp);
		linearLayout.setOrientation(2);
		LinearLayout.LayoutParams llpimg = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// Both images share `llpimg` with weight 1, so they split the row width equally.
		llpimg.weight = 1;

		ImageView imageview1 = new ImageView(this);
		imageview1.setId(100001);
		imageview1.setPadding(10, 0, 5, 0);
		imageview1.setLayoutParams(llpimg);
		// The tag carries the exam, so the click listener can read it back without keeping its own
		// reference.
		imageview1.setTag(mKaoshiList.get(0));
		imageview1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				KaoShi mKaoshi = (KaoShi) view.getTag();
				startActivity(mKaoshi);
			}
		});
		String KaoshiImageURL1 = mKaoshiList.get(0).kaoshiImageUrl;
		if (StringUtils.isEmpty(KaoshiImageURL1)) {
			imageview1.setBackgroundResource(R.drawable.freekaoshi_square);
		} else {
			// Makes sure the square manager exists, since the second image below also uses it.
			initSquareBitmapManager();
			bmpManager_square.loadBitmap(KaoshiImageURL1, imageview1, "1/2");
		}

		ImageView imageview2 = new ImageView(this);
		imageview2.setId(100002);
		imageview2.setPadding(5, 0, 10, 0);
		imageview2.setLayoutParams(llpimg);
		imageview2.setTag(mKaoshiList.get(1));
		imageview2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				KaoShi mKaoshi = (KaoShi) view.getTag();
				startActivity(mKaoshi);
			}
		});
		String KaoshiImageURL2 = mKaoshiList.get(1).kaoshiImageUrl;
		if (StringUtils.isEmpty(KaoshiImageURL2)) {
			imageview2.setBackgroundResource(R.drawable.freekaoshi_square);
		} else {
			bmpManager_square.loadBitmap(KaoshiImageURL2, imageview2, "1/2");
		}
		linearLayout.addView(imageview1);
		linearLayout.addView(imageview2);
		LLayoutparent.addView(linearLayout);
	}

	void getLinearLayoutOnlyOne(ArrayList<KaoShi> mKaoshiList) {
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		RelativeLayout relativelayout = new RelativeLayout(this);
		relativelayout.setLayoutParams(llp);

		ImageView imageview0 = new ImageView(this);
		// `llpT` uses this id so the title can align with the image's bottom edge.
		imageview0.setId(100000);
		imageview0.setTag(mKaoshiList.get(0));
		imageview0.setPadding(10, 0, 10, 0);
		String KaoshiImageURL = mKaoshiList.get(0).kaoshiImageUrl;
		if (StringUtils.isEmpty(KaoshiImageURL)) {
			imageview0.setBackgroundResource(R.drawable.freekaoshi_rectangle);
		} else {
			initRectangleBitmapManager();
			bmpManager.loadBitmap(KaoshiImageURL, imageview0);
		}
		imageview0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				KaoShi mKaoshi = (KaoShi) view.getTag();
				startActivity(mKaoshi);
			}
		});
		RelativeLayout.LayoutParams llpT = new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		llpT.addRule(RelativeLayout.ALIGN_BOTTOM, 100000);
		// These margins are in pixels: the title sits 30 px in from the left and 50 px above the
		// image's bottom.
		llpT.leftMargin = 30;
		llpT.bottomMargin = 50;
		TextView textview = new TextView(this);
		textview.setText(mKaoshiList.get(0).kaoshiName);
		textview.setTextColor(Color.WHITE);
		textview.setTextSize(16);
		textview.setLayoutParams(llpT);
		relativelayout.addView(imageview0);
		relativelayout.addView(textview);
		LLayoutparent.addView(relativelayout);
	}

	void startActivity(KaoShi mKaoshi) {
		Bundle bundle = new Bundle();
		// The id is sent as a string under "KAOSHI_ID_KEY", together with the name under
		// "KAOSHI_NAME_KEY".
		bundle.putString("KAOSHI_ID_KEY", String.valueOf(mKaoshi.kaoshiId));
		bundle.putString("KAOSHI_NAME_KEY", mKaoshi.kaoshiName);
		IntentUtil.startFreeKeMuActivity(FreeActivity.this, bundle);
	}

}
