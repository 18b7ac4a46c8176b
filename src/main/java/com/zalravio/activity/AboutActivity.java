/*
 * Shows an about screen whose title and version line come from string resources, with the version
 * line ending in Utils.getApkInfo(1). The back image acts like the system Back key. The time
 * between onResume and onPause is measured and passed to Utils.addLifeTime, so beginTime must be
 * set in onResume before a pause records the interval.
 */
package com.zalravio.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalravio.R;
import com.zalravio.util.Utils;

public class AboutActivity extends Activity {


    private long beginTime;
    private TextView versiong_code;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);

        TextView title = (TextView) findViewById(R.id.title_name);
        versiong_code = (TextView)findViewById(R.id.versiong_code);
        versiong_code.setText(getString(R.string.about_version).toString()
                + Utils.getApkInfo(1));
        title.setText(getString(R.string.about));
        //backBtn
        ImageView backBtn = (ImageView)findViewById(R.id.back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }


    @Override
    public void onResume() {
        // Elapsed realtime never runs backwards and keeps counting through sleep, so a clock
        // change by the user can't make the interval negative.
        beginTime = SystemClock.elapsedRealtime();
        super.onResume();
    }

    @Override
    public void onPause() {
        Utils.addLifeTime(SystemClock.elapsedRealtime() - beginTime);
        super.onPause();
    }
}
