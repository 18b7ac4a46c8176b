/*
 * Plays one video full-screen in landscape, either streamed by the DWMediaPlayer SDK from vid,
 * userId and apiKey or read from a local path given in the launching Intent. onCreate reads the
 * intent, loads the saved position for vid from ExamORM, wires the views, starts a one-second
 * Timer whose messages refresh the SeekBar on the main thread, and begins asynchronous
 * preparation. Surface callbacks attach the player and, after the surface was destroyed, prepare
 * it again. onPrepared resumes from the saved position. Lifecycle methods pause, resume and
 * persist the position, and a study report runs on a pool thread when banjiID and kejianID were
 * given.
 */
package com.zalravio.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bokecc.sdk.mobile.play.DWMediaPlayer;
import com.zalravio.R;
import com.zalravio.db.ExamORM;
import com.zalravio.http.HttpDownload;
import com.zalravio.http.HttpDownloadException;
import com.zalravio.http.ThreadPoolWrap;
import com.zalravio.json.PlayerParser;
import com.zalravio.model.Account;
import com.zalravio.util.ParamsUtil;
import com.zalravio.util.TripleDES;
import com.zalravio.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as every player listener and as the surface callback, so all player and surface
 * events arrive on this one object.
 */
public class PlayerActivity extends Activity implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        SurfaceHolder.Callback, MediaPlayer.OnVideoSizeChangedListener {
    /**
     * 打印log使用
     */
    private static final String TAG = "PlayerActivity";

    /**
     * Created once in initPlayInfo and released and nulled in onDestroy; in between,
     * surfaceDestroyed only stops and resets it, so the same instance is prepared again.
     */
    private DWMediaPlayer player = null;
    /**
     * Filled from the "filepath" extra, whose presence alone turns isLocalPlay on.
     */
    private String path;
    private FileInputStream fileInputStream;
    private boolean isLocalPlay;
    /**
     * Set true only in onPrepared and cleared in surfaceDestroyed; the timer, play button, touch
     * handler and onPause act on the player only while it is true.
     */
    private boolean isPrepared;// 是否已经prepared
    /**
     * Set by onPause when the player was not yet prepared; onPrepared then does not auto-start,
     * and the next onResume clears it and starts only if preparation has finished by then.
     */
    private boolean isFreeze = false;// app是否从freeze状态中恢复
    private boolean isSurfaceDestroy = false;// surface是否已被销毁,重建时需要重新准备播放
    /**
     * Boxed so that null means onPause has not yet seen a prepared player; onResume and onPrepared
     * take no action on null.
     */
    private Boolean isPlaying; // 如果为true,表示onPause时处于播放状态,onResume时需要重新开始播放；

    /**
     * 用于显示缓冲状态
     */
    private LinearLayout loading;
    /**
     * 用于显示loading背景(图片+文字)
     */
    private LinearLayout playerLoadingLayout;
    /**
     * 用于显示error背景(图片+文字)
     */
    private LinearLayout playerErrorLayout;
    /**
     * Bound to the main looper because the activity is built on the main thread; onError posts
     * through it to swap the layouts.
     */
    private Handler mhandler = new Handler();// 主线程执行ui变更
    // 播放相关
    private TextView videoIdText;
    /**
     * 显示播放时长
     */
    private TextView playDuration;
    /**
     * 显示视频总时长
     */
    private TextView videoDuration;
    /**
     * 播放进度条
     */
    private SeekBar skbProgress;
    /**
     * 显示播放进度
     */
    private Handler playerHandler;
    private ImageView playOp;
    private TimerTask timerTask;
    /**
     * The Timer's own thread runs timerTask every second; the task only posts a message so that
     * playerHandler touches views on the main thread. Both are cancelled in onDestroy.
     */
    private Timer timer = new Timer();

    private SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;// 显示video的surface
    private Button subtitleBtn;
    private Button definitionBtn;
    private Button screenSizeBtn;
    private int currentScreenSizeFlag = 1;
    /**
     * Milliseconds to seek to once prepared: loaded from ExamORM in onCreate, updated in onPause
     * and surfaceDestroyed, and set to 0 there after completion.
     */
    private int currentPosition;// 当前播放的位置
    private TextView subtitleText;
    /**
     * Tracks whether the bottom bar is shown; it stays false until the player reports a positive
     * duration, because setLayoutVisibility changes nothing before that.
     */
    private boolean isDisplay = false;// 控制播放界面layout显示隐藏
    private ImageView backPlayList;
    /**
     * 显示播放界面顶部layout
     */
    private LinearLayout playerTopLayout;
    /**
     * 显示音量的layout
     */
    private LinearLayout volumeLayout;
    /**
     * 显示播放界面底部layout
     */
    private RelativeLayout playerBottomLayout;
    private AudioManager audioManager;
    private int currentVolume;
    private int maxVolume;
    /**
     * Empty by default so the ExamORM lookups in onCreate and initIntentParameters receive a
     * non-null key when the intent has no "vid".
     */
    private String vid = "";
    /**
     * 是否播放结束
     */
    private boolean isComplete = false;
    /**
     * Passed with vid to setVideoPlayInfo for online play; local play does not use them.
     */
    private String userId;
    private String apiKey;

    /**
     * 该Activity被激活时的系统开机以来的毫秒数
     */
    private long beginTime;

    /**
     * Per-video store of playback position and record id, keyed by vid.
     */
    private ExamORM mExamORM;

    /**
     * Last user read from ExamORM; when null, loadData sends no report.
     */
    private Account account;

    public final String NAME_SAVE_USER_INFO = "userInfo";

    public final String NAME_SAVE_USER_NAME = "UserName";

    /**
     * 从上层Activity向本Activity传递的数据（Intent）
     */
    private String banjiID, kejianID;
    private String url = null;
    /**
     * Volatile because loadData reads and rewrites it on a pool thread while initIntentParameters
     * and onRestart write it on the main thread.
     */
    private volatile int recordId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, which is why the window setup
        // comes first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除标题栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN); // 去除顶部通知栏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // 横屏
        setContentView(R.layout.play_activity);

        // ExamORM must exist before initIntentParameters, which queries it for the record id.
        mExamORM = ExamORM.getInstance(this);
        account = mExamORM.queryLastUser();
        initIntentParameters(getIntent());
        // Read after the intent is parsed so vid is known; onPrepared seeks here when the value is
        // positive.
        currentPosition = mExamORM.getVideoPositionByVid(vid);
        // Views come first and then the handler and task, because initPlayInfo schedules timerTask
        // and the handler writes to skbProgress.
        initView();// 初始化视图
        initPlayHander();
        initPlayInfo();
    }

    /**
     * 初始化界面上的view
     */
    private void initView() {
        playerTopLayout = (LinearLayout) this
                .findViewById(R.id.playerTopLayout);
        volumeLayout = (LinearLayout) findViewById(R.id.volumeLayout);
        playerBottomLayout = (RelativeLayout) this
                .findViewById(R.id.playerBottomLayout);
        playOp = (ImageView) findViewById(R.id.btnPlay);
        playDuration = (TextView) findViewById(R.id.playDuration);
        skbProgress = (SeekBar) findViewById(R.id.skbProgress);
        skbProgress.setOnSeekBarChangeListener(onSeekBarChangeListener);
        videoDuration = (TextView) findViewById(R.id.videoDuration);
        playDuration.setText(ParamsUtil.millsecondsToStr(0));
        videoDuration.setText(ParamsUtil.millsecondsToStr(0));
        playOp.setOnClickListener(onClickListener);
        backPlayList = (ImageView) findViewById(R.id.backPlayList);
        backPlayList.setOnClickListener(onClickListener);
        loading = (LinearLayout) findViewById(R.id.loading);
        playerLoadingLayout = (LinearLayout) this
                .findViewById(R.id.playerLoadingLayout);
        playerErrorLayout = (LinearLayout) this
                .findViewById(R.id.playerErrorLayout);
        surfaceView = (SurfaceView) this.findViewById(R.id.playerSurfaceView);
        surfaceHolder = surfaceView.getHolder();
        // Registering this callback is what later brings surfaceCreated, which arrives after
        // onCreate returns and so after initPlayInfo has created the player.
        surfaceHolder.addCallback(this);
        surfaceView.setOnTouchListener(touchListener);// 为surfaceview添加触屏事件
    }

    private void initPlayHander() {
        // Created on the main thread in onCreate, so handleMessage runs there even though the
        // Timer sends from its own thread.
        playerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (player != null && isPrepared) {
                    int position = player.getCurrentPosition();
                    int duration = player.getDuration();

                    // Skipped while the duration is not yet known (0 or less), which also keeps
                    // the division below from dividing by zero.
                    if (duration > 0) {
                        // Scales the position into SeekBar units: for a max of 100, position 30000
                        // ms and duration 120000 ms, pos is 100*30000/120000 = 25.
                        long pos = skbProgress.getMax() * position / duration;
                        playDuration.setText(ParamsUtil
                                .millsecondsToStr(player
                                        .getCurrentPosition()));
                        // 更新SeekBar的位置
                        skbProgress.setProgress((int) pos);
                    }
                }
            }
        };
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread; checking isPrepared here avoids queuing messages
                // before preparation, and the handler checks again on the main thread.
                if (isPrepared) {
                    playerHandler.sendEmptyMessage(0);
                }
            }
        };
    }

    /**
     * 初始化视频信息
     */
    private void initPlayInfo() {
        // No delay and a 1000 ms period; a TimerTask can be scheduled only once, so this must run
        // once per activity.
        timer.schedule(timerTask, 0, 1000);// TimerTask：时间任务TimerTask，1秒刷新一次，主要用以更新播放的seekBar及当前时间显示
        isPrepared = false;// 相关标志变量，当prepared完成后会设置为true
        // Display and listeners are attached later, in surfaceCreated.
        player = new DWMediaPlayer();
        player.reset();// 重置视频播放器
        try {
            // Online play hands vid, userId and apiKey to the SDK player; local play prepares only
            // if the file exists, otherwise isPrepared stays false and the controls stay inactive.
            if (!isLocalPlay) {
                player.setVideoPlayInfo(vid, userId, apiKey, this);// 设置视频信息
                player.prepareAsync();
            } else {
                File file = new File(path);
                if (file.exists()) {// 如果文件存在
                    player.setDataSource(path);// 设置要播放文件的路径
                    player.prepareAsync();// 准备播放视频
                }
            }
        } catch (IllegalArgumentException e) {
            Log.e("player error", e.getMessage());
        } catch (SecurityException e) {
            Log.e("player error", e.getMessage());
        } catch (IllegalStateException e) {
            Log.e("player error", e + "");
        } catch (IOException e) {
            Log.e("player error", e.getMessage());
        }
    }

    /**
     * 初始化传递的参数
     *
     * @param intent
     */
    private void initIntentParameters(Intent intent) {
        // If the intent carries no extras, bundle is null, but every hasExtra check is then false,
        // so it is never read.
        Bundle bundle = intent.getExtras();
        if (getIntent().hasExtra("uid")) {
            userId = bundle.getString("uid");
        }
        if (getIntent().hasExtra("apiKey")) {
            apiKey = bundle.getString("apiKey");
        }
        if (getIntent().hasExtra("vid")) {
            vid = bundle.getString("vid");
        }
        if (getIntent().hasExtra("banjiId")) {
            banjiID = bundle.getString("banjiId");
        }
        if (getIntent().hasExtra("kejianID")) {
            kejianID = bundle.getString("kejianID");
        }
        if (getIntent().hasExtra("local")) {
            url = bundle.getString("local");
        }
        if (getIntent().hasExtra("filepath")) {
            path = bundle.getString("filepath");
            // A "filepath" extra switches to local play whatever the other extras say.
            isLocalPlay = true;
        }
        // Starts from the record id stored for vid; loadData sends it and replaces it with the
        // server's reply.
        recordId = mExamORM.queryVideoRecordId(vid);
    }

    /**
     * Queues loadData on the shared thread pool to keep the network call off the main thread; both
     * onPrepared and onStop call this, so one viewing can send several reports.
     */
    private void isLearned() {
        ThreadPoolWrap.getThreadPool().executeTask(loadData);
    }

    private Runnable loadData = new Runnable() {
        @Override
        public void run() {
            try {
                if (account != null) {
                    StringBuilder para = new StringBuilder();
                    // Joins a fixed prefix with the user name, banjiID, kejianID and recordId
                    // using "$" and hashes the result; the same values go into the query built
                    // next, so a change to the fields has to be made in both places.
                    para.append("xy_app").append("$Study$").append(account.userName).append("$").append(banjiID).append("$").append(kejianID).append("$").append(recordId);
                    String md5str = Utils.md5EncryptStr(para.toString(), true);

                    StringBuilder prefix = new StringBuilder();
                    prefix.append("Md5str=").append(md5str).append("&Action=Study")
                            .append("&UserName=").append(account.userName).append("&BanjiID=").append(banjiID)
                            .append("&KejianID=").append(kejianID).append("&RecordID=").append(recordId);
                    // The query is URL-encoded, then passed through TripleDES.keyEncrypt, then
                    // formatted into the my_class string resource; this local url hides the field
                    // of the same name.
                    String url = String.format(getString(R.string.my_class), TripleDES.keyEncrypt(URLEncoder.encode(prefix.toString())));
                    HttpDownload downloader = new HttpDownload(url);
                    // The reply, parsed by PlayerParser, becomes the new recordId and is saved for
                    // vid, so the next report carries it.
                    recordId = PlayerParser.parse(downloader.getContent());
                    mExamORM.updateVideoPositonRecordId(vid, recordId);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (HttpDownloadException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnPlay:// 播放按钮操作
                    // Taps are ignored until the player is prepared.
                    if (isPrepared) {
                        // A paused local player is prepared synchronously before the toggle; any
                        // error is only logged and the toggle below still runs.
                        if (isLocalPlay) {
                            if (!player.isPlaying()) {
                                try {
                                    player.prepare();
                                } catch (IllegalArgumentException e) {
                                    Log.e("player error", e.getMessage());
                                } catch (SecurityException e) {
                                    Log.e("player error", e.getMessage());
                                } catch (IllegalStateException e) {
                                    Log.e("player error", e + "");
                                } catch (IOException e) {
                                    Log.e("player error", e + "");
                                }
                            }
                        }
                        // Toggles on the player's own state and sets the icon to the action the
                        // next tap will take.
                        if (player.isPlaying()) {// 如果正在播放
                            player.pause();// 暂停播放
                            playOp.setImageResource(R.drawable.btn_play);
                        } else {// 如果暂停播放
                            player.start();
                            playOp.setImageResource(R.drawable.btn_pause);
                        }
                    }
                    break;
                case R.id.backPlayList:// 返回列表
                    finish();
                    break;
            }
        }
    };

    SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        // Holds the target in milliseconds, recomputed on every change, so the seek happens only
        // once when the finger lifts.
        int progress = 0;

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // 设置当前播放的位置
            player.seekTo(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // Maps SeekBar units back to milliseconds: duration 120000 ms, progress 25 and max 100
            // give 120000*25/100 = 30000. It also runs for the changes that playerHandler makes.
            this.progress = player.getDuration() * progress
                    / skbProgress.getMax();
        }
    };

    private void setLayoutVisibility(int visibility, boolean isDisplay) {
        // Does nothing until the player reports a positive duration, so neither isDisplay nor the
        // bottom bar changes before the length is known.
        if (player != null && player.getDuration() > 0) {
            this.isDisplay = isDisplay;
            playerBottomLayout.setVisibility(visibility);// 设置Layout的可见性
        }
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false leaves the touch unconsumed.
            if (isPrepared && event.getAction() == MotionEvent.ACTION_DOWN) {// 按下时
                if (isDisplay) {// 如果底部bar正显示状态则隐藏
                    setLayoutVisibility(View.GONE, false);
                } else {// 控制条在隐藏状态，需要显示
                    setLayoutVisibility(View.VISIBLE, true);
                }
            }
            return false;
        }
    };

    @Override
    protected void onResume() {
        // Starts the span that onPause adds to Utils.addLifeTime.
        beginTime = SystemClock.elapsedRealtime();
        // If the pause came before preparation, playback starts only if the player has since been
        // prepared; otherwise it restarts only if it was playing at onPause.
        if (isFreeze) {
            isFreeze = false;
            if (isPrepared) {
                player.start();
            }
        } else if (isPlaying != null && isPlaying && isPrepared) {
            player.start();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        Utils.addLifeTime(SystemClock.elapsedRealtime() - beginTime);
        // With a prepared player, this stores the position and whether it was playing, then
        // pauses; before preparation it sets isFreeze so that onPrepared will not auto-start.
        if (isPrepared) {
            currentPosition = player.getCurrentPosition();// 保存当前播放的位置
            if (player.isPlaying()) {// 如果正在播放
                isPlaying = true;
            } else {
                isPlaying = false;
            }
            player.pause();
        } else {
            isFreeze = true;
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Sends a study report every time the screen leaves view, but only when both banjiID and
        // kejianID were passed in.
        if (!TextUtils.isEmpty(banjiID) && !TextUtils.isEmpty(kejianID)) {
            isLearned();
        }
    }

    // The report queued in onStop reads recordId on the pool thread, so the record starts anew
    // only when the screen comes back.
    @Override
    protected void onRestart() {
        super.onRestart();
        recordId = 0;
    }

    @Override
    protected void onDestroy() {
        // Stops the refresh ticks before the player is released; the handler's null check covers
        // any message already queued.
        if (timerTask != null) {
            timerTask.cancel();
        }
        timer.cancel();
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Sizes the surface buffer to the video's pixel size, while surfaceChanged sizes it to the
        // surface's own size.
        surfaceHolder.setFixedSize(width, height);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        holder.setFixedSize(width, height);// 设置视频格式信息
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            player.setDisplay(surfaceHolder);// 设置video的surfaceholder
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnBufferingUpdateListener(PlayerActivity.this);
            player.setOnPreparedListener(PlayerActivity.this);
            player.setOnErrorListener(PlayerActivity.this);
            player.setOnCompletionListener(PlayerActivity.this);
            player.setOnVideoSizeChangedListener(PlayerActivity.this);
            // On first creation, initPlayInfo has already begun preparation. Only after
            // surfaceDestroyed has reset the player must the local path be set again and
            // preparation restarted; online play is prepared again without another
            // setVideoPlayInfo call.
            if (isSurfaceDestroy) {// 如果是surface被摧毁后又被创建,表明应该设置视频路径并重新准备播放
                if (isLocalPlay) {
                    player.setDataSource(path);
                }
                player.prepareAsync();
            }
        } catch (Exception e) {
            Log.e("videoPlayer", "error", e);
        }
        Log.i("videoPlayer", "surface created");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (player != null) {
            // The position is saved only for a prepared player, and after completion 0 is saved so
            // the next opening starts at the beginning.
            if (isPrepared) {
                if (isComplete) {
                    currentPosition = 0;
                } else {
                    currentPosition = player.getCurrentPosition();
                }
                // 暂存播放时进度条的位置
                mExamORM.insertOrUpdateVideoPosition(vid, currentPosition);
            }
            // Stop and reset drop the data source, so isSurfaceDestroy tells surfaceCreated to set
            // it up again; clearing isPrepared stops the timer and controls from using the player
            // meanwhile.
            isPrepared = false;
            isSurfaceDestroy = true;
            player.stop();
            player.reset();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Marks the player ready and, like onStop, may queue a study report.
        isPrepared = true;
        if (!TextUtils.isEmpty(banjiID) && !TextUtils.isEmpty(kejianID)) {
            isLearned();
        }
        loading.setVisibility(View.GONE);// 隐藏进度条
        // Starts unless a pause arrived before preparation; if the player was paused at onPause,
        // it is paused again, which restores the state from before the surface was lost.
        if (!isFreeze) {// 不是freeze状态返回,直接播放
            player.start();
        }
        if (isPlaying != null && !isPlaying) {// freeze之前为暂停状态
            player.pause();
        }
        // Seeks after starting, so playback resumes from the saved millisecond position; at 0 it
        // plays from the start.
        if (currentPosition > 0) {// 之前播放过
            player.seekTo(currentPosition);
        }
        videoDuration.setText(ParamsUtil.millsecondsToStr(player.getDuration()));
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // The buffering percent is used as is, in the SeekBar's own units.
        skbProgress.setSecondaryProgress(percent);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // isComplete makes the surfaceDestroyed that follows finish save 0 after the stored
        // position has been deleted here.
        isComplete = true;
        mExamORM.deleteVideoPositionByVid(vid);
        finish();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The view change is posted to the main thread; returning true marks the error as handled,
        // so onCompletion is not called for it.
        mhandler.post(new Runnable() {
            @Override
            public void run() {
                playerLoadingLayout.setVisibility(View.GONE);
                playerErrorLayout.setVisibility(View.VISIBLE);
            }
        });
        return true;
    }
}
