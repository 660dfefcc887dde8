// Stand-in for the Impinj LTK's org.llrp.ltk.net.LLRPProtocolCodecFactory (MINA 2), which no registry serves.
// Stateless on both sides (decoder state lives in the MINA session), so clients and servers can share it.
package org.llrp.ltk.net;

import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.llrp.ltk.exceptions.InvalidLLRPMessageException;
import org.llrp.ltk.generated.LLRPMessageFactory;
import org.llrp.ltk.generated.custom.messages.IMPINJ_ENABLE_EXTENSIONS;
import org.llrp.ltk.generated.custom.messages.IMPINJ_ENABLE_EXTENSIONS_RESPONSE;
import org.llrp.ltk.generated.custom.parameters.ImpinjParameter;
import org.llrp.ltk.types.LLRPMessage;

public class LLRPProtocolCodecFactory implements ProtocolCodecFactory {

    public static final int BINARY_ENCODING = 1;

    private static final int HEADER_LENGTH = 10; // 3 reserved + 3 version + 10 type bits, u32 length, u32 message id
    private static final int CUSTOM_MESSAGE_TYPE = 1023;

    private static final ProtocolEncoder ENCODER = new ProtocolEncoderAdapter() {
        @Override
        public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
            out.write(IoBuffer.wrap(((LLRPMessage) message).encodeBinary()));
        }
    };

    /** Emits one LLRPMessage per complete frame; a frame that cannot be decoded is emitted as the exception instead. */
    private static final ProtocolDecoder DECODER = new CumulativeProtocolDecoder() {
        @Override
        protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) {
            if (in.remaining() < HEADER_LENGTH) {
                return false;
            }
            long length = in.getUnsignedInt(in.position() + 2);
            if (length < HEADER_LENGTH || length > Integer.MAX_VALUE) {
                in.position(in.limit()); // the stream cannot be re-synchronised
                out.write(new ProtocolDecoderException("invalid LLRP message length " + length));
                session.closeNow();
                return false;
            }
            if (in.remaining() < length) {
                return false;
            }
            byte[] frame = new byte[(int) length];
            in.get(frame);
            try {
                LLRPMessage message = toMessage(frame);
                out.write(message != null ? message
                        : new ProtocolDecoderException("unknown LLRP message type " + type(frame)));
            } catch (InvalidLLRPMessageException | RuntimeException e) {
                out.write(e);
            }
            return true;
        }
    };

    public LLRPProtocolCodecFactory(int encoding) {
        if (encoding != BINARY_ENCODING) {
            throw new IllegalArgumentException("only BINARY_ENCODING is supported");
        }
    }

    @Override
    public ProtocolEncoder getEncoder(IoSession session) {
        return ENCODER;
    }

    @Override
    public ProtocolDecoder getDecoder(IoSession session) {
        return DECODER;
    }

    private static int type(byte[] frame) {
        return (frame[0] & 0x03) << 8 | frame[1] & 0xFF;
    }

    private static LLRPMessage toMessage(byte[] frame) throws InvalidLLRPMessageException {
        if (type(frame) == CUSTOM_MESSAGE_TYPE && frame.length > 14
                && ByteBuffer.wrap(frame).getInt(10) == ImpinjParameter.IMPINJ_VENDOR) {
            switch (frame[14]) {
                case IMPINJ_ENABLE_EXTENSIONS.SUBTYPE:
                    return new IMPINJ_ENABLE_EXTENSIONS(frame);
                case IMPINJ_ENABLE_EXTENSIONS_RESPONSE.SUBTYPE:
                    return new IMPINJ_ENABLE_EXTENSIONS_RESPONSE(frame);
                default:
            }
        }
        return LLRPMessageFactory.createLLRPMessage(frame);
    }
}
