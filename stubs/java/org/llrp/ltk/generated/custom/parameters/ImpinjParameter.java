// Support class for the stand-ins of the Impinj LTK's custom parameters (vendor 25882), which no registry serves:
// a Custom whose Data is built from, and parsed into, the typed fields of the subclass.
package org.llrp.ltk.generated.custom.parameters;

import org.jdom.Content;
import org.jdom.Namespace;
import org.llrp.ltk.exceptions.MissingParameterException;
import org.llrp.ltk.generated.parameters.Custom;
import org.llrp.ltk.types.BytesToEnd_HEX;
import org.llrp.ltk.types.LLRPBitList;
import org.llrp.ltk.types.LLRPType;
import org.llrp.ltk.types.UnsignedInteger;
import org.llrp.ltk.types.UnsignedShort;

public abstract class ImpinjParameter extends Custom {

    public static final int IMPINJ_VENDOR = 25882;

    protected ImpinjParameter(int subtype) {
        vendorIdentifier = new UnsignedInteger(IMPINJ_VENDOR);
        parameterSubtype = new UnsignedInteger(subtype);
    }

    /** Takes the fields from a Custom of the same vendor and subtype, e.g. one decoded by ltkjava on a server. */
    protected final void readFrom(Custom custom) {
        if (custom.getVendorIdentifier().intValue() != IMPINJ_VENDOR
                || custom.getParameterSubtype().intValue() != parameterSubtype.intValue()) {
            throw new IllegalArgumentException("not a " + getName() + ": " + custom);
        }
        data = custom.getData();
        decodeFields(data.encodeBinary());
    }

    protected abstract LLRPBitList encodeFields();

    protected abstract void decodeFields(LLRPBitList bits);

    @Override
    public LLRPBitList encodeBinarySpecific() {
        data = new BytesToEnd_HEX(encodeFields());
        return super.encodeBinarySpecific();
    }

    /** Plain llrp:Custom element, whatever name the parent asks for, so the core schema accepts it. */
    @Override
    public Content encodeXML(String name, Namespace ns) {
        data = new BytesToEnd_HEX(encodeFields());
        return super.encodeXML("Custom", ns);
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    protected LLRPBitList concat(LLRPType... fields) {
        LLRPBitList bits = new LLRPBitList();
        for (LLRPType field : fields) {
            if (field == null) {
                throw new MissingParameterException("a field of " + getName() + " is not set");
            }
            bits.append(field.encodeBinary());
        }
        return bits;
    }

    protected static int u16(LLRPBitList bits, int bitOffset) {
        return new UnsignedShort(bits.subList(bitOffset, 16)).intValue();
    }
}
