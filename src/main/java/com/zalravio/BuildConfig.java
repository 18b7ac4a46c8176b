package com.zalravio;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
