/*
 * Shows one lecture row of a course list and responds to a tap by either queuing a download or
 * starting playback. initView inflates the row layout, looks up its child views and calls setUI.
 * setUI reads the bound Kejian and its stored download record, then picks labels, icons and
 * visibility, and chooses which click listener the tap area gets. In download mode, an accepted
 * tap notifies the server twice: once through Utils and once through an encrypted request on a
 * pool thread. In play mode, a tap first checks the network, may show a dialog, and then opens
 * either the player or a web page.
 */
package com.zalravio.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalravio.R;
import com.zalravio.db.ExamORM;
import com.zalravio.http.HttpDownload;
import com.zalravio.http.HttpDownloadException;
import com.zalravio.http.ThreadPoolWrap;
import com.zalravio.json.RecordParser;
import com.zalravio.model.Account;
import com.zalravio.model.DownloadChildItem;
import com.zalravio.model.Kejian;
import com.zalravio.model.VideoDownloadTask;
import com.zalravio.util.DialogUtil;
import com.zalravio.util.IntentUtil;
import com.zalravio.util.TripleDES;
import com.zalravio.util.Utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;

public class KejianItemView extends LinearLayout {

    /**
     * Status codes compared with VideoDownloadTask.downloadStatus in setUI; playVideo compares
     * DOWNLOAD_FINISH with isFinished instead.
     */
    private static final int DOWNLOA_ING = 1;
    private static final int PAUSE = 2;
    private static final int DOWNLOAD_FINISH = 3;
    private ImageView mGoOnView;

    private static final String TAG = KejianItemView.class.getSimpleName();
    
    private TextView mKejianName;
    private TextView mKejianTeacher;
    private TextView mKejianTime;
    private ImageView mRightView;
    private TextView mDownloadText;
    private View mContainer;
    
    private Kejian mKejian;
    
    private Context mContext;
    
    RelativeLayout kejian_left_container;
    
    private ExamORM mExamORM;
    
    /**
     * Builds an empty row without inflating the layout, so setKejian must not be called until
     * onFinishInflate has run, because setUI reads the child views.
     */
    public KejianItemView(Context context) {
        super(context);
        mContext = context;
    }
    
    /**
     * The only constructor that inflates the layout at once, so the row can be rebound through
     * setKejian right away.
     */
    public KejianItemView(Context context, Kejian data) {
        super(context);
        mContext = context;
        mKejian = data;
        initView();
    }

    public KejianItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public KejianItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }
    
    private void initView() {
        mExamORM = ExamORM.getInstance(mContext);
        
        // Clearing first keeps a repeated initView from stacking a second copy of the layout
        // inside this row.
        removeAllViews();
        
        // With a null parent, the inflated root's layout_* attributes are not applied, so addView
        // gives it this LinearLayout's default layout params.
        View view = LayoutInflater.from(mContext).inflate(R.layout.kejian_item_view, null);
        addView(view);
        
        kejian_left_container = (RelativeLayout) view.findViewById(R.id.kejian_left_container);
        
        mKejianName = (TextView) view.findViewById(R.id.kejian_name);
        mKejianTeacher = (TextView) view.findViewById(R.id.kejian_teacher);
        mKejianTime = (TextView) view.findViewById(R.id.kejian_time_length);
        mRightView = (ImageView) view.findViewById(R.id.kejian_right_arrow);
        mDownloadText = (TextView) view.findViewById(R.id.download_text);

        mContainer = view.findViewById(R.id.download_layout);
        mGoOnView = (ImageView) view.findViewById(R.id.goon);
        
        setUI();
    }
    
    /**
     * With no connection, a dialog offers settings or cancel. With a connection whose type is not
     * "WIFI" (for example mobile data), a dialog offers continue, which plays, or settings. Only
     * on Wi-Fi does playback start without a prompt.
     */
    private void detectNetWork() {
        if (!Utils.isNetConnected(mContext)) {
            DialogUtil.showNetErrorDialog(mContext, setWlanListener, cancelListener);
        } else {
            if (!"WIFI".equalsIgnoreCase(Utils.getNetworkType(mContext))) {
                DialogUtil.showWlanDialog(mContext, continueListener, setWlanListener);
            } else {
                playVideo();
            }
        }
    }
    
    public Kejian getKejian() {
        return mKejian;
    }
    
    /**
     * Rebinds the row to another item, for example when a list reuses it; the layout must already
     * be inflated.
     */
    public void setKejian(Kejian data) {
        mKejian = data;
        setUI();
    }
    
    /**
     * Continue choice on the non-Wi-Fi warning: closes the dialog and plays anyway.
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
    
    /**
     * Above API level 10 this opens the general settings screen, otherwise the wireless settings
     * screen; the dialog itself is not cancelled here.
     */
    private DialogInterface.OnClickListener setWlanListener = new DialogInterface.OnClickListener() {
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (Build.VERSION.SDK_INT > 10) {
                mContext.startActivity(new Intent(Settings.ACTION_SETTINGS));
            } else {
                mContext.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            }
        }
    };
    
    /**
     * Does nothing while no item is bound. Download mode and play mode set the shared views
     * (download label, arrow, go-on icon, tap area) to opposite states, so a reused row switching
     * modes does not keep the old look.
     */
    private void setUI() {
        if (mKejian != null) {
            if (mKejian.isDownloadMode) {
                mContainer.setBackgroundResource(R.drawable.list_selector);
                mContainer.setVisibility(View.VISIBLE);
                mContainer.setPadding(0, 0, (int) mContext.getResources().getDimension(R.dimen.default_padding), 0);
                mDownloadText.setVisibility(View.VISIBLE);
                mDownloadText.setText(R.string.download);
                mDownloadText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.need_download_normal, 0, 0);

                // The download record is looked up by lessionAddress. With no record, or with a
                // status that matches none of the three codes, the row keeps the plain download
                // label and a tap queues a download.
                VideoDownloadTask task = mExamORM.getDownloadEntity(mKejian.lessionAddress);
                Log.d(TAG, "task = " + task + " mKejian.lessionAddress = " + mKejian.lessionAddress);
                if (task != null) {
                    Log.d(TAG, "task.downloadStatus = " + task.downloadStatus);
                    if (task.downloadStatus == DOWNLOA_ING) {
                        // setClickable(false) blocks taps while a download runs. An earlier
                        // listener may still be attached, and any later setOnClickListener call
                        // makes the area clickable again.
                        mContainer.setClickable(false);
                        mDownloadText.setText(R.string.downloading);
                        mDownloadText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.download_ing, 0, 0);
                    } else if (task.downloadStatus == DOWNLOAD_FINISH) {
                        mContainer.setClickable(false);
                        mDownloadText.setText(R.string.downloaded);
                        mDownloadText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.download_finish, 0, 0);
                    } else if (task.downloadStatus == PAUSE) {
                        // A paused download can be tapped to queue it again.
                        mContainer.setOnClickListener(downloadListener);
                        mDownloadText.setText(R.string.pause);
                        mDownloadText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.pause_icon, 0, 0);
                    } else {
                        mContainer.setOnClickListener(downloadListener);
                    }
                } else {
                    mContainer.setOnClickListener(downloadListener);
                }
                mDownloadText.setVisibility(View.VISIBLE);
                mRightView.setVisibility(View.GONE);
                mGoOnView.setVisibility(View.GONE);
                
                kejian_left_container.setBackgroundResource(R.drawable.kong);
                
                mKejianName.setTextColor(Color.BLACK);
                mKejianTeacher.setTextColor(Color.GRAY);
                mKejianTime.setTextColor(Color.GRAY);
            } else {
                mContainer.setOnClickListener(playClickListener);
                
                mDownloadText.setVisibility(View.GONE);
                
                // isLastStudy is a string flag, and only the exact value "1" counts. It hides the
                // tap area and arrow and shows the go-on icon; this branch leaves the text colours
                // as they were.
                if ("1".equals(mKejian.isLastStudy)) {
                    mRightView.setVisibility(View.GONE);
                    mGoOnView.setVisibility(View.VISIBLE);
                    mContainer.setPadding(0, 0, 0, 0);
                    mContainer.setVisibility(View.GONE);
                    kejian_left_container.setBackgroundResource(R.drawable.kong);
                } else {
                    mContainer.setBackgroundResource(R.drawable.list_selector);
                    
                    mRightView.setVisibility(View.VISIBLE);
                    mGoOnView.setVisibility(View.GONE);
                    
                    mContainer.setVisibility(View.VISIBLE);
                    mContainer.setPadding(0, 0, (int) mContext.getResources().getDimension(R.dimen.default_padding), 0);
                    kejian_left_container.setBackgroundResource(R.drawable.kong);
                    
                    mKejianName.setTextColor(Color.BLACK);
                    mKejianTeacher.setTextColor(Color.GRAY);
                    mKejianTime.setTextColor(Color.GRAY);
                }
                
            }
            // All three texts are set in both modes: the teacher name through the R.string.teacher
            // format, and the length through Utils.timeUtil.
            mKejianName.setText(mKejian.kejianName);
            mKejianTeacher.setText(String.format(mContext.getString(R.string.teacher), mKejian.teacher));
            mKejianTime.setText(Utils.timeUtil(mKejian.timelength));
        }
    }
    
    private View.OnClickListener downloadListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // Converts the Kejian fields into the typed arguments of the DownloadChildItem
            // constructor before handing the item to Utils.downLoad.
            DownloadChildItem mDownloadChildItem = new DownloadChildItem(
                    Integer.valueOf(mKejian.kemuId), mKejian.kemuName,
                    Integer.valueOf(mKejian.banjiId), mKejian.banjiName,
                    Integer.valueOf(mKejian.kejianId), mKejian.kejianName,
                    Double.valueOf(mKejian.download_daxiao), Integer.valueOf(mKejian.downloadstate),
                    String.valueOf(mKejian.lessionAddress), mKejian.timelength, mKejian.isAllow, mKejian.teacher,
                    mKejian.kemuname_banji);
            // Only when Utils.downLoad reports the item accepted does the row notify the server
            // and switch to the downloading label; a false result leaves the row unchanged.
            boolean download = Utils.downLoad(mContext, mDownloadChildItem, R.string.class_activity);
            if (download) {
                Utils.notifyServerPlayOrDownload(mContext.getApplicationContext(), mKejian.lessionAddress, "download");
                notifyServerStartDownload();
                mDownloadText.setText(R.string.downloading);
                mDownloadText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.download_ing, 0, 0);

                Toast.makeText(mContext, R.string.add_cache_succeed, Toast.LENGTH_SHORT).show();

            }
        }
    };
    
    private View.OnClickListener playClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            detectNetWork();
        }
    };

    /**
     * A non-empty ZhiboUrl takes priority and opens in a web view, skipping the server play notice
     * and the download lookup.
     */
    private void playVideo() {
        if (TextUtils.isEmpty(mKejian.ZhiboUrl)) {
            Utils.notifyServerPlayOrDownload(mContext.getApplicationContext(), mKejian.lessionAddress, "play");
            VideoDownloadTask task = mExamORM.getDownloadEntity(mKejian.lessionAddress);
            
            String uid = "YOUR_VIDEO_UID";
            String apiKey = "YOUR_VIDEO_API_KEY";
            // An isAllow value of "T" selects the second uid and apiKey pair; any other value,
            // null included, keeps the first pair.
            if ("T".equals(mKejian.isAllow)) {
                uid = "YOUR_ALLOWED_VIDEO_UID";
                apiKey = "YOUR_ALLOWED_VIDEO_API_KEY";
            }
            Bundle bundle = new Bundle();
            bundle.putString("uid", uid);
            bundle.putString("vid", mKejian.lessionAddress);
            bundle.putString("banjiId", mKejian.banjiId);
            bundle.putString("kejianID", mKejian.kejianId);
            bundle.putString("apiKey", apiKey);
            
            Log.d(TAG, "uid = " + uid + ", vid = " + mKejian.lessionAddress + ", banjiId = " + mKejian.banjiId + ", kejianID = " + mKejian.kejianId);
            
            // A finished local copy adds a "local" path to the bundle; otherwise the same bundle
            // goes to the player without it.
            if (task != null && task.isFinished == DOWNLOAD_FINISH) {
                bundle.putString("local", Utils.getLocalUrl(mKejian.lessionAddress));
                IntentUtil.startPlayActivity(mContext, bundle);
            } else {
                IntentUtil.startPlayActivity(mContext, bundle);
            }
            
        } else {
            IntentUtil.startWebViewActivity(mContext, mKejian.ZhiboUrl);
        }
    }
    
    /**
     * Sends the report on a pool thread so the network call stays off the UI thread. Failures are
     * only printed, and the row's downloading label is not rolled back.
     */
    private void notifyServerStartDownload() {
        final Kejian kejian = mKejian;
        ThreadPoolWrap.getThreadPool().executeTask(new Runnable() {
            
            @Override
            public void run() {
                try {
                    // With no stored user, no request is sent.
                    Account account = ExamORM.getInstance(mContext).queryLastUser();
                    if (account != null) {
                        StringBuilder mStringBuffer = new StringBuilder();
                        // The parameter string is URL-encoded first, then passed to
                        // TripleDES.keyEncrypt, then placed into the R.string.my_class format.
                        // The item is taken when the tap queues the task, so a later setKejian on
                        // a recycled row does not change what is reported.
                        mStringBuffer.append("Action=DownLoad").append("&UserName=")
                                .append(account.userName).append("&BanjiID=")
                                .append(kejian.banjiId).append("&KejianID=")
                                .append(kejian.kejianId);
                        String url = String.format(mContext.getString(R.string.my_class),
                                TripleDES.keyEncrypt(URLEncoder.encode(mStringBuffer.toString())));
                        HttpDownload httpDownload = new HttpDownload(url);
                        // The response goes to RecordParser, and its result is not used here.
                        RecordParser.parseRecord(httpDownload.getContent());
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (HttpDownloadException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
