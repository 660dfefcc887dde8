// Stand-in for the Impinj LTK's ImpinjLinkMonitorConfiguration custom parameter (vendor 25882, subtype 38), which no registry serves.
package org.llrp.ltk.generated.custom.parameters;

import org.llrp.ltk.generated.custom.enumerations.ImpinjLinkMonitorMode;
import org.llrp.ltk.generated.parameters.Custom;
import org.llrp.ltk.types.LLRPBitList;
import org.llrp.ltk.types.UnsignedShort;

public class ImpinjLinkMonitorConfiguration extends ImpinjParameter {

    private ImpinjLinkMonitorMode linkMonitorMode;
    private UnsignedShort linkDownThreshold;

    public ImpinjLinkMonitorConfiguration() {
        super(38);
    }

    public ImpinjLinkMonitorConfiguration(Custom custom) {
        this();
        readFrom(custom);
    }

    public ImpinjLinkMonitorMode getLinkMonitorMode() {
        return linkMonitorMode;
    }

    public void setLinkMonitorMode(ImpinjLinkMonitorMode linkMonitorMode) {
        this.linkMonitorMode = linkMonitorMode;
    }

    public UnsignedShort getLinkDownThreshold() {
        return linkDownThreshold;
    }

    public void setLinkDownThreshold(UnsignedShort linkDownThreshold) {
        this.linkDownThreshold = linkDownThreshold;
    }

    @Override
    protected LLRPBitList encodeFields() {
        return concat(linkMonitorMode, linkDownThreshold);
    }

    @Override
    protected void decodeFields(LLRPBitList bits) {
        linkMonitorMode = new ImpinjLinkMonitorMode(u16(bits, 0));
        linkDownThreshold = new UnsignedShort(u16(bits, 16));
    }
}
