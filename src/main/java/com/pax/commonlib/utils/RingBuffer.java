package com.pax.commonlib.utils;

/**
 * 环形缓冲区：一个线程写入，另一个线程读出。读不阻塞，没有数据时返回 0。
 * 写满时覆盖最早未读的数据。
 */
public class RingBuffer {

    private final byte[] buffer;
    private int readPos = 0;
    private int count = 0;

    public RingBuffer(int capacity) {
        buffer = new byte[capacity];
    }

    public synchronized void write(byte[] data, int len) {
        for (int i = 0; i < len; i++) {
            buffer[(readPos + count) % buffer.length] = data[i];
            if (count < buffer.length) {
                count++;
            } else {
                readPos = (readPos + 1) % buffer.length;
            }
        }
    }

    /**
     * @return 实际读出的字节数
     */
    public synchronized int read(byte[] buf, int offset, int len) {
        int n = Math.min(len, count);
        for (int i = 0; i < n; i++) {
            buf[offset + i] = buffer[readPos];
            readPos = (readPos + 1) % buffer.length;
        }
        count -= n;
        return n;
    }

    public synchronized void reset() {
        readPos = 0;
        count = 0;
    }
}
