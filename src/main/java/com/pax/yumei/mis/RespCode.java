package com.pax.yumei.mis;

import java.util.Hashtable;

/**
 * 响应码：设备返回的状态字，以及本库自己的错误码 53249 (0xD001) 至 53251 (0xD003)
 */
public class RespCode {

    /**
     * 与 Apdu.getStatus() 返回的有符号 short 比较
     */
    public static final short SUCCESS = (short) 0x9000;

    private static Hashtable<Integer, String> respCodeTable = new Hashtable<Integer, String>();

    public static void initRespCodeTable() {
        respCodeTable.put(0x9000, "成功");
        respCodeTable.put(53249, "连接失败");
        respCodeTable.put(53250, "设备未连接或通讯失败");
        respCodeTable.put(53251, "返回数据缺失或格式错误");
    }

    /**
     * 负的 short 状态字按其 16 位值查找
     */
    public static String getRespCodeMsg(int code) {
        if (code < 0 && code >= Short.MIN_VALUE) {
            code &= 0xFFFF;
        }
        String msg = respCodeTable.get(code);
        if (msg == null) {
            msg = String.format("未知响应码:%04X", code);
        }
        return msg;
    }
}
