// Stand-in for the Impinj LTK's ImpinjInventorySearchMode custom parameter (vendor 25882, subtype 23), which no registry serves.
package org.llrp.ltk.generated.custom.parameters;

import org.llrp.ltk.generated.custom.enumerations.ImpinjInventorySearchType;
import org.llrp.ltk.generated.parameters.Custom;
import org.llrp.ltk.types.LLRPBitList;

public class ImpinjInventorySearchMode extends ImpinjParameter {

    private ImpinjInventorySearchType inventorySearchMode;

    public ImpinjInventorySearchMode() {
        super(23);
    }

    public ImpinjInventorySearchMode(Custom custom) {
        this();
        readFrom(custom);
    }

    public ImpinjInventorySearchType getInventorySearchMode() {
        return inventorySearchMode;
    }

    public void setInventorySearchMode(ImpinjInventorySearchType inventorySearchMode) {
        this.inventorySearchMode = inventorySearchMode;
    }

    @Override
    protected LLRPBitList encodeFields() {
        return concat(inventorySearchMode);
    }

    @Override
    protected void decodeFields(LLRPBitList bits) {
        inventorySearchMode = new ImpinjInventorySearchType(u16(bits, 0));
    }
}
