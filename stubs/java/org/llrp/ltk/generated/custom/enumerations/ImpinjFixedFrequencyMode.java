// Stand-in for the Impinj LTK's org.llrp.ltk.generated.custom.enumerations.ImpinjFixedFrequencyMode, which no registry serves.
package org.llrp.ltk.generated.custom.enumerations;

public class ImpinjFixedFrequencyMode extends ImpinjEnumeration {

    public static final int Disabled = 0;
    public static final int Auto_Select = 1;
    public static final int Channel_List = 2;

    public ImpinjFixedFrequencyMode(int value) {
        super(value, "Disabled", "Auto_Select", "Channel_List");
    }
}
