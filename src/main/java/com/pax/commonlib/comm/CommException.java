/*
 * Gives each communication failure its own error code, all placed just below COMM_ERR_START:
 * COMM_ERR_CONNECT is -131072 - 1 = -131073 and COMM_ERR_CANCEL is -131079.
 */
package com.pax.commonlib.comm;

import com.pax.commonlib.exception.CommonException;

public class CommException extends CommonException {
	private static final long serialVersionUID = 1L;
	private static final int COMM_ERR_START = -131072;

	public static final int COMM_ERR_CONNECT = COMM_ERR_START - 1;
	public static final int COMM_ERR_SEND = COMM_ERR_START - 2;
	public static final int COMM_ERR_RECV = COMM_ERR_START - 3;
	public static final int COMM_ERR_DISCONNECT = COMM_ERR_START - 4;
	public static final int COMM_ERR_HTTP_GET = COMM_ERR_START - 5;
	public static final int COMM_ERR_HTTP_POST = COMM_ERR_START - 6;

	public static final int COMM_ERR_CANCEL = COMM_ERR_START - 7;

	public CommException(int code) {
		super(code);
	}
}
