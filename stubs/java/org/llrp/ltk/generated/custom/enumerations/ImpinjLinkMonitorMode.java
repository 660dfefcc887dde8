// Stand-in for the Impinj LTK's org.llrp.ltk.generated.custom.enumerations.ImpinjLinkMonitorMode, which no registry serves.
package org.llrp.ltk.generated.custom.enumerations;

public class ImpinjLinkMonitorMode extends ImpinjEnumeration {

    public static final int Disabled = 0;
    public static final int Enabled = 1;

    public ImpinjLinkMonitorMode(int value) {
        super(value, "Disabled", "Enabled");
    }
}
