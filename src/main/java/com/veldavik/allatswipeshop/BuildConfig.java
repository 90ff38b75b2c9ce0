package com.veldavik.allatswipeshop;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
