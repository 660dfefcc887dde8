// Support class for the stand-ins of the Impinj LTK's u16 enumerations (vendor 25882), which no registry serves.
package org.llrp.ltk.generated.custom.enumerations;

import org.llrp.ltk.types.UnsignedShort;

public abstract class ImpinjEnumeration extends UnsignedShort {

    private final String[] names;

    protected ImpinjEnumeration(int value, String... names) {
        super(value);
        this.names = names;
    }

    @Override
    public String toString() {
        int v = intValue();
        return v >= 0 && v < names.length ? names[v] : String.valueOf(v);
    }
}
