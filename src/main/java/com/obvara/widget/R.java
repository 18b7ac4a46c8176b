package com.obvara.widget;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
        public static final int titleViewBackground = 0x7f010000;
        public static final int titleViewButtonTextColor = 0x7f010005;
        public static final int titleViewButtonTextSize = 0x7f010006;
        public static final int titleViewLeftButtonBackground = 0x7f010003;
        public static final int titleViewRightButtonBackground = 0x7f010004;
        public static final int titleViewTitleColor = 0x7f010001;
        public static final int titleViewTitleSize = 0x7f010002;
    }
    public static final class dimen {
        public static final int title_view_height = 0x7f050000;
    }
    public static final class drawable {
        public static final int bg_btn_normal = 0x7f020006;
        public static final int bg_btn_pressed = 0x7f020007;
        public static final int bg_btn_selector = 0x7f020008;
        public static final int window_background = 0x7f0200da;
    }
    public static final class id {
        public static final int navigatebar = 0x7f0900f4;
        public static final int title_button_left = 0x7f0900f5;
        public static final int title_button_right = 0x7f0900f6;
        public static final int title_custom_view = 0x7f0900f8;
        public static final int title_text = 0x7f0900f7;
    }
    public static final class layout {
        public static final int view_title = 0x7f03002e;
    }
    public static final class string {
        public static final int action_settings = 0x7f060003;
        public static final int app_name = 0x7f060001;
        public static final int hello_world = 0x7f060002;
        public static final int image_desc = 0x7f060000;
    }
    public static final class style {
        public static final int UIWidgetTheme = 0x7f070000;
        public static final int UIWidgetTheme_white = 0x7f070002;
        public static final int custom_title_theme = 0x7f070001;
    }
}
