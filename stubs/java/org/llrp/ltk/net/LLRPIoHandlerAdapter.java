// Stand-in for the Impinj LTK's org.llrp.ltk.net.LLRPIoHandlerAdapter (MINA 2), which no registry serves.
package org.llrp.ltk.net;

import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.llrp.ltk.generated.messages.KEEPALIVE;
import org.llrp.ltk.generated.messages.KEEPALIVE_ACK;
import org.llrp.ltk.generated.messages.READER_EVENT_NOTIFICATION;
import org.llrp.ltk.generated.parameters.ConnectionAttemptEvent;
import org.llrp.ltk.generated.parameters.ReaderEventNotificationData;
import org.llrp.ltk.types.LLRPMessage;

/**
 * Routes a session's messages: responses awaited by {@link LLRPConnection#transact} to it, the reader's
 * ConnectionAttemptEvent to {@link LLRPConnection#checkLLRPConnectionAttemptStatus}, everything else (and errors)
 * to the connection's endpoint. KEEPALIVE is acknowledged and/or forwarded as configured.
 */
public class LLRPIoHandlerAdapter extends IoHandlerAdapter {

    static final String AWAITING = "llrp.awaiting.";
    private static final String ATTEMPTS = "llrp.connectionAttempts";

    private volatile LLRPConnection connection;
    private volatile boolean keepAliveAck = true;
    private volatile boolean keepAliveForward;

    public LLRPIoHandlerAdapter(LLRPConnection connection) {
        this.connection = connection;
    }

    public void setKeepAliveAck(boolean keepAliveAck) {
        this.keepAliveAck = keepAliveAck;
    }

    public void setKeepAliveForward(boolean keepAliveForward) {
        this.keepAliveForward = keepAliveForward;
    }

    @SuppressWarnings("unchecked")
    static BlockingQueue<ConnectionAttemptEvent> connectionAttempts(IoSession session) {
        session.setAttributeIfAbsent(ATTEMPTS, new LinkedBlockingQueue<ConnectionAttemptEvent>());
        return (BlockingQueue<ConnectionAttemptEvent>) session.getAttribute(ATTEMPTS);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void messageReceived(IoSession session, Object object) {
        if (object instanceof Throwable) { // a frame the decoder could not turn into a message
            exceptionCaught(session, (Throwable) object);
            return;
        }
        LLRPMessage message = (LLRPMessage) object;
        Queue<LLRPMessage> waiting = (Queue<LLRPMessage>) session.getAttribute(AWAITING + message.getName());
        if (waiting != null) {
            waiting.offer(message);
            return;
        }
        if (message instanceof KEEPALIVE) {
            if (keepAliveAck) {
                KEEPALIVE_ACK ack = new KEEPALIVE_ACK();
                ack.setMessageID(message.getMessageID());
                session.write(ack);
            }
            if (!keepAliveForward) {
                return;
            }
        } else if (message instanceof READER_EVENT_NOTIFICATION) {
            ReaderEventNotificationData data = ((READER_EVENT_NOTIFICATION) message).getReaderEventNotificationData();
            if (data != null && data.getConnectionAttemptEvent() != null) {
                connectionAttempts(session).offer(data.getConnectionAttemptEvent());
                return;
            }
        }
        LLRPConnection c = connection;
        if (c != null && c.endpoint != null) {
            c.endpoint.messageReceived(message);
        }
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) {
        LLRPConnection c = connection;
        if (c != null && c.endpoint != null) {
            c.endpoint.errorOccured(String.valueOf(cause));
        }
    }
}
