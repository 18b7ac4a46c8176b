package com.obvara.utility;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050001;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020052;
    }
    public static final class string {
        public static final int action_settings=0x7f060003;
        public static final int hello_world=0x7f060002;
    }
}
