/*
 * Lists the Banji entries for one kemu, whose id, name, course id and course type arrive as intent
 * extras. The list first shows what ExamORM has cached, and a CursorLoader over the banji table
 * rebuilds mBanjiList whenever it delivers rows. In onCreate and on every pull-to-refresh,
 * getBanjiRunnable runs on the thread pool. It builds a signed, encrypted request, parses the
 * reply, stores it through ExamORM and posts a result code to BanjiHandler. The handler closes the
 * spinner, ends the pull refresh, and then either updates the adapter or shows a toast. Tapping an
 * entry opens the kejian screen, passing the kemu and banji details.
 */
package com.zalravio.activity;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalravio.R;
import com.zalravio.adapter.BanjiAdapter;
import com.zalravio.db.ExamORM;
import com.zalravio.db.ExamProvider;
import com.zalravio.http.HttpDownload;
import com.zalravio.http.HttpDownloadException;
import com.zalravio.http.ThreadPoolWrap;
import com.zalravio.json.BanjiParser;
import com.zalravio.model.Account;
import com.zalravio.model.Banji;
import com.zalravio.util.IntentUtil;
import com.zalravio.util.TripleDES;
import com.zalravio.util.Utils;
import com.zalravio.view.BanjiItemView;
import com.zalravio.view.MyListView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class BanjiActivity extends FragmentActivity 
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = BanjiActivity.class.getSimpleName();
    
    /**
     * Result codes passed from getBanjiRunnable to BanjiHandler as Message.what.
     */
    private static final int CONNECT_ERROR = 0;
    private static final int SUCCEED = 1;
    private static final int FAILED = 2;
    
    private Account account;
    private MyListView mListView;
    private ExamORM mExamORM;
    
    private List<Banji> mBanjiList = new ArrayList<Banji>();
    private BanjiAdapter mBanjiAdapter;
    private BanjiHandler mHandler;
    
    private String mKemuId;
    private String mKemuName;
    private String mCourseId;
    private String mCourseType;
    
    private ProgressDialog mProgressDialog;
    /**
     * Set only by the pull listener, so onPullRefreshFinished calls onRefreshComplete for
     * list-started refreshes and not for the initial load.
     */
    private boolean isPullRefresh = false;
    private long beginTime;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.banji_activity);
        
        // The launching intent must carry extras, since getExtras is used without a check. A
        // missing KEMU_* key leaves that field null in both the request and the database filter.
        Bundle bundle = getIntent().getExtras();
        mKemuId = bundle.getString("KEMU_ID_KEY");
        mKemuName =  bundle.getString("KEMU_NAME_KEY");
        mCourseId = bundle.getString("KEMU_COURSE_ID_KEY");
        mCourseType = bundle.getString("KEMU_COURSE_TYPE_KEY");
        
        mHandler = new BanjiHandler();
        mExamORM = ExamORM.getInstance(this);
        account = Utils.getAccount();
        findView();
        
        // The spinner appears only when nothing is cached for type 1 and this kemu. With cached
        // rows, the list shows them at once while the download refreshes in the background.
        if(!mExamORM.isCachedBanji(1, mKemuId)) {
            showProcessDialog();
        }
        ThreadPoolWrap.getThreadPool().executeTask(getBanjiRunnable);
    }

    private void findView() {
        TextView titleView = (TextView) findViewById(R.id.banji_title);
        titleView.setText(mKemuName);
        
        TextView free_banji_title_dian = (TextView)findViewById(R.id.free_banji_title_dian);
        // Names longer than nine characters show free_banji_title_dian, so a ten-character name
        // makes it visible and a nine-character name hides it.
        if(titleView.getText().length() > 9){
            free_banji_title_dian.setVisibility(View.VISIBLE);
        } else {
            free_banji_title_dian.setVisibility(View.GONE);
        }
        
        mListView = (MyListView) findViewById(R.id.list_view);
        mBanjiAdapter = new BanjiAdapter(BanjiActivity.this, 
                mExamORM.queryBanjiList(1, mKemuId));
        mListView.setAdapter(mBanjiAdapter);
        mListView.setOnItemClickListener(itemClickListener);
        mListView.setonRefreshListener(new MyListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Marks this run as user-started so the refresh header is closed when any result
                // code arrives.
                isPullRefresh = true;
                ThreadPoolWrap.getThreadPool().executeTask(getBanjiRunnable);
            }
        });
        
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Loader 0 calls back into onCreateLoader, which relies on mKemuId that onCreate has
        // already set.
        getSupportLoaderManager().initLoader(0, null, this);
    }
      
    private void onPullRefreshFinished() {
        if(isPullRefresh) {
            isPullRefresh = false;
            mListView.onRefreshComplete();
        }
    }
    
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {

            // Views of any other type are ignored.
            if(BanjiItemView.class.isInstance(view)){
                BanjiItemView itemView = (BanjiItemView) view;
                Banji banji = itemView.getBanji();
                // Only a keshi of exactly "0" shows the no_kejian toast. Any other value,
                // including null, opens the kejian screen.
                if("0".equals(banji.keshi)) {
                    Toast.makeText(BanjiActivity.this, R.string.no_kejian,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("KEMU_ID_KEY", mKemuId);
                    bundle.putString("KEMU_NAME_KEY", mKemuName);
                    bundle.putString("BANJI_ID_KEY", banji.banjiId);
                    bundle.putString("BANJI_NAME_KEY", banji.banjiName);
                    bundle.putString("BANJI_IS_DOWNLOAD", banji.IsDownload);
                    IntentUtil.startKejianActivity(BanjiActivity.this, bundle);
                }
            } 
        }
    };
    
    private void showProcessDialog() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(R.string.loading));
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setCancelable(true);
        mProgressDialog.show();
    }

    private void cancelProgressDialog() {
        try {
            // The field is nulled after cancelling, so later calls do nothing. Any exception
            // thrown while cancelling is ignored.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.cancel();
                mProgressDialog = null;
            }
        } catch (Exception e) {
        }
    }
    
    private Runnable getBanjiRunnable = new Runnable() {

        @Override
        public void run() {

            // With no account, no request is made and the handler treats the case like a
            // connection error.
            if (account == null) {
                mHandler.obtainMessage(CONNECT_ERROR).sendToTarget();
                return;
            }
          //初始化班级参数,从这个开始
            StringBuilder para = new StringBuilder();
            // The stored password is decrypted and then hashed with the false flag. That hash is
            // both sent as PassWord and folded into the signature.
            String pwd = TripleDES.keyDecrypt(account.password);
            String md5_16_pwd = Utils.md5EncryptStr(pwd, false);
            
            // Md5 signature over the request parameters
            para.append("xy_app").append("$").append("GetBanji").append("$")
                    .append(mCourseId).append("$").append(mCourseType)
                    .append("$").append(mKemuId).append("$")
                    .append(account.userName).append("$").append(md5_16_pwd);
            // The signature is the md5 (true flag) of the $-joined fields in this fixed order, so
            // changing any value or the order changes it.
            String md5str = Utils.md5EncryptStr(para.toString(), true);
            StringBuilder prefix = new StringBuilder();
            prefix.append("Md5str=").append(md5str).append("&Action=GetBanji")
                    .append("&ProductID=").append(mCourseId)
                    .append("&ProductType=").append(mCourseType)
                    .append("&KemuID=").append(mKemuId).append("&UserName=")
                    .append(account.userName).append("&PassWord=")
                    .append(md5_16_pwd).append("&isLast=").append("yes");
           
            
            // The whole query string is URL-encoded and then encrypted, and the result fills the
            // format argument of the my_class resource.
            String url = String.format(getString(R.string.my_class), TripleDES
                    .keyEncrypt(URLEncoder.encode(prefix.toString())));
            try {
                HttpDownload downloader = new HttpDownload(url);
                

                BanjiParser bParser = new BanjiParser(mKemuId, 1);
                List<Banji> banjiList = bParser.parseBanji(downloader.getContent());
                // Only a non-empty parse replaces the in-memory list and the cache. A null or
                // empty result posts FAILED with the parser's error message.
                if (banjiList != null && banjiList.size() > 0) {
                    if(mBanjiList.size() > 0){
                       mBanjiList.clear();
                    }
                    // Rows are cached under this kemu with type 1, the same type used by
                    // isCachedBanji, queryBanjiList and the loader filter.
                    mExamORM.insertBanjiList(banjiList, mKemuId, 1);
                    mBanjiList.addAll(banjiList);
                    mHandler.obtainMessage(SUCCEED).sendToTarget();
              
                } else {
                    Message msg = mHandler.obtainMessage(FAILED);
                    msg.getData().putString("ERROR_MSG_KEY", bParser.getErrorMsg());
                    msg.sendToTarget();
                }
            } catch (MalformedURLException e) {
                // All three failure kinds end in the same CONNECT_ERROR code.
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
    };
    
    @Override
    public void onResume() {
        // Same visible-time accounting as in AboutActivity. The start is taken on each resume, and
        // the interval is added on the following pause.
        beginTime = SystemClock.elapsedRealtime();
        super.onResume();
    }

    @Override
    public void onPause() {
        Utils.addLifeTime(SystemClock.elapsedRealtime() - beginTime);
        super.onPause();
    }

    private class BanjiHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Created in onCreate, so messages run on the UI thread, where dialogs and the adapter
            // may be touched.
            super.handleMessage(msg);

            switch (msg.what) {
            case CONNECT_ERROR:
                cancelProgressDialog();
                onPullRefreshFinished();
                // A toast appears only when the device has no network. Other download failures
                // just close the spinner and refresh header.
                if (!Utils.isNetConnected(BanjiActivity.this)) {
                    Toast.makeText(BanjiActivity.this, R.string.notice_network_error,
                            Toast.LENGTH_SHORT).show();
                }
                break;
                    
            case FAILED:
                cancelProgressDialog();
                onPullRefreshFinished();
                String error = msg.getData().getString("ERROR_MSG_KEY");
                // A missing or empty parser message falls back to a fixed text.
                if (TextUtils.isEmpty(error)) {
                    error = "server exception, no banji ";
                }
                Toast.makeText(BanjiActivity.this, error, Toast.LENGTH_SHORT).show();
                break;
            case SUCCEED:
                cancelProgressDialog();
                onPullRefreshFinished();
                mBanjiAdapter.setBanjiList(mBanjiList);
                break;

            default:
                break;
            }
            
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Same filter as the cached query: type 1 and this kemu id, bound as an argument rather
        // than concatenated.
        String where = "type = 1 AND kemu_id = ?";
        String[] whereArgs = new String[] { String.valueOf(mKemuId) };
        return new CursorLoader(this, ExamProvider.TABLE_BANJI_URI,
                ExamORM.BANJI_PROJECTION, where, whereArgs, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // An empty or null cursor leaves the current list as it is. moveToFirst is needed before
        // the do-while so the first row is read.
        if (data != null && data.getCount() > 0) {
            mBanjiList.clear();
            data.moveToFirst();
            do {
                mBanjiList.add(mExamORM.buildBanji(data));
            } while (data.moveToNext());
            mBanjiAdapter.setBanjiList(mBanjiList);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursor) {
    }
    
    
}
