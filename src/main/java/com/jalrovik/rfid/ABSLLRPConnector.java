/*
 * Wraps an LLRP reader connection over a MINA NIO socket, adding connect, disconnect and reconnect
 * steps and a retrying transact. connect builds a fresh NioSocketConnector with the inherited
 * handler and a binary LLRP codec, opens the socket to host and port, and stores the session. It
 * then hands the attempt check to the inherited checkLLRPConnectionAttemptStatus. Failed connects
 * or reconnects go through clearConnection, which runs disconnect to close the session and dispose
 * the connector. transact repeats the inherited request up to three times, serialised by the
 * object monitor and a one-permit semaphore.
 */
package com.jalrovik.rfid;

import com.jalrovik.log.LoggingHandler;

import java.net.InetSocketAddress;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeoutException;

import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.llrp.ltk.net.LLRPConnection;
import org.llrp.ltk.net.LLRPConnectionAttemptFailedException;
import org.llrp.ltk.net.LLRPEndpoint;
import org.llrp.ltk.net.LLRPIoHandlerAdapter;
import org.llrp.ltk.net.LLRPProtocolCodecFactory;
import org.llrp.ltk.types.LLRPMessage;

public class ABSLLRPConnector extends LLRPConnection {

    private String host;

    private int port;

    private InetSocketAddress remoteAddress;

    private NioSocketConnector connector;

    /**
     * Used by the no-argument connect; only the first constructor replaces this 1000 ms default.
     */
    private int timeoutMilliSeconds = 1000;

    /**
     * One permit, taken before each attempt in transact and given back in that attempt's finally
     * block.
     */
    private Semaphore sem = new Semaphore(1);

    private LoggingHandler logger = new LoggingHandler(this.getClass());

    public ABSLLRPConnector(LLRPEndpoint endpoint, String host, int port, int timeoutMilliSeconds) {
        this.endpoint = endpoint;
        this.host = host;
        this.port = port;
        this.timeoutMilliSeconds = timeoutMilliSeconds;
    }

    /**
     * Leaves port at 0 until setPort is called, and keeps whatever handler the superclass holds.
     */
    public ABSLLRPConnector(LLRPEndpoint endpoint, String host) {
        this.endpoint = endpoint;
        this.host = host;
    }

    public ABSLLRPConnector(LLRPEndpoint endpoint, String host, LLRPIoHandlerAdapter handler) {
        this.endpoint = endpoint;
        this.handler = handler;

        this.host = host;
    }

    public ABSLLRPConnector(LLRPEndpoint endpoint, String host, int port, LLRPIoHandlerAdapter handler) {
        this.endpoint = endpoint;
        this.handler = handler;
        this.host = host;
        this.port = port;
    }

    public void connect() throws LLRPConnectionAttemptFailedException {
        connect(timeoutMilliSeconds);
    }

    /**
     * The timeout is passed only to checkLLRPConnectionAttemptStatus; the socket connect below is
     * awaited with no timeout of its own.
     */
    public void connect(long timeout) throws LLRPConnectionAttemptFailedException {
        try {
            connector = new NioSocketConnector();
            handler.setKeepAliveForward(true);
            handler.setKeepAliveAck(false);
            connector.setHandler(handler);
            // Decodes incoming bytes into LLRP messages and encodes outgoing ones in binary
            // encoding before they reach the handler.
            connector.getFilterChain().addLast("codec",
                    new ProtocolCodecFilter(
                            new LLRPProtocolCodecFactory(LLRPProtocolCodecFactory.BINARY_ENCODING)));
            remoteAddress = new InetSocketAddress(host, port);

            ConnectFuture future = connector.connect(remoteAddress);
            // wait for connection
            future.awaitUninterruptibly();
            session = future.getSession();

            checkLLRPConnectionAttemptStatus(timeout);

        } catch (Exception ex) {
            // Releases the half-built session and connector before the original exception goes
            // back to the caller.
            clearConnection();
            throw ex;
        }
    }

    public void disconnect() {

        if (session != null && session.isConnected()) {
            // close(true) closes at once without flushing queued writes; waiting on the future
            // ensures the session is shut before the connector is disposed.
            CloseFuture future = session.close(true);
            future.awaitUninterruptibly();
        }
        if (connector != null) connector.dispose(true);
    }

    /**
     * Always uses 10000 ms for the attempt check, whatever timeout was used before, and reports
     * failure as false instead of throwing.
     */
    public boolean reconnect() {
        try {
            disconnect();
            connect(10000);
            return true;
        } catch (Exception ex) {
            clearConnection();
            return false;
        }
    }

    /**
     * disconnect already disposes the connector; the finally block disposes it again even when
     * closing the session throws.
     */
    private void clearConnection() {
        try {
            disconnect();
        } finally {
            if (connector != null) connector.dispose(true);
        }
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isConnected() {
        return (session != null && session.isConnected());
    }

    /**
     * Example: a timeout, then another exception, then success returns the response after two 100
     * ms pauses. Three timeouts rethrow the last TimeoutException, and any other third failure
     * becomes a plain TimeoutException.
     */
    @Override
    public synchronized LLRPMessage transact(LLRPMessage request, long timeout) throws TimeoutException {
        logger.debug("Reader " + host + ":" + port  + " -> started transact with request " + request + " timeout " + timeout);
        LLRPMessage response = null;
        int retries = 0;
        boolean connectOk = false;
        final int MAX_RETRIES = 3;

        while (!connectOk && retries < MAX_RETRIES) {

            try {
                sem.acquire();
                response = super.transact(request, timeout);
                connectOk = true;
            } catch (TimeoutException e) {
                logger.debug("Reader " + host + ":" + port  + " -> timeout exception for request " + request + " timeout " + timeout + " retries " + retries);
                retries++;
                // On the third failure the exception leaves at once, without the pause.
                if (retries == MAX_RETRIES) {
                    throw e;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException f) {
                    // Restores the interrupt flag; the loop still goes on to the next attempt.
                    Thread.currentThread().interrupt();
                }
            } catch (Exception e) {
                retries++;
                if (retries == MAX_RETRIES) {
                    throw new TimeoutException();
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException f) {
                    Thread.currentThread().interrupt();
                }
            } finally {
                sem.release();
            }
        }
        logger.debug("Reader " + host + ":" + port  + " -> ended transact with request " + request);
        return response;
    }

}
