package com.lansano.corriere.viewer;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
