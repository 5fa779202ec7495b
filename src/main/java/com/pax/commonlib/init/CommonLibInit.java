/*
 * Forwards an app context, and optionally an input stream of error-code message definitions, to
 * the ExceptionCodeParser instance from getInstance() so exception codes can be mapped to
 * messages.
 */
package com.pax.commonlib.init;

import android.content.Context;

import com.pax.commonlib.exception.ExceptionCodeParser;

import java.io.InputStream;

public class CommonLibInit {

    /** 初始化异常错误码对应的错误消息内容
     * @param context 当前应用的上下文context
     */
    public static void init(Context context) {
        ExceptionCodeParser.getInstance().init(context);
    }

    /** 初始化异常错误码对应的错误消息内容
     * @param context 当前应用的上下文context
     * @param inputStream 定义错误码和其对应的错误消息内容的输入流
     */
    public static void init(Context context, InputStream inputStream) {
        // The stream is handed on unchanged and is not closed here.
        ExceptionCodeParser.getInstance().init(context, inputStream);
    }

}
