package com.pax.mpos.proto.baifutong.api;

import com.pax.commonlib.exception.CommonException;

/**
 * 协议层异常，错误码 -1 至 -110，消息取自 BaiFuTong 登记的错误码表
 */
public class BaiFuTongException extends CommonException {

    private static final long serialVersionUID = 1L;

    public BaiFuTongException(int code) {
        super(code);
    }
}
