package com.pax.commonlib.comm;

/**
 * 通道接口，用于建立、关闭通道连接，发送，接收数据
 */

public interface IComm {    
    
    /**
     * 通道连接状态
     */
    public enum ConnectStatus {
        /**
         * CommTcp only reports CONNECTED or DISCONNECTED.
         */
        DISCONNECTED, CONNECTING, CONNECTED
    }
    
    // 连接超时
    public int getConnectTimeout();
    
    /**
     * CommTcp uses this value only on the next connect, in milliseconds.
     */
    public void setConnectTimeout(int timeout);
    
    // 传输超时
    public int getTransTimeout();
    
    /**
     * CommTcp applies this at the start of every recv, in milliseconds, so a change takes effect
     * on the next call.
     */
    public void setTransTimeout(int timeout);
    
    
    /**
     * 建立连接
     * 
     * @throws CommException
     */
    public void connect() throws CommException;
    
    /**
     * 获取连接状态
     * 
     * @return ConnectStatus 连接状态
     */
    public ConnectStatus getConnectStatus();
    
    /**
     * 关闭连接
     * 
     * @throws CommException
     */
    public void disconnect() throws CommException;
    
    /**
     * 发送数据
     * 
     * @param data
     * @throws CommException
     */
    public void send(byte[] data) throws CommException;
  
    /**
     * 接收指定长度数据
     * 
     * @param expLen
     * @return
     * @throws CommException
     */
    public byte[] recv(final int expLen) throws CommException;
    
    /**
     * 重置通道
     * 清除未读走的数据
     */
    public void reset();

    /**
     * 取消当前接收
     */
    public void cancelRecv();
}
