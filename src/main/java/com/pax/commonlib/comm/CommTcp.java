/*
 * Implements IComm over a TCP socket channel. connect opens the channel in non-blocking mode so
 * that a Selector can limit the handshake to connectTimeout, then switches the channel back to
 * blocking mode and takes the socket's streams, which send and recv use. recv uses transTimeout as
 * the socket read timeout, and another thread can stop it through cancelRecv. The channel, the
 * streams and isConnected are shared state: connect sets them and disconnect clears them, so
 * connect must come first. Failures in connect, disconnect, send and recv are thrown as a
 * CommException with a COMM_ERR code.
 */
package com.pax.commonlib.comm;

import com.pax.commonlib.log.AppDebug;
import com.pax.commonlib.utils.CommonUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * Tcp 通道
 */
public class CommTcp implements IComm {

    private static final String TAG = "CommTcp"; //$NON-NLS-1$

    private String host;

    private int port;

    /**
     * In milliseconds, because it is passed to Selector.select; a value of 0 makes that select
     * wait with no limit.
     */
    private int connectTimeout;

    /**
     * In milliseconds, because recv applies it as the socket read timeout; a value of 0 lets each
     * read wait with no limit.
     */
    private int transTimeout;

    private SocketChannel client;

    /**
     * Becomes true only at the end of a successful connect and is cleared by disconnect.
     * getConnectStatus reads only this flag, so it never reports CONNECTING.
     */
    private boolean isConnected;

    private OutputStream outputStream;

    private InputStream inputStream;

    /**
     * volatile so that the recv loop sees a cancelRecv made on another thread.
     */
    private volatile boolean cancelRecvFlag;

    public CommTcp(String host, int port, int conTimeout, int transTimeout) {
        this.host = CommonUtils.formatIpAddress(host);
        this.port = port;
        this.connectTimeout = conTimeout;
        this.transTimeout = transTimeout;
    }

    @Override
    public int getConnectTimeout() {
        return connectTimeout;
    }

    @Override
    public void setConnectTimeout(int timeout) {
        this.connectTimeout = timeout;
    }

    @Override
    public int getTransTimeout() {
        return transTimeout;
    }

    @Override
    public void setTransTimeout(int timeout) {
        this.transTimeout = timeout;
    }

    /**
     * 建立TCP连接
     * 
     * @throws CommException
     */
    @Override
    public void connect() throws CommException {
        Selector selector = null;
        try {
            SocketAddress svrAddr = new InetSocketAddress(host, port);
            client = SocketChannel.open();
            // Non-blocking mode makes connect below return at once, so the selector can put a
            // limit on the wait.
            client.configureBlocking(false);

            selector = Selector.open();
            SelectionKey key = client.register(selector, SelectionKey.OP_CONNECT);

            client.connect(svrAddr);
            // Waits up to connectTimeout ms for the connect to become ready; a result of 0 means
            // the time ran out.
            int readyChannels = selector.select(connectTimeout);
            if (readyChannels == 0) {
                AppDebug.w(TAG, "no channel ready!"); //$NON-NLS-1$
                throw new IOException("No channel ready!"); //$NON-NLS-1$
            }
            if (key.isConnectable()) {
                // finishConnect completes the handshake, or throws if the connection failed.
                if (!client.finishConnect()) {
                    AppDebug.w(TAG, "not connected!"); //$NON-NLS-1$
                    throw new IOException("Not connected!"); //$NON-NLS-1$
                }
                // A channel that still has a valid key cannot be put back into blocking mode, so
                // the key is cancelled first.
                key.cancel();
                // In non-blocking mode read returns 0 once nothing is pending, so this loop throws
                // away any bytes already waiting without blocking.
                while (client.read(garbageBuffer) > 0) {
                    garbageBuffer.clear();
                }
                client.configureBlocking(true);

                // The streams are taken only after blocking mode is restored, because they cannot
                // be used on a non-blocking channel.
                outputStream = client.socket().getOutputStream();
                inputStream = client.socket().getInputStream();
                // Set last, so a failure at any earlier step leaves the object reporting
                // DISCONNECTED.
                isConnected = true;
                AppDebug.i(TAG, "tcp connected!"); //$NON-NLS-1$
            } else {
                AppDebug.e(TAG, "not connectable!"); //$NON-NLS-1$
                throw new IOException("Not connectable!"); //$NON-NLS-1$
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Every failure, including a timeout, becomes the connect-failure code. The channel is
            // closed here, since disconnect closes only a connected one.
            closeQuietly(client);
            throw new CommException(CommException.COMM_ERR_CONNECT);
        } finally {
            // The selector is needed only for the connect wait, so it is closed on success and on
            // failure.
            closeQuietly(selector);
        }
    }

    /**
     * Closes a resource that may be null, and prints any close error instead of throwing it, so
     * the exception already being handled is not replaced.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取TCP通道连接状态
     * 
     * @return ConnectStatus
     */
    @Override
    public ConnectStatus getConnectStatus() {
        if (isConnected) {
            return ConnectStatus.CONNECTED;
        }
        return ConnectStatus.DISCONNECTED;
    }

    /**
     * 关闭TCP连接
     * 
     * @throws CommException
     */
    @Override
    public void disconnect() throws CommException {
        try {
            AppDebug.i(TAG, "closing..."); //$NON-NLS-1$
            // When not connected, nothing is closed, but the finally block still clears the
            // fields.
            if (isConnected) {
                client.socket().shutdownInput();
                client.socket().shutdownOutput();
                client.close();
                AppDebug.i(TAG, "ip client closed"); //$NON-NLS-1$
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommException(CommException.COMM_ERR_DISCONNECT);
        } finally {
            // Runs even when closing failed, so after any disconnect the object is back in the
            // unconnected state and connect must be called again.
            client = null;
            inputStream = null;
            outputStream = null;
            isConnected = false;
            AppDebug.i(TAG, "close finally"); //$NON-NLS-1$
        }
    }

    /**
     * 通过TCP通道发送数据
     * 
     * @param data
     *            要发送的数据
     * @throws CommException
     */
    @Override
    public void send(byte[] data) throws CommException {
        try {
            // Before connect or after disconnect, outputStream is null; the resulting exception is
            // reported as COMM_ERR_SEND, like any write failure.
            outputStream.write(data);
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommException(CommException.COMM_ERR_SEND);
        }
    }

    /**
     * 通过TCP通道接收数据
     * 
     * @param expLen
     *            期望接收的数据长度
     * @return 实际接收的数据
     * @throws CommException
     */
    @Override
    public byte[] recv(final int expLen) throws CommException {
        // A length of zero returns an empty array without using the socket.
        if (expLen == 0) {
            return new byte[0];
        }

        byte[] buf = new byte[expLen];
        try {
            int totalLen = 0;
            int cLen;
            // The timeout is set on every call so that a changed transTimeout takes effect; it
            // limits each read, not the whole loop.
            if (client != null)
                client.socket().setSoTimeout(transTimeout);
            // The flag is cleared at the start, so a cancelRecv made before this call has no
            // effect. It is checked only between reads, so a read that is already waiting ends
            // only on data, end of stream or timeout.
            cancelRecvFlag = false;
            while (totalLen < expLen) {
                if (cancelRecvFlag) {
                    AppDebug.w(TAG, "recv cancelled! currently recved " + totalLen); //$NON-NLS-1$
                    throw new CommException(CommException.COMM_ERR_CANCEL);
                }
                try {
                    cLen = inputStream.read(buf, totalLen, expLen - totalLen);
                } catch (SocketTimeoutException e) {
                    cLen = 0; // the socket reports a timeout by throwing, not by a 0 read
                }
                // Example with expLen 10: a read of 4 bytes followed by end of stream returns
                // those 4 bytes, while end of stream before any byte arrives becomes
                // COMM_ERR_RECV.
                if (cLen < 0) {
                    if (totalLen > 0) {
                        break;
                    } else {
                        throw new IOException("Conntection reset"); //$NON-NLS-1$
                    }
                } else if (cLen == 0) {
                    // A timeout ends the loop with whatever has arrived, so the caller must check
                    // the returned length; for example, 4 bytes followed by a timeout returns 4
                    // bytes.
                    AppDebug.w(TAG, "tcp recv timed out!"); //$NON-NLS-1$
                    break;
                }
                totalLen += cLen;
                AppDebug.d(TAG, "recved " + cLen + ", total " + totalLen); //$NON-NLS-1$
            }
            byte[] ret = new byte[totalLen];
            System.arraycopy(buf, 0, ret, 0, totalLen);

            return ret;
        } catch (CommException ce) {
            ce.printStackTrace();
            // Cancellation keeps its own code; any other CommException is reported as a receive
            // failure.
            if (ce.getExceptionCode() == CommException.COMM_ERR_CANCEL) {
                throw ce;
            } else {
                throw new CommException(CommException.COMM_ERR_RECV);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommException(CommException.COMM_ERR_RECV);
        }
    }

    /**
     * Scratch buffer shared by connect and reset for draining. clear resets its position so each
     * read can fill all 1024 bytes again.
     */
    private ByteBuffer garbageBuffer = ByteBuffer.allocate(1024);

    /**
     * 以非阻塞方式读出没有读走的乱数据，然后恢复阻塞模式
     */
    @Override
    public void reset() {
        try {
            // The same drain as in connect. Errors are only printed, including the one raised when
            // this is called before connect, while client is null.
            client.configureBlocking(false);
            while (client.read(garbageBuffer) > 0) {
                garbageBuffer.clear();
            }
            client.configureBlocking(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void cancelRecv() {
        // Only sets the flag; recv checks it before its next read and then throws COMM_ERR_CANCEL.
        cancelRecvFlag = true;
    }

}
