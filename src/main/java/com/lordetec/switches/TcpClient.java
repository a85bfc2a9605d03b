/*
 * Holds one TCP connection to the switcher on port 4001 and splits the work between two threads.
 * run() connects and then reads lines on whatever thread calls it, while sendMessage queues writes
 * on a single daemon sender thread. The latch mConnected links the two: every queued write waits
 * until run has connected or failed, and the shared volatile mOut decides whether the write
 * happens. stopClient clears mRun, stops the sender from taking new work and closes the socket,
 * which ends a blocked readLine in run.
 */
package com.lordetec.switches;

import android.content.Context;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one TCP connection to the switcher, at the address saved by the connect dialog. Lines from
 * the device go to the listener, except the PING reply, whose device name goes to
 * MainActivity.mHandler as MSG_TCP_DEVICESNAME.
 */
public class TcpClient {

    public static final int SERVER_PORT = 4001;
    private static final int CONNECT_TIMEOUT = 3000;

    private final Context mContext;
    private final OnMessageReceived mMessageListener;
    // One daemon thread writes the commands in the order they were given, off the main thread.
    private final ExecutorService mSender = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "TcpClient");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Counted down once run has connected or has failed to. Until then each queued send holds the
     * sender thread, so messages given before run starts wait instead of being dropped.
     */
    private final CountDownLatch mConnected = new CountDownLatch(1);
    private volatile Socket mSocket;
    private volatile OutputStream mOut;
    private volatile boolean mRun = true;

    public interface OnMessageReceived {
        void messageReceived(String message);
    }

    public TcpClient(Context context, OnMessageReceived listener) {
        mContext = context;
        mMessageListener = listener;
    }

    /** Writes the message once the connection is up; dropped when it never comes up. */
    public void sendMessage(final String message) {
        // After stopClient nothing more is queued; the executor would otherwise reject the task
        // with RejectedExecutionException.
        if (mSender.isShutdown()) {
            return;
        }
        mSender.execute(() -> {
            try {
                mConnected.await();
                OutputStream out = mOut;
                if (out != null) {
                    out.write(message.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            } catch (InterruptedException | IOException e) {
                // A failed write clears mOut, so every later queued message is dropped silently
                // instead of writing to the broken stream again.
                mOut = null;
            }
        });
    }

    public void stopClient() {
        mRun = false;
        mSender.shutdown();
        closeSocket();
    }

    /** Connects and reads the device's lines until stopClient or the end of the connection. */
    public void run() {
        // Reads the address saved by CustomDialog and trims it. An empty address fails below in
        // the same way as an unreachable host.
        String ip = mContext.getSharedPreferences("ConnectIP", Context.MODE_PRIVATE).getString("ip", "").trim();
        Socket socket = new Socket();
        mSocket = socket;
        try {
            if (ip.isEmpty()) {
                throw new IOException("no address");
            }
            // Gives up after CONNECT_TIMEOUT, 3000 ms, when the host does not answer.
            socket.connect(new InetSocketAddress(ip, SERVER_PORT), CONNECT_TIMEOUT);
        } catch (IOException e) {
            // Releases the senders that are waiting on the latch. mOut is still null at this
            // point, so their messages are dropped.
            mConnected.countDown();
            closeSocket();
            Handler handler = MainActivity.mHandler;
            // After stopClient no error is reported, so stopping during a connect attempt shows
            // nothing to the user.
            if (mRun && handler != null) {
                handler.sendEmptyMessage(MainActivity.MSG_TCP_ERROR);
            }
            return;
        }
        try {
            // mOut is set before the countdown, so a sender released by the latch already sees the
            // stream.
            mOut = socket.getOutputStream();
            mConnected.countDown();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            // mRun is checked once per line. After stopClient the loop ends at the next line, or
            // sooner when the closed socket makes readLine throw.
            while (mRun && (line = in.readLine()) != null) {
                // Example: the line "PING HDMI1616" sends "HDMI1616" to the handler. The five
                // characters cut off are "PING " with its space.
                if (line.startsWith("PING ")) {
                    Handler handler = MainActivity.mHandler;
                    if (handler != null) {
                        handler.obtainMessage(MainActivity.MSG_TCP_DEVICESNAME, line.substring(5).trim()).sendToTarget();
                    }
                } else {
                    mMessageListener.messageReceived(line);
                }
            }
        } catch (IOException e) {
            // The connection ended or stopClient closed it.
        } finally {
            // mOut is cleared first, so later sends are dropped instead of writing to a closed
            // socket.
            mOut = null;
            closeSocket();
        }
    }

    /**
     * Errors on close are ignored. stopClient and run's finally may both call this, and closing a
     * Socket that is already closed has no effect.
     */
    private void closeSocket() {
        try {
            Socket socket = mSocket;
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }
}
