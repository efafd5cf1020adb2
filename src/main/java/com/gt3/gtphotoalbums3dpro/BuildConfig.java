package com.gt3.gtphotoalbums3dpro;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
