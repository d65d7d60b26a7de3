package jp.zalleno.android.mechastamp;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
