package com.taldaria.goodmorning;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
