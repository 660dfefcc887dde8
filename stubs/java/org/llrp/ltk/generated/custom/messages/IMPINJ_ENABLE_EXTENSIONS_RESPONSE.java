// Stand-in for the Impinj LTK's IMPINJ_ENABLE_EXTENSIONS_RESPONSE custom message (vendor 25882, subtype 22), which no registry serves.
package org.llrp.ltk.generated.custom.messages;

import org.llrp.ltk.exceptions.InvalidLLRPMessageException;
import org.llrp.ltk.generated.custom.parameters.ImpinjParameter;
import org.llrp.ltk.generated.messages.CUSTOM_MESSAGE;
import org.llrp.ltk.generated.parameters.LLRPStatus;
import org.llrp.ltk.types.BytesToEnd_HEX;
import org.llrp.ltk.types.LLRPBitList;
import org.llrp.ltk.types.UnsignedByte;
import org.llrp.ltk.types.UnsignedInteger;
import org.llrp.ltk.types.UnsignedShort;

public class IMPINJ_ENABLE_EXTENSIONS_RESPONSE extends CUSTOM_MESSAGE {

    public static final int SUBTYPE = 22;

    private LLRPStatus llrpStatus; // no initializer: decodeBinarySpecific sets it during super(bytes)

    public IMPINJ_ENABLE_EXTENSIONS_RESPONSE() {
        vendorIdentifier = new UnsignedInteger(ImpinjParameter.IMPINJ_VENDOR);
        messageSubtype = new UnsignedByte(SUBTYPE);
    }

    public IMPINJ_ENABLE_EXTENSIONS_RESPONSE(byte[] bytes) throws InvalidLLRPMessageException {
        super(bytes);
    }

    public LLRPStatus getLLRPStatus() {
        return llrpStatus;
    }

    public void setLLRPStatus(LLRPStatus llrpStatus) {
        this.llrpStatus = llrpStatus;
        data = new BytesToEnd_HEX(llrpStatus.encodeBinary());
    }

    @Override
    protected LLRPBitList encodeBinarySpecific() throws InvalidLLRPMessageException {
        if (llrpStatus == null) {
            throw new InvalidLLRPMessageException("LLRPStatus not set for " + getName());
        }
        data = new BytesToEnd_HEX(llrpStatus.encodeBinary());
        return super.encodeBinarySpecific();
    }

    @Override
    protected void decodeBinarySpecific(LLRPBitList bits) throws InvalidLLRPMessageException {
        super.decodeBinarySpecific(bits);
        LLRPBitList params = data.encodeBinary();
        if (params.length() < 32) {
            throw new InvalidLLRPMessageException(getName() + " without LLRPStatus");
        }
        // the LLRPStatus TLV comes first; its length field (bytes) follows the 16-bit type
        llrpStatus = new LLRPStatus(params.subList(0, 8 * new UnsignedShort(params.subList(16, 16)).intValue()));
    }

    @Override
    public String getName() {
        return "IMPINJ_ENABLE_EXTENSIONS_RESPONSE";
    }
}
