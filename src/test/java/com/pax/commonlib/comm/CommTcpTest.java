package com.pax.commonlib.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommTcpTest {

    private ServerSocket server;
    private Socket peer;
    private CommTcp tcp;

    @Before
    public void listen() throws Exception {
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // leading zeros and spaces, as a user may type the host
        tcp = new CommTcp(" 127.000.000.001", server.getLocalPort(), 3000, 3000);
        tcp.connect();
        peer = server.accept();
    }

    @After
    public void close() throws Exception {
        tcp.disconnect();
        peer.close();
        server.close();
    }

    @Test
    public void sendsAndReceivesTheFullLength() throws Exception {
        tcp.send(new byte[] {1, 2, 3});
        InputStream in = peer.getInputStream();
        assertArrayEquals(new byte[] {1, 2, 3}, new byte[] {(byte) in.read(), (byte) in.read(),
                (byte) in.read()});
        OutputStream out = peer.getOutputStream();
        out.write(new byte[] {4, 5});
        out.flush();
        Thread.sleep(100);
        out.write(new byte[] {6, 7});
        assertArrayEquals(new byte[] {4, 5, 6, 7}, tcp.recv(4));
    }

    @Test
    public void recvReturnsWhatCameWhenTheTimeRunsOut() throws Exception {
        tcp.setTransTimeout(300);
        peer.getOutputStream().write(new byte[] {9, 8});
        assertArrayEquals(new byte[] {9, 8}, tcp.recv(5));
    }

    @Test
    public void cancelRecvEndsAWaitingRecv() throws Exception {
        final AtomicReference<Integer> code = new AtomicReference<Integer>();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    tcp.recv(10);
                    code.set(0);
                } catch (CommException e) {
                    code.set(e.getExceptionCode());
                }
            }
        });
        reader.start();
        OutputStream out = peer.getOutputStream();
        out.write(1);
        Thread.sleep(300);
        tcp.cancelRecv();
        out.write(2); // the flag is seen between reads
        reader.join(3000);
        assertEquals(Integer.valueOf(CommException.COMM_ERR_CANCEL), code.get());
    }

    @Test
    public void connectFailsWhenNothingListens() throws Exception {
        ServerSocket gone = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = gone.getLocalPort();
        gone.close();
        try {
            new CommTcp("127.0.0.1", port, 1000, 1000).connect();
            fail("connected to a closed port");
        } catch (CommException e) {
            assertEquals(CommException.COMM_ERR_CONNECT, e.getExceptionCode());
        }
    }

    @Test
    public void aConnectThatTimesOutLeavesNoDescriptorOpen() throws Exception {
        // a server whose queue of unaccepted connections is full lets further connects wait
        ServerSocket busy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", busy.getLocalPort());
        List<SocketChannel> waiting = new ArrayList<SocketChannel>();
        for (int i = 0; i < 3; i++) {
            SocketChannel channel = SocketChannel.open();
            channel.configureBlocking(false);
            channel.connect(address);
            waiting.add(channel);
        }
        int before = openDescriptors();
        for (int i = 0; i < 10; i++) {
            try {
                new CommTcp("127.0.0.1", busy.getLocalPort(), 100, 100).connect();
                fail("connected to a full queue");
            } catch (CommException e) {
                assertEquals(CommException.COMM_ERR_CONNECT, e.getExceptionCode());
            }
        }
        assertTrue(openDescriptors() - before < 5);
        for (SocketChannel channel : waiting) {
            channel.close();
        }
        busy.close();
    }

    @Test
    public void connectAndDisconnectLeaveNoDescriptorOpen() throws Exception {
        int before = openDescriptors();
        for (int i = 0; i < 20; i++) {
            CommTcp other = new CommTcp("127.0.0.1", server.getLocalPort(), 3000, 3000);
            other.connect();
            server.accept().close();
            other.disconnect();
        }
        assertTrue(openDescriptors() - before < 10);
    }

    private static int openDescriptors() {
        return new File("/proc/self/fd").list().length;
    }
}
