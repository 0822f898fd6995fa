// Stand-in for the hosting framework's vSphere privilege validator: called members only.
package com.soltevo.nvpf.subplugin.tools.vsphere;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import com.soltevo.nvpf.subplugin.tools.vsphere.privilege.client.VSpherePrivilegeValidationException;
import com.soltevo.nvpf.subplugin.tools.vsphere.privilege.client.VSpherePrivilegeValidationResult;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.UserSession;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.util.MorUtil;

import org.apache.log4j.Logger;

/**
 * Asks the vCenter whether the user of a session holds privileges on an object. It joins the
 * caller's session (the session cookie string of the SDK connection), reads the session key and
 * calls AuthorizationManager.HasPrivilegeOnEntity. The session is left open: it is the caller's.
 * Objects are given as "Type:value" morefs, e.g. "Folder:group-d1".
 */
public class VSpherePrivilegeValidator {
    private static final Logger logger = Logger.getLogger(VSpherePrivilegeValidator.class);

    public boolean hasPrivilege(URL serviceUrl, String session, String moref, String privilegeId)
            throws VSpherePrivilegeValidationException {
        return hasPrivileges(serviceUrl, session, moref, new String[] { privilegeId }).hasSufficientPrivileges();
    }

    public VSpherePrivilegeValidationResult hasPrivileges(URL serviceUrl, String session, String moref,
            String[] privilegeIds) throws VSpherePrivilegeValidationException {
        try {
            ServiceInstance si = new ServiceInstance(serviceUrl, session, false);
            UserSession userSession = si.getSessionManager().getCurrentSession();
            if (userSession == null) {
                throw new IllegalStateException("the session is not logged in");
            }
            ManagedEntity entity = MorUtil.createExactManagedEntity(si.getServerConnection(), toMor(moref));
            boolean[] granted = si.getAuthorizationManager().hasPrivilegeOnEntity(entity, userSession.getKey(),
                    privilegeIds);
            List<String> missing = new ArrayList<String>();
            for (int i = 0; i < privilegeIds.length; i++) {
                if (granted == null || i >= granted.length || !granted[i]) {
                    missing.add(privilegeIds[i]);
                }
            }
            logger.debug("User " + userSession.getUserName() + " on " + moref + " lacks " + missing);
            return new VSpherePrivilegeValidationResult(moref, missing);
        } catch (Exception e) {
            throw new VSpherePrivilegeValidationException("Unable to check privileges on " + moref + " at "
                    + serviceUrl + ": " + e.getMessage(), e);
        }
    }

    private static ManagedObjectReference toMor(String moref) {
        int colon = moref == null ? -1 : moref.indexOf(':');
        if (colon <= 0) {
            throw new IllegalArgumentException("not a moref: " + moref);
        }
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.setType(moref.substring(0, colon));
        mor.set_value(moref.substring(colon + 1));
        return mor;
    }
}
