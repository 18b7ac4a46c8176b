/*
 * A RelativeLayout with only the two standard constructors, so it can be built in code or inflated
 * from XML, and with no behaviour of its own.
 */
package com.obvara.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The title bar (R.id.navigatebar in view_title) that BaseActivity installs. Its title text and
 * buttons are children declared in that layout.
 */
public class TitleView extends RelativeLayout {

    public TitleView(Context context) {
        super(context);
    }

    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
