package com.pax.commonlib.log;

import android.util.Log;

/**
 * 日志输出，每个级别由各自的开关控制
 */
public class AppDebug {

    public static boolean DEBUG_D = true;
    public static boolean DEBUG_E = true;
    public static boolean DEBUG_I = true;
    public static boolean DEBUG_V = true;
    public static boolean DEBUG_W = true;

    public static void d(String tag, String msg) {
        if (DEBUG_D) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (DEBUG_E) {
            Log.e(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (DEBUG_I) {
            Log.i(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (DEBUG_V) {
            Log.v(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (DEBUG_W) {
            Log.w(tag, msg);
        }
    }
}
