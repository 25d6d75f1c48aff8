package com.veltaren.vigilante;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
