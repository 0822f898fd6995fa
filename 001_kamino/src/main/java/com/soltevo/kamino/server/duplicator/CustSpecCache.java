package com.soltevo.kamino.server.duplicator;

import com.vmware.vim25.CustomizationSpec;

/**
 * Remembers, per customization spec name, whether the spec was found in vCenter and, when it can be
 * reused as is, the spec itself (null otherwise).
 */
public class CustSpecCache {

    /**
     * All fields are final, so an entry never changes after construction.
     */
    private final String name;
    private final CustomizationSpec custSpec;
    private final boolean validCustSpec;

    /**
     * Without a spec, getCustSpec() returns null whatever validCustSpec says.
     */
    public CustSpecCache(String name, boolean validCustSpec) {
        this(name, null, validCustSpec);
    }

    public CustSpecCache(String name, CustomizationSpec custSpec, boolean validCustSpec) {
        this.name = name;
        this.custSpec = custSpec;
        this.validCustSpec = validCustSpec;
    }

    public String getName() {
        return name;
    }

    public CustomizationSpec getCustSpec() {
        return custSpec;
    }

    public boolean isValidCustSpec() {
        return validCustSpec;
    }

    @Override
    public String toString() {
        // Prints only whether a spec is held, not the spec itself.
        return "CustSpecCache [name=" + name + ", validCustSpec=" + validCustSpec + ", cached=" + (custSpec != null) + "]";
    }
}
