// Stand-in for the Impinj LTK's IMPINJ_ENABLE_EXTENSIONS custom message (vendor 25882, subtype 21), which no registry serves.
package org.llrp.ltk.generated.custom.messages;

import org.llrp.ltk.exceptions.InvalidLLRPMessageException;
import org.llrp.ltk.generated.custom.parameters.ImpinjParameter;
import org.llrp.ltk.generated.messages.CUSTOM_MESSAGE;
import org.llrp.ltk.types.BytesToEnd_HEX;
import org.llrp.ltk.types.LLRPBitList;
import org.llrp.ltk.types.UnsignedByte;
import org.llrp.ltk.types.UnsignedInteger;

public class IMPINJ_ENABLE_EXTENSIONS extends CUSTOM_MESSAGE {

    public static final int SUBTYPE = 21;

    public IMPINJ_ENABLE_EXTENSIONS() {
        vendorIdentifier = new UnsignedInteger(ImpinjParameter.IMPINJ_VENDOR);
        messageSubtype = new UnsignedByte(SUBTYPE);
        data = new BytesToEnd_HEX(new LLRPBitList(new byte[4])); // 32 reserved bits
    }

    public IMPINJ_ENABLE_EXTENSIONS(byte[] bytes) throws InvalidLLRPMessageException {
        super(bytes);
    }

    @Override
    public String getName() {
        return "IMPINJ_ENABLE_EXTENSIONS";
    }

    @Override
    public String getResponseType() {
        return "IMPINJ_ENABLE_EXTENSIONS_RESPONSE";
    }
}
