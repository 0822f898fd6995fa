package com.soltevo.kamino.data;

/**
 * Storage privileges a storage controller grants to the plug-in. The ids are the strings held in a
 * controller's privilege set (ProvisioningController.getPrivileges()).
 */
public enum ProvisioningPrivilege {

    CREATE_CLONES("Kamino.CreateClones"),
    CREATE_STORAGE("Kamino.CreateStorage"),
    DESTROY_STORAGE("Kamino.DestroyStorage"),
    MODIFY_STORAGE("Kamino.ModifyStorage");

    private final String id;

    /**
     * The id differs from name(): CREATE_CLONES has the id "Kamino.CreateClones". Compare
     * privilege sets against getId().
     */
    private ProvisioningPrivilege(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
