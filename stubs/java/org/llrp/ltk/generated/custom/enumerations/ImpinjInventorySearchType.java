// Stand-in for the Impinj LTK's org.llrp.ltk.generated.custom.enumerations.ImpinjInventorySearchType, which no registry serves.
package org.llrp.ltk.generated.custom.enumerations;

public class ImpinjInventorySearchType extends ImpinjEnumeration {

    public static final int Reader_Selected = 0;
    public static final int Single_Target = 1;
    public static final int Dual_Target = 2;
    public static final int Single_Target_With_Suppression = 3;

    public ImpinjInventorySearchType(int value) {
        super(value, "Reader_Selected", "Single_Target", "Dual_Target", "Single_Target_With_Suppression");
    }
}
