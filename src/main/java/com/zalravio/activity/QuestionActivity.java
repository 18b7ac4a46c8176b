/*
 * Hosts two tabs in a ViewPager driven by TabPageIndicator: a ReplyFragment at position 0 and a
 * QuestionFragment at position 1, built from the intent's BANJI_ID_KEY and CLASS_ID_KEY. The
 * adapter keeps both fragments in activity fields, so the back button, the back key and the
 * indicator callbacks can ask QuestionFragment about unsaved text and hide its keyboard. Leaving
 * the QuestionFragment tab with text entered asks for confirmation first. Visible time is added to
 * Utils.addLifeTime between onResume and onPause.
 */
package com.zalravio.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.zalravio.R;
import com.zalravio.fragment.QuestionFragment;
import com.zalravio.fragment.ReplyFragment;
import com.zalravio.indicator.TabPageIndicator;
import com.zalravio.util.DialogUtil;
import com.zalravio.util.Utils;

/**
 * questions & answers
 */
public class QuestionActivity extends FragmentActivity implements TabPageIndicator.OnHideInputMethodListener, TabPageIndicator.OnTabReselectedListener {

    private static final String TAG = QuestionActivity.class.getSimpleName();

    /**
     * These are the adapter positions; TYPE_ANSWER is the position of the QuestionFragment tab.
     */
    public static final int TYPE_QUESTION = 0;
    public static final int TYPE_ANSWER = 1;


    private static final int DEFAULT_TAB_COUNT = 2;
    /**
     * Opened at start unless banjiId is "0".
     */
    private static final int DEFAULT_TAB_INDEX = 1;


    private QuestionAdapter mQuestionAdapter;
    private TabPageIndicator indicator;
    private String mAnswered;
    private String mMyQuestion;
    private QuestionFragment mQuesFragment;
    private ReplyFragment mReplyFragment;

    private long beginTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.question_activity);
        String banjiId = getIntent().getStringExtra("BANJI_ID_KEY");
        String classId = getIntent().getStringExtra("CLASS_ID_KEY");

        mAnswered = getResources().getString(R.string.answer);
        mMyQuestion = getResources().getString(R.string.my_question);

        mQuestionAdapter = new QuestionAdapter(getSupportFragmentManager(), banjiId, classId);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(mQuestionAdapter);

        indicator = (TabPageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        indicator.setHideInputMethodListener(this);
        indicator.setOnTabReselectedListener(this);

        // A banjiId of "0" keeps the first tab; any other value, null included, opens TYPE_ANSWER.
        if(!"0".equals(banjiId)){
            indicator.setSelectedTabIndex(DEFAULT_TAB_INDEX);
        }

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the QuestionFragment tab can hold unsaved text, so only that tab asks
                // before closing.
                if(indicator.getCurrentTabIndex() == TYPE_ANSWER && mQuesFragment.hasEditContent()) {
                    showConfirmDialog();
                } else{
                    finish();
                }
            }
        });
    }

    @Override
    public void onResume(){
        // Starts the span that onPause adds to Utils.addLifeTime.
        beginTime = SystemClock.elapsedRealtime();

        super.onResume();
    }

    @Override
    public void onPause(){
        Utils.addLifeTime(SystemClock.elapsedRealtime() - beginTime);

        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandled = true;
        // The event is consumed while the dialog is shown; every other
        // key goes to the default handling.
        if (KeyEvent.KEYCODE_BACK == keyCode && indicator.getCurrentTabIndex() == TYPE_ANSWER && mQuesFragment.hasEditContent()) {
            showConfirmDialog();
        } else {
            isHandled = super.onKeyDown(keyCode, event);
        }

        return isHandled;
    }

    private void showConfirmDialog() {
        // The positive button finishes the activity, and the negative one only dismisses the
        // dialog.
        DialogUtil.showConfirmDialog(this, R.drawable.exam8icon, R.string.quit_tips_title, R.string.discard_message, positiveListener, negativeListener);
    }

    class QuestionAdapter extends FragmentPagerAdapter {

        private String banjiId;
        private String classId;

        public QuestionAdapter(FragmentManager fm, String banjiId, String classId) {
            super(fm);
            this.banjiId = banjiId;
            this.classId = classId;
        }

        @Override
        public int getCount() {
            // Fixed at two, matching the two positions that getItem handles.
            return QuestionActivity.DEFAULT_TAB_COUNT;
        }

        @Override
        public Fragment getItem(int position) {
            // Each fragment is created once and then reused; any position other than 0 or 1
            // returns null.
            Fragment fragment = null;
            if (position == TYPE_QUESTION) {
                if (mReplyFragment == null) {
                    mReplyFragment = new ReplyFragment();
                }
                fragment = mReplyFragment;
            } else if (position == TYPE_ANSWER) {
                if (mQuesFragment == null) {
                    mQuesFragment = new QuestionFragment(banjiId, classId);
                }
                fragment = mQuesFragment;
            }
            return fragment;
        }

        // A pager restored after recreation hands back its saved fragments without getItem, so the
        // fields are taken from whatever the pager shows.
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object fragment = super.instantiateItem(container, position);
            if (position == TYPE_QUESTION) {
                mReplyFragment = (ReplyFragment) fragment;
            } else if (position == TYPE_ANSWER) {
                mQuesFragment = (QuestionFragment) fragment;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position 0 is titled with the answer string, position 1 with my_question, and any
            // other position gets an empty title.
            return position == TYPE_QUESTION ? mAnswered : position == TYPE_ANSWER ? mMyQuestion : "";
        }
    }

    private DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
            finish();
        }
    };

    private DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };


    @Override
    public void onHideInputMethod() {
        // Null until the pager has instantiated the second tab.
        if (mQuesFragment != null) {

            mQuesFragment.hideInputMethod();
        }
    }

    @Override
    public void onTabReselected(int position) {
        if (mQuesFragment != null) {
            mQuesFragment.hideInputMethod();
        }
    }
}
