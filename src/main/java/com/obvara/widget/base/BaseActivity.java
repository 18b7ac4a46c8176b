/*
 * Base activity that puts the shared title bar layout into the window title area and keeps
 * references to the bar and its widgets. onCreate requests the custom-title window feature. Each
 * setContentView override then installs the title layout and looks up its views. The title,
 * background and button helpers act only on those cached views, so they do nothing until content
 * is set or when a subclass turns the title off. Back presses go through onLeftBtnClick, which
 * finishes the activity by default.
 */
package com.obvara.widget.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obvara.widget.R;
import com.obvara.widget.TitleView;

/**
 * Base activity providing a custom title bar.
 */
public class BaseActivity extends Activity {
    protected Activity mActivity;
    protected TitleView mNavigatebar;
    protected ImageButton mButtonLeft;
    protected ImageButton mButtonRight;

    protected TextView mTitleTextView;
    protected boolean mIsVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = this;
        // The feature has to be requested before any content is set, so hasCustomTitle must return
        // the same value here and in initView.
        if (hasCustomTitle()) {
            mActivity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        initView();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);

        initView();
    }

    /**
     * Runs after the content is set because the custom title layout is applied to the window at
     * that point; the title views are looked up only once it is in place.
     */
    private void initView() {
        if (hasCustomTitle()) {
            mActivity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.view_title);
            mNavigatebar = (TitleView) findViewById(R.id.navigatebar);
            mButtonLeft = (ImageButton) findViewById(R.id.title_button_left);
            mButtonRight = (ImageButton) findViewById(R.id.title_button_right);
            mTitleTextView = (TextView) findViewById(R.id.title_text);
        }
    }

    /**
     * Whether the activity uses the custom title bar layout.
     *
     * @return true to install the custom title bar
     */
    protected boolean hasCustomTitle() {
        return true;
    }

    @Override
    public void setTitle(int titleId) {
        // Super is not called, so the activity's own window title never changes; before
        // setContentView, or without the custom title, the call is ignored.
        if (mTitleTextView != null) mTitleTextView.setText(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        if (mTitleTextView != null) mTitleTextView.setText(title);
    }

    public void setTitleBackground(int resid) {
        if (mNavigatebar != null) {
            mNavigatebar.setBackgroundResource(resid);
        }
    }

    /**
     * onBackPressed passes null here, so overrides must not dereference v.
     */
    public void onLeftBtnClick(View v) {
        finish();
    }

    public void onRightBtnClick(View v) {
    }

    /**
     * Returns null when there is no custom title, so callers must check before using the button.
     */
    protected ImageButton setRightBtnDrawable(int resid) {
        ImageButton buttonRight = null;
        if (mButtonRight != null) {
            mButtonRight.setVisibility(View.VISIBLE);
            mButtonRight.setImageResource(resid);
            buttonRight = mButtonRight;
        }
        return buttonRight;
    }

    protected void hideLeftButton() {
        if (mButtonLeft != null)
            mButtonLeft.setVisibility(View.GONE);
    }

    protected void hideRightButton() {
        if (mButtonRight != null)
            mButtonRight.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        onLeftBtnClick(null);
    }

    protected boolean isVisible() {
        return mIsVisible;
    }
}
