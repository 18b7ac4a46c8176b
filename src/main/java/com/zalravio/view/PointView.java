/*
 * Draws a horizontal row of indicator dots and marks one of them as current. setPointCount creates
 * the dots from point_selector, and setPoint moves the enabled state between them, which the
 * selector can show with a different look. Both methods work on the shared mPointList.
 */
package com.zalravio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalravio.R;

import java.util.ArrayList;

public class PointView extends LinearLayout {
    private Context mContext;
    private static final int ORIENTATION = LinearLayout.HORIZONTAL;
    private ImageView mPointImageView;
    private LinearLayout.LayoutParams mLayoutParams;
    private ArrayList<View> mPointList;
    
    public PointView(Context context) {
        super(context);
        mContext = context;
        init();
        setOrientation(ORIENTATION);
    }
    
    public PointView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
        setOrientation(ORIENTATION);
    }
    
    private void init(){
        mLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mPointList = new ArrayList<View>();
    }
    
    /**
     * Adds indicator dots; the first dot starts enabled.
     * @param PointCount number of dots to add
     */
    public void setPointCount(int PointCount){
        // Dots are appended and never cleared, so a second call adds more dots, and a count of
        // zero or less adds none. After each dot is added, index 0 is enabled again; for example,
        // a count of 3 gives on, off, off.
        for (int i = 0; i < PointCount; i++) {
            mPointImageView =  new ImageView(mContext);
            mPointImageView.setImageResource(R.drawable.point_selector);
            // These padding values are raw pixels and are not scaled by screen density.
            mPointImageView.setPadding(5, 0, 5, 0);
            mPointImageView.setEnabled(false);
            mPointImageView.setLayoutParams(mLayoutParams);
            if (mPointList.size() == 0) {
                mPointImageView.setEnabled(true);
            } else {
                mPointList.get(0).setEnabled(true);
            }
            mPointList.add(mPointImageView);
            this.addView(mPointImageView);
        }
    }
    
    /**
     * Enables only dot i and disables the rest; for example, with 3 dots, setPoint(1) gives off,
     * on, off. An i outside 0..size-1 leaves every dot disabled.
     */
    public void setPoint(int i){
        for (int j = 0; j < mPointList.size(); j++) {
            if (j == i) {
                mPointList.get(i).setEnabled(true);
            }else{
                mPointList.get(j).setEnabled(false);
            }
        }
    }
}
