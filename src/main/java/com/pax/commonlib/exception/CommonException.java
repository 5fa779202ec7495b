/*
 * Base exception that carries an integer code. The code constructor builds its message from
 * ExceptionCodeParser's text for that code plus the code in hex, while the message constructor
 * leaves the code at 0.
 */
package com.pax.commonlib.exception;

/**
 * 自定义异常
 */
public abstract class CommonException extends Exception {

    private static final long serialVersionUID = 1L;
    /**
     * 异常码
     */
    private int exceptionCode = 0;

    public CommonException(String message) {
        super(message);
    }

    public CommonException(int code) {
        super(searchMessage(code));
        exceptionCode = code;
    }

    private static String searchMessage(int exceptionCode) {
        String message = ExceptionCodeParser.getInstance().code2String(exceptionCode);
        // For a code of -16, -(-16) is 16, so the suffix is (-0x10).
        message += String.format("(-0x%x)", -(exceptionCode)); //$NON-NLS-1$
        return message;
    }

    @Override
    public void printStackTrace() {
        System.err.println("Exception Code : " + exceptionCode); //$NON-NLS-1$
        super.printStackTrace();
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}
