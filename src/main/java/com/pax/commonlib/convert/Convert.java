package com.pax.commonlib.convert;

/**
 * 数据格式转换
 */
public class Convert {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * 字节数组转大写十六进制字符串，{0x0A,0x1B} 转为 "0A1B"
     */
    public static String bcd2Str(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(HEX[(b >> 4) & 0x0F]);
            sb.append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * 十六进制字符串转字节数组，bcd2Str 的逆转换
     */
    public static byte[] str2Bcd(String str) {
        byte[] ret = new byte[str.length() / 2];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = (byte) ((Character.digit(str.charAt(2 * i), 16) << 4)
                    | Character.digit(str.charAt(2 * i + 1), 16));
        }
        return ret;
    }

    /**
     * short 按大端写入 data[offset], data[offset + 1]
     */
    public static void short2ByteArray(short value, byte[] data, int offset) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    /**
     * 从 data[offset] 起按大端读出 short
     */
    public static short byteArray2Short(byte[] data, int offset) {
        return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
    }
}
