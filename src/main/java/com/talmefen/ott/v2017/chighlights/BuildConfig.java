package com.talmefen.ott.v2017.chighlights;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
