package jp.qualefen.noname.treenote;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
