package com.pelvedex.datahub;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
