/*
 * Base activity that turns on Config.enableStrictMode before the framework's onCreate runs. It
 * makes the hardware Menu key open the options menu, while every other key gets the default
 * handling.
 */
package com.zalravio.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.zalravio.util.Config;

public class BasicActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Config.enableStrictMode();
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            super.openOptionsMenu();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
}
