// Stand-in for the Impinj LTK's org.llrp.ltk.net.LLRPConnection (MINA 2), which no registry serves.
package org.llrp.ltk.net;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.mina.core.session.IoSession;
import org.llrp.ltk.generated.enumerations.ConnectionAttemptStatusType;
import org.llrp.ltk.generated.parameters.ConnectionAttemptEvent;
import org.llrp.ltk.types.LLRPMessage;

/** A client connection to an LLRP reader; subclasses open {@link #session} with {@link #handler} as its IoHandler. */
public abstract class LLRPConnection {

    protected LLRPEndpoint endpoint;
    protected LLRPIoHandlerAdapter handler = new LLRPIoHandlerAdapter(this);
    protected IoSession session;

    /** Waits for the reader's READER_EVENT_NOTIFICATION with a ConnectionAttemptEvent; fails unless it says Success. */
    protected void checkLLRPConnectionAttemptStatus(long timeout) throws LLRPConnectionAttemptFailedException {
        if (session == null) {
            throw new LLRPConnectionAttemptFailedException("no session to the reader");
        }
        ConnectionAttemptEvent event = poll(LLRPIoHandlerAdapter.connectionAttempts(session), timeout);
        if (event == null) {
            throw new LLRPConnectionAttemptFailedException("no ConnectionAttemptEvent from the reader within " + timeout + " ms");
        }
        if (event.getStatus() == null || event.getStatus().intValue() != ConnectionAttemptStatusType.Success) {
            throw new LLRPConnectionAttemptFailedException("connection attempt failed: " + event.getStatus());
        }
    }

    public void send(LLRPMessage message) {
        session.write(message);
    }

    /** Sends the message and waits up to timeout ms for the message named message.getResponseType(). */
    public synchronized LLRPMessage transact(LLRPMessage message, long timeout) throws TimeoutException {
        String key = LLRPIoHandlerAdapter.AWAITING + message.getResponseType();
        BlockingQueue<LLRPMessage> response = new LinkedBlockingQueue<>();
        session.setAttribute(key, response);
        try {
            session.write(message);
            LLRPMessage answer = poll(response, timeout);
            if (answer != null) {
                return answer;
            }
        } finally {
            session.removeAttribute(key);
        }
        throw new TimeoutException("no " + message.getResponseType() + " to " + message.getName() + " within " + timeout + " ms");
    }

    private static <T> T poll(BlockingQueue<T> queue, long timeout) {
        try {
            return queue.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
