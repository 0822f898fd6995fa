// Stand-in for the hosting framework's privilege id formatter: called members only.
package com.soltevo.nvpf.subplugin.tools;

/** Builds a vSphere privilege id from its group and name, e.g. "Kamino.Datastore.Provision". */
public class PrivilegeTypeIdTransformer {

    public String formatPrivilageTypeId(String group, String name) {
        if (group == null || group.isEmpty()) {
            return name;
        }
        return group + "." + name;
    }
}
