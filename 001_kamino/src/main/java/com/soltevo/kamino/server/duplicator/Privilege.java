/*
 * Lists the plugin's privileges, each tied to a group. The id is the transformer's result for the
 * group and the constant's name. The label and summary keys wrap that name, so Provision gives
 * PrivProvisionLabel and PrivProvisionSummary.
 */
package com.soltevo.kamino.server.duplicator;

import com.soltevo.nvpf.subplugin.tools.PrivilegeTypeIdTransformer;

public enum Privilege implements PrivilegeType{

    Configure("Kamino"),
    Redeploy("Kamino"),
    RapidClone("Kamino"),
    ReclaimSpace("Kamino"),
    DistributeTemplates("Kamino"),
    Provision("Kamino.Datastore"),
    Manage("Kamino.Datastore");

    private final String id;
    private final String group;
    /**
     * Instance field initializers run before the constructor body, so the transformer exists when
     * id is computed.
     */
    private PrivilegeTypeIdTransformer transformer = new PrivilegeTypeIdTransformer();

    private Privilege(String group) {
        this.group = group;
        id = transformer.formatPrivilageTypeId(group, this.toString());
    }

    @Override
    public String getGroup() {
        return group;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getLabelId() {
        return "Priv" + this.toString() + "Label";
    }

    @Override
    public String getSummaryId() {
        return "Priv" + this.toString() + "Summary";
    }

    @Override
    public String getName() {
        return name();
    }
}
