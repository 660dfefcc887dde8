// Stand-in for the Impinj LTK's ImpinjLowDutyCycle custom parameter (vendor 25882, subtype 28), which no registry serves.
package org.llrp.ltk.generated.custom.parameters;

import org.llrp.ltk.generated.custom.enumerations.ImpinjLowDutyCycleMode;
import org.llrp.ltk.generated.parameters.Custom;
import org.llrp.ltk.types.LLRPBitList;
import org.llrp.ltk.types.UnsignedShort;

public class ImpinjLowDutyCycle extends ImpinjParameter {

    private ImpinjLowDutyCycleMode lowDutyCycleMode;
    private UnsignedShort emptyFieldTimeout;
    private UnsignedShort fieldPingInterval;

    public ImpinjLowDutyCycle() {
        super(28);
    }

    public ImpinjLowDutyCycle(Custom custom) {
        this();
        readFrom(custom);
    }

    public ImpinjLowDutyCycleMode getLowDutyCycleMode() {
        return lowDutyCycleMode;
    }

    public void setLowDutyCycleMode(ImpinjLowDutyCycleMode lowDutyCycleMode) {
        this.lowDutyCycleMode = lowDutyCycleMode;
    }

    public UnsignedShort getEmptyFieldTimeout() {
        return emptyFieldTimeout;
    }

    public void setEmptyFieldTimeout(UnsignedShort emptyFieldTimeout) {
        this.emptyFieldTimeout = emptyFieldTimeout;
    }

    public UnsignedShort getFieldPingInterval() {
        return fieldPingInterval;
    }

    public void setFieldPingInterval(UnsignedShort fieldPingInterval) {
        this.fieldPingInterval = fieldPingInterval;
    }

    @Override
    protected LLRPBitList encodeFields() {
        return concat(lowDutyCycleMode, emptyFieldTimeout, fieldPingInterval);
    }

    @Override
    protected void decodeFields(LLRPBitList bits) {
        lowDutyCycleMode = new ImpinjLowDutyCycleMode(u16(bits, 0));
        emptyFieldTimeout = new UnsignedShort(u16(bits, 16));
        fieldPingInterval = new UnsignedShort(u16(bits, 32));
    }
}
