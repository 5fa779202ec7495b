package com.pax.commonlib.algo;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 算法
 */
public class Algo {

    /**
     * 3DES (ECB, 无填充)
     *
     * @param key
     *            16 字节 (K1K2K1) 或 24 字节 (K1K2K3) 密钥
     * @param data
     *            8 字节整数倍的数据
     * @param mode
     *            1 加密, 0 解密
     */
    public static byte[] tdes(byte[] key, byte[] data, int mode) {
        byte[] key24 = new byte[24];
        System.arraycopy(key, 0, key24, 0, 16);
        System.arraycopy(key, key.length == 24 ? 16 : 0, key24, 16, 8);
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(mode == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key24, "DESede"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
