/*
 * Shows a paged list of Kejian entries for one Banji and lets the user play an entry's video or
 * open its live URL. onCreate reads the ids from the intent extras, loads the last account and
 * runs loadKejianList on a pool thread. Pull-to-refresh and scrolling to the bottom run the same
 * method through PullRefreshTask, after setting mCurrentMode and mCurrentKejianId to Prev with the
 * lowest id or Next with the highest. loadKejianList always ends by posting CONNECT_ERROR, SUCCEED
 * or FAILED to KejianHandler, which alone changes mKejianList on the main thread and clears the
 * busy flags. onResume and onPause together measure time spent on screen.
 */
package com.zalravio.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalravio.R;
import com.zalravio.adapter.KejianAdapter;
import com.zalravio.db.ExamORM;
import com.zalravio.http.HttpDownload;
import com.zalravio.http.HttpDownloadException;
import com.zalravio.http.ThreadPoolWrap;
import com.zalravio.json.KejianParser;
import com.zalravio.model.Account;
import com.zalravio.model.Kejian;
import com.zalravio.util.DialogUtil;
import com.zalravio.util.IntentUtil;
import com.zalravio.util.TripleDES;
import com.zalravio.util.Utils;
import com.zalravio.view.KejianItemView;
import com.zalravio.view.MyListView;
import com.zalravio.view.MyListView.OnRefreshListener;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class KejianActivity extends Activity implements OnScrollListener {

    private static final String TAG = KejianActivity.class.getSimpleName();
    // 网络错误
    private static final int CONNECT_ERROR = 0;
    /**
     * A SUCCEED message carries the parsed page in obj, with arg1 set to 1 when the page goes to
     * the front of the list.
     */
    private static final int SUCCEED = 1;

    /**
     * A FAILED message carries the parser's error text under "ERROR_MSG_KEY" in its data bundle.
     */
    private static final int FAILED = 2;

    /**
     * Default is the first PageType sent, and the only mode in which a successful load replaces
     * the stored min and max ids instead of widening them.
     */
    private static final String DEFAULT = "Default";

    private static final String DEFAULT_KEJIAN_ID = "0";

    /**
     * Prev is sent with MIN_KEJIAN_ID on pull refresh, and Next with MAX_KEJIAN_ID on a bottom
     * scroll.
     */
    private static final String PREV = "Prev";

    private static final String NEXT = "Next";

    /**
     * Set from the parser on every successful load and passed to the question screen; it stays
     * null until the first success.
     */
    private static String mClassId;

    private String mKemuId;

    private String mKemuName;

    private String mBanjiId;

    private String mBanjiName;

    private KejianAdapter mKejianAdapter;

    private KejianHandler mHandler;

    private ProgressDialog mProgressDialog;

    private List<Kejian> mKejianList = new ArrayList<Kejian>();

    private Account account;

    private RelativeLayout loadMoreLayout;

    private MyListView mMyListView;

    private ImageView mQuestion;

    private ImageView mDownload;

    /**
     * The value "0" makes the download button show a dialog instead of toggling download mode.
     */
    private String mIsDownload;

    private boolean mIsDownloadMode = false;

    /**
     * Mode and id are read by loadKejianList on a background thread, so callers set both before
     * they start a load.
     */
    private String mCurrentMode = DEFAULT;

    private String mCurrentKejianId = DEFAULT_KEJIAN_ID;

    /**
     * These are decimal strings compared with Integer.parseInt when a Prev or Next page widens the
     * loaded range.
     */
    private static String MIN_KEJIAN_ID = "0";

    private static String MAX_KEJIAN_ID = "0";

    /**
     * While true, reaching the bottom of the list does not start a Next load.
     */
    private boolean mIsPullRefresh = false;

    // a scroll load is under way; cleared when its result arrives
    private boolean mIsLoadingMore = false;

    /**
     * The last tapped row, which playVideo reads after any network dialog.
     */
    private KejianItemView itemView;

    private long beginTime;

    /**
     * The Continue button of the non-WiFi dialog plays the tapped entry anyway.
     */
    private OnClickListener continueListener = new OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();

            playVideo();
        }
    };

    private OnClickListener setWlanListener = new OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Above API 10 this opens the general settings screen; older versions open the
            // wireless settings.
            if (Build.VERSION.SDK_INT > 10) {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            } else {
                startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            }

        }
    };

    private OnClickListener cancelListener = new OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kejian_activity);

        Bundle bundle = getIntent().getExtras();
        // Without extras all ids stay null.
        if (bundle != null) {
            mBanjiId = bundle.getString("BANJI_ID_KEY");
            mBanjiName = bundle.getString("BANJI_NAME_KEY");
            mKemuId = bundle.getString("KEMU_ID_KEY");
            mKemuName = bundle.getString("KEMU_NAME_KEY");
            mIsDownload = bundle.getString("BANJI_IS_DOWNLOAD");
        }

        // The handler is built on the main thread, so its messages run there and may touch views.
        mHandler = new KejianHandler();
        account = ExamORM.getInstance(this).queryLastUser();

        findViews();
        // The spinner is shown before the background load, and every result message closes it.
        showProcessDialog();
        ThreadPoolWrap.getThreadPool().executeTask(getKejianRunnable);

    }

    private OnItemClickListener itemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only KejianItemView rows can be played, so taps on other list rows do nothing.
            if (KejianItemView.class.isInstance(view)) {
                itemView = (KejianItemView) view;
                detectNetWork();
            }

        }

    };

    private void findViews() {
        final TextView titleView = (TextView) findViewById(R.id.kejian_title);
        titleView.setText(mBanjiName);
        TextView kejian_title_dian = (TextView) findViewById(R.id.kejian_title_dian);
        // A title longer than 9 characters shows the extra view next to it.
        if (titleView.getText().length() > 9) {
            kejian_title_dian.setVisibility(View.VISIBLE);
        } else {
            kejian_title_dian.setVisibility(View.GONE);
        }
        // The footer is inflated with no parent and stays hidden until a bottom-scroll load
        // starts.
        loadMoreLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.load_more, null);
        loadMoreLayout.setVisibility(View.GONE);

        mMyListView = (MyListView) findViewById(R.id.detail_list);
        mMyListView.addFooterView(loadMoreLayout);
        mKejianAdapter = new KejianAdapter(this, mKejianList);
        mMyListView.setAdapter(mKejianAdapter);
        mMyListView.setOnItemClickListener(itemClickListener);
        mMyListView.setOnScrollListener(this);
        mMyListView.setonRefreshListener(new OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Pull refresh asks for entries before the lowest loaded id, and the flag blocks
                // bottom-scroll loads meanwhile.
                mIsPullRefresh = true;
                mCurrentMode = PREV;
                mCurrentKejianId = MIN_KEJIAN_ID;
                new PullRefreshTask().execute();
            }
        });

        mQuestion = (ImageView) findViewById(R.id.question);
        mDownload = (ImageView) findViewById(R.id.download);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mQuestion.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                IntentUtil.startQuestionActivity(KejianActivity.this, mBanjiId, mClassId);

            }
        });

        mDownload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // For the value "0" the dialog replaces the mode switch; for any other value the
                // button toggles every entry's isDownloadMode and the icons.
                if ("0".equals(mIsDownload)) {
                    DialogUtil.showTmallDialog(KejianActivity.this);
                } else {
                    if (mIsDownloadMode) {
                        mQuestion.setVisibility(View.VISIBLE);
                        mDownload.setBackgroundResource(R.drawable.download_arrow_selector);

                        if (mKejianList.size() > 0) {
                            for (Kejian kejian : mKejianList) {
                                kejian.isDownloadMode = false;
                            }
                        }
                    } else {
                        mQuestion.setVisibility(View.GONE);
                        // In download mode the question icon is hidden, and the padding keeps the
                        // okay icon off the screen edge.
                        mDownload.setPadding(0, 0, (int) getResources().getDimension(R.dimen.large_margin), 0);
                        mDownload.setBackgroundResource(R.drawable.okay_selector);

                        for (Kejian kejian : mKejianList) {
                            kejian.isDownloadMode = true;
                        }
                    }
                    // The adapter is handed the same list again so rows redraw with the new flags.
                    mKejianAdapter.setKejianList(mKejianList);
                    mIsDownloadMode = !mIsDownloadMode ? true : false;
                }
            }
        });
    }

    /**
     * With WiFi the entry plays at once; on another connection the user is asked first; with no
     * connection an error dialog offers settings or cancel.
     */
    private void detectNetWork() {
        if (Utils.isNetConnected(this)) {
            if ("WIFI".equalsIgnoreCase(Utils.getNetworkType(this))) {
                playVideo();
            } else {
                DialogUtil.showWlanDialog(this, continueListener, setWlanListener);
            }
        } else {
            DialogUtil.showNetErrorDialog(this, setWlanListener, cancelListener);
        }
    }

    /**
     * 播放视频
     */
    private void playVideo() {
        Kejian data = itemView.getKejian();
        // An empty ZhiboUrl sends the entry to the video player with its lessionAddress as vid;
        // otherwise the URL opens in a web view.
        if (TextUtils.isEmpty(data.ZhiboUrl)) {
            String uid = "YOUR_PLAY_UID";
            String apiKey = "YOUR_PLAY_API_KEY";
            // An isAllow of "T" selects the second uid and key pair.
            if ("T".equals(data.isAllow)) {
                uid = "YOUR_FREE_PLAY_UID";
                apiKey = "YOUR_FREE_PLAY_API_KEY";
            }

            Bundle bundle = new Bundle();
            bundle.putString("uid", uid);
            bundle.putString("vid", data.lessionAddress);

            bundle.putString("kejianID", data.kejianId);
            bundle.putString("banjiId", data.banjiId);
            bundle.putString("apiKey", apiKey);
            bundle.putString("local", null);

            IntentUtil.startPlayActivity(this, bundle);
        } else {
            IntentUtil.startWebViewActivity(this, data.ZhiboUrl);
        }
    }

    private Runnable getKejianRunnable = new Runnable() {
        @Override
        public void run() {
            loadKejianList();
        }
    };

    /**
     * 请求课件列表：PageType 为 Default/Next/Prev，KejianID 为当前课件ID
     */
    private void loadKejianList() {
        // Without a stored account the load ends as CONNECT_ERROR, which closes the spinner.
        if (account == null) {
            mHandler.obtainMessage(CONNECT_ERROR).sendToTarget();
        } else {

            StringBuilder para = new StringBuilder();
            // The stored password is decrypted and then hashed; that one hash goes into both the
            // signed string and the PassWord parameter.
            String md5_16_pwd = Utils.md5EncryptStr(TripleDES.keyDecrypt(account.password), false);
            // The signed string joins its fields with "$" and always uses KejianID 0 and PageType
            // Default, while the query below sends the current id and mode.
            para.append("xy_app").append("$").append("GetKejian")
                    .append("$").append(mBanjiId).append("$")
                    .append(account.userName).append("$").append(md5_16_pwd)
                    .append("$").append(0).append("$").append(DEFAULT);

            String md5str = Utils.md5EncryptStr(para.toString(), true);

            // The query is built as key=value pairs joined by "&".
            StringBuilder prefix = new StringBuilder();
            prefix.append("Md5str").append("=").append(md5str).append("&")
                    .append("Action").append("=").append("GetKejian").append("&")
                    .append("BanjiID").append("=").append(mBanjiId).append("&")
                    .append("UserName").append("=").append(account.userName).append("&")
                    .append("PassWord").append("=").append(md5_16_pwd).append("&")
                    .append("KejianID").append("=").append(mCurrentKejianId).append("&")
                    .append("PageType").append("=").append(mCurrentMode);

            // The whole query is URL-encoded, then encrypted, and the result is formatted into the
            // my_class string resource.
            String url = String.format(getString(R.string.my_class), TripleDES.keyEncrypt(URLEncoder.encode(prefix
                    .toString())));

            try {
                HttpDownload downloader = new HttpDownload(url);
                KejianParser kParser = new KejianParser(mBanjiId, mBanjiName, mKemuId, mKemuName);

                List<Kejian> kejianList = kParser.parseKejian(downloader.getContent());
                // The flag is cleared here and again in the handler, so a refresh that throws
                // still releases it through CONNECT_ERROR.
                mIsPullRefresh = false;

                // A null or empty page counts as FAILED.
                if (kejianList != null && kejianList.size() > 0) {
                    // Non-Default pages only widen the range: with 20..40 loaded, a Next page of
                    // 41..50 raises the max to 50 and leaves the min at 20.
                    if (mCurrentMode.equals(DEFAULT)) {
                        MIN_KEJIAN_ID = kParser.getMinId();
                        MAX_KEJIAN_ID = kParser.getMaxId();
                    } else {
                        if (mKejianList.size() > 0) {
                            if (Integer.parseInt(MIN_KEJIAN_ID) > Integer.parseInt(kParser.getMinId())) {
                                MIN_KEJIAN_ID = kParser.getMinId();
                            }
                            if (Integer.parseInt(MAX_KEJIAN_ID) < Integer.parseInt(kParser.getMaxId())) {
                                MAX_KEJIAN_ID = kParser.getMaxId();
                            }
                        }
                    }

                    mClassId = kParser.getClassId();
                    // the main thread adds the page to mKejianList, at the front for Prev
                    mHandler.obtainMessage(SUCCEED, mCurrentMode.equals(PREV) ? 1 : 0, 0, kejianList).sendToTarget();
                } else {
                    // The error text travels in the message's data bundle, not in obj.
                    Message msg = mHandler.obtainMessage(FAILED);
                    Bundle data = msg.getData();
                    data.putString("ERROR_MSG_KEY", kParser.getErrorMsg());
                    msg.sendToTarget();
                }

            } catch (MalformedURLException e) {
                // All three exceptions end the same way, as CONNECT_ERROR.
                e.printStackTrace();
                mHandler.obtainMessage(CONNECT_ERROR).sendToTarget();
            } catch (IOException e) {
                e.printStackTrace();
                mHandler.obtainMessage(CONNECT_ERROR).sendToTarget();
            } catch (HttpDownloadException e) {
                e.printStackTrace();
                mHandler.obtainMessage(CONNECT_ERROR).sendToTarget();
            }
        }
    }

    private void showProcessDialog() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(R.string.loading));
        mProgressDialog.setIndeterminate(false);
        // The spinner can be dismissed by the user while the load continues in the background.
        mProgressDialog.setCancelable(true);
        mProgressDialog.show();
    }

    private void cancelProgressDialog() {
        try {
            // The dialog is cancelled only while showing, and any exception from cancel is
            // ignored.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.cancel();
                mProgressDialog = null;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Keeps MyListView's firstItemIndex in step with the scroll position.
        mMyListView.firstItemIndex = firstVisibleItem;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            // A load starts only when the scroll stops with the last item, the footer, visible:
            // with a count of 11 the last visible position must be 10.
            if (view.getLastVisiblePosition() + 1 == view.getCount() && !mIsPullRefresh && !mIsLoadingMore) {
                // 滚动到底部,自动加载更多
                mIsLoadingMore = true;
                // loadMore hides the spinner, sets the text and hides the footer, so the footer is
                // shown again on the next line.
                loadMore(View.GONE, R.string.load_more);
                loadMoreLayout.setVisibility(View.VISIBLE);
                mCurrentMode = NEXT;
                mCurrentKejianId = MAX_KEJIAN_ID;
                new PullRefreshTask().execute();
            }

        }
    }

    /**
     * Sets the footer's progress bar visibility and text from the arguments; the footer itself is
     * always hidden here.
     */
    private void loadMore(int visible, int text) {
        loadMoreLayout.setVisibility(View.GONE);
        ProgressBar pb = (ProgressBar) loadMoreLayout.findViewById(R.id.list_more_progressbar);
        pb.setVisibility(visible);

        TextView tv = (TextView) loadMoreLayout.findViewById(R.id.list_more_textview);
        tv.setText(getString(text));
    }

    /**
     * Runs loadKejianList off the main thread; the list is updated through the handler message,
     * and onPostExecute only ends the refresh header for Prev.
     */
    private class PullRefreshTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            loadKejianList();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (mCurrentMode.equals(PREV)) {
                mMyListView.onRefreshComplete();
            }
        }
    }

    private class KejianHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // every load ends with one of these messages, failed or not
            mIsPullRefresh = false;
            mIsLoadingMore = false;
            switch (msg.what) {
            case CONNECT_ERROR:
                cancelProgressDialog();
                // The toast appears only when the device has no connection; other failures just
                // close the spinner.
                if (!Utils.isNetConnected(KejianActivity.this)) {
                    Toast.makeText(KejianActivity.this, R.string.notice_network_error, Toast.LENGTH_SHORT).show();
                }
                break;
            case SUCCEED:
                List<Kejian> kejianList = (List<Kejian>) msg.obj;
                // Prev pages go in front of the loaded entries, with a toast; Default and Next
                // pages go after them.
                if (msg.arg1 == 1) {
                    mKejianList.addAll(0, kejianList);
                    Toast.makeText(KejianActivity.this, R.string.load_data_succeed, Toast.LENGTH_SHORT).show();
                } else {
                    mKejianList.addAll(kejianList);
                }
                // The refresh header is reset on success and failure alike.
                mMyListView.onRefreshComplete();
                cancelProgressDialog();
                mKejianAdapter.setKejianList(mKejianList);
                break;
            case FAILED:
                mMyListView.onRefreshComplete();
                cancelProgressDialog();
                String error = msg.getData().getString("ERROR_MSG_KEY");
                if (TextUtils.isEmpty(error)) {

                }
                break;
            default:
                break;
            }
        }
    }

    @Override
    public void onResume() {
        // Start of the time on screen, read by onPause.
        beginTime = SystemClock.elapsedRealtime();
        super.onResume();
    }

    @Override
    public void onPause() {
        long endTime = SystemClock.elapsedRealtime();
        long stayTime = endTime - beginTime; // 计算时长
        // Every resume to pause interval is added to Utils' running total, in milliseconds of
        // elapsedRealtime.
        Utils.addLifeTime(stayTime);
        super.onPause();
    }

}
