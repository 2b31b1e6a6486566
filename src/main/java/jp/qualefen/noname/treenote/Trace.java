/*
 * Sends debug messages to the Android log under TAG_NAME, but only while IS_LOGGABLE is true and
 * the tag is non-null.
 */
package jp.qualefen.noname.treenote;

import android.util.Log;

public final class Trace {
    public static String TAG_NAME = "TreeNote";
    public static boolean IS_LOGGABLE = false; // デバッグアウトプットするか否かのフラグ

    public static void d(String msg) { // 引数をデバッグ用として渡す。
        if (IS_LOGGABLE) {
            if (TAG_NAME != null) {
                Log.d(TAG_NAME, msg);
            }
        }
    }

}
