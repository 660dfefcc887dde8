// Stand-in for the Impinj LTK's ImpinjGPIDebounceConfiguration custom parameter (vendor 25882, subtype 36), which no registry serves.
package org.llrp.ltk.generated.custom.parameters;

import org.llrp.ltk.generated.parameters.Custom;
import org.llrp.ltk.types.LLRPBitList;
import org.llrp.ltk.types.UnsignedInteger;
import org.llrp.ltk.types.UnsignedShort;

public class ImpinjGPIDebounceConfiguration extends ImpinjParameter {

    private UnsignedShort gpiPortNum;
    private UnsignedInteger gpiDebounceTimerMSec;

    public ImpinjGPIDebounceConfiguration() {
        super(36);
    }

    public ImpinjGPIDebounceConfiguration(Custom custom) {
        this();
        readFrom(custom);
    }

    public UnsignedShort getGPIPortNum() {
        return gpiPortNum;
    }

    public void setGPIPortNum(UnsignedShort gpiPortNum) {
        this.gpiPortNum = gpiPortNum;
    }

    public UnsignedInteger getGPIDebounceTimerMSec() {
        return gpiDebounceTimerMSec;
    }

    public void setGPIDebounceTimerMSec(UnsignedInteger gpiDebounceTimerMSec) {
        this.gpiDebounceTimerMSec = gpiDebounceTimerMSec;
    }

    @Override
    protected LLRPBitList encodeFields() {
        return concat(gpiPortNum, gpiDebounceTimerMSec);
    }

    @Override
    protected void decodeFields(LLRPBitList bits) {
        gpiPortNum = new UnsignedShort(u16(bits, 0));
        gpiDebounceTimerMSec = new UnsignedInteger(bits.subList(16, 32));
    }
}
