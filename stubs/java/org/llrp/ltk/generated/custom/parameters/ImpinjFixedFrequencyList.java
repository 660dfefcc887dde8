// Stand-in for the Impinj LTK's ImpinjFixedFrequencyList custom parameter (vendor 25882, subtype 26), which no registry serves.
package org.llrp.ltk.generated.custom.parameters;

import org.llrp.ltk.generated.custom.enumerations.ImpinjFixedFrequencyMode;
import org.llrp.ltk.generated.parameters.Custom;
import org.llrp.ltk.types.LLRPBitList;
import org.llrp.ltk.types.UnsignedShort;
import org.llrp.ltk.types.UnsignedShortArray;

public class ImpinjFixedFrequencyList extends ImpinjParameter {

    private ImpinjFixedFrequencyMode fixedFrequencyMode;
    private UnsignedShortArray channelList;

    public ImpinjFixedFrequencyList() {
        super(26);
    }

    public ImpinjFixedFrequencyList(Custom custom) {
        this();
        readFrom(custom);
    }

    public ImpinjFixedFrequencyMode getFixedFrequencyMode() {
        return fixedFrequencyMode;
    }

    public void setFixedFrequencyMode(ImpinjFixedFrequencyMode fixedFrequencyMode) {
        this.fixedFrequencyMode = fixedFrequencyMode;
    }

    public UnsignedShortArray getChannelList() {
        return channelList;
    }

    public void setChannelList(UnsignedShortArray channelList) {
        this.channelList = channelList;
    }

    @Override
    protected LLRPBitList encodeFields() {
        // FixedFrequencyMode, 16 reserved bits, ChannelList (u16 count + u16 entries)
        return concat(fixedFrequencyMode, new UnsignedShort(0), channelList);
    }

    @Override
    protected void decodeFields(LLRPBitList bits) {
        fixedFrequencyMode = new ImpinjFixedFrequencyMode(u16(bits, 0));
        channelList = new UnsignedShortArray(bits.subList(32, bits.length() - 32));
    }
}
